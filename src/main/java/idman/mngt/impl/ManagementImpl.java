package idman.mngt.impl;

import idman.dbi.Database;
import idman.dbi.P3PMapper;
import idman.mngt.Context;
import idman.mngt.Management;
import idman.mngt.ManagementListener;
import idman.neg.NegotiationHandlerFactory;
import idman.neg.NegotiationManager;
import idman.neg.PersonalData;
import idman.util.PKI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.ssonet.io.IOFilterStream;
import org.ssonet.net.BaseConfiguration;
import org.w3c.dom.Document;

import psman.data.AppelRuleSet;
import psman.data.Category;
import psman.data.Certificate;
import psman.data.Configuration;
import psman.data.DataField;
import psman.data.Pseudonym;
import psman.data.PublicKey;
import psman.data.Purpose;
import psman.data.Recipient;
import psman.data.Role;
import psman.data.TPartner;
import psman.data.Transaction;
import psman.data.Type;
import psman.dbi.DBI;

/**
 * Management backed by the PS database, reached through Database.getDBI. Contexts and listeners
 * are held in memory only. The ssonet BaseConfiguration is stored as XML text under the key
 * "ssonet.baseConf", and transactions and exchanged P3P data are recorded per context.
 */
public class ManagementImpl implements Management
{
    /**
     * PS Database settings.
     */
    public Properties settings =
        new Properties();

    /**
     * The configuration for the ssonet component.
     */
    public BaseConfiguration conf =
        null;

    /**
     * Contains all registered Contexts.
     */
    protected final LinkedList contexts =
        new LinkedList();

    /**
     * Contains all registered listeners.
     */
    protected final LinkedList listeners =
        new LinkedList();



    /**
     * Adds a listener to the managemnt.
     * 
     * @param listener The listener to add.
     */
    public void addListener(ManagementListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Removes a listener to the managemnt.
     * 
     * @param listener The listener to remove.
     */
    public void removeListener(ManagementListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Informs the listeners about an status change.
     * 
     * @param status The new status.
     */
    public void setStatus(String status)
    {
        // Listeners are copied to an array first. That way a listener may add or remove listeners
        // from inside the callback without a ConcurrentModificationException on the LinkedList.
        ManagementListener[] listener =
            (ManagementListener[]) listeners.toArray(new ManagementListener[0]);
        for (int i = 0; i < listener.length; i++)
        {
            listener[i].setStatus(this,
                                  status);
        }
    }

    /**
     * Passes a log entry to the listeners.
     * 
     * @param context The context the entry belongs to, or null.
     * @param time The time of the entry.
     * @param subject The subject of the entry.
     * @param description The description of the entry.
     */
    public void log(Context context,
                    Date time,
                    String subject,
                    String description)
    {
        ManagementListener[] listener =
            (ManagementListener[]) listeners.toArray(new ManagementListener[0]);
        for (int i = 0; i < listener.length; i++)
        {
            listener[i].log(this,
                            context,
                            time,
                            subject,
                            description);
        }
    }



    /**
     * Shared by all instances. It only switches console output on and off; log entries reach the
     * listeners either way.
     */
    public static boolean debug =
        false;

    private static DocumentBuilderFactory dbf =
        null;
    private static DocumentBuilder db =
        null;
    private static TransformerFactory tf =
        null;
    /**
     * Failures here are only printed. dbf, db or tf then stay null, and the later XML work fails
     * inside its own try blocks.
     */
    static
    {
        try
        {
            dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            db = dbf.newDocumentBuilder();
            tf = TransformerFactory.newInstance();
            // The transformer is created once only to raise a configuration error at class load.
            // The instance is discarded.
            tf.newTransformer();
        }
        catch (ParserConfigurationException pce)
        {
            System.err.println(
                    "LocalManagement<init>: Could not create Factory"
                    + pce.getMessage());
            pce.printStackTrace();
        }
        catch (TransformerConfigurationException tce)
        {
            System.err.println(
                    "LocalManagement<init>: Could not create Factory"
                    + tce.getMessage());
            tce.printStackTrace();
        }
        try
        {
            // BouncyCastle is registered only when no provider named "BC" exists, so loading the
            // class twice never adds it twice.
            if (Security.getProvider("BC") == null)
            {
                Security.addProvider(new BouncyCastleProvider());
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }



    /**
     * Returns the BaseConfiguration used by this LocalManagement.
     * 
     * @return The configuration for the ssonet component.
     */
    public BaseConfiguration getBaseConfiguration()
    {
        return conf;
    }

    /**
     * Sets the BaseConfiguration to use for this LocalManagement.
     * This operation needs to be supported by the
     * actual implementation to guarantee persistent storage of
     * the configuration.
     * 
     * @param The configuration for the ssonet component.
     */
    public void setBaseConfiguration(BaseConfiguration conf)
    {
        // The field is set before storing, so getBaseConfiguration returns the new value even if
        // the database write below fails.
        this.conf =
            conf;

        try
        {
            // Das XML-Dokument in der PS Datenbank ablegen.
            ByteArrayOutputStream baos =
                new ByteArrayOutputStream();
            Transformer t =
                tf.newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING,
                "iso-8859-1");
            t.setOutputProperty(OutputKeys.INDENT,
                "yes");
            t.transform(new DOMSource(conf.asXMLDocument()),
                        new StreamResult(baos));
            // The bytes are decoded with the charset they were written in. The constructor
            // re-encodes with the same.
            String val =
                new String(baos.toByteArray(), "iso-8859-1");

            if (debug)
            {
                System.out.println("INF: setBaseConfiguration Length: "
                                   + val.length());
            }

            DBI dbi =
                Database.getDBI(settings);
            Configuration c =
                new Configuration("ssonet.baseConf",
                                  val);
            // Update if a row exists, insert otherwise, so there is at most one row for the key.
            if (dbi.selectConfiguration("ssonet.baseConf") != null)
            {
                dbi.update(c);
            }
            else
            {
                dbi.insert(c);
            }
        }
        catch (Exception e)
        {
            // A storage failure is only logged. Listeners are still notified, so memory and
            // database may then differ.
            debug(e,
                  "setBaseConfiguration");
        }
    
        // Send an event to the listeners, copied first as in the other notifications.
        Iterator iter =
            Arrays.asList(listeners.toArray()).iterator();
        while (iter.hasNext())
        {
            ManagementListener listener =
                (ManagementListener) iter.next();
            listener.baseConfigurationChanged(this,
                                              conf);
        }
    }

    /**
     * This method is to be called if the local list of contexts has been
     * changed.
     * This method sends the appropriate events to the ManagementListeners.
     */
    public void contextListChanged()
    {
        ManagementListener[] listener =
            (ManagementListener[]) listeners.toArray(new ManagementListener[0]);
        for (int i = 0; i < listener.length; i++)
        {
            listener[i].contextListChanged(this);
        }
    }

    /**
     * This method is to be called if the data of a context has been
     * changed.
     * This method sends the appropriate events to the ManagementListeners.
     */
    public void contextDataChanged(Context context)
    {
        ManagementListener[] listener =
            (ManagementListener[]) listeners.toArray(new ManagementListener[0]);
        for (int i = 0; i < listener.length; i++)
        {
            listener[i].contextDataChanged(this,
                                           context);
        }
    }

    /**
     * Initialising und create Configuration-Object.
     */
    public ManagementImpl(Properties settings)
    {
        // settings must be set first, because setBaseConfiguration reads it to open the database.
        this.settings =
            settings;

        try
        {
            // Lade unsere Konfiguration aus der PS Datenbank.
            DBI dbi =
                Database.getDBI(settings);
            Configuration c =
                dbi.selectConfiguration("ssonet.baseConf");

            if (c != null)
            {
                String s =
                    c.getValue();
                if (s != null && s.length() > 0)
                {
                    if (debug)
                    {
                        System.out.println("  >>>>>>>>>>>>>>>>> FOUND BASECONF <<<<<<<<<<<<<<<<<<<<");
                    }
                    // Load XML doc info DOM and pass to base configuration.
                    try
                    {
                        byte[] arr =
                            s.getBytes("iso-8859-1");
                        InputStream is =
                            new ByteArrayInputStream(arr);
                        Document doc =
                            db.parse(is);
                        // Every path of the constructor ends in setBaseConfiguration, so conf is
                        // never null afterwards. Loading also writes the configuration back to the
                        // database in re-serialized form.
                        setBaseConfiguration(new BaseConfiguration(doc));
                    }
                    catch (Exception e)
                    {
                        debug(e,
                              "<init> / XML");
                        // On a parse error a default configuration replaces the stored one in the
                        // database.
                        setBaseConfiguration(new BaseConfiguration());
                    }
                }
                else
                {
                    if (debug)
                    {
                        System.out.println("  >>>>>>>>>>>>>>>>> NOOOO BASECONF <<<<<<<<<<<<<<<<<<<<");
                    }
                    setBaseConfiguration(new BaseConfiguration());
                }
            }
            else
            {
                setBaseConfiguration(new BaseConfiguration());
            }
        }
        catch (Exception e)
        {
            debug(e,
                  "<init>");
            setBaseConfiguration(new BaseConfiguration());
        }
    }



    /**
     * Returns the active Contexts.
     * 
     * @return The active Contexts.
     */
    public Context[] getExportContexts()
    {
        return (Context[]) contexts.toArray(new Context[0]);
    }

    /**
     * Registers a Context with the management.
     * This method is to
     * be called by a newly created Context.
     * 
     * @param context The Context to register.
     */
    public synchronized void registerContext(Context context)
    {
        contexts.add(context);

        Date start = new Date();
        // A new transaction starts with end equal to start. unregisterContext updates the same
        // row.
        Date end = start;
        Pseudonym pseudonym = context.getPseudonym();
        TPartner partner = context.getTPartner();
        Role role = context.getRole();
        Transaction trans =
            new Transaction(start,
                            end,
                            pseudonym,
                            partner,
                            role);
        if (debug)
        {
            System.out.println("new Transaction(" + start + " / " + end + " / " + pseudonym + " / " + partner + " / " + role + ")");
        }
        try
        {
            // Insert into PS
            DBI dbi =
                Database.getDBI(context);
            dbi.insert(trans);
        }
        catch (Exception e)
        {
            debug(e,
                  "registerContext");
            e.printStackTrace();
        }
        // The transaction is set even if inserting it failed, so a registered context always has
        // one.
        context.setTransaction(trans);

        log(context,
            start,
            "Verbindungsaufbau",
            "ID: " + trans.getID());

        contextListChanged();
    }

    /**
     * Unregisters a Context from the management.
     * This method is to
     * be called by a Context when it is destroyed.
     * 
     * @param context The Context to unregister.
     */
    public synchronized void unregisterContext(Context context)
    {
        contexts.remove(context);

        Transaction trans =
            context.getTransaction();
        if (trans != null)
        {
            Date start = trans.getStartTime();
            Date end = new Date();
            Pseudonym pseudonym = trans.getPseudonym();
            TPartner partner = trans.getPartner();
            Role role = trans.getRole();
            // The transaction keeps its ID, so the update below hits the row inserted in
            // registerContext.
            trans =
                new Transaction(trans.getID(),
                                start,
                                end,
                                pseudonym,
                                partner,
                                role);
            context.setTransaction(trans);
            if (debug)
            {
                System.out.println("end Transaction(" + start + " / " + end + " / " + pseudonym + " / " + partner + " / " + role + ")");
            }
            try
            {
                // Update in PS
                DBI dbi =
                    Database.getDBI(context);
                dbi.update(trans);
            }
            catch (Exception e)
            {
                debug(e,
                      "unregisterContext");
            }

            log(context,
                end,
                "Verbindungsabbau",
                "ID: " + trans.getID());

            // The list event is sent only when the context had a transaction. The context is
            // removed from the list in any case.
            contextListChanged();
        }
    }

    /**
     * Signs the given Document using the Context specified.
     * The transferred
     * document will not be altered. The result will be a newly created
     * document containing a <i>Signature</i> element as the root element.
     * 
     * @param document The Document to sign.
     * @param context The Context to use for signing.
     * 
     * @return The signed document or <i>null</i>, if signing failed.
     */
    public org.w3c.dom.Document signDocument(org.w3c.dom.Document document,
                                             Context context)
    {
        return Signature.signDocument(document,
                                      context);
    }

    /**
     * Verifies the given Document using the Context specified.
     * The transferred
     * document will not be altered. The result will be the data document
     * contained in the signed document. If the returned Linked containing the
     * data document and it does not have a validity element, signature
     * verification failed for this document.
     * 
     * @param document The Document to verify.
     * @param context The Context to use for signing.
     * 
     * @return Sequence containing the data document and the VerificationInfo
     *         of each signature, or <i>null</i>, if veification processing
     *         failed.
     */
    public org.w3c.dom.Document[] verifyDocument(org.w3c.dom.Document document,
                                                 Context context)
    {
        return Signature.verifyDocument(document,
                                        context);
    }

    /**
     * Console output appears only in debug mode. A log entry with a null context and the exception
     * message, which may be null, always goes to the listeners.
     */
    private void debug(Exception ex,
                       String arg)
    {
        if (debug)
        {
            System.out.println("Mngt: " + arg);
        }
        if (debug)
        {
            System.out.println("\t" + ex);
        }
        log(null,
            new Date(),
            arg,
            ex.getMessage());
    }

    /**
     * Register data that was sent.
     * If data was sent using the P3P protocol,
     * this method will be called when the data was registered. The implementing
     * class should then store the data and the inforamtion supplied for later
     * presentation to the user or for logging purposes and fulfilling later
     * requests (like requests according to P3P 5.5.3).
     * 
     * @param id Short string describing the data.
     * @param content Content of the data.
     * @param recipient Their recipients. (URI identifying P3P policy.)
     * @param purpose Their purpose. (URI identifying P3P policy.)
     * @param retention The retention scheme (URI identifying P3P policy).
     * @param context The Context where the data was sent.
     */
    public void registerSentData(String id,
                                 byte[] content,
                                 String[] recipient,
                                 String[] purpose,
                                 String retention,
                                 Context context)
    {
        if (debug)
            System.out.println("Management#registerSentData: start");
        try
        {
            DBI dbi =
                Database.getDBI(context);

            // Lade das vorhandene, gültige Datenfeld mit gleichem Inhalt.
            Date from =
                new Date();
            Date until =
                new Date(0);
            // A null partner selects the user's own data fields, as opposed to data received from
            // a partner.
            DataField[] data =
                dbi.selectDataField(id,
                                    null);
            DataField rdata =
                null;
            for (int i = 0; rdata == null && i < data.length; i++)
            {
                // An existing field is reused only if its bytes are equal and it is valid now.
                // That means validFrom is strictly before now, and validUntil is either time 0 or
                // after now. Example: a field whose validFrom equals this exact millisecond is not
                // reused, and a second row is inserted.
                if (Arrays.equals(content,
                                  data[i].getValue()))
                    if ((data[i].getValidUntil().getTime() == 0
                            || data[i].getValidUntil().after(from))
                            && data[i].getValidFrom().before(from))
                        rdata =
                            data[i];
            }
            // Füge es ein, sofern noch nicht vorhanden.
            if (rdata == null)
            {
                rdata =
                    new DataField(null,
                                  id,
                                  content,
                                  from,
                                  until);
                // The data field is inserted before its category bindings, since the bindings
                // refer to it.
                dbi.insert(rdata);

                String[] categories =
                    P3PMapper.getCategories(id);
                if (categories != null && categories.length > 0)
                {
                    // The set drops categories named twice. Empty, null or unknown category names
                    // are skipped, so the bindings array may be empty.
                    Set set =
                        new HashSet();
                    for (int i = 0; i < categories.length; i++)
                    {
                        if (categories[i] != null
                                && categories[i].length() > 0)
                        {
                            Category cat =
                                dbi.selectCategory(categories[i]);
                            if (cat != null)
                            {
                                set.add(cat);
                            }
                        }
                    }
                    Category[] bindings =
                        (Category[]) set.toArray(new Category[set.size()]);
                    dbi.insert(rdata,
                               bindings);
                }
            }

            // Richtige Trasaktion auslesen
            Transaction trans =
                context.getTransaction();

            // Prüfen, ob Data vorhanden.
            DataField old[] =
                dbi.selectDataField(trans);
            // A field already linked to this transaction is not linked a second time.
            boolean insert =
                true;
            for (int i = 0; i < old.length; i++)
            {
                if (old[i].getID() == rdata.getID())
                {
                    insert =
                        false;
                    break;
                }
            }
            // Und einfügen in transaction.
            if (insert)
            {
                DataField tmp[] =
                    {
                            rdata};
                dbi.insert(trans,
                           tmp);
            }

            // Recipients and purposes are looked up by their name and created on first use, then
            // linked to this transaction and field. A null recipient or purpose array throws, and
            // is rethrown below.
            Recipient[] rec =
                new Recipient[recipient.length];
            for (int i = 0; i < recipient.length; i++)
            {
                rec[i] =
                    dbi.selectRecipient(recipient[i]);
                if (rec[i] == null)
                {
                    rec[i] =
                        new Recipient(recipient[i]);
                    dbi.insert(rec[i]);
                }
            }
            dbi.insert(trans,
                       rdata,
                       rec);

            Purpose[] pur =
                new Purpose[purpose.length];
            for (int i = 0; i < purpose.length; i++)
            {
                pur[i] =
                    dbi.selectPurpose(purpose[i]);
                if (pur[i] == null)
                {
                    pur[i] =
                        new Purpose(purpose[i]);
                    dbi.insert(pur[i]);
                }
            }
            dbi.insert(trans,
                       rdata,
                       pur);

            // Send update-event to management listeners.
            contextDataChanged(context);
        }
        catch (Exception e)
        {
            System.err.println("Management#registerSentData: "
                               + e.getMessage());
            e.printStackTrace();
            // Callers get a RuntimeException carrying only the message. The full stack trace goes
            // to stderr just before.
            RuntimeException re =
                new RuntimeException(e.getMessage());
            re = (RuntimeException) re.fillInStackTrace();
            throw re;
        }
        if (debug)
            System.out.println("Management#registerSentData: end");
    }

    /**
     * Register data that was received.
     * If data was received using the P3P protocol,
     * this method will be called when the data was registered. The
     * implementing  class should then store the data and the information supplied
     * for later presentation to the user or for logging purposes and fulfilling
     * later requests (like requests according to P3P 5.6.2).
     * 
     * @param id Short string describing the data.
     * @param content Content of the data.
     * @param recipient Their recipients. (URI identifying P3P policy.)
     * @param purpose Their purpose. (URI identifying P3P policy.)
     * @param retention The retention scheme (URI identifying P3P policy).
     * @param context The Context where the data was sent.
     */
    public void registerReceivedData(String id,
                                     byte[] content,
                                     String[] recipient,
                                     String[] purpose,
                                     String retention,
                                     Context context)
    {
        if (debug)
            System.out.println("Management#registerReceivedData: start");
        try
        {
            DBI dbi =
                Database.getDBI(context);

            // Lade das vorhandene, gültige Datenfeld des Partners mit gleichem Inhalt.
            Date from =
                new Date();
            Date until =
                new Date(0);
            TPartner partner =
                context.getTPartner();
            // Unlike registerSentData, the field belongs to the context's partner, so equal
            // content from different partners is kept apart.
            DataField[] data =
                dbi.selectDataField(id,
                                    partner);
            DataField rdata =
                null;
            for (int i = 0; rdata == null && i < data.length; i++)
            {
                if (Arrays.equals(content,
                                  data[i].getValue()))
                    if ((data[i].getValidUntil().getTime() == 0
                            || data[i].getValidUntil().after(from))
                            && data[i].getValidFrom().before(from))
                        rdata =
                            data[i];
            }
            // Füge es ein, sofern noch nicht vorhanden.
            if (rdata == null)
            {
                // A new field is owned by the partner, valid from now and open-ended.
                rdata =
                    new DataField(partner,
                                  id,
                                  content,
                                  from,
                                  until);
                dbi.insert(rdata);

                String[] categories =
                    P3PMapper.getCategories(id);
                if (categories != null && categories.length > 0)
                {
                    Set set =
                        new HashSet();
                    for (int i = 0; i < categories.length; i++)
                    {
                        if (categories[i] != null
                                && categories[i].length() > 0)
                        {
                            Category cat =
                                dbi.selectCategory(categories[i]);
                            if (cat != null)
                            {
                                set.add(cat);
                            }
                        }
                    }
                    Category[] bindings =
                        (Category[]) set.toArray(new Category[set.size()]);
                    dbi.insert(rdata,
                               bindings);
                }
            }

            // Transaktion auslesen.
            Transaction trans =
                context.getTransaction();

            // prüfen, ob data vorhanden.
            DataField old[] =
                dbi.selectDataField(trans);
            boolean insert =
                true;
            for (int i = 0; i < old.length && rdata != null; i++)
            {
                if (old[i].getID() == rdata.getID())
                {
                    insert =
                        false;
                    break;
                }
            }
            // Einfügen in trnasaktion.
            if (insert)
            {
                DataField tmp[] =
                    {
                            rdata};
                dbi.insert(trans,
                           tmp);
            }

            Recipient[] rec =
                new Recipient[recipient.length];
            for (int i = 0; i < recipient.length; i++)
            {
                rec[i] =
                    dbi.selectRecipient(recipient[i]);
                if (rec[i] == null)
                {
                    rec[i] =
                        new Recipient(recipient[i]);
                    dbi.insert(rec[i]);
                }
            }
            dbi.insert(trans,
                       rdata,
                       rec);

            Purpose[] pur =
                new Purpose[purpose.length];
            for (int i = 0; i < purpose.length; i++)
            {
                pur[i] =
                    dbi.selectPurpose(purpose[i]);
                if (pur[i] == null)
                {
                    pur[i] =
                        new Purpose(purpose[i]);
                    dbi.insert(pur[i]);
                }
            }
            dbi.insert(trans,
                       rdata,
                       pur);

            // Send update-event to management listeners.
            contextDataChanged(context);
        }
        catch (Exception e)
        {
            System.err.println("Management#registerReceivedData: "
                               + e.getMessage());
            e.printStackTrace();
            RuntimeException re =
                new RuntimeException(e.getMessage());
            re = (RuntimeException) re.fillInStackTrace();
            throw re;
        }
        if (debug)
            System.out.println("Management#registerReceivedData: end");
    }

    /**
     * Get an array of own data related to the id.
     * 
     * @param id Short string describing the data.
     * @param context The Context where the data was sent.
     * 
     * @return An array containing the data fields with the id passed.
     */
    public byte[][] getOwnData(String id,
                               Context context)
    {
        if (debug)
            System.out.println("Management#getOwnData: start");
        byte[][] res =
            new byte[0][];
        try
        {
            DBI dbi =
                Database.getDBI(context);
            // All own fields with this id are returned, including ones no longer valid, unlike
            // getReceivedData.
            DataField[] fields =
                dbi.selectDataField(id,
                                    null);
            res =
                new byte[fields.length][];
            for (int i = 0; i < fields.length; i++)
            {
                res[i] =
                    fields[i].getValue();
            }
        }
        catch (Exception e)
        {
            System.err.println("Management#getOwnData: "
                               + e.getMessage());
            e.printStackTrace();
            RuntimeException re =
                new RuntimeException(e.getMessage());
            re = (RuntimeException) re.fillInStackTrace();
            throw re;
        }
        if (debug)
            System.out.println("Management#getOwnData: end");
        return res;
    }

    /**
     * Get an array of sent data related to the id and partner related to the
     * context.
     * 
     * @param id Short string describing the data.
     * @param context The Context where the data was sent.
     * 
     * @return An array containing the data fields with the id passed.
     */
    public byte[][] getSentData(String id,
                                Context context)
    {
        if (debug)
            System.out.println("Management#getSentData: start");
        byte[][] res =
            new byte[0][];
        try
        {
            DBI dbi =
                Database.getDBI(context);
            TPartner partner =
                context.getTPartner();

            DataField[] fields =
                dbi.selectDataField(id,
                                    null);

            // Über Transaktionen die "Gesendet"-Daten holen und einfügen.
            Transaction[] trans =
                dbi.selectTransaction();
            HashSet set =
                new HashSet();
            // Collects the own fields with this id of every transaction with the context's
            // partner. The HashSet removes fields that were linked to several transactions.
            List own =
                Arrays.asList(fields);
            for (int i = 0; i < trans.length; i++)
            {
                if (trans[i].getPartner() != null && partner.getID() == trans[i].getPartner().getID())
                {
                    DataField[] dfs =
                        dbi.selectDataField(trans[i]);
                    for (int j = 0; j < dfs.length; j++)
                    {
                        if (own.contains(dfs[j]))
                            set.add(dfs[j]);
                    }
                }
            }
            fields =
                (DataField[]) set.toArray(new DataField[0]);

            res =
                new byte[fields.length][];
            for (int i = 0; i < fields.length; i++)
            {
                res[i] =
                    fields[i].getValue();
            }
        }
        catch (Exception e)
        {
            System.err.println("Management#getSentData: "
                               + e.getMessage());
            e.printStackTrace();
            RuntimeException re =
                new RuntimeException(e.getMessage());
            re = (RuntimeException) re.fillInStackTrace();
            throw re;
        }
        if (debug)
            System.out.println("Management#getSentData: end");
        return res;
    }

    /**
     * Get an array of received data related to the id and partner related to the
     * context.
     * Data that is not valid at the current time is never returned.
     * 
     * @param id Short string describing the data.
     * @param context The Context where the data was sent.
     * 
     * @return An array containing the data fields with the id passed.
     */
    public byte[][] getReceivedData(String id,
                                    Context context)
    {
        if (debug)
            System.out.println("Management#getReceivedData: start");
        byte[][] res =
            new byte[0][];
        try
        {
            DBI dbi =
                Database.getDBI(context);
            TPartner tpartner =
                context.getTPartner();

            DataField[] fields =
                dbi.selectDataField(id,
                                    tpartner);
            List l =
                new LinkedList();
            Date now =
                new Date();
            // Only fields valid at this moment are returned: validFrom strictly before now, and
            // validUntil either time 0 or after now.
            for (int i = 0; i < fields.length; i++)
            {
                if (fields[i].getValidFrom().before(now)
                        && (fields[i].getValidUntil().getTime() == 0 || fields[i].getValidUntil()
                                                                                 .after(now)))
                    l.add(fields[i].getValue());
            }

            // Passing the empty array makes toArray allocate a byte[][] of the list's size. An
            // empty result is an empty array, never null.
            res =
                (byte[][]) l.toArray(res);
        }
        catch (Exception e)
        {
            System.err.println("Management#getReceivedData: "
                               + e.getMessage());
            e.printStackTrace();
            RuntimeException re =
                new RuntimeException(e.getMessage());
            re = (RuntimeException) re.fillInStackTrace();
            throw re;
        }
        if (debug)
            System.out.println("Management#getReceivedData: end");
        return res;
    }

    /**
     * Create an new Context with the local conf included.
     * 
     * @return : Emtpy context for operation.
     */
    public Context createContext(String role)
    {
        if (debug)
            System.out.println("Management#createContext: start");
        // The context is created outside the try block, so it is returned even when setup fails
        // partway, possibly without a role or filter.
        Context result =
            new Context(settings);
        try
        {
            result.setManagement(this);
            result.setBaseConfiguration(conf);
            result.setOwnAnonServiceConfiguration(Boolean.FALSE);

            DBI dbi =
                Database.getDBI(settings);
            Role r =
                null;
            // A failed lookup is treated like a missing role, and a new role with this name is
            // inserted.
            try
            {
                r =
                    dbi.selectRole(role);
            }
            catch (Exception e)
            {
                r =
                    null;
            }
            if (r == null)
            {
                r =
                    new Role(role);
                dbi.insert(r);
            }
            result.setRole(r);

            Document ruleset =
                null;
            // Finde die entsprechende Configuration des Rollenprofils.
            AppelRuleSet ars =
                dbi.selectAppelRuleSet(role);
            try
            {
                // Local builder, separate from the static one.
                DocumentBuilderFactory dbf =
                    DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                DocumentBuilder db =
                    dbf.newDocumentBuilder();
                // The APPEL rule set is found by role name. Without one, no P3PFilterStream is
                // installed, and this context cannot request data or certificates from the
                // partner.
                if (ars != null)
                {
                    ruleset =
                        db.parse(new ByteArrayInputStream(ars.getValue()
                                                             .getBytes()));
                }
                else if (debug)
                {
                    System.out.println("INF: Configuration for " + role
                                       + " not found!");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (ruleset != null)
            {
                PersonalData data =
                    new P3PData(result);
                NegotiationManager neg =
                    new NegotiationManager(data,
                                           ruleset,
                                           NegotiationHandlerFactory.RELEVANTSTRATEGY,
                                           false);
                P3PFilterStream filter =
                    new P3PFilterStream(this,
                                        neg,
                                        ruleset,
                                        result);
                result.setIOFilterStream(filter);
            }
            else if (debug)
            {
                System.out.println("WAR: Ruleset empty -> No FilterStream.");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (debug)
            System.out.println("Management#createContext: end");
        return result;
    }

    /**
     * Request data from the partner.
     * The partner should retrun the requestedd data
     * during this session or subsequent sessions.
     * 
     * @param ids Short string decribing the data.
     * @param recipient Their recipients. (URI identifying P3P policy.)
     * @param purpose Their purpose. (URI identifying P3P policy.)
     * @param retention The retention scheme (URI identifying P3P policy).
     * @param context The Context where the data was requested.
     * 
     * @return Only if the data is sent immediately exprest by true.
     *         Otherwise false.
     */
    public boolean requestData(String[] ids,
                               String[] recipient,
                               String[] purpose,
                               String retention,
                               Context context)
    {
        if (debug)
            System.out.println("Management#requestData: start");
        boolean result =
            true;
        // Collects the ids for which no currently valid received data is stored. If none are
        // missing, the method returns true without contacting the partner.
        Vector v =
            new Vector(ids.length);

        // Filter already available data from request method
        for (int i = 0; i < ids.length; i++)
        {
            byte[][] data =
                getReceivedData(ids[i],
                                context);
            if (data == null || data.length == 0)
            {
                v.add(ids[i]);
            }
        }

        // Send data requests, if necessary.
        if (v.size() > 0)
        {
            IOFilterStream filter =
                context.getIOFilterStream();
            // Only a P3PFilterStream can send requests. Any other filter, or none, gives false.
            if (filter instanceof P3PFilterStream)
            {
                ids =
                    (String[]) v.toArray(new String[0]);
                try
                {
                    ((P3PFilterStream) filter).requestData(ids,
                                                           recipient,
                                                           purpose,
                                                           retention);
                    // Check data is received.
                    for (int i = 0; i < ids.length; i++)
                    {
                        if (getReceivedData(ids[i],
                                            context).length == 0)
                        {
                            result =
                                false;
                        }
                    }
                }
                catch (Exception e)
                {
                    result =
                        false;
                }
            }
            else
                result =
                    false;
        }
        else
        {
            result =
                true;
        }

        if (debug)
            System.out.println("Management#requestData: end");
        return result;
    }

    /**
     * Assure that the certificate of the partner is present at the local backend.
     * @param context The Context where the partner should become detectable.
     * @return True if the partner was detectable or could be made detectable. False otherwise.
     */
    public boolean ensureDetectablePartner(Context context)
    {
        if (debug)
        {
            System.out.println("Management#ensureDetectablePartner: start");
        }
        boolean result =
            false;
        // A certificate already stored for the partner's key is enough, and nothing is requested.
        result =
            isDetectablePartner(context);
        if (!result)
        {
            PublicKey pkey =
                context.getTPartner().getPublicKey();
            IOFilterStream ios =
                context.getIOFilterStream();
            if (ios instanceof P3PFilterStream)
            {
                P3PFilterStream filter =
                    (P3PFilterStream) ios;
                // Empfangen von Stellvertreterzertifikat
                byte[] cert =
                    null;
                try
                {
                    // The partner is asked, through the P3P filter, for a certificate of its key.
                    // Only a P3PFilterStream can make this request, so a context without one stays
                    // undetectable.
                    cert =
                        filter.requestAuthorizedCertificate();
                    // Überprüfung des empfangenen Zertifikats.
                    if (cert != null)
                    {
                        // Zertifikat in Memory erstellen.
                        InputStream is =
                            new ByteArrayInputStream(cert);
                        CertificateFactory cf =
                            CertificateFactory.getInstance("X.509");
                        X509Certificate xcert =
                            (X509Certificate) cf.generateCertificate(is);
    
                        // Überprüfe dessen Korrektheit. (Nur Prüfung, ob Zertifikat
                        // zum Partner gehört
                        if (xcert != null)
                        {
                            // Prüfung, ob der Schlüssel des Zertifikats dem des
                            // Partners entspricht.
                            java.security.PublicKey pk =
                                xcert.getPublicKey();
                            // Only the encoded public keys are compared. A certificate for any
                            // other key is dropped here, whatever its issuer.
                            if (!Arrays.equals(pk.getEncoded(),
                                               pkey.getEncoded()))
                            {
                                System.err.println("ERR: Wrong public key.");
                                xcert =
                                    null;
                            }
                            else
                            {
                                System.out.println("INF: Found public key.");
                            }
                        }
                        else
                        {
                            System.out.println("INF: NO certificate received.");
                        }
    
                        // Prüfung des Zertifikats.
                        if (xcert != null)
                        {
                            PKI pki =
                                new PKI(context);
                            // checkCertificate gives the issuer's public key, or null if no known
                            // identity authority vouches for the certificate. The issuer key is
                            // needed below to store the binding.
                            java.security.PublicKey spk =
                                pki.checkCertificate(xcert);
                            if (spk == null)
                            {
                                System.err.println("ERR: Unknown identity authority.");
                                xcert =
                                    null;
                                result =
                                    false;
                            }
                            else
                            {
                                if (debug)
                                    System.out.println("INF: Registering certificate.");
                                // Schlüssel des Ausstellers bestimmen und das
                                // Zertifikat abspeichern.
                                byte[] kid =
                                    psman.data.PublicKey.computeID(spk.getEncoded());
                                DBI dbi =
                                    Database.getDBI(context);
                                PublicKey spkey =
                                    dbi.selectPublicKey(kid);
                                // The certificate ID is derived from both the subject's and the
                                // issuer's key encodings. The raw bytes received from the partner
                                // are stored, not a re-encoding.
                                byte[] cid =
                                    psman.data.Certificate.computeID(pkey.getEncoded(),
                                                                     spkey.getEncoded());
                                psman.data.Certificate scert =
                                    new psman.data.Certificate(cid,
                                                               cert);
                                // The certificate row is inserted first, because both following
                                // inserts link it: to the partner's key and to the issuer's key.
                                dbi.insert(scert);
                                dbi.insert(pkey,
                                           new psman.data.Certificate[]
                                           {
                                            scert});
                                dbi.insert(scert,
                                           spkey);
                                result =
                                    true;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure reports the partner as not detectable. Rows already inserted
                    // above are not removed again.
                    result =
                        false;
                }
            }
        }
        if (debug)
        {
            System.out.println("Management#ensureDetectablePartner: end");
        }
        return result;
    }

    /**
     * Check if the certificate of the partner is present at the local backend.
     * @param context The Context where the partner should be detectable.
     * @return Flag signaling results (true in case of success)
     */
    public boolean isDetectablePartner(Context context)
    {
        if (debug)
        {
            System.out.println("Management#isDetectablePartner: start");
        }
        boolean result =
            false;
        try
        {
            DBI dbi =
                Database.getDBI(context);
            PublicKey pkey =
                context.getTPartner().getPublicKey();

            // Suche zertifizierende Schlüssel
            Type authorityType =
                dbi.selectType("Identitätstreuhänder");
            TPartner[] authorities =
                dbi.selectTPartner(authorityType);
            PublicKey[] keys =
                new PublicKey[authorities.length];
            for (int i = 0; i < authorities.length; i++)
            {
                keys[i] =
                    authorities[i].getPublicKey();
            }
            // Suche Zertifikate bzw. Zertifikat.
            Certificate[] certificates =
                dbi.selectCertificate(pkey,
                                      keys);
            if (certificates != null && certificates.length > 0)
            {
                result =
                    true;
            }
        }
        catch (Exception e)
        {
            // Any exception, including a missing type, is reported as not detectable rather than
            // thrown.
            result =
                false;
        }
        if (debug)
        {
            System.out.println("Management#isDetectablePartner: end");
        }
        return result;
    }
}
