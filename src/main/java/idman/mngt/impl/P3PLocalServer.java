/*
 * Accepts connections on port 6789 and, for each one, requests personal data through the
 * negotiation filter stream. The constructor loads the rule document and personal data and builds
 * the negotiation manager. start opens an SSONETServerSocket with this object as context factory
 * and launches the daemon thread that executes run. run handles connections one after another: it
 * waits in waitRunning until connectionStateChanged has signalled and the partner cipher
 * certificate is set, registers the context, requests data, writes one byte back and unregisters.
 * The callback and the waiting thread share this object's monitor.
 */
package idman.mngt.impl;

import idman.dbi.Database;
import idman.mngt.Context;
import idman.mngt.Management;
import idman.neg.NegotiationHandlerFactory;
import idman.neg.NegotiationManager;
import idman.neg.PersonalData;
import idman.rules.ChainEvaluator;
import idman.rules.DefaultCertificateListener;

import java.net.ServerSocket;

import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.CertificateListener;
import org.ssonet.net.ConnectionListener;
import org.ssonet.net.SSONETContext;
import org.ssonet.net.SSONETContextFactory;
import org.ssonet.net.impl.SSONETServerClientSocket;
import org.ssonet.net.impl.SSONETServerSocket;
import org.ssonet.util.Preload;

import psman.dbi.DBI;

public class P3PLocalServer implements Runnable, SSONETContextFactory,
        ConnectionListener {
    /**
     * States 2 and 3 wake every thread waiting on this object so that waitRunning rechecks the
     * certificate, and other states are ignored.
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
     * Interrupts are swallowed and the check repeats after each wakeup, so this returns only once
     * a partner cipher certificate is present. Because run handles connections on a single thread,
     * no further connection is accepted while this waits.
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
    protected static final String ROLE_NAME = "P3PLocalServer";

    protected PersonalData data = null;
    protected org.w3c.dom.Document ruleset = null;
    protected String strategy = NegotiationHandlerFactory.RELEVANTSTRATEGY;

    /**
     * Unlike the client, this registers no negotiation handler. The rule document comes from the
     * P3PLocalServer database configuration entry if present, else from the ruleset property file,
     * defaulting to example1-ruleset.appel. Any failure prints the stack trace and the working
     * directory and ends the process with status 1.
     */
    protected void initP3P(java.util.Properties settings) {
        try {
            javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory
                    .newInstance();
            dbf.setNamespaceAware(true);
            javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
            DBI dbi = Database.getDBI(settings);
            psman.data.Configuration c = dbi
                    .selectConfiguration("P3PLocalServer");
            java.io.InputStream is = null;
            if (c != null) {
                is = new java.io.ByteArrayInputStream(c.getValue().getBytes());
            } else {
                is = new java.io.FileInputStream(settings.getProperty(
                        "ruleset", "example1-ruleset.appel"));
            }
            ruleset = db.parse(is);
            is.close();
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
     * Created in the constructor and started only by start.
     */
    protected Thread runner = null;
    /**
     * Assigned only by start, and run calls accept on it, so run must not execute before start has
     * bound the socket.
     */
    protected ServerSocket server = null;

    /**
     * Supplies contexts to the SSONETServerSocket, which receives this object as factory in start.
     * Unlike the client, it applies ChainEvaluator rules to the context rather than setting an
     * action name. The negotiation field it reads is declared further down but is assigned in the
     * constructor before start can run.
     */
    public SSONETContext createContext() {
        Context result = this.manager.createContext(ROLE_NAME);
        result.addCertificateListener(this.listener);
        ChainEvaluator.evaluate("Pseudonymverwaltung", null,
                null, null, result);
        ActionConfiguration ac = new ActionConfiguration(3, 3, 0, 0);
        result.setOwnActionConfiguration(ac);
        P3PFilterStream filter = new P3PFilterStream(this.manager,
                this.negotiation, this.ruleset, result);
        result.setIOFilterStream(filter);
        result.addConnectionListener(this);
        return result;
    }

    protected NegotiationManager negotiation = null;

    /**
     * Builds everything except the socket; the runner thread is created here but is not started
     * until start.
     */
    public P3PLocalServer(java.util.Properties settings) throws Exception {
        super();
        this.settings = settings;
        this.manager = new LocalManagement(settings);
        initP3P(settings);
        this.negotiation = new NegotiationManager(this.data, this.ruleset,
                this.strategy, false);
        this.listener = new DefaultCertificateListener();
        this.runner = new Thread(this);
    }

    /**
     * Never returns. Each iteration accepts one client and handles it on this thread, and the
     * finally block prints the time for the whole iteration and for the part after accept.
     */
    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            // If accept throws, acc keeps the value of start and both printed times are equal.
            long acc = start;
            Context _context = null;
            java.net.Socket client = null;
            try {
                client = this.server.accept();
                acc = System.currentTimeMillis();
                // The cast expects the accepted socket to be an SSONETServerClientSocket; any
                // other type raises ClassCastException, which the catch below handles.
                SSONETContext context = ((SSONETServerClientSocket) client)
                        .getContext();
                _context = (Context) context;
                waitRunning(context);
                // Removed once the handshake wait is over, so later state changes of this
                // connection no longer notify this object.
                context.removeConnectionListener(this);
                java.io.InputStream is = client.getInputStream();
                java.io.OutputStream os = client.getOutputStream();
                _context.setTargetAddress(client.getInetAddress());
                _context.setTargetPort(client.getPort());
                manager.registerContext(_context);
                System.out.println("Connection established. Context registered."
                        + " Waiting for client.");
                // Asks the filter stream for the two listed data items, passing the three further
                // arguments unchanged; the returned map is only printed.
                java.util.Map m = ((P3PFilterStream) context
                        .getIOFilterStream()).requestData(new String[] {
                        "#user.name.given", "#user.department" },
                        new String[] { "ours" }, new String[] { "current" },
                        "no-retention");
                System.out.println(m);
                // This single byte is what the client's read waits for before it closes its side.
                os.write(0);
                is.close();
                os.close();
                client.close();
                manager.unregisterContext(_context);
                System.out.println("Connection closed. Context unregistered. "
                        + "Server done.");
            } catch (Exception e) {
                debug(e, "run");
                e.printStackTrace();
                // Runs even if registration never happened, and _context is still null when the
                // failure came before the cast.
                this.manager.unregisterContext(_context);
                try {
                    // Closes the socket of a failed connection, ignoring any error from close.
                    if (client != null) client.close();
                } catch (java.io.IOException ioe) {
                }
            } finally {
                long now = System.currentTimeMillis();
                System.out.println("all: " + (now - start) + " ms");
                System.out.println("after accept: " + (now - acc) + " ms");
            }
        }
    }

    /**
     * The runner is a daemon thread, so the process lives only while main blocks on System.in; one
     * byte of input releases the database and exits.
     */
    public static void main(String[] ignore) throws Exception {
        Preload p = new Preload();
        java.util.Properties settings = idman.util.Configuration.getSettings();
        settings.setProperty("mngt.certificate.subjectCN", "Alice");
        Database.getDBI(settings);
        p.join();
        System.out.println("All setup.");
        P3PLocalServer server = new P3PLocalServer(settings);
        server.start();
        System.out.println("Press a key to stop.");
        System.in.read();
        Database.ungetDBI();
        System.exit(0);
    }

    private static void debug(Exception ex, String arg) {
        System.out.println("P3PLocalServer: " + arg);
        System.out.println("\t" + ex.getMessage());
    }

    /**
     * The socket is bound before the runner starts, because run calls accept on it at once. The
     * daemon flag lets System.exit stop the loop. A bind failure is only logged, leaving the
     * thread unstarted and the status unset.
     */
    public void start() {
        System.out.println("Starting server for: SSONET: " + 6789);
        try {
            this.server = new SSONETServerSocket(6789, this);
            this.runner.setDaemon(true);
            this.runner.start();
            this.manager.setStatus("Ready.");
        } catch (Exception e) {
            debug(e, "start");
        }
    }

    public void negotiationRequestReceived(SSONETContext context,
            int negotiationType) {
    }

    public boolean decideSecurityGoal(int securityGoal,
            ActionConfiguration ownConfiguration, SSONETContext context) {
        return false;
    }
}
