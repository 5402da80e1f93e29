package idman.util;

import idman.dbi.Database;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import psman.data.TPartner;
import psman.data.Type;
import psman.dbi.DBI;

/**
 * Class PKI used to check certificates.
 */
public class PKI
{
    private Properties settings = null;

    /**
     * This methods represents the Constructor of
     * the PKI object.
     *
     * @param settings the SSONET settings
     */
    public PKI(Properties settings)
    {
        this.settings = settings;
    }

    /**
     * Check the certificate using all public keys of the
     * trust partners of type 'Identitätstreuhänder'.
     * If valid, return this public key, else NULL.
     *
     * @param cert Certificate
     * @return public key
     */
    public PublicKey checkCertificate(X509Certificate cert)
    {
        PublicKey result = null;

        // all trust partners with type 'Identitätstreuhänder'
        try
        {
            DBI dbi = Database.getDBI(settings);
            Type type = dbi.selectType("Identitätstreuhänder");

            // iterate over TPartner
            TPartner[] partners = dbi.selectTPartner(type);
            int i = 0;
            while(result==null &&
                    i<partners.length)
            {
                try
                {
                    psman.data.PublicKey pk =
                        partners[i].getPublicKey();
                    KeyFactory kf = KeyFactory.getInstance("DSA");
                    X509EncodedKeySpec spec = 
                        new X509EncodedKeySpec(pk.getEncoded());
                    PublicKey pubKey = kf.generatePublic(spec);
                    cert.verify(pubKey);
                    result = pubKey;
                    i++;
                }
                catch(Exception e){i++;}
            }
        }
        catch(Exception e){}
        return result;
    }

    public static X509Certificate getFileCertificate(
        String filename)
    {
        X509Certificate result = null;
        try
        {
            FileInputStream fis = new FileInputStream(filename);
            CertificateFactory cf = 
                CertificateFactory.getInstance("X.509");
            result = 
                (X509Certificate)cf.generateCertificate(fis);
        }
        catch(Exception e){e.printStackTrace();}
        return result;
    }

    public static X509Certificate getStoreCertificate(
        String filename,String alias)
    {
        X509Certificate result = null;
        try
        {
            KeyStore store = loadStore(filename);
            if(store!=null)
            {
                result = (X509Certificate)
                    store.getCertificate(alias);
            }
        }
        catch(Exception e){e.printStackTrace();}
        return result;
    }

    public static String[] getAliasFromStore(String filename)
    {
        String[] result = new String[0];
        try
        {
            KeyStore store = loadStore(filename);
            if(store!=null)
            {
                Enumeration e = store.aliases();
                Vector v = new Vector();
                while(e.hasMoreElements())v.addElement(
                    e.nextElement());
                result = (String[])v.toArray(result);
            }
        }
        catch(Exception e){e.printStackTrace();}
        return result;
    }

    private static KeyStore loadStore(String filename)
    {
        KeyStore result = null;
        try
        {
            KeyStore tmp = KeyStore.getInstance("JKS");
            FileInputStream fis = new FileInputStream(
                filename);
            tmp.load(fis,null);
            result = tmp;
        }
        catch(Exception e){e.printStackTrace();}
        return result;
    }

    /**
     *  Save the encoded certificate to the given file.
     *
     *  @param filename the target file
     *  @param cert the certificate
     */
    public static void saveCertificate(
        String filename,X509Certificate cert)
    {
        try
        {
            byte[] arr = cert.getEncoded();
            FileOutputStream fos = new FileOutputStream(
                filename);
            fos.write(arr);
            fos.close();
        }
        catch(Exception e){e.printStackTrace();}
    }

    /**
     * Split the subject DN of the certificate into
     * a Hashtable mapping attribute names to values.
     * A comma or quote inside a value belongs to the value.
     *
     *  @param cert the certificate
     */
    public static Hashtable getSubjectAttributes(X509Certificate cert)
    {
        Hashtable result = new Hashtable();
        String tmp = cert.getSubjectX500Principal().getName();
        try
        {
            List rdns = new LdapName(tmp).getRdns();
            for(int i = 0; i < rdns.size(); i++)
            {
                Rdn rdn = (Rdn)rdns.get(i);
                result.put(rdn.getType(),rdn.getValue().toString());
            }
        }
        catch(InvalidNameException e){e.printStackTrace();}
        return result; 
    }
    
}
