/*
 * Server object that carries out the remote management calls. createRemoteContext builds a
 * management Context, wraps it in an exported RemoteContextImpl under a fresh ObjID and records
 * both in static maps shared by every instance; later calls turn the client's handle back into
 * that Context through getId. Signing and verifying parse the client's bytes into a DOM document,
 * hand it to the Management object and serialize the result back to bytes. destroyRemoteContext
 * drops the entries and queues the exported object on a stack, which a thread started by the
 * constructor drains by unexporting each object.
 */
package idman.rmi.impl;

import idman.mngt.Context;
import idman.mngt.Management;
import idman.mngt.RemoteSocketFactory;
import idman.mngt.Worker;
import idman.rmi.RemoteContext;
import idman.rmi.RemoteContextListener;
import idman.rmi.RemoteManagement;
import idman.rules.ChainEvaluationListener;
import idman.rules.Condition;
import idman.rules.DefaultCertificateListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ObjID;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.CertificateListener;
import org.ssonet.net.SSONETContext;
import org.w3c.dom.Document;

public class RemoteManagementImpl extends UnicastRemoteObject
	implements RemoteManagement, ChainEvaluationListener, Runnable {

	/**
	 * These maps and the stack are static, so every instance shares them. Each is only touched
	 * under its own lock.
	 */
	protected final static HashMap map = new HashMap();

	/**
	 * Holds, per ObjID, the Remote that exportObject returned for the context object, so
	 * destroyRemoteContext can queue it for unexporting.
	 */
	protected final static HashMap refMap = new HashMap();

	/**
	 * Objects awaiting unexport; unsetRef pushes and notifies, and run() pops them one at a time.
	 */
	protected final static Stack stack = new Stack();

	protected Properties settings = null;

	/**
	 * Creates, registers and logs contexts, and does the signing, verifying and received-data
	 * lookup for them.
	 */
	protected Management manager = null;

	/**
	 * One DefaultCertificateListener per instance, registered on every context this instance
	 * creates alongside that context's own RemoteContextImpl.
	 */
	protected CertificateListener listener = null;

	protected RemoteSocketFactory factory = null;

	/**
	 * Shared by all instances and set once at class load; db is used only inside a lock on itself,
	 * and tf yields a new Transformer for each serialization.
	 */
	protected static DocumentBuilderFactory dbf		= null;
	protected static DocumentBuilder db				= null;
	protected static TransformerFactory tf			= null;

	static boolean debug			= true;

	static {
		try {
			dbf				= DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// documents come from remote callers, so external entities are not resolved
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException pce) {
				// A parser that rejects a feature only gets logged, and the builder is still
				// created.
				debug(pce, "<init>");
			}
			db				= dbf.newDocumentBuilder();
			
			tf				= TransformerFactory.newInstance();
			// The transformer made here is discarded; the call only makes a configuration failure
			// show up, and get logged, at class load.
			tf.newTransformer();
		} catch (ParserConfigurationException pce) {
			// If this setup fails, db stays null, so signDocument and verifyDocument fail inside
			// their try blocks and report a RuntimeException.
			debug(pce, "<init>");
			pce.printStackTrace();
		} catch (TransformerConfigurationException tce) {
			debug(tce, "<init>");
			tce.printStackTrace();
		}
	}
	
	/**
	 * Runs once per instance on the thread the constructor starts, with all such threads draining
	 * the one static stack. With the stack empty it waits for a notify and then up to 250 and 500
	 * ms more; otherwise it pops one object and unexports it without force.
	 */
	public void run() {
		while (true) {
			synchronized (RemoteManagementImpl.stack) {
				if (RemoteManagementImpl.stack.empty()) {
					try {
						// Each wait releases the stack lock so unsetRef can push; an interrupt
						// during any wait ends the loop.
						stack.wait();
						stack.wait(250);
						stack.wait(500);
					} catch (InterruptedException ie) {
						return;
					}
				} else {
					Remote r = (Remote) stack.pop();
					try {
						// With force false, an object still serving calls is not unexported and
						// false comes back; it was already popped, so it is not retried. The stack
						// lock is held meanwhile, so pushes wait.
						boolean b = UnicastRemoteObject.unexportObject(r, false);
						if (b && debug) {
							System.out.println("RMI: succesfully unexported: " + r);
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	protected void setRef(ObjID id, Remote r) {
		synchronized (RemoteManagementImpl.refMap) {
			refMap.put(id, r);
		}
	}

	/**
	 * The refMap entry is taken out. An unknown id pushes null, and any exception
	 * from unexporting it is caught in run(). The lookup and the push take separate locks that
	 * never nest.
	 */
	protected void unsetRef(ObjID id) {
		Remote r = null;

		synchronized (RemoteManagementImpl.refMap) {
			r = (Remote) refMap.remove(id);
		}

		synchronized (RemoteManagementImpl.stack) {
			RemoteManagementImpl.stack.push(r);
			RemoteManagementImpl.stack.notify();
		}
	}
	
	protected void set(ObjID id, RemoteContextImpl c) {
		synchronized (RemoteManagementImpl.map) {
			map.put(id, c);
		}
	}
	
	protected Context get(ObjID id) {
		// Throws NullPointerException for an id never set or already deleted; the callers' catch
		// blocks turn it into a RuntimeException.
		return getRemote(id).getContext();
	}

	protected RemoteContextImpl getRemote(ObjID id){
		synchronized (RemoteManagementImpl.map) {
			return (RemoteContextImpl) map.get(id);
		}
	}
	
	protected void del(ObjID id) {
		synchronized (RemoteManagementImpl.map) {
			map.remove(id);
		}
	}

	public void registerContext(Context context) {
		manager.registerContext(context);
	}

	public void unregisterContext(Context context) {
		manager.unregisterContext(context);
	}

	public RemoteManagementImpl
		(Management manager, RemoteSocketFactory factory, Properties settings)
		throws RemoteException {
		
		// Exports this object on an anonymous port, port 0, with client and server sockets from
		// the given factory, the same factory later used for each context object.
		super
			(0,
			factory.createClientSocketFactory(), factory.createServerSocketFactory());

		this.settings	= settings;
		this.manager	= manager;
		this.factory	= factory;

		listener = new DefaultCertificateListener(this);
		
		// Started last, after every field is set; the thread keeps running until interrupted.
		new Thread(this).start();
	}
	
	public boolean doWarning(String chainname, Condition c, String id, byte[] msg, Context context, String reason) {
		if (debug) {
			System.out.println("Warning in ChainEvaluator.");
		}
		return true;
	}

	public void anonymityLevelChanged(SSONETContext sc, int level) {
	}

	/**
	 * States 0, 1 and 2 log normal, warning and abort levels, and other values are ignored. At
	 * abort the protocol stream's input and output are closed. A failure there is logged, not thrown.
	 */
	public void anonymityStateChanged(SSONETContext sc, int state) {
		switch (state) {
			// anonymity back to normal
			case 0:
				if (debug) { System.out.println("INFO: Anonymity reached a normal level."); }
				manager.log((Context)sc, new Date(), "Anonymit\u00e4t wieder ausreichend.", "INFO");
				break;

			// anonymity at warn level
			case 1:
				manager.log((Context)sc, new Date(), "Anonymit\u00e4t kritisch!", "WARNUNG");
				if (debug) { System.out.println("WARNING: Anonymity reached warn level."); }
				break;

			// anonymity at abort level
			case 2:
				if (debug) { System.out.println("ABORTING: Anonymity reached abort level."); }
				manager.log((Context)sc, new Date(), "Anonymit\u00e4t ungen\u00fcgend!", "ABBRUCH");
				try {
					// Both closes share one try, so if closeIn throws, closeOut is skipped and the
					// message is logged with status Fehlgeschlagen.
					sc.getSSONETProtocolStream().closeIn();
					sc.getSSONETProtocolStream().closeOut();
				} catch (Exception e) {
					manager.log((Context)sc, new Date(), e.getMessage(), "Fehlgeschlagen");
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Prints the location, the message and the stack trace whether or not debug is on.
	 */
	private static void debug(Exception ex, String arg) {
		System.out.println("RemMngt: " + arg);
		System.out.println("\t" + ex.getMessage());
		ex.printStackTrace();
	}
	
	
	public RemoteContext createRemoteContext(InetAddress host, int port, String application, String action) throws RemoteException {
		if (debug) {
			System.out.println("RemoteManagement#createRemoteContext: start");
		}
		RemoteContextImpl remote = null;
		// A fresh ObjID per call keys both maps and is what the handle's getId returns.
		ObjID id = new ObjID();
		
		try {
			Context context = manager.createContext(application);
			context.setAction(action);
			context.addCertificateListener(listener);
			ActionConfiguration ac = new ActionConfiguration
				(3, 3, 
				3, 3);
			context.setOwnActionConfiguration(ac);
			context.setTargetAddress	(host);
			context.setTargetPort		(port);


			remote = new RemoteContextImpl(context, id);
			// The wrapper gets anonymity, context-replacement and certificate events from its
			// context and passes the certificate and anonymity ones on to the client's listeners.
			context.addAnonymityListener(remote);
			context.addSSONETContextListener(remote);
			context.addCertificateListener(remote);

			// The returned Remote is kept in refMap so destroyRemoteContext can hand it to run()
			// for unexporting.
			Remote r = UnicastRemoteObject.exportObject
				(remote, 0, factory.createClientSocketFactory(), factory.createServerSocketFactory());
			
			set(id, remote);
			setRef(id, r);
		} catch (Exception e) {
			debug(e, "createRemoteContext");
			// Only the message travels to the client; the cause is dropped, and fillInStackTrace
			// stamps the trace at this point. Every remote method here ends its catch the same
			// way.
			RuntimeException re = new RuntimeException(e.getMessage());
			re = (RuntimeException) re.fillInStackTrace();
			throw re;
		}
		if (debug) {
			System.out.println("RemoteManagement#createRemoteContext: end");
		}
		// As an exported Remote, the wrapper reaches the client as its stub.
		return remote;
	}

	/**
	 * A context never prepared (no prepareConnection) has no worker to stop. Unexporting happens
	 * later on the background thread.
	 */
	public void destroyRemoteContext(RemoteContext remote) throws RemoteException {
		if (debug) {
			System.out.println("RemoteManagement#destroyRemoteContext: start");
		}
		try {
			// When remote is a stub this is a remote call served through RemoteContextImpl_Skel;
			// an id already destroyed makes get throw, so destroying a handle twice ends in a
			// RuntimeException.
			ObjID id = remote.getId();

			Context context = get(id);
			RemoteContextImpl impl = getRemote(id);
			context.removeSSONETContextListener(impl);
			context.removeCertificateListener(impl);

			Worker worker = context.getWorker();
			if (worker != null) worker.stop();
			context.setWorker(null);

			// These run only after the worker has stopped; if stop throws, both map entries remain
			// and the handle still resolves.
			unsetRef(id);
			del(id);
		} catch (Exception e) {
			debug(e, "destroyRemoteContext");
			e.printStackTrace();
			RuntimeException re = new RuntimeException(e.getMessage());
			re = (RuntimeException) re.fillInStackTrace();
			throw re;
		}
		if (debug) {
			System.out.println("RemoteManagement#destroyRemoteContext: end");
		}
	}

	public int prepareConnection(RemoteContext remote) throws RemoteException {
		if (debug) {
			System.out.println("RemoteManagement#prepareConnection: start");
		}
		// Replaced by the worker's local port; every failure throws rather than returning this
		// value.
		int res = -1;
		try {
			Context context = get(remote.getId());

			Worker w = new WorkerImpl(this, factory, context);
			// Attached before start so destroyRemoteContext can find and stop it.
			context.setWorker(w);
			
			// The port is read before the worker starts and becomes the client's result.
			res = w.getLocalPort();

	 		w.start();
		} catch (Exception e) {
			debug(e, "prepareConnection");
			RuntimeException re = new RuntimeException(e.getMessage());
			re = (RuntimeException) re.fillInStackTrace();
			throw re;
		}

		if (debug) {
			System.out.println("RemoteManagement#prepareConnection: end");
		}
		return res;
	}

	public byte[][] requestData(String host, String [] recipient, String [] purpose, String forwarder, RemoteContext remote) throws RemoteException {
		if (debug) {
			System.out.println("RemoteManagement#requestData: start");
		}
		byte[][] res = new byte[][] {};
		try {
			Context context = get(remote.getId());
			res = manager.getReceivedData(host, context);
		} catch (Exception e) {
			debug(e, "getReceivedData");
			RuntimeException re = new RuntimeException(e.getMessage());
			re = (RuntimeException) re.fillInStackTrace();
			throw re;
		}
		if (debug) {
			System.out.println("RemoteManagement#requestData: end");
		}
		return res;	
	}

	public byte[] signDocument(byte[] document, RemoteContext remote) throws RemoteException {
		if (debug) {
			System.out.println("RemoteManagement#signDocument: start");
		}
		byte[] res = null;
		try {
			Context context = get(remote.getId());

			Document tmp = null;
			// the one DocumentBuilder parses one document at a time
			synchronized (db) { tmp = db.parse(new ByteArrayInputStream(document)); }
			tmp = manager.signDocument(tmp, context); 
			// the manager gives null when it cannot sign, e.g. before the context has a pseudonym
			if (tmp == null) throw new Exception("signing failed");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Each call builds its own Transformer from the shared factory, with default output
			// settings.
			Transformer t = tf.newTransformer();
			t.transform(new DOMSource(tmp), new StreamResult(baos));

			res = baos.toByteArray();
			// Closing a ByteArrayOutputStream has no effect; res already holds a copy of the
			// bytes.
			baos.close();
		} catch (Exception e) {
			debug(e, "signDocument");
			RuntimeException re = new RuntimeException(e.getMessage());
			re = (RuntimeException) re.fillInStackTrace();
			throw re;
		}
		if (debug) {
			System.out.println("RemoteManagement#signDocument: end");
		}
		return res;
	}

	/**
	 * A failure reaches the caller as a RuntimeException that carries only the message.
	 */
	public byte[][] verifyDocument(byte[] document, RemoteContext remote) throws RemoteException {
		if (debug) {
			System.out.println("RemoteManagement#verifyDocument: start");
		}
		byte[][] res = new byte[][] {};
		try {
			Context context = get(remote.getId());

			Document tmp = null;
			// the one DocumentBuilder parses one document at a time
			synchronized (db) { tmp = db.parse(new ByteArrayInputStream(document)); }

			// A null array from the manager throws on the next line; otherwise each document is
			// serialized alone, in order, e.g. two documents give res[0] and res[1], and none
			// gives an empty result.
			Document[] all = manager.verifyDocument(tmp, context); 
			res = new byte[all.length][];

			for (int i = 0; i < all.length; i++) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				Transformer t = tf.newTransformer();
				t.transform(new DOMSource(all[i]), new StreamResult(baos));

				res[i] = baos.toByteArray();
				baos.close();
			}
		} catch (Exception e) {
			debug(e, "verifyDocument");
			RuntimeException re = new RuntimeException(e.getMessage());
			re = (RuntimeException) re.fillInStackTrace();
			throw re;
		}
		if (debug) {
			System.out.println("RemoteManagement#verifyDocument: end");
		}
		return res;
	}

	public void addRemoteContextListener(RemoteContextListener listener, RemoteContext remote) throws RemoteException {
		if (debug) {
			System.out.println("RemoteManagement#addRemoteContextListener: start");
		}
		try {
			// For an unknown id this is null, so the next line throws and the client gets a
			// RuntimeException.
			RemoteContextImpl r = getRemote(remote.getId());
			r.addRemoteContextListener(listener);
		} catch (Exception e) {
			debug(e, "addRemoteContextListener");
			RuntimeException re = new RuntimeException(e.getMessage());
			re = (RuntimeException) re.fillInStackTrace();
			throw re;
		}
		if (debug) {
			System.out.println("RemoteManagement#addRemoteContextListener: end");
		}
	}

	public void removeRemoteContextListener(RemoteContextListener listener, RemoteContext remote) throws RemoteException {
		if (debug) {
			System.out.println("RemoteManagement#removeRemoteContextListener: start");
		}
		try {
			// An unknown id fails as in addRemoteContextListener; a listener that is not
			// registered leaves the list unchanged.
			RemoteContextImpl r = getRemote(remote.getId());
			r.removeRemoteContextListener(listener);
		} catch (Exception e) {
			debug(e, "removeRemoteContextListener");
			RuntimeException re = new RuntimeException(e.getMessage());
			re = (RuntimeException) re.fillInStackTrace();
			throw re;
		}
		if (debug) {
			System.out.println("RemoteManagement#removeRemoteContextListener: end");
		}
	}
}
