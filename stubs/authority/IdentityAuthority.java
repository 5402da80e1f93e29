/*
 * Stand-in for the identity authority ("Identitätstreuhänder"), the certification authority whose
 * server the identity manager talks to and which cannot be had here. It makes (once) and keeps a
 * DSA key pair with a self-signed certificate, writes that certificate to a file the Installer can
 * load, certifies certificate files handed to it, and answers over an SSONET connection the way
 * idman.rules.PseudonymProvider.getTrustedPseudonym asks: an int length and a DER certificate in,
 * the same for the certified one out.
 *
 *   java authority.IdentityAuthority certificate            writes <dir>/authority.cer
 *   java authority.IdentityAuthority certify <in> <out>     certifies the certificate file <in>
 *   java authority.IdentityAuthority serve [port]           answers on port (default 7777)
 *
 * <dir> is the setting authority.dir (default data/authority).
 */
package authority;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.X509V3CertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.ssonet.net.SSONETContext;
import org.ssonet.net.SSONETContextFactory;
import org.ssonet.net.impl.SSONETServerSocket;

public class IdentityAuthority implements SSONETContextFactory {

  private static final char[] PHRASE = "authority".toCharArray();
  private static final long YEAR = 365L * 24 * 60 * 60 * 1000;

  private PrivateKey key;
  private X509Certificate certificate;

  /** Loads the authority's key store, making it first if there is none. */
  public IdentityAuthority(File dir) throws Exception {
    Security.addProvider(new BouncyCastleProvider());
    File store = new File(dir, "authority.jks");
    KeyStore ks = KeyStore.getInstance("JKS");
    if (store.exists()) {
      ks.load(new FileInputStream(store), PHRASE);
      key = (PrivateKey) ks.getKey("authority", PHRASE);
      certificate = (X509Certificate) ks.getCertificate("authority");
      return;
    }
    KeyPairGenerator gen = KeyPairGenerator.getInstance("DSA");
    gen.initialize(1024);
    KeyPair pair = gen.generateKeyPair();
    X509Principal name = new X509Principal("CN=Identitaetstreuhaender,C=DE");
    key = pair.getPrivate();
    certificate = issue(name, pair.getPublic(), name, 10 * YEAR);
    dir.mkdirs();
    ks.load(null, PHRASE);
    ks.setKeyEntry("authority", key, PHRASE, new X509Certificate[] { certificate });
    FileOutputStream fos = new FileOutputStream(store);
    ks.store(fos, PHRASE);
    fos.close();
  }

  private X509Certificate issue(X509Principal subject, java.security.PublicKey subjectKey,
                                X509Principal issuer, long validity) throws Exception {
    X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
    gen.setSubjectDN(subject);
    gen.setIssuerDN(issuer);
    gen.setPublicKey(subjectKey);
    gen.setNotBefore(new Date());
    gen.setNotAfter(new Date(System.currentTimeMillis() + validity));
    gen.setSerialNumber(new BigInteger(64, new SecureRandom()));
    gen.setSignatureAlgorithm("SHA1withDSA");
    return gen.generateX509Certificate(key);
  }

  /** @return a certificate for the subject and key of cert, issued by this authority. */
  public X509Certificate certify(X509Certificate cert) throws Exception {
    return issue(new X509Principal(cert.getSubjectX500Principal().getEncoded()), cert.getPublicKey(),
                 new X509Principal(certificate.getSubjectX500Principal().getEncoded()), YEAR);
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  /** The context of an incoming connection presents the authority's certificate. */
  public SSONETContext createContext() {
    SSONETContext context = new SSONETContext();
    context.setOwnSigKey(key);
    context.setOwnTestCertificate(certificate);
    context.setOwnCipherCertificate(certificate);
    return context;
  }

  /** Answers one request: length and DER of a certificate in, of the certified one out. */
  private void answer(Socket s) throws Exception {
    DataInputStream dis = new DataInputStream(s.getInputStream());
    byte[] der = new byte[dis.readInt()];
    dis.readFully(der);
    X509Certificate cert = read(der);
    byte[] result = certify(cert).getEncoded();
    DataOutputStream dos = new DataOutputStream(s.getOutputStream());
    dos.writeInt(result.length);
    dos.write(result);
    dos.flush();
    System.out.println("Zertifiziert: " + cert.getSubjectX500Principal());
    s.close();
  }

  /** Answers the requests arriving at server (made with this as its factory) until it is closed. */
  public void serve(ServerSocket server) {
    while (!server.isClosed()) {
      try {
        answer(server.accept());
      } catch (Exception e) {
        System.out.println("Anfrage abgebrochen: " + e);
      }
    }
  }

  private static X509Certificate read(byte[] der) throws Exception {
    return (X509Certificate) CertificateFactory.getInstance("X.509")
      .generateCertificate(new java.io.ByteArrayInputStream(der));
  }

  private static void write(X509Certificate cert, String file) throws Exception {
    FileOutputStream fos = new FileOutputStream(file);
    fos.write(cert.getEncoded());
    fos.close();
  }

  public static void main(String[] args) throws Exception {
    File dir = new File(System.getProperty("authority.dir", "data/authority"));
    String command = (args.length > 0) ? args[0] : "";
    IdentityAuthority authority = new IdentityAuthority(dir);
    if (command.equals("certificate")) {
      File file = new File(dir, "authority.cer");
      write(authority.getCertificate(), file.getPath());
      System.out.println(file.getPath());
    } else if (command.equals("certify") && args.length == 3) {
      FileInputStream fis = new FileInputStream(args[1]);
      byte[] der = fis.readAllBytes();
      fis.close();
      write(authority.certify(read(der)), args[2]);
      System.out.println(args[2]);
    } else if (command.equals("serve")) {
      int port = (args.length > 1) ? Integer.parseInt(args[1]) : 7777;
      SSONETServerSocket server = new SSONETServerSocket(port, authority);
      System.out.println("Identit\u00e4tstreuh\u00e4nder auf Port " + port);
      authority.serve(server);
    } else {
      System.out.println("certificate | certify <in> <out> | serve [port]");
    }
  }
}
