/*
 * Sends requested data that is neither already sent nor conditional, and requests all required
 * data unchanged.
 */
package idman.neg.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * a simple implementation relevant transferable data
 */
public class RelevantNegotiationHandler extends NegotiationHandlerImpl {
	public RelevantNegotiationHandler() throws Exception {
	}

	/**
	 * Example: requested {a,b,c}, sent {a}, all {a,b,c,d}, allowed {b}: conditional is {a,c,d}, so
	 * only {b} is sent.
	 */
	Collection getTransferData(Collection requestedData, Collection sentData, Collection allowedData, Collection allData) throws Exception {
		List transferData = new ArrayList();
		transferData.addAll(requestedData);
		transferData.removeAll(sentData);
		List conditional = new ArrayList(allData);
		conditional.removeAll(allowedData);
		transferData.removeAll(conditional);
		return transferData;
	}

	Collection getRequestData(Collection requiredData, Collection receivedData) throws Exception {
		return requiredData;
	}
}
