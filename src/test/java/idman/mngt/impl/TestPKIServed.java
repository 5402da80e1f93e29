package idman.mngt.impl;

import idman.Partners;
import idman.dbi.Database;
import idman.util.Configuration;

import junit.extensions.TestSetup;
import junit.framework.Test;

/**
 * The first commit's TestPKI, on a store the Installer set up and with the identity authority
 * serving on this machine.
 */
public class TestPKIServed extends TestSetup {

  public TestPKIServed(Test test) {
    super(test);
  }

  public static Test suite() {
    return new TestPKIServed(TestPKI.suite());
  }

  protected void setUp() throws Exception {
    Configuration.setSettings(Partners.store(Partners.SERVER), false);
    Partners.authority();
  }

  protected void tearDown() throws Exception {
    Database.ungetDBI();
  }
}
