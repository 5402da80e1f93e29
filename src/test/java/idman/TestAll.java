/*
 * Gathers the JUnit suites for the database, keystore, signature, negotiation handler and PKI
 * tests into one suite, run in that order.
 */
package idman;

import idman.dbi.TestDatabase;
import idman.mngt.impl.TestPKI;
import idman.mngt.impl.TestSignature;
import idman.neg.impl.TestNegotiationHandlerImpl;
import idman.sec.TestKeystore;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class TestAll extends TestCase {

  public TestAll(String name) {
    super(name);
  }

  public void setUp() {

  }

  public void tearDown() {

  }

  public static Test suite() {

    TestSuite suite = new TestSuite();
    suite.addTest(TestDatabase.suite());
    suite.addTest(TestKeystore.suite());
    suite.addTest(TestSignature.suite());
    suite.addTest(TestNegotiationHandlerImpl.suite());
    suite.addTest(TestPKI.suite());
    return suite;
  }

  public static void main(String[] args) {
    // Passes this class's name to the text runner, which finds the static suite method and runs
    // the combined suite.
    TestRunner.main(new String[] {"idman.TestAll"});
  }
}
