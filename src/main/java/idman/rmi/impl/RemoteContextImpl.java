/*
 * Server-side counterpart of each RemoteContext handle: it wraps one management Context and relays
 * that context's certificate checks and anonymity changes to the remote listeners registered on
 * it. Certificate checks fold all listeners' answers into one verdict, while anonymity changes are
 * shown to every listener as a two-choice warning. When the context is replaced, getContext
 * follows the new one.
 */
package idman.rmi.impl;

import idman.mngt.Context;
import idman.rmi.RemoteContext;
import idman.rmi.RemoteContextListener;

import java.rmi.RemoteException;
import java.rmi.server.ObjID;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedList;

import org.ssonet.net.AnonymityListener;
import org.ssonet.net.CertificateListener;
import org.ssonet.net.SSONETContext;
import org.ssonet.net.SSONETContextListener;

public class RemoteContextImpl implements RemoteContext, SSONETContextListener, CertificateListener, AnonymityListener {

	protected Context context = null;

	/**
	 * Listeners are asked in the order they were added; a listener added twice is asked twice, and
	 * remove drops only its first occurrence.
	 */
	protected LinkedList remoteContextListeners = new LinkedList();
	
	/**
	 * Key under which RemoteManagementImpl stores this object; clients send it back through getId
	 * so later calls find the same context.
	 */
	protected java.rmi.server.ObjID id = null;

	public RemoteContextImpl(Context c, java.rmi.server.ObjID oi) throws RemoteException {
		super();
		context = c;
		id = oi;
	}

	public void addRemoteContextListener(RemoteContextListener rcl) {
		remoteContextListeners.add(rcl);
	}

	public void removeRemoteContextListener(RemoteContextListener rcl) {
		remoteContextListeners.remove(rcl);
	}

	public ObjID getId() throws RemoteException {
		return id;
	}

	public void anonymityLevelChanged(SSONETContext sc, int level) {
		Iterator iter = remoteContextListeners.iterator();
		int result = 0;
		String[] msg = { "Anonymit\u00e4tsgrad hat sich auf " + level + " ge\u00e4ndert." };
		String[] choices = { "Weiter", "Abbrechen" };
		while (iter.hasNext()) {
			RemoteContextListener rcl = (RemoteContextListener) iter.next();
			try {
				// Choice 0 is offered as the default; a listener that fails is logged and the
				// remaining ones are still asked.
				int r = rcl.showWarning(this, msg, choices, 0); 
				if (r != 0) {
					result = r;
				}
			} catch (RemoteException re) {
				System.err.println("RemoteContextImpl#checkCertificate: " + re.getMessage());
			}
		}
	}

	public void anonymityStateChanged(SSONETContext sc, int state) {
		Iterator iter = remoteContextListeners.iterator();
		int result = 0;
		String[] msg = { "Anonymit\u00e4tsstufe hat sich auf " + state + " ge\u00e4ndert." };
		String[] choices = { "Weiter", "Abbrechen" };
		while (iter.hasNext()) {
			RemoteContextListener rcl = (RemoteContextListener) iter.next();
			try {
				int r = rcl.showWarning(this, msg, choices, 0); 
				if (r != 0) {
					result = r;
				}
			} catch (RemoteException re) {
				System.err.println("RemoteContextImpl#checkCertificate: " + re.getMessage());
			}
		}
	}

	public int checkCertificate(SSONETContext context, X509Certificate cert) {
		Iterator iter = remoteContextListeners.iterator();
		boolean checked = false;
		boolean trust = true;
		while (iter.hasNext()) {
			RemoteContextListener rcl = (RemoteContextListener) iter.next();
			try {
				// Any -1 wins over any 1, and answers other than -1 and 1 count as undecided; e.g.
				// answers 1, 0, -1 give -1, answers 0, 1 give 1, and no listeners at all give 0.
				int i = rcl.checkCertificate(this, cert);
				if (i == -1) {
					trust = false;
					checked = true;
				} else if (i == 1) {
					checked = true;
				}
			} catch (RemoteException re) {
				System.err.println("RemoteContextImpl#checkCertificate: " + re.getMessage());
			}
		}
		System.out.println();
		// 1 = trusted, -1 = distrusted, 0 = no listener decided
		return checked 
			? (trust ? 1 : -1)
			: 0;
	}

	public void contextChanged(SSONETContext sc) {
	}

	public void replaceContext(SSONETContext oldSC, SSONETContext newSC) {
		// Matched by reference only; a newSC that is not a Context makes the cast throw.
		if (oldSC == this.context) {
			this.context = (Context)newSC;
		}
	}
	
	public Context getContext() {
		return context;
	}
}
