/*
 * Wraps a DOM document in an enveloping XML signature and unwraps received signed documents after
 * checking them. signDocument copies the document's root into a signature Object, references that
 * Object by a same-document ID and signs with the context's own signing key. verifyDocument takes
 * the first ds:Signature and checks it against the partner's test certificate, but only when every
 * reference is local. On success it returns one new document per reference, holding the referenced
 * Object's first child element. Both methods use the one DocumentBuilder made in the static block.
 */
package idman.mngt.impl;

import idman.mngt.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.ReferenceNotInitializedException;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helper class that signs XML documents with the own key of a context
 * and verifies them with the partner certificate of a context.
 */
class Signature {
    /**
     * When true, verifyDocument prints whether the signature value checked out.
     */
    public static boolean debug = false;
    /**
     * Built once in the static block and shared by every call.
     */
    private static DocumentBuilderFactory dbf = null;
    private static DocumentBuilder db = null;
    private static TransformerFactory tf = null;
    static {
        // Initializes the XML security library before any XMLSignature is built; this runs when
        // the class is first used.
        Init.init();
        try {
            dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // This feature, the next two and setExpandEntityReferences(false) stop the parser from
            // loading external entities or external DTDs, which matters because verifyDocument
            // parses bytes taken from received documents.
            dbf.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            dbf.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
            dbf.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    false);
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
            tf = TransformerFactory.newInstance();
            tf.newTransformer();
        } catch (ParserConfigurationException pce) {
            System.err.println("Signature<init>: Could not create Factory"
                    + pce.getMessage());
            pce.printStackTrace();
        } catch (TransformerConfigurationException tce) {
            System.err.println("Signature<init>: Could not create Factory"
                    + tce.getMessage());
            tce.printStackTrace();
        }
    }

    /**
     * signs XML-Document given as parameter and returns result as Document
     * 
     * @param doc
     *            document to be signed
     * @param context
     *            context providing the signing key
     * @return signed XML-Document, or null on failure
     */
    public static Document signDocument(Document doc, Context context) {
        // The signature is built in a new document, so the input document stays unchanged and its
        // root is only copied.
        Document result = db.newDocument();
        try {
            // DSA signing means the key from getOwnSigKey must be a DSA private key for sign to
            // succeed.
            XMLSignature sig = new XMLSignature(result, "sig-1",
                    XMLSignature.ALGO_ID_SIGNATURE_DSA);
            // The Signature element becomes the root, giving an enveloping layout in which the
            // signed data sits inside it as an Object.
            result.appendChild(sig.getElement());
            ObjectContainer obj = new ObjectContainer(result);
            String objId = "obj-1";
            Node inner = doc.getDocumentElement();
            Transforms transforms = new Transforms(result);
            // retrieve certificate and private key;
            X509Certificate cert = context.getOwnTestCertificate();
            PrivateKey priv = context.getOwnSigKey();
            cert.getPublicKey();
            // A deep import copies the whole subtree into result; the node in doc is left in
            // place.
            inner = result.importNode(inner, true);
            obj.appendChild(inner);
            // The reference below is built from the same objId, so it resolves to this Object.
            obj.setId(objId);
            sig.appendObject(obj);
            transforms
                    .addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
            // A same-document "#obj-1" reference is the only form verifyDocument accepts. The
            // reference names its digest, so documents signed with a SHA-1 digest still verify.
            sig.addDocument("#" + objId, transforms,
                    "http://www.w3.org/2001/04/xmlenc#sha256");
            // Any failure, including a null certificate or key from the context, makes the method
            // return null rather than a partial document.
            sig.sign(priv);
        } catch (NullPointerException npe) {
            System.err.println("Exception in signDocument.");
            npe.printStackTrace();
            result = null;
        } catch (XMLSignatureException xge) {
            System.err.println("Exception in signDocument.");
            xge.printStackTrace();
            result = null;
        } catch (TransformationException te) {
            System.err.println("Exception in signDocument.");
            te.printStackTrace();
            result = null;
        } catch (XMLSecurityException xse) {
            System.err.println("Exception in signDocument.");
            xse.printStackTrace();
            result = null;
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Verifies XML-Document given as parameter
     * 
     * @param doc
     *            document to be verified
     * @param context
     *            context providing the partner certificate
     * @return the signed documents without signature on success or an empty
     *         array on failure.
     */
    public static Document[] verifyDocument(Document doc, Context context) {
        // Stays empty unless the signature checks out, so callers treat an empty array as failure.
        Document[] result = new Document[0];
        try {
            // locate the first signature element
            Element nscontext = XMLUtils.createDSctx(doc, "ds",
                    "http://www.w3.org/2000/09/xmldsig#");
            // Only the first matching ds:Signature in document order is examined; a document
            // without one yields the empty array.
            Element sigElement = (Element) XPathAPI.selectSingleNode(doc,
                    "//ds:Signature[1]", nscontext);
            if (sigElement != null) {
                XMLSignature sig = new XMLSignature(sigElement, null);
                boolean valid = false;
                X509Certificate cert = context.getPartnerTestCertificate();
                PublicKey pubk = null;
                // Verification is skipped and valid stays false when there is no partner
                // certificate or when any reference points outside the document.
                if (cert != null && hasOnlyLocalReferences(sig.getSignedInfo())) {
                    pubk = cert.getPublicKey();
                    valid = sig.checkSignatureValue(pubk);
                    if (debug) {
                        System.out.println("The XML Signature is "
                                + ((valid) ? "valid (good)"
                                        : "invalid!!! (bad)"));
                    }
                }
                if (valid) {
                    SignedInfo si = sig.getSignedInfo();
                    Vector tmp = new Vector();
                    Reference ref = null;
                    // Produces one output document per reference, in SignedInfo order.
                    for (int i = 0; i < si.getLength(); i++) {
                        ref = si.item(i);
                        // retrieve Object here;
                        byte[] refarr = ref.getReferencedBytes();
                        // The referenced bytes are parsed again; their root element is the wrapper
                        // that signDocument placed the payload in, so the payload is the wrapper's
                        // first element child.
                        Document d0 = db.parse(new ByteArrayInputStream(refarr));
                        Element e0 = d0.getDocumentElement();
                        Document d1 = db.newDocument();
                        NodeList l0 = e0.getChildNodes();
                        Node n0 = null;
                        // Skips non-element children such as whitespace text and stops at the
                        // first element.
                        for (int j = 0; j < l0.getLength(); j++) {
                            n0 = l0.item(j);
                            if (n0.getNodeType() == Node.ELEMENT_NODE) {
                                break;
                            }
                        }
                        // The payload is copied into a document of its own, without any signature.
                        n0 = d1.importNode(n0, true);
                        d1.appendChild(n0);
                        tmp.addElement(d1);
                    }
                    // The array is never empty here, because hasOnlyLocalReferences rejects a
                    // SignedInfo with zero references.
                    Object[] o = tmp.toArray();
                    result = new Document[o.length];
                    for (int i = 0; i < o.length; i++) {
                        result[i] = (Document) o[i];
                    }
                    return result;
                }
            }
        } catch (NullPointerException npe) {
            // Each handler prints the exception and falls through to return the empty array. The
            // subclass catches must come before XMLSecurityException and Exception for the code to
            // compile.
            System.err.println("Exception in verifyDocument.");
            npe.printStackTrace();
        } catch (TransformationException te) {
            System.err.println("Exception in verifyDocument.");
            te.printStackTrace();
        } catch (KeyResolverException kre) {
            System.err.println("Exception in verifyDocument.");
            kre.printStackTrace();
        } catch (ReferenceNotInitializedException rnie) {
            System.err.println("Exception in verifyDocument.");
            rnie.printStackTrace();
        } catch (XMLSignatureException xge) {
            System.err.println("Exception in verifyDocument.");
            xge.printStackTrace();
        } catch (XMLSecurityException xse) {
            System.err.println("Exception in verifyDocument.");
            xse.printStackTrace();
        } catch (SAXException se) {
            System.err.println("Exception in verifyDocument.");
            se.printStackTrace();
        } catch (TransformerException te) {
            System.err.println("Exception in verifyDocument.");
            te.printStackTrace();
        } catch (IOException ie) {
            System.err.println("Exception in verifyDocument.");
            ie.printStackTrace();
        } catch (Exception e) {
            System.err.println("Exception in verifyDocument.");
            e.printStackTrace();
        }
        // Reached after a caught exception, a missing signature or a failed check, and always with
        // the empty array.
        return result;
    }

    /**
     * Returns true if the signed info holds at least one reference and all
     * references point into the signature document itself.
     */
    private static boolean hasOnlyLocalReferences(SignedInfo si)
            throws XMLSecurityException {
        // A null or empty SignedInfo counts as not local, so verifyDocument refuses to verify it.
        if (si == null || si.getLength() == 0) {
            return false;
        }
        for (int i = 0; i < si.getLength(); i++) {
            String uri = si.item(i).getURI();
            // A null URI or any URI not starting with # is rejected; for example #obj-1 passes
            // while obj-1 or a file URI fails.
            if (uri == null || !uri.startsWith("#")) {
                return false;
            }
        }
        return true;
    }
}
