/*
 * Chooses or creates a pseudonym of a given kind (personal, role, relation, role-relation or
 * transaction) and loads its keys and certificates into a Context; one further rule gets a
 * certificate for the current pseudonym from an identity partner. Each public rule looks up
 * candidates through the DBI from Database.getDBI. It then passes a found pseudonym to
 * updateContext, or calls createPseudonym, which generates DSA signature and RSA cipher key pairs,
 * builds self-issued certificates, stores them and fills the context. getTrustedPseudonym first
 * searches stored certificates. If none is found, it builds a second context, gives it a pseudonym
 * through the same rules, and trades length-prefixed certificates over an SSONET socket. Each
 * method catches and prints its own exceptions instead of passing them to the caller.
 */
package idman.rules;

import idman.dbi.Database;
import idman.mngt.Context;
import idman.mngt.Management;
import idman.util.KeyProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.X509V3CertificateGenerator;
import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.BaseConfiguration;
import org.ssonet.net.ConnectionListener;
import org.ssonet.net.SSONETContext;
import org.ssonet.net.impl.SSONETClientSocket;

import psman.data.Certificate;
import psman.data.Configuration;
import psman.data.Pseudonym;
import psman.data.PseudonymType;
import psman.data.PublicKey;
import psman.data.Role;
import psman.data.SecretKey;
import psman.data.TPartner;
import psman.data.Type;
import psman.dbi.DBI;

/**
 * All members are static, and the only field is the debug flag. The synchronized rule methods all
 * lock the class object. When getTrustedPseudonym calls getPersonalPseudonym, or calls itself, on
 * the same thread, it re-enters the lock it already holds instead of blocking.
 */
public class PseudonymProvider 
{
    /********************************************************************
     *
     * Debug
     */
    //the default debug level
    public static boolean   debug = false;

    /********************************************************************
     *
     * Rule Methods
     */
    /**
    * get a pseudonym where a trusted certificate exist
    *
    */
    public static synchronized void getTrustedPseudonym(String id, String content, Context context)
    {
        // debug
        if (debug)
            System.out.println("getTrustedPseudonym: start");
        // dump some internals
        if (debug)
        {
            // Diagnostic dump only: any exception here is swallowed, so a failing lookup never
            // stops the rule itself.
            try
            {
                DBI     dbi = Database.getDBI(context);
                PseudonymType[] pt = dbi.selectPseudonymType(context.getPseudonym());
                System.out.println("INF: Subject: " + context.getProperty("mngt.certificate.subjectCN"));
                System.out.println("INF: Pseudonym: " + context.getPseudonym().getName());
                System.out.println("INF: Types:");
                for (int i = 0; i < pt.length; i++)
                    System.out.println("INF:     " + pt[i].getName());
                Type t = dbi.selectType("Identitätstreuhänder");
                TPartner[]  tpa = dbi.selectTPartner(t);
                System.out.println("INF: Knowns CAs:");
                for (int i = 0; i < tpa.length; i++)
                    System.out.println("INF:     " + tpa[i].getName());
            }
            catch (Exception e)
            { }
        }
        
        try
        {
            DBI     dbi = Database.getDBI(context);
    
            // find or get certificate for pseudonym from idpartner
            Pseudonym   p = context.getPseudonym();
            // The pseudonym's master key is needed below, so without a pseudonym the rule ends and
            // the context is left as it was.
            if (p == null)
                return;
    
            // Collects the public key of every partner of the type named by this string; pka[i]
            // belongs to tpa[i].
            Type t = dbi.selectType("Identitätstreuhänder");
            TPartner[]  tpa = dbi.selectTPartner(t);
            PublicKey[] pka = new PublicKey[tpa.length];
            for(int i=0;i<pka.length;i++)
            {
                pka[i] = tpa[i].getPublicKey();
            }
    
            // The master key is the pseudonym's signature secret key. Its ID also keys the
            // matching public key, because createPseudonym stores both under the same ID.
            byte[]  kid = p.getMasterKey().getID();
            PublicKey   pk  = dbi.selectPublicKey(kid);
    
            //TODO: rather use select for certificate with testDBI interface
            Certificate result = null;
            X509Certificate xresult = null;
            Certificate[]   certs = dbi.selectCertificate(pk,false);
            // result becomes the first certificate whose ID appears both among pk's certificates
            // and among a partner key's certificates. Every loop condition also tests result, so
            // the search stops at the first hit. Example: partner 0 shares nothing, and partner
            // 1's second certificate matches pk's first, so result is that certificate.
            for (int i = 0;result == null && i < pka.length; i++)
            {
                Certificate[]   cert = dbi.selectCertificate(pka[i],true);
                for (int j = 0; result == null && j < cert.length; j++)
                {
                    for (int k = 0; result == null && k < certs.length; k++)
                    {
                        if (Arrays.equals(cert[j].getID(),certs[k].getID()))
                            result = cert[j];
                    }
                }
            }
    
            // pki host and port from the database configuration, else from the context properties
            Configuration   hostConf = dbi.selectConfiguration("pki.host");
            Configuration   portConf = dbi.selectConfiguration("pki.port");
            // A database Configuration entry takes priority over the context property of the same
            // name; either source may leave the value null.
            String  pkihost = (hostConf == null) ? context.getProperty("pki.host") : hostConf.getValue();
            String  pkiport = (portConf == null) ? context.getProperty("pki.port") : portConf.getValue();
    
            if (result != null)
            {
                if (debug)
                    System.out.println("Found trusted Certificate.");
                ByteArrayInputStream    bais = new ByteArrayInputStream(result.getValue());
                // Stored certificate values are DER bytes, which are parsed here with the BC
                // provider.
                CertificateFactory  cf = CertificateFactory.getInstance("X.509","BC");
                xresult = (X509Certificate)cf.generateCertificate(bais);
                if (debug)
                    System.out.println(xresult);
            }
            else
            {        
                // request certificate from sponsor partner
                if (debug)
                    System.out.println("Request trusted Certificate");
                        
                // create new context for partner
                Management  manager = context.getManagement();
                // A separate context for the connection, so that the original context's pseudonym
                // and keys are not replaced while the request runs.
                Context c = manager.createContext("Teilnehmer");
                c.setIOFilterStream(null);
                c.setOwnActionConfiguration(new ActionConfiguration(4, 4, 4, 4));
                c.setBaseConfiguration(new BaseConfiguration());
                c.addCertificateListener(new DefaultCertificateListener());
    
                // get personal pseudonym for the context for personal but
                // also for the idp, for which we make the request; the personal
                // pseudonym itself goes to the idp as it is
                getPersonalPseudonym(id,content,c);
                // After the personal rule, the trusted rule is run again on c itself when the test
                // here does not match c's pseudonym to p. That gives the connection context its
                // own certificate from an identity partner where one can be had.
                if (c.getPseudonym() == null || c.getPseudonym().getID() != p.getID())
                    getTrustedPseudonym(id,content,c);
    
                // open connection to idpartner
                int pkiportnr = 7777;
                // A null or non-numeric pkiport makes parseInt throw; the exception is ignored and
                // 7777 stays, e.g. "abc" connects to port 7777.
                try { pkiportnr = Integer.parseInt(pkiport); } catch (Exception e) { }
                if (debug)
                    System.out.println("Connecting");    
    
                // waiting class till handshake complete
                class Waiter implements ConnectionListener
                {
                    SSONETContext   context = null;
                    /**
                     * The constructor registers the listener on the context, so notifications
                     * start arriving as soon as the Waiter exists.
                     */
                    Waiter(SSONETContext c)
                    {
                        context = c;
                        c.addConnectionListener(this);
                    }
                    public synchronized void connectionStateChanged(SSONETContext context, int currentState)
                    {
                        // Only state 2 wakes waitRunning early; every other change is noticed at
                        // the next 300 ms poll.
                        if(currentState == 2)
                        {
                            this.notify();
                        }
                    }
                    public void negotiationRequestReceived(SSONETContext context, int negotiationType)
                    { }
                    public boolean decideSecurityGoal(int securityGoal, ActionConfiguration ownConfiguration, SSONETContext context)
                    {
                        return false;
                    }
                    // till the partner's certificates are there, the connection is closed (3) or the thread is interrupted
                    public synchronized void waitRunning()
                    {
                        // Exits when the partner's cipher certificate has arrived or the state is
                        // 3; otherwise it checks again at least every 300 ms.
                        while (context.getPartnerCipherCertificate() == null && context.getConnectionState() != 3)
                        {
                            // An interrupt restores the thread's interrupt flag and leaves the
                            // loop, so the caller sees a missing certificate instead of hanging.
                            try { wait(300); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                            if (context.getPartnerCipherCertificate() == null && debug)
                                System.out.println("INF: Still waiting.");
                        }
                        // Removing the listener keeps this one-shot waiter from staying attached
                        // to the context.
                        context.removeConnectionListener(this);
                    }
                }
                // Created before the socket because the socket's constructor starts the handshake
                // at once; registering later could miss the state change.
                Waiter  w = new Waiter(c);
    
                // create connection - without management this imediately starts handshake
                SSONETClientSocket  scs = null;
                try { scs = new SSONETClientSocket(pkihost,pkiportnr,c); }
                catch (IOException ioe)
                { 
                    if (debug)
                        System.out.println("Connection failed.");
                    // The host is printed even without debug, so a failed connection always shows
                    // where it tried to connect.
                    System.out.println("host: " + pkihost);
                    ioe.printStackTrace();
                    return;
                }
                
                // wait for the handshake
                if (debug)
                    System.out.println("Handshaking");
                w.waitRunning();
                // No partner certificate after waiting means the connection closed or the wait was
                // interrupted, so the exchange is abandoned.
                if (c.getPartnerCipherCertificate() == null)
                {
                    scs.close();
                    return;
                }
                if (debug)
                    System.out.println("Handshaking done.");
                InputStream is = scs.getInputStream();
                OutputStream    os = scs.getOutputStream();
    
                // now set record needed data in the new context to do the action
                c.setTargetAddress(scs.getInetAddress());
                c.setTargetPort(scs.getPort());
                manager.registerContext(c);
    
                if (debug)
                    System.out.println("Testing partner");
                // test if partner has trusted public key with result
                byte[] tid = PublicKey.computeID(c.getPartnerTestCertificate().getPublicKey().getEncoded());
                PublicKey   idk = null;
                for (int i = 0; idk == null && i < pka.length; i++)
                {
                    boolean correct = true;
                    byte[] tpk = pka[i].getID(); 
                    // Compares byte by byte over the length of tid. The first partner key that
                    // matches on all of those bytes becomes idk.
                    for (int j = 0; correct && j < tid.length; j++)
                    {
                        correct = (tid[j] == tpk[j]);
                    }
                    if (correct)
                        idk = pka[i];
                }
                if (idk == null)
                {
                    if (debug)
                        System.out.println("Abort: Partner no identity authority");
                    // Closing the output stream and unregistering c ends the exchange before
                    // anything is sent.
                    os.close();
                    manager.unregisterContext(c);
                    return;
                }
    
                if (debug)
                    System.out.println("Partner is identity authority... sending certificate...");
                // send certificate
                byte[]  oldcert = context.getOwnTestCertificate().getEncoded();
                DataOutputStream    dos = new DataOutputStream(os);
                DataInputStream dis = new DataInputStream(is);
                // Wire format in both directions: a 4-byte big-endian length from
                // DataOutputStream, then that many certificate bytes.
                dos.writeInt(oldcert.length);
                dos.write(oldcert);
                os.flush();
    
                // wait for new certificate
                if (debug)
                    System.out.println("Reading result...");
                int length = dis.readInt();
                // readBytes rejects a negative length and throws EOFException if the stream ends
                // before length bytes arrive.
                byte[]  newcert = readBytes(dis, length);
    
                // close connection to partner
                os.close();
                manager.unregisterContext(c);
    
                // now add the certificate
                if (debug)
                    System.out.println("validating...");
                ByteArrayInputStream    bais = new ByteArrayInputStream(newcert);
                CertificateFactory  cf = CertificateFactory.getInstance("X.509","BC");
                xresult = (X509Certificate)cf.generateCertificate(bais);
                if (debug)
                    System.out.println("Resultat: " + xresult);
                
                // add this new certificate to the database
                byte[] b1 = c.getTPartner().getPublicKey().getEncoded();
                byte[] b2 = xresult.getPublicKey().getEncoded();
                byte[] cid = Certificate.computeID(b2,b1);
                result = new Certificate(cid,xresult.getEncoded());
                // The certificate is stored, then linked to the pseudonym's master public key and
                // to the trusted partner key that passed the check.
                dbi.insert(result);
                dbi.insert(pk,new Certificate[] {result});
                dbi.insert(result,idk);
            }
    
            // add the cerificate to the original context
            context.setOwnTestCertificate(xresult);
        }
        catch (Exception ignore)
        {
            // Any failure, whether in the database, the network or parsing, ends the rule here
            // with a printed trace; nothing is rethrown.
            System.out.println("Abort: Exception: " + ignore);
            ignore.printStackTrace();
        }
        // debug
        if (debug)
            System.out.println("getTrustedPseudonym: end");
    }
    
    /**
    * get a personal pseudonym to be used.
    */
    public static synchronized void getPersonalPseudonym(String id, String content, Context context)
    {
        // Finds the stored personal pseudonym whose name equals the current subject CN, or creates
        // one with that name.
        if (debug)
            System.out.println("getPersonalPseudonym");
        try
        {
            Pseudonym   result = null;
            DBI         dbi = Database.getDBI(context);
    
            // look at all your personal pseudonyms and get them ..
            PseudonymType   pt = dbi.selectPseudonymType("personal");
            Pseudonym[]     cans = dbi.selectPseudonym(pt);
            
            // Hole aktuell verwendeten Namen
            Configuration   c = dbi.selectConfiguration("mngt.certificate.subjectCN");
            String      name = null;
            // The CN comes from the database configuration when present, else from the context
            // property.
            if (c == null)
                name = context.getProperty("mngt.certificate.subjectCN");
            else
                name = c.getValue();
    
            //check name
            for (int i = 0; i < cans.length && result == null; i++)
            {
                // The first candidate with an equal name wins. A null name makes equals throw when
                // candidates exist, and the exception is caught below.
                if (name.equals(cans[i].getName()))
                    result = cans[i];
            }
            
            //no name??
            if (result == null)
            {
                // Hier sollte nicht <Name>-personal verwendet werden !!!!
                System.out.println("ERR: No personal pseudonym found for: " + name);
                // createPseudonym fills the context itself. If a pseudonym of that name is already
                // stored, it returns that one instead of creating another. The result is then
                // linked to the personal type.
                result = createPseudonym(context,name);
                dbi.insert(result,new PseudonymType[] {pt});
            }
            else
                updateContext(context,result);
        }
        catch (Exception e)
        {
            System.err.println("Exception in PseudonymProvider#getPersonalPseudonym");
            e.printStackTrace();
        }
    }
    
    /**
     * A role pseudonym is a candidate of type "role" whose ID matches a pseudonym linked to the
     * context's role. The first match is loaded with updateContext; with no match, a new one named
     * "<millis>-<role name>-role" is created.
     */
    public static synchronized void getRolePseudonym(String id, String content, Context context)
    {
        if (debug)
            System.out.println("getRolePseudonym");
        try
        {
            Pseudonym   result = null;
            DBI         dbi = Database.getDBI(context);
    
            PseudonymType   pt = dbi.selectPseudonymType("role");
            Role            role = context.getRole();
            Pseudonym[]     cans = dbi.selectPseudonym(pt);
            Pseudonym[]     ofRole = dbi.selectPseudonym(role);
    
            //look at all your abstracted pseudonyms, which pseudonym belongs to the specific role?
            for (int i = 0; i < cans.length && result == null; i++)
            {
                for (int j = 0; j < ofRole.length && result == null; j++)
                {
                    if (cans[i].getID() == ofRole[j].getID())
                        result = cans[i];
                }
            }
    
            //no role pseudonym found, create new one
            if (result == null)
            {
                // The millisecond prefix keeps names apart between calls. Two calls in the same
                // millisecond produce the same name, and createPseudonym then returns the stored
                // pseudonym.
                String  name = System.currentTimeMillis() + "-" +  role.getName() + "-role";
                result = createPseudonym(context,name);
                dbi.insert(result,new PseudonymType[] {pt});
            }
            else
                updateContext(context,result);
        }
        catch (Exception e)
        {
            System.err.println("Exception in PseudonymProvider#getRolePseudonym");
            e.printStackTrace();
        }
    }
    
    /**
     * Same pattern as the role rule, but the second list holds the pseudonyms linked to the
     * context's trust partner, and new names end in "-relation".
     */
    public static synchronized void getRelationPseudonym(String id, String content, Context context)
    {
        if (debug)
            System.out.println("getRelationPseudonym");
        try
        {
            Pseudonym   result = null;
            DBI         dbi = Database.getDBI(context);
    
            PseudonymType   pt = dbi.selectPseudonymType("relation");
            TPartner        partner = context.getTPartner();
            Pseudonym[]     cans = dbi.selectPseudonym(pt);
            Pseudonym[]     ofPartner = dbi.selectPseudonym(partner);
    
            // look at all your abstracted pseudonyms
            for (int i = 0; i < cans.length; i++)
            {
                for (int j = 0; j < ofPartner.length; j++)
                {
                    // The break leaves only the inner loop, and the outer loop does not test
                    // result, so a later matching candidate replaces an earlier one.
                    if (cans[i].getID() == ofPartner[j].getID())
                    {
                        result = cans[i];
                        break;
                    }
                }
            }
    
            // no specific pseudonym found, create new one
            if (result == null)
            {
                // The leading "" makes the + a string concatenation from the start.
                String  name = "" + System.currentTimeMillis() + "-" + partner.getName() + "-relation";
                result = createPseudonym(context,name);
                dbi.insert(result,new PseudonymType[] {pt});
            }
            else
                updateContext(context,result);
        }
        catch (Exception e)
        {
            System.err.println("Exception in PseudonymProvider#getRelationPseudonym");
            e.printStackTrace();
        }
    }
    
    /**
     * Matches candidates of type "rolerelation" against pseudonyms linked to both the context's
     * role and its partner. With no match it creates "<millis>-<role>/<partner>-rolerelation".
     */
    public static synchronized void getRoleRelationPseudonym(String id, String content, Context context)
    {
        if (debug)
            System.out.println("getRoleRelationPseudonym");
            
        // start timing
        long[] times = new long[10];
        // Timestamps are taken only in debug mode; each printed figure is the difference between
        // two neighbouring slots.
        if (debug)
            times[0]  = System.currentTimeMillis();
            
        try
        {
            Pseudonym   result = null;
            DBI         dbi = Database.getDBI(context);
    
            PseudonymType   pt = dbi.selectPseudonymType("rolerelation");
            if (debug)
                times[1] = System.currentTimeMillis();
    
            Role            role = context.getRole();
            TPartner        partner = context.getTPartner();
    
            Pseudonym[]     cans = dbi.selectPseudonym(pt);
            if (debug)
                times[2] = System.currentTimeMillis();
    
            // One query filters by role and partner together, not two lists that would have to be
            // intersected.
            Pseudonym[]     ofRoleAndPartner = dbi.selectPseudonym(role,partner);
            if (debug)
                times[3] = System.currentTimeMillis();
    
    
            // look at all your abstracted pseudonyms
            for (int i = 0; i < cans.length && result == null; i++)
            {
                for (int j = 0; j < ofRoleAndPartner.length && result == null; j++)
                {
                    if (cans[i].getID() == ofRoleAndPartner[j].getID())
                        result = cans[i];
                }
            }
            if (debug)
                times[5] = System.currentTimeMillis();
            if (result == null)
            {
                String  name = "" + System.currentTimeMillis() + "-" + role.getName() + "/" + partner.getName() + "-rolerelation";
                result = createPseudonym(context,name);
                dbi.insert(result,new PseudonymType[] {pt});
            }
            else
                updateContext(context,result);
            if (debug)
                times[6] = System.currentTimeMillis();
            
            // Prints the elapsed milliseconds for each phase in five lines.
            if (debug)
                System.out.println("PseudonymProvider.getRoleRelationPseudonym: Times: " +
                    "get pseudonymtypes: " +
                    (times[1] - times[0]) + "\n" +
                    "                                          get rolerelation pseudonyms: " +
                    (times[2] - times[1]) + "\n" +
                    "                           get pseudonyms for actual role and partner: " +
                    (times[3] - times[2]) + "\n" +
                    "                                              finding right pseudonym: " +
                    (times[5] - times[3]) + "\n" +
                    "                                                 create new pseudonym: " +
                    (times[6] - times[5]));
        }
        catch (Exception e)
        {
            System.err.println("Exception in PseudonymProvider#getRoleRelationPseudonym");
            e.printStackTrace();
        }
    }
    
    /**
     * No lookup is done: every call creates a fresh pseudonym of type "transaction".
     */
    public static synchronized void getTransactionPseudonym(String id, String content, Context context)
    {
        if (debug)
            System.out.println("getTransactionPseudonym");
        try
        {
            Pseudonym   result = null;
            DBI         dbi = Database.getDBI(context);
    
            // a new transaction pseudonym every time
            PseudonymType   pt = dbi.selectPseudonymType("transaction");
    
            String  name = "" + System.currentTimeMillis() + "-transaction";
            result = createPseudonym(context,name);
            dbi.insert(result,new PseudonymType[] {pt});
    
            // After a successful create the context already holds all five entries, so
            // updateContext returns at its first check.
            updateContext(context,result);
        }
        catch (Exception e)
        {
            System.err.println("Exception in PseudonymProvider#getTransactionPseudonym");
            e.printStackTrace();
        }
    }
    
    //creates pseudonym with certificates and keys
    protected static Pseudonym createPseudonym(Context context, String name)
    {
        // Builds a pseudonym with a DSA signature pair and an RSA cipher pair, both certified
        // under a subject derived from the signature key ID. Everything is stored and the context
        // is filled. On any failure it returns null.
        try
        {
            Pseudonym   result = null;
            DBI         dbi = Database.getDBI(context);
    
            // if pseudonym already exists do nothing
            result = dbi.selectPseudonym(name);
            // An existing name is reused: its keys are loaded into the context and no new keys are
            // generated.
            if (result != null)
            {
                updateContext(context,result);
                return result;
            }
    
            // get pseudonym and private keys: signature key pair
            KeyPair        spair = KeyProvider.getDSAPair();
    
            // no key exist? generate random keys then
            if (spair == null)
            {
                // KeyProvider may have no pair ready; a fresh 1024-bit DSA pair is then generated
                // here.
                KeyPairGenerator   gen = KeyPairGenerator.getInstance("DSA");
                gen.initialize(1024);
                spair = gen.generateKeyPair();
            }
            // get pseudonym and private keys: cipher key pair
            KeyPair cpair = KeyProvider.getRSAPair();
            if (cpair == null)
            {
                // The same fallback for the cipher pair, with a 1024-bit RSA pair.
                KeyPairGenerator   gen = KeyPairGenerator.getInstance("RSA");
                gen.initialize(1024);
                cpair = gen.generateKeyPair();
            }
            //separate private and public signature and cipher key
            DSAPrivateKey       spriv = (DSAPrivateKey)spair.getPrivate();
            DSAPublicKey        spub  = (DSAPublicKey)spair.getPublic();
            RSAPrivateKey       cpriv = (RSAPrivateKey)cpair.getPrivate();
            RSAPublicKey        cpub  = (RSAPublicKey)cpair.getPublic();
    
            // calculate ids of the signature keys
            byte[]  _spub = spub.getEncoded();
            byte[]  _spriv = spriv.getEncoded();
            // Each public key's ID is computed from its encoded form, and the secret key is stored
            // under the same ID. updateContext relies on that to find the public key from the
            // master key.
            byte[]  sid = PublicKey.computeID(_spub);
    
            // calculate ids of the cipher keys
            byte[]  _cpub = cpub.getEncoded();
            byte[]  _cpriv = cpriv.getEncoded();
            byte[]  cid = PublicKey.computeID(_cpub);
    
            //TODO: values from configuration
            String  validity = "365";
            String  subjectName = new String(sid);
            // The country defaults to "DE" when the context has no such property.
            String  subjectCountry = context.getProperty("mngt.certificate.subjectC","DE");
            
            String subject = "CN=" + subjectName + ",C=" + subjectCountry;
    
            // set validity period
            GregorianCalendar   gregorianCalendarS = (GregorianCalendar)Calendar.getInstance();
            GregorianCalendar   gregorianCalendarE = (GregorianCalendar)Calendar.getInstance();
            // The end date is the start plus 365 days. Both calendars start from the current time.
            gregorianCalendarE.add(Calendar.DAY_OF_YEAR, new Integer(validity).intValue());
            
            // create the certificates
            // create signature certificate
            if (debug)
                System.out.println("create all the certificates");
            X509V3CertificateGenerator certGen = null;
            certGen = new X509V3CertificateGenerator();
    
            certGen.setSubjectDN(new X509Principal(subject));
    
            certGen.setNotBefore(gregorianCalendarS.getTime());
            certGen.setNotAfter(gregorianCalendarE.getTime());
            
            certGen.setPublicKey(spub);
            certGen.setSignatureAlgorithm("SHA1withDSA");
            certGen.setIssuerDN(new X509Principal(subject));
            // A 10-bit random serial, so a value from 0 to 1023.
            certGen.setSerialNumber(new BigInteger(10, new Random()));
            // Self-issued: issuer and subject are the same name, and the certificate is signed
            // with the pseudonym's own DSA private key.
            X509Certificate scert = certGen.generateX509Certificate(spriv);
    
            //create cipher certificate
            certGen = new X509V3CertificateGenerator();
            
            certGen.setSubjectDN(new X509Principal(subject));
    
            certGen.setNotBefore(gregorianCalendarS.getTime());
            certGen.setNotAfter(gregorianCalendarE.getTime());
            certGen.setPublicKey(cpub);
            // The cipher certificate holds the RSA key but is signed with the DSA signature key,
            // which is why the algorithm is SHA1withDSA.
            certGen.setSignatureAlgorithm("SHA1withDSA");
            certGen.setIssuerDN(new X509Principal(subject));
            certGen.setSerialNumber(new BigInteger(10, new Random()));
            
            X509Certificate ccert = certGen.generateX509Certificate(spriv);
    
            //calculate Ids for the certificates
            byte[]  _scid = Certificate.computeID(_spub,_spub);
            byte[]  _ccid = Certificate.computeID(_cpub,_spub);
            
    
            PublicKey       spublicKey = new PublicKey(sid,_spub);
            PublicKey       cpublicKey = new PublicKey(cid,_cpub);
    
            SecretKey       ssecretKey = new SecretKey(sid,_spriv);
            SecretKey       csecretKey = new SecretKey(cid,_cpriv);
        
            Certificate  scrt = new Certificate(_scid,scert.getEncoded());
            Certificate  ccrt = new Certificate(_ccid,ccert.getEncoded());
    
            // The pseudonym's master key is the signature secret key; the cipher key is reached
            // through the certificates.
            result = new Pseudonym(name,ssecretKey);
            // Keys and certificates are inserted before they are linked, and the pseudonym is
            // inserted last.
            dbi.insert(spublicKey);
            dbi.insert(cpublicKey);
            dbi.insert(ssecretKey);
            dbi.insert(csecretKey);
            dbi.insert(scrt);
            dbi.insert(ccrt);
            dbi.insert(spublicKey,new Certificate[] {scrt});
            dbi.insert(cpublicKey,new Certificate[] {ccrt});
            dbi.insert(scrt,spublicKey);
            // The cipher certificate is linked to the signature public key that signed it;
            // updateContext follows this link to find it.
            dbi.insert(ccrt,spublicKey);
            dbi.insert(result);
    
            // Filling all five context entries here makes a following updateContext call return at
            // once.
            context.setOwnSigKey(spriv);
            context.setOwnCiphKey(cpriv);
            context.setOwnTestCertificate(scert);
            context.setOwnCipherCertificate(ccert);
            context.setPseudonym(result);
            return result;
        }
        catch (Exception e)
        {
            System.err.println("Exception in PseudonymProvider#createPseudonym");
            e.printStackTrace();
            // Callers get null on failure and pass it on to dbi.insert without checking.
            return null;
        }
    }
    
    //reads the given number of bytes, growing the buffer only as data arrives
    private static byte[] readBytes(DataInputStream dis, int length) throws IOException
    {
        // A negative length from the peer is rejected before any buffer is sized.
        if (length < 0)
            throw new IOException("Invalid length: " + length);
        byte[]  buf = new byte[8192];
        // The initial capacity is capped at 8192, so a large claimed length does not allocate
        // memory before the data actually arrives.
        ByteArrayOutputStream   baos = new ByteArrayOutputStream(Math.min(length, buf.length));
        int remaining = length;
        while (remaining > 0)
        {
            // Reads at most one buffer and never past the requested length. Example: 20000 bytes
            // arrive in reads of up to 8192, 8192 and 3616.
            int n = dis.read(buf, 0, Math.min(buf.length, remaining));
            // A stream that ends before length bytes have been read raises EOFException instead of
            // returning a short array.
            if (n < 0)
                throw new EOFException();
            baos.write(buf, 0, n);
            remaining -= n;
        }
        return baos.toByteArray();
    }
    
    //loads keys and certificates of the pseudonym into the context
    private static void updateContext(Context context, Pseudonym p)
    {
        // Loads the signature key, the signature certificate and a cipher key and certificate for
        // p. If no suitable cipher certificate is stored, a new one is created and stored.
        try
        {
            long[]  times = new long[20];
            if (debug)
                times[0] = System.currentTimeMillis();
            
            // Returns at once when the context already has a pseudonym and all four key and
            // certificate entries, so p is then not loaded.
            if (context.getPseudonym() != null && context.getOwnSigKey() != null &&
                context.getOwnTestCertificate() != null && context.getOwnCiphKey() != null &&
                context.getOwnCipherCertificate() != null)
                return;
            if (debug)
                times[1] = System.currentTimeMillis();
    
            DBI dbi = Database.getDBI(context);
    
    
            //get all keys
            SecretKey       ssecretKey = p.getMasterKey();
            PublicKey       spublicKey;
    
            PublicKey       cpublicKey;
            SecretKey       csecretKey;
    
            PrivateKey      sprv;
            X509Certificate scrt;
            PrivateKey      cprv;
            X509Certificate ccrt;
    
            byte[]      _spublic;
            byte[]      _cpublic;
            byte[]        _ssecret;
            byte[]          _csecret;
    
            //get signature key from database
            spublicKey = dbi.selectPublicKey(ssecretKey.getID());
            _spublic = spublicKey.getEncoded();
            _ssecret = ssecretKey.getEncoded();
            csecretKey = null;
            cpublicKey = null;
    
            //certificate ids
            byte[]  scertID = Certificate.computeID(_spublic,_spublic);
            Certificate scert;
            scert = dbi.selectCertificate(scertID);
            Certificate ccert = null;
            if (debug)
                times[2] = System.currentTimeMillis();
    
            // get certificate
            Certificate[] cc = dbi.selectCertificate(spublicKey,true);
            // Scans certificates linked to the signature key. Those with no public key, or whose
            // key belongs to a trusted partner, are set to null. Those whose key has no secret
            // key, or whose secret key is the master key of no pseudonym, are kept. A later kept
            // entry overwrites an earlier one.
            for(int i=0;i<cc.length;i++) // two public keys for one certificate??
            {
                PublicKey[] pk = dbi.selectPublicKey(cc[i],false);
                if (pk == null || pk.length == 0)
                {
                    cc[i] = null;
                } // skip certificates of trusted partners
                else if (dbi.selectTPartner(pk[0]) != null)
                {
                    cc[i] = null;
                } // only from pseudonyms not known secret key!!!
                else
                {
                    SecretKey   sk = dbi.selectSecretKey(pk[0].getID());
                    if (sk == null || dbi.selectPseudonym(sk) == null)
                    {
                        ccert = cc[i];
                        cpublicKey = pk[0];
                        // Repeats the lookup that produced sk; it is null when no secret key is
                        // stored for that public key.
                        csecretKey = dbi.selectSecretKey(pk[0].getID());
                    }
                    else
                        cc[i] = null;
                }
            }
    
            if (debug)
                times[3] = System.currentTimeMillis();
    
    
            // Create private signature key 
            KeyFactory skf = KeyFactory.getInstance("DSA");
            PKCS8EncodedKeySpec sprvSpec = new PKCS8EncodedKeySpec(_ssecret);
            sprv = skf.generatePrivate(sprvSpec);
            context.setOwnSigKey(sprv);
    
            //create certificate object
            scrt = null;
            CertificateFactory  scf = CertificateFactory.getInstance("X.509");
            byte[]  _scert = scert.getValue();
            scrt = (X509Certificate)scf.generateCertificate(new ByteArrayInputStream(_scert));
            context.setOwnTestCertificate(scrt);
        
            if (debug)
                times[4] = System.currentTimeMillis();
    
            // Taken when the scan kept no certificate: a new RSA pair and certificate are made and
            // linked the same way createPseudonym links them.
            if (ccert == null)
            {
                // If no cipher certificate exists - create one
                // but this should not happen further on!
                if (debug)
                {
                    System.out.println("*** FALLBACK *** CREATING CIPHER CERTIFIVCATE ***");
                }
    
                // get pseudonym and private keys: cipher key pair
                KeyPair cpair = KeyProvider.getRSAPair();
                if (cpair == null)
                {
                    KeyPairGenerator   gen = KeyPairGenerator.getInstance("RSA");
                    gen.initialize(1024);
                    cpair = gen.generateKeyPair();
                }
    
                // we have the keys -> create the cipher certificate
                RSAPrivateKey   csecret = (RSAPrivateKey)cpair.getPrivate();
                RSAPublicKey    cpublic = (RSAPublicKey)cpair.getPublic();
    
                String  validity = "365";
                // Unlike createPseudonym, the subject CN here is the pseudonym's name.
                String  subjectName = p.getName();
                String  subjectCountry = "DE";
                subjectCountry = context.getProperty("mngt.certificate.subjectC",subjectCountry);
                String subject = "CN=" + subjectName + ",C=" + subjectCountry;
    
                // set validity period
                GregorianCalendar   gregorianCalendarS = (GregorianCalendar)Calendar.getInstance();
                GregorianCalendar   gregorianCalendarE = (GregorianCalendar)Calendar.getInstance();
                gregorianCalendarE.add(Calendar.DAY_OF_YEAR, new Integer(validity).intValue());
                // create the cipher certificate object
                X509V3CertificateGenerator certGen = null;
                certGen = new X509V3CertificateGenerator();
                certGen.setSubjectDN(new X509Principal(subject));
    
                certGen.setNotBefore(gregorianCalendarS.getTime());
                certGen.setNotAfter(gregorianCalendarE.getTime());
                certGen.setPublicKey(cpublic);
                certGen.setSignatureAlgorithm("SHA1withDSA");
                certGen.setIssuerDN(new X509Principal(subject));
                certGen.setSerialNumber(new BigInteger(10, new Random()));
                // Signed with the pseudonym's DSA signature key decoded above.
                ccrt = certGen.generateX509Certificate(sprv);
    
                // convert cipher key pair to byte arrays
                _cpublic = cpublic.getEncoded();
                _csecret = csecret.getEncoded();
    
                byte[]  _cid = PublicKey.computeID(_cpublic);      
                // The ID takes the cipher key first and the signature key second, matching the
                // createPseudonym scheme.
                byte[]  _ccid = Certificate.computeID(_cpublic,_spublic);
    
                // create cipher key pair objects
                cpublicKey = new PublicKey(_cid,_cpublic);
                csecretKey = new SecretKey(_cid,_csecret);
    
                // create cipher certificate object
                ccert = new Certificate(_ccid, ccrt.getEncoded());
    
                // store cipher certificate to database, with pseudonym public key
                dbi.insert(cpublicKey);
                dbi.insert(csecretKey);
                dbi.insert(ccert);
                dbi.insert(cpublicKey,new Certificate[] {ccert});
                dbi.insert(ccert,spublicKey);
    
                context.setOwnCiphKey(csecret);
                context.setOwnCipherCertificate(ccrt);
            }
            else
            {
                //get cipher key and certificate
                _csecret = csecretKey.getEncoded();
                // The stored cipher secret key is PKCS#8 and is rebuilt as an RSA private key.
                KeyFactory ckf = KeyFactory.getInstance("RSA");
                PKCS8EncodedKeySpec cprvSpec = new PKCS8EncodedKeySpec(_csecret);
                cprv = ckf.generatePrivate(cprvSpec);
    
                //create certificate object
                ccrt = null;
                CertificateFactory  ccf = CertificateFactory.getInstance("X.509");
                byte[]  _ccert = ccert.getValue();
                ccrt = (X509Certificate)ccf.generateCertificate(new ByteArrayInputStream(_ccert));
                context.setOwnCiphKey(cprv);
                context.setOwnCipherCertificate(ccrt);
            }
    
            // Set last. If an exception occurs earlier, the context has no new pseudonym, so the
            // early-return check fails and a later call reloads.
            context.setPseudonym(p);
        
            if (debug)
            {
                times[5] = System.currentTimeMillis();
                System.out.println("PseudonymProvider.updateContext: Times:");
                // Prints only the first four intervals; times[5] is recorded but not printed.
                for (int i = 0; i < 4;i++)
                    System.out.print("" + (times[i+1] - times[i]) + ", ");
                System.out.print("\n");
            }
        }
        catch (Exception e)
        {
            System.err.println("Exception in PseudonymProvider#updateContext");
            e.printStackTrace(); 
        }
    }
    
}
