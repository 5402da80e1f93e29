package idman.mngt.impl;

import idman.neg.NegotiationListener;

/**
 * An application's part in the P3P exchanges of its contexts (see LocalManagement): the
 * P3PFilterStream asks it before personal data leave under a block rule (allowSend) and tells it
 * what was sent and received (notifySent, notifyReceived), each with the ids, recipients,
 * purposes and retention of the data.
 */
public interface P3PListener extends NegotiationListener {
}
