/*
 * Makes one client connection to a local server on port 6789, with a filter stream that runs
 * rule-based negotiation on each connection. The constructor loads the rule document and personal
 * data and builds a negotiation manager, and createContext wires these into each new context. work
 * opens the socket, blocks in waitRunning until connectionStateChanged has woken it and the
 * partner cipher certificate is present, registers the context, waits for one byte from the
 * server, then closes and unregisters. connectionStateChanged and waitRunning coordinate through
 * this object's monitor, so both are synchronized on it.
 */
package idman.mngt.impl;

import idman.dbi.Database;
import idman.mngt.Context;
import idman.mngt.Management;
import idman.neg.NegotiationHandlerFactory;
import idman.neg.NegotiationManager;
import idman.neg.PersonalData;
import idman.rules.DefaultCertificateListener;

import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.CertificateListener;
import org.ssonet.net.ConnectionListener;
import org.ssonet.net.SSONETContext;
import org.ssonet.util.Preload;

import psman.dbi.DBI;

public class P3PLocalClient implements ConnectionListener {
    /**
     * Connection callback: states 2 and 3 wake every thread waiting on this object so it can
     * recheck its condition, and other states are ignored.
     */
    public synchronized void connectionStateChanged(SSONETContext context,
            int currentState) {
        // wake up threads blocked in waitRunning()
        switch (currentState) {
        case 2:
        case 3:
            notifyAll();
            break;
        default:
            break;
        }
    }

    /**
     * Loops because a wakeup alone does not mean the certificate is set, so the check repeats
     * after each notify. Interrupts are swallowed, so this returns only once
     * getPartnerCipherCertificate is non-null and keeps waiting as long as it stays null.
     */
    public synchronized void waitRunning(SSONETContext context) {
        while (context.getPartnerCipherCertificate() == null) {
            try {
                wait();
            } catch (InterruptedException ie) {
            }
        }
    }

    protected java.util.Properties settings = null;
    protected Management manager = null;

    protected CertificateListener listener = null;
    protected static final String ROLE_NAME = "P3PLocalClient";

    protected PersonalData data = null;
    protected org.w3c.dom.Document ruleset = null;
    /**
     * The same key is passed to addNewNegotiationHandler in initP3P and to the NegotiationManager
     * in the constructor.
     */
    protected String strategy = NegotiationHandlerFactory.RELEVANTSTRATEGY;
    protected NegotiationManager negotiation = null;

    /**
     * A configuration entry named P3PLocalClient in the database takes precedence. Without one,
     * the file named by the ruleset property is read, defaulting to example2-ruleset.appel. Any
     * failure prints the stack trace and the working directory and ends the process with status 1,
     * so no Exception reaches the caller.
     */
    protected void initP3P(java.util.Properties settings) {
        try {
            NegotiationHandlerFactory
                    .addNewNegotiationHandler(
                            "idman.neg.impl.RelevantNegotiationHandler",
                            strategy);
            javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory
                    .newInstance();
            // Keeps element namespaces when the rule document is parsed.
            dbf.setNamespaceAware(true);
            javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
            DBI dbi = Database.getDBI(settings);
            psman.data.Configuration c = dbi
                    .selectConfiguration("P3PLocalClient");
            java.io.InputStream is = null;
            if (c != null) {
                is = new java.io.ByteArrayInputStream(c.getValue().getBytes());
            } else {
                is = new java.io.FileInputStream(settings.getProperty(
                        "ruleset", "example2-ruleset.appel"));
            }
            ruleset = db.parse(is);
            is.close();
            // Reached only after the rule document has parsed without error.
            data = new P3PData(settings);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                System.out.println((new java.io.File(".")).getCanonicalFile());
            } catch (Exception ex) {
            }
            System.exit(1);
        }
    }

    /**
     * The filter stream receives the manager, negotiation manager and rule document held at call
     * time, so the constructor must have set them first. Adding this object as connection listener
     * is what lets connectionStateChanged release waitRunning in work.
     */
    public SSONETContext createContext() {
        Context result = this.manager.createContext(ROLE_NAME);
        result.addCertificateListener(this.listener);
        result.setAction("localTest");
        ActionConfiguration ac = new ActionConfiguration(3, 3, 0, 0);
        result.setOwnActionConfiguration(ac);
        P3PFilterStream filter = new P3PFilterStream(this.manager,
                this.negotiation, this.ruleset, result);
        result.setIOFilterStream(filter);
        result.addConnectionListener(this);
        return result;
    }

    public P3PLocalClient(java.util.Properties settings) throws Exception {
        super();
        this.settings = settings;
        this.manager = new LocalManagement(settings);
        // Order matters: initP3P fills data and ruleset, which the NegotiationManager constructor
        // below then receives, so building it earlier would pass nulls.
        initP3P(settings);
        this.negotiation = new NegotiationManager(this.data, this.ruleset,
                this.strategy, false);
        this.listener = new DefaultCertificateListener();
    }

    /**
     * Performs one exchange, and the finally block prints the elapsed milliseconds whether or not
     * it failed.
     */
    public void work() {
        long start = System.currentTimeMillis();
        Context _context = null;
        try {
            SSONETContext context = this.createContext();
            _context = (Context) context;
            java.net.Socket client = new org.ssonet.net.impl.SSONETClientSocket(
                    "localhost", 6789, context);
            waitRunning(context);
            // Removed only after the handshake wait, so later state changes of this connection no
            // longer notify this object.
            context.removeConnectionListener(this);
            java.io.OutputStream os = client.getOutputStream();
            java.io.InputStream is = client.getInputStream();
            _context.setTargetAddress(client.getInetAddress());
            _context.setTargetPort(client.getPort());
            // The context stays registered with the manager only while the exchange runs.
            manager.registerContext(_context);
            // Waits for one byte, or end of stream, from the server as its signal to finish; the
            // value is ignored.
            is.read();
            os.close();
            client.close();
            manager.unregisterContext(_context);
            System.out.println("Connection closed. Context unregistered. "
                    + "Client done.");
        } catch (Exception e) {
            debug(e, "work");
            e.printStackTrace();
            // If the failure came before the cast, _context is still null and is passed as null.
            this.manager.unregisterContext(_context);
        } finally {
            long now = System.currentTimeMillis();
            System.out.println("work() finished within: " + (now - start)
                    + " ms");
        }
    }

    /**
     * The Preload is joined before any client is built, and the database handle opened here is
     * released after the loop, just before exit.
     */
    public static void main(String[] ignore) throws Exception {
        Preload p = new Preload();
        java.util.Properties settings = idman.util.Configuration.getSettings();
        settings.setProperty("mngt.certificate.subjectCN", "Alice");
        Database.getDBI(settings);
        p.join();
        System.out.println("All setup.");

        // The bounds give exactly one sequential client run.
        for (int count = 1; count <= 1; count++) {
            P3PLocalClient client = new P3PLocalClient(settings);
            client.work();
        }

        Database.ungetDBI();
        System.exit(0);
    }

    private static void debug(Exception ex, String arg) {
        System.out.println("P3PLocalClient: " + arg);
        System.out.println("\t" + ex.getMessage());
    }

    public void negotiationRequestReceived(SSONETContext context,
            int negotiationType) {
    }

    public boolean decideSecurityGoal(int securityGoal,
            ActionConfiguration ownConfiguration, SSONETContext context) {
        return false;
    }
}
