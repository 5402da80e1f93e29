/*
 * Tests signing and verifying XML through Signature, using a Context from LocalManagement. setUp
 * runs before each test and gives it a fresh DSA key pair and a self-signed certificate, set as
 * both the own and the partner certificate. The tests cover a round trip on a namespaced document,
 * signing followed by serialising and reparsing, and a byte-level check that serialisation leaves
 * the signed document unchanged. They also check that new signatures carry a SHA-256 digest while
 * a hand-built SHA-1 signature still verifies.
 */
package idman.mngt.impl;

import idman.mngt.Context;
import idman.mngt.Management;
import idman.util.Configuration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509V3CertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestSignature extends TestCase {

	Context context = null;

	static {
		// Registers the BouncyCastle provider once, when the class loads, before any test builds a
		// certificate.
		Security.addProvider(new BouncyCastleProvider());
	}

	public TestSignature(String name) {
		super(name);
	}

	public void setUp() {
		try {
			// setUp generates a new 1024-bit DSA key pair for every test.
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
			kpg.initialize(1024);
			KeyPair kp = kpg.generateKeyPair();
			PrivateKey key = kp.getPrivate();
			PublicKey pk = kp.getPublic();

			X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();

			Calendar c = Calendar.getInstance();

			// The certificate is valid from now until one year later.
			certGen.setNotBefore(c.getTime());
			c.add(Calendar.YEAR, 1);
			certGen.setNotAfter(c.getTime());
			X509Name name = new X509Name("CN=Test");

			// Issuer and subject are the same name (CN=Test), making the certificate self-signed.
			certGen.setIssuerDN(name);
			certGen.setSubjectDN(name);
			certGen.setSerialNumber(BigInteger.ONE);

			certGen.setPublicKey(pk);
			certGen.setSignatureAlgorithm("DSAwithSHA1");
			// The certificate is signed with the private key that matches its own public key.
			X509Certificate cert = certGen.generateX509Certificate(key);

			Properties props = Configuration.getSettings();
			Management manager = new LocalManagement(props);
			context = manager.createContext("Signature#main");
			context.setOwnSigKey(key);
			context.setOwnTestCertificate(cert);
			// Setting the same certificate as the partner's lets the context verify the signatures
			// it creates itself.
			context.setPartnerTestCertificate(cert);
		} catch (Exception e) {
			// Setup errors are only printed, so the tests then run with a null context.
			e.printStackTrace();
		}
	}

	public void tearDown() {
		context = null;
	}

	public static Test suite() {
		return new TestSuite(TestSignature.class);
	}

	public void test1_Signature() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		Element root = doc.createElementNS("http://localhost/", "root:root");
		doc.appendChild(root);
		// Declares the prefix as a real attribute, so the binding is part of the tree that gets
		// signed rather than something only a serializer adds.
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:root",
				"http://localhost/");
		Element back = doc.createElementNS("http://localhost/", "root:back");
		root.appendChild(back);

		// sign
		doc = Signature.signDocument(doc, context);
		Assert.assertTrue(doc != null);
		// verify
		Document result[] = Signature.verifyDocument(doc, context);
		// Exactly one verified document is expected for the one signature.
		Assert.assertTrue(result.length == 1);
	}

	public void test2_Serialize() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		// createElement gives elements without namespaces, unlike the other tests.
		Element root = doc.createElement("root");
		doc.appendChild(root);
		Element back = doc.createElement("back");
		root.appendChild(back);

		// sign
		doc = Signature.signDocument(doc, context);
		Assert.assertTrue(doc != null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t = tf.newTransformer();
		// An identity transform writes the signed tree to bytes, and the namespace-aware builder
		// parses them back, so verification runs on a parsed tree.
		t.transform(new DOMSource(doc), new StreamResult(baos));
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		doc = db.parse(bais);
		// verify
		Document result[] = Signature.verifyDocument(doc, context);
		Assert.assertTrue(result.length == 1);
	}

	public void test2_SerializeNS() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		Element root = doc.createElementNS("http://localhost/", "root:root");
		doc.appendChild(root);
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:root",
				"http://localhost/");
		Element back = doc.createElementNS("http://localhost/", "root:back");
		root.appendChild(back);
		// The transformer is created once and reused for every serialisation below.
		TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t = tf.newTransformer();
		// sign
		doc = Signature.signDocument(doc, context);
		Assert.assertTrue(doc != null);
		// verify
		Document result[] = Signature.verifyDocument(doc, context);
		Assert.assertTrue(result.length == 1);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		t.transform(new DOMSource(doc), new StreamResult(baos));
		byte[] temp = baos.toByteArray();
		ByteArrayInputStream bais = new ByteArrayInputStream(temp);
		
		// check that serializing did not break the signature
		result = Signature.verifyDocument(doc, context);
		Assert.assertTrue(result.length == 1);

		Document d1 = doc;
		Document d2 = db.parse(bais);
		
		ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
		ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
		// The two documents are serialised with the same transformer, so equal bytes mean the
		// parse round trip kept the content.
		t.transform(new DOMSource(d1.getDocumentElement()), new StreamResult(baos1));
		t.transform(new DOMSource(d2.getDocumentElement()), new StreamResult(baos2));
		
		byte[] temp1 = baos1.toByteArray();
		byte[] temp2 = baos2.toByteArray();
		
		// checking if serialisation and deserialisation made no differences
		Assert.assertTrue(Arrays.equals(temp1, temp2));
		
		result = Signature.verifyDocument(d1, context);
		Assert.assertTrue(result.length==1);
		result = Signature.verifyDocument(d2, context);
		Assert.assertTrue(result.length==1);
	}

	/**
	 * New signatures digest the signed object with SHA-256; a document signed as before, with a
	 * SHA-1 digest, still verifies.
	 */
	public void test3_Digest() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		doc.appendChild(doc.createElement("root"));

		Document signed = Signature.signDocument(doc, context);
		// Takes the first DigestMethod element in the XML-DSig namespace; if there is none,
		// item(0) is null and getAttribute throws.
		Element digest = (Element) signed.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "DigestMethod").item(0);
		Assert.assertEquals("http://www.w3.org/2001/04/xmlenc#sha256", digest.getAttribute("Algorithm"));

		Document old = db.newDocument();
		// Builds an enveloping DSA signature by hand, whose ObjectContainer holds the signed
		// content and is referenced as "#obj-1".
		XMLSignature sig = new XMLSignature(old, "sig-1", XMLSignature.ALGO_ID_SIGNATURE_DSA);
		old.appendChild(sig.getElement());
		ObjectContainer obj = new ObjectContainer(old);
		// The root belongs to another document, so it is deep-copied into this one with
		// importNode.
		obj.appendChild(old.importNode(doc.getDocumentElement(), true));
		obj.setId("obj-1");
		sig.appendObject(obj);
		Transforms transforms = new Transforms(old);
		transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
		// This uses a SHA-1 digest URI rather than the SHA-256 one that Signature now writes.
		sig.addDocument("#obj-1", transforms, "http://www.w3.org/2000/09/xmldsig#sha1");
		// The signature uses the context's own key, so its certificate in the same context can
		// verify it.
		sig.sign(context.getOwnSigKey());
		Assert.assertEquals(1, Signature.verifyDocument(old, context).length);
	}
}
