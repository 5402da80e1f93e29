/*
 * Checks a peer's X.509 certificate and records the peer in the database. The certificate first
 * passes if it verifies with its own public key. If that fails, it passes if the PKI check returns
 * an issuer key. For a passing certificate whose key the context's partner does not already hold,
 * the partner is found by subject common name and then by key ID. If neither finds one, the key,
 * certificate and a new partner are inserted and the partner is put into the context. If the
 * context then has no pseudonym, the "Pseudonymverwaltung" chain decides the final result.
 */
package idman.rules;

import idman.dbi.Database;
import idman.mngt.Context;
import idman.util.PKI;

import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.ssonet.net.CertificateListener;
import org.ssonet.net.CryptoTools;
import org.ssonet.net.SSONETContext;

import psman.data.Certificate;
import psman.data.TPartner;
import psman.dbi.DBI;

/**
 * Reagiert auf die Ereignisse bei der Prüfung eines Zertifikates.
 * Fügt neue Kommunikationspartner in die Datenbank ein, führt Selbstsignierungstests aus.
 */
public class DefaultCertificateListener implements CertificateListener
{

    /**
     * Passed to ChainEvaluator.evaluate for WARN rules. When it is null, evaluate continues past
     * warnings without asking.
     */
    protected ChainEvaluationListener listener = null;

    /**
     * Diese Variable steuert die Anzeige von Statusmeldungen.
     */
    public static boolean debug = false;


    /**
     * Erzeugt einen neuen Zertifikatslistener mit optionaler Frage-Liste.
     */
    public DefaultCertificateListener(ChainEvaluationListener listener)
    {
        this.listener = listener;
    }

    /**
     * Keine Frage-Liste.
     */
    public DefaultCertificateListener()
    {
        listener = null;
    }

    /**
     * Prüft das Zertifikat und liefert 1 (gültig), -1 (ungültig) oder 0 (Fehler bei der Prüfung).
     */
    public int checkCertificate(SSONETContext context, X509Certificate certificate)
    {
        if(debug) System.out.println("Checking Certificate.");
        if(debug) System.out.println(certificate.toString());
        // Filled only in debug mode. Slots 0 to 4 feed the timing report near the end of
        // checkCertificate.
        long[] times = new long[10];
        if(debug) times[0] = System.currentTimeMillis();

        try
        {
            // Throws ClassCastException if the SSONET context is not an idman Context. The outer
            // catch turns that into a return value of 0.
            Context _context = (Context)context;
            boolean result = false;
            // Testen ob schon bekannt
            TPartner partner = _context.getTPartner();
            PublicKey publicKey = certificate.getPublicKey();
            PublicKey issuerKey = null;
            // A certificate without a public key skips both tests, so result stays false and the
            // method returns -1.
            if(publicKey != null)
            {
		// Selbstsignierungstest
                try
                {
                    // Verifies the certificate's signature with its own key. Any exception means
                    // the certificate is not self-signed and is swallowed here.
                    CryptoTools.testCertificate(certificate, publicKey);
                    result = true;
                }
                catch(Exception ignore) {}
                if(debug) times[1] = System.currentTimeMillis();
                if(!result)
                {
                    if(debug) System.out.println("Failed selfsigning Test.");
                }
                else
                {
                    // PublicKey ist gleich Zertifikatsaussteller
                    issuerKey = publicKey;
                }
                // test against PKI
                if(!result)
                {
                    // Runs only after the self-signature test fails. The returned issuer key, or
                    // null, is used later to compute the certificate ID.
                    PKI pki = new PKI(context);
                    issuerKey = pki.checkCertificate(certificate);
                    // result is false at this point, so this sets result to whether the PKI found
                    // an issuer key.
                    result |= (issuerKey != null);
                    if(!result && debug) System.out.println("Failed pkisigning Test. (BAD!!!)");
                }
                if(debug) times[2] = System.currentTimeMillis();
                if(result)
                {
                    if(debug) System.out.println("DefaultCertificateListener::checkCertificate: Ermittle TPartner");
                    // TPartner-Namen ermitteln, wenn der bekannte Partner nicht den Schlüssel des Zertifikats hat.
                    Principal principal = certificate.getSubjectDN();
                    // Skips the lookup when the subject DN is null or when the context's partner
                    // already holds this certificate's key.
                    if(principal != null && !owns(partner, publicKey))
                    {
                        String name = principal.getName();
                        // Extracts the common name. For "CN=Server,O=Org", idx1 is 0 and idx2 is
                        // 9, so name becomes "Server". If no comma follows, the name runs to the
                        // end of the string.
                        int idx1 = name.indexOf("CN=");
                        int idx2 = name.indexOf(",", idx1);
                        if(idx2 < 0) idx2 = name.length();
                        name = name.substring(idx1+3, idx2);
                        DBI dbi = Database.getDBI(context);
                        partner = dbi.selectTPartner(name); // Partner mit diesem Namen bereits vorhanden?
                        // A stored partner with the same name but a different key is dropped, so a
                        // name alone never selects a partner.
                        if(!owns(partner, publicKey)) partner = null; // der Name allein bindet nicht
                        // Partner mit diesem Öffentlichen Schlüssel schon vorhanden?
                        try
                        {
                            // A partner found through the key ID overrides the name match. Errors
                            // in this lookup are only printed, so the insert path below still
                            // runs.
                            byte[] key = certificate.getPublicKey().getEncoded();
                            byte[] keyID = psman.data.PublicKey.computeID(key);
                            psman.data.PublicKey pk = dbi.selectPublicKey(keyID);
                            if(pk != null)
                            {
                                partner = dbi.selectTPartner(pk);
                            }
                        }
                        catch(Exception e)
                        {
                            System.err.println("ERR: new code, DefaultCertificateListener");
                            e.printStackTrace();
                        }
                        // Reached when no partner with this key exists. issuerKey is non-null
                        // here, because a passing result means it was set from the self-signature
                        // test or from the PKI.
                        if(partner == null)
                        {
                            byte[] pubValue = publicKey.getEncoded();
                            byte[] issValue = issuerKey.getEncoded();
                            byte[] pubId = psman.data.PublicKey.computeID(pubValue);
                            byte[] issId = psman.data.PublicKey.computeID(issValue);
                            // The certificate ID depends on both the subject key and the issuer
                            // key. The same key signed by different issuers therefore gives
                            // different IDs.
                            byte[] certId = Certificate.computeID(pubValue,  issValue);
                            psman.data.PublicKey pubKey = dbi.selectPublicKey(pubId);
                            // Reuses an already stored key row, so the key is not inserted twice.
                            if(pubKey == null) // eventuell vorhanden?
                            {      // nicht vorhanden, also einfügen
                                pubKey = new psman.data.PublicKey(pubId, pubValue);
                                dbi.insert(pubKey);
                            }
                            // Zertifikat eintragen, falls noch nicht vorhanden
                            Certificate c = dbi.selectCertificate(certId);
                            // The certificate and its links to the subject key and to the issuer's
                            // stored key are written only when the certificate is new.
                            if(c == null)
                            {
                                byte[] certValue = certificate.getEncoded();
                                Certificate cert = new Certificate(certId, certValue);
                                dbi.insert(cert);
                                dbi.insert(pubKey, new Certificate[]{cert});
                                dbi.insert(cert, dbi.selectPublicKey(issId));
                            }
                            // Endspeichern des neuen Partners
                            partner = new TPartner(name, pubKey, null);
                            // The new partner is saved with the stored key row and then set in the
                            // context.
                            dbi.insert(partner);
                        }
                        // setzt neuen Partner
                        _context.setTPartner(partner);
                    }
                    if(debug) times[3] = System.currentTimeMillis();
                    // Pseudonyme vorhanden?
                    if(_context.getPseudonym() == null)
                    {
                        // The chain result replaces the certificate result. A valid certificate
                        // can therefore still return -1 when the chain ends in REJECT or an error.
                        result = ChainEvaluator.evaluate("Pseudonymverwaltung", listener, null, null, _context);
                    }
                }
                else
                {
                    result = false;
                }
            }
            if(debug) System.out.println("Certificate is " + ((result)?"valid (good).":"invalid (BAD!)."));
            if(debug)
            {
                times[4] = System.currentTimeMillis();
                System.out.println("DefaultCertificateListener: times needed for selfSignTest: " + (times[1] - times[0]) +
                                   "\n                                              PKISignTest: " + (times[2] - times[1]) +
                                   "\n                                         finding TPartner: " + (times[3] - times[2]) +
                                   "\n                                      evaluating TPartner: " + (times[4] - times[3]));
            }
            // Maps a passing check to 1 and a failing check to -1.
            return (result) ? 1 : -1;
        }
        catch(Exception e)
        {
            // Any exception in the whole check, including database errors, is printed and gives
            // the result 0.
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * prüft ob der Partner den Schlüssel hat
     */
    private boolean owns(TPartner partner, PublicKey key)
    {
        // A null partner owns nothing. Otherwise the encoded stored key is compared byte by byte
        // with the certificate's encoded key.
        return partner != null && equals(partner.getPublicKey().getEncoded(), key.getEncoded());
    }

    /**
     * prüft ob 2 byte-Arrays identisch sind
     */
    public boolean equals(byte[] first, byte[] second)
    {
        // Arrays of different length are unequal at once. Equal-length arrays match only if every
        // byte matches. A null array throws NullPointerException.
        if(first.length == second.length)
        {
            for(int i=0; i<first.length; i++)
            {
                if(first[i] != second[i]) return false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }
}
