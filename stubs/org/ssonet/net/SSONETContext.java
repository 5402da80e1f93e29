/*
 * Stand-in for org.ssonet.net.SSONETContext of the SSONET framework: settings, keys,
 * certificates, configurations, listeners and state of one connection. The stand-in chooses no
 * cryptographic mechanisms, so the mechanism getters answer null.
 */
package org.ssonet.net;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ssonet.io.IOFilterStream;

/**
 * The settings given to the constructor are the defaults of these Properties. Two contexts are
 * equal only if they are the same object. Listeners may add or remove listeners while they are
 * called. Connection states: 0 not connected, 2 running, 3 closed.
 */
public class SSONETContext extends Properties {

  private final List<SSONETContextListener> contextListeners = new CopyOnWriteArrayList<>();
  private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
  private final List<CertificateListener> certificateListeners = new CopyOnWriteArrayList<>();

  private BaseConfiguration baseConfiguration = null;
  private ActionConfiguration ownActionConfiguration = null;
  private IOFilterStream filter = null;
  /** Set by the connection when it starts. */
  SSONETProtocolStream protocol = null;
  private volatile int connectionState = 0;

  private PrivateKey ownSigKey = null, ownCiphKey = null;
  private X509Certificate ownTestCertificate = null, ownCipherCertificate = null;
  private volatile X509Certificate partnerTestCertificate = null;
  private volatile X509Certificate partnerCipherCertificate = null;

  public SSONETContext() {
    super();
  }

  public SSONETContext(Properties settings) {
    super(settings);
  }

  public boolean equals(Object o) {
    return o == this;
  }

  public int hashCode() {
    return System.identityHashCode(this);
  }

  protected void contextChanged() {
    for (SSONETContextListener l : contextListeners) l.contextChanged(this);
  }

  public void addSSONETContextListener(SSONETContextListener l) { contextListeners.add(l); }
  public void removeSSONETContextListener(SSONETContextListener l) { contextListeners.remove(l); }
  public void addConnectionListener(ConnectionListener l) { connectionListeners.add(l); }
  public void removeConnectionListener(ConnectionListener l) { connectionListeners.remove(l); }
  public void addCertificateListener(CertificateListener l) { certificateListeners.add(l); }
  public void removeCertificateListener(CertificateListener l) { certificateListeners.remove(l); }
  /** No anonymity service is used, so there are no anonymity events to hear. */
  public void addAnonymityListener(AnonymityListener l) { }

  /** Asks the CertificateListeners in order; false as soon as one answers -1. */
  boolean checkCertificate(X509Certificate certificate) {
    for (CertificateListener l : certificateListeners) {
      if (l.checkCertificate(this, certificate) < 0) return false;
    }
    return true;
  }

  public int getConnectionState() {
    return connectionState;
  }

  void setConnectionState(int state) {
    connectionState = state;
    for (ConnectionListener l : connectionListeners) l.connectionStateChanged(this, state);
    contextChanged();
  }

  public SSONETProtocolStream getSSONETProtocolStream() {
    return protocol;
  }

  public void setBaseConfiguration(BaseConfiguration conf) {
    baseConfiguration = conf;
  }

  public void setOwnActionConfiguration(ActionConfiguration conf) {
    ownActionConfiguration = conf;
  }

  /** Without an own one, the levels of the base configuration (or its defaults). */
  public ActionConfiguration getOwnActionConfiguration() {
    if (ownActionConfiguration != null) return ownActionConfiguration;
    BaseConfiguration b = (baseConfiguration != null) ? baseConfiguration : new BaseConfiguration();
    return new ActionConfiguration(b.getConfidentialityConfig(), b.getIntegrityConfig(),
      b.getAccountabilityConfig(), b.getAnonymityConfig());
  }

  public void setOwnAnonServiceConfiguration(Boolean use) {
  }

  public IOFilterStream getIOFilterStream() { return filter; }
  public void setIOFilterStream(IOFilterStream filter) { this.filter = filter; }

  public Mechanism getConfidentialityMechanism() { return null; }
  public Mechanism getIntegrityMechanism() { return null; }
  public Mechanism getAccountabilitySignMechanism() { return null; }
  public Mechanism getAccountabilityAcceptMechanism() { return null; }

  public PrivateKey getOwnSigKey() { return ownSigKey; }
  public void setOwnSigKey(PrivateKey key) { ownSigKey = key; }
  public PrivateKey getOwnCiphKey() { return ownCiphKey; }
  public void setOwnCiphKey(PrivateKey key) { ownCiphKey = key; }
  public X509Certificate getOwnTestCertificate() { return ownTestCertificate; }
  public void setOwnTestCertificate(X509Certificate c) { ownTestCertificate = c; }
  public X509Certificate getOwnCipherCertificate() { return ownCipherCertificate; }
  public void setOwnCipherCertificate(X509Certificate c) { ownCipherCertificate = c; }
  public X509Certificate getPartnerTestCertificate() { return partnerTestCertificate; }
  public void setPartnerTestCertificate(X509Certificate c) { partnerTestCertificate = c; }
  public X509Certificate getPartnerCipherCertificate() { return partnerCipherCertificate; }
  void setPartnerCipherCertificate(X509Certificate c) { partnerCipherCertificate = c; }
}
