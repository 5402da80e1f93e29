/*
 * JUnit 3 tests that request pseudonyms and certificates from a PKI service reachable over TCP.
 * Before each test, setUp loads the configured settings and builds a LocalManagement from them.
 * Each test then creates a Context named "Test" and asks PseudonymProvider to place a pseudonym in
 * it. The test reads that pseudonym and the context's own certificate back out. The PKI tests
 * first point the context at host and port through its properties, then request a trusted
 * pseudonym and compare its certificate with the earlier one.
 */
package idman.mngt.impl;

import idman.mngt.Context;
import idman.mngt.Management;
import idman.rules.PseudonymProvider;
import idman.util.Configuration;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import psman.data.Pseudonym;

/**
 * Needs a PKI service reachable at host and port. setUp swallows errors and leaves m null, so the
 * tests then fail with a NullPointerException.
 */
public class TestPKI extends TestCase {
    Properties p;
    Management m;

    /**
     * The host can be overridden with the pki.host system property, while the port stays fixed.
     */
    String host = System.getProperty("pki.host", "pki-host.example");
    int port = 7777;

    public TestPKI(String name) {
        super(name);
    }

    public void setUp() {
        try {
            // p is kept in a field because test4 uses it as the defaults for its own settings.
            p = Configuration.getSettings();
            m = new LocalManagement(p);
        } catch (Exception ex) {
        }
    }

    public void tearDown() {
    }

    public static Test suite() {
        return new TestSuite(TestPKI.class);
    }

    /**
     * An unreachable or refusing host makes the Socket constructor throw, which fails the test
     * before any assertion runs.
     */
    public void test1_Connect() throws Exception {
        Socket s = new Socket(host, port);
        Assert.assertTrue(s != null);
        InputStream is = s.getInputStream();
        OutputStream os = s.getOutputStream();
        Assert.assertTrue(is != null);
        Assert.assertTrue(os != null);
        s.close();
    }

    /**
     * No pki.host or pki.port is set on this context, so only the configured settings drive the
     * transaction pseudonym.
     */
    public void test2_PseudonymProvider() throws Exception {
        Context c = m.createContext("Test");
        Assert.assertTrue(c != null);
        PseudonymProvider.getTransactionPseudonym(null, null, c);
        Pseudonym p = c.getPseudonym();
        Assert.assertTrue(p != null);
        X509Certificate z = c.getOwnTestCertificate();
        Assert.assertTrue(z != null);
    }

    public void test3_PKI() throws Exception {
        Context c = m.createContext("Test");
        Assert.assertTrue(c != null);
        c.setProperty("pki.host", host);
        c.setProperty("pki.port", "" + port);
        // A transaction pseudonym must be in the context before the trusted request, because z and
        // p are captured from it for comparison.
        PseudonymProvider.getTransactionPseudonym(null, null, c);
        Pseudonym p = c.getPseudonym();
        Assert.assertTrue(p != null);
        X509Certificate z = c.getOwnTestCertificate();
        Assert.assertTrue(z != null);
        PseudonymProvider.getTrustedPseudonym(null, null, c);
        Pseudonym pt = c.getPseudonym();
        Assert.assertTrue(pt != null);
        // The trusted pseudonym must keep the transaction pseudonym's ID.
        Assert.assertTrue(pt.getID() == p.getID());
        X509Certificate zt = c.getOwnTestCertificate();
        Assert.assertTrue(zt != null);
        // The trusted certificate is a different certificate issued for the same public key.
        Assert.assertTrue(!Arrays.equals(zt.getEncoded(), z.getEncoded()));
        Assert.assertTrue(Arrays.equals(zt.getPublicKey().getEncoded(), z
                .getPublicKey().getEncoded()));
    }

    public void test4_PKIForNewPersonal() throws Exception {
        // a personal pseudonym made on first use (idman.Main -name), not yet certified
        Properties q = new Properties(p);
        // q takes p as its defaults, so this subject CN override stays local to q and the
        // LocalManagement built from it.
        q.setProperty("mngt.certificate.subjectCN", "Carol");
        Context c = new LocalManagement(q).createContext("Test");
        c.setProperty("pki.host", host);
        c.setProperty("pki.port", "" + port);
        PseudonymProvider.getPersonalPseudonym(null, null, c);
        X509Certificate z = c.getOwnTestCertificate();
        Assert.assertTrue(z != null);
        PseudonymProvider.getTrustedPseudonym(null, null, c);
        X509Certificate zt = c.getOwnTestCertificate();
        Assert.assertTrue(!Arrays.equals(zt.getEncoded(), z.getEncoded()));
        Assert.assertTrue(Arrays.equals(zt.getPublicKey().getEncoded(), z
                .getPublicKey().getEncoded()));
    }

    /**
     * Runs the whole suite through the JUnit text runner, looking the class up by name.
     */
    public static void main(String[] args) throws Exception {
        TestRunner.main(new String[] { "idman.mngt.impl.TestPKI" });
    }

}
