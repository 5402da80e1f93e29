/*
 * Drives one side of a P3P/APPEL data exchange. Each negotiate call reads the peer's document and
 * records the data it delivered. It then evaluates the APPEL ruleset and builds a reply that sends
 * permitted personal data and asks for data still missing. negotiate depends on init having stored
 * the ruleset handler and personal data; without it every round ends in SRY.
 * setInitialRequiredData makes this side the initiator, so negotiate reports READY once every
 * initially required item has arrived. Four retention-keyed Mapper records (received, sent,
 * requested, initial) and two name-to-value maps persist across rounds, while subclasses choose
 * which names to request and send.
 */
package idman.neg.impl;

import idman.neg.NegotiationHandler;
import idman.neg.NegotiationListener;
import idman.neg.NegotiationResult;
import idman.neg.PersonalData;
import idman.p3p.element.PurposeElement;
import idman.p3p.element.RecipientElement;
import idman.p3p.element.RetentionElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * State from every call accumulates in the instance fields and is never cleared here, so each
 * negotiate round sees everything recorded in earlier rounds.
 */
public abstract class NegotiationHandlerImpl
  implements NegotiationHandler {

  /**
   * Static, so switching printout or debug affects every instance; some trace lines print only
   * when both flags are set.
   */
  public static boolean printout = false;
  public static boolean debug = false;

  /**
   * One factory is shared by all instances. Each instance takes its own DocumentBuilder from it in
   * the constructor, since a builder is not meant to be used by several threads at once.
   */
  private static DocumentBuilderFactory factory;
  private DocumentBuilder builder = null;

  // get from parameters
  private AppelRulesetHandler appelhandler = null;
  private PersonalData        personaldata = null;
  // remember all we got from the other side
  private Map    receivedData = new HashMap();
  /**
   * receivedData maps each received name to its value. received mirrors those names per retention,
   * giving each name the recipients and purposes under which this side requested it, as done by
   * received.add(requested, ...) in negotiate.
   */
  private Mapper received = new Mapper();
  // all we've sent
  private Map    sentData = new HashMap();
  /**
   * sentData and sent follow the same pattern for outgoing data, with recipients and purposes
   * taken from the peer's statements of the round.
   */
  private Mapper sent = new Mapper();
  // all we've requested (including requests for "soon to come" data: as ohe @ the other side)
  private Mapper requested = new Mapper();
  // initial required data (duplicated in the requested)
  private Mapper initial = new Mapper();

  /**
   * Placeholder value used when a DATA element carries no text or personal data holds no value for
   * a name.
   */
  private static final String DUMMY = "*";

  static {
    factory = DocumentBuilderFactory.newInstance();
  }

  NegotiationHandlerImpl () throws Exception {
    builder = factory.newDocumentBuilder();
  }

  public void init (PersonalData personaldata, Document ruleset) throws Exception {

    this.personaldata = personaldata;

    // The ruleset root is deep-imported into a new document from this handler's builder, so the
    // AppelRulesetHandler works on a copy and later changes to the caller's document do not reach
    // it.
    Document newset = builder.newDocument();
    Element root = ruleset.getDocumentElement();
    root = (Element) newset.importNode(root,true);
    newset.appendChild(root);

    appelhandler = new AppelRulesetHandler(newset);
  }

  public void setInitialRequiredData (Document document) {

    if (document == null){
      throw new NullPointerException("document != null");
    }

    Element policies = document.getDocumentElement();
    // A root that is not POLICIES in the P3P namespace is ignored, leaving initial empty so this
    // side acts as responder.
    if (!p3p.equals(policies.getNamespaceURI()) || !"POLICIES".equals(policies.getLocalName())){
      /* not a p3p POLICIES document: nothing to do */
    } else {
      // The search covers all descendants, so nested POLICY elements are found too, and each
      // merges its statements into initial by retention.
      NodeList policyL = policies.getElementsByTagNameNS(p3p,"POLICY");
      for (int i = 0; i < policyL.getLength(); i++) {
        Element policy = (Element) policyL.item(i);

        setRequiredData(policy, initial);
      }

      // Statements with none of PURPOSE, RECIPIENT, RETENTION or DATA-GROUP are skipped by
      // parseStatement and so do not count towards this check.
      if (initial.statements.isEmpty()){
        throw new IllegalArgumentException("No data requested.");
      }

      // initial is also merged into requested, so data arriving later is attributed the recipients
      // and purposes recorded here.
      requested.add(initial);
    }

  }

  public Map getReceivedData () {
    // Returns the live map, not a copy, so changes by the caller alter the handler's record;
    // getSentData behaves the same way.
    return receivedData;
  }

  public Map getSentData () {
    return sentData;
  }

  /* (non-Javadoc)
   * @see idman.neg.NegotiationHandler#getReceivedPurpose(java.lang.String, java.lang.String)
   */
  public String[] getReceivedPurpose (String key, String retention) {
    // Statements are merged per retention, so this returns every purpose recorded under that
    // retention, including ones added for other names. For example, if name a came with purpose
    // admin and b with current, both under stated-purpose, asking for a returns both.
    Mapper.Statement s = (Mapper.Statement) received.statements.get(retention);
    if (s == null) return new String[0];
    if (!s.data.contains(key)) return new String[0];

    return (String[]) s.purpose.toArray(new String[0]);
  }

  /* (non-Javadoc)
   * @see idman.neg.NegotiationHandler#getReceivedRecipient(java.lang.String, java.lang.String)
   */
  public String[] getReceivedRecipient (String key, String retention) {
    Mapper.Statement s = (Mapper.Statement) received.statements.get(retention);
    if (s == null) return new String[0];
    if (!s.data.contains(key)) return new String[0];

    return (String[]) s.recipient.toArray(new String[0]);
  }

  /* (non-Javadoc)
   * @see idman.neg.NegotiationHandler#getReceivedRetention(java.lang.String)
   */
  public String[] getReceivedRetention (String key) {
    // Collects the retention of every statement that lists the key; the set removes duplicates,
    // and an unknown key gives an empty array.
    Set retentions = new HashSet();
    Iterator i = received.statements.keySet().iterator();
    while (i.hasNext()) {
      Mapper.Statement s = (Mapper.Statement) received.statements.get(i.next());
      if (s.data.contains(key)) retentions.add(s.retention);
    }

    return (String[]) retentions.toArray(new String[0]);
  }

  /* (non-Javadoc)
   * @see idman.neg.NegotiationHandler#getSentPurpose(java.lang.String, java.lang.String)
   */
  public String[] getSentPurpose (String key, String retention) {
    // Same lookup as the received variants, but against the record of what this side sent.
    Mapper.Statement s = (Mapper.Statement) sent.statements.get(retention);
    if (s == null) return new String[0];
    if (!s.data.contains(key)) return new String[0];

    return (String[]) s.purpose.toArray(new String[0]);
  }

  /* (non-Javadoc)
   * @see idman.neg.NegotiationHandler#getSentRecipient(java.lang.String, java.lang.String)
   */
  public String[] getSentRecipient (String key, String retention) {
    Mapper.Statement s = (Mapper.Statement) sent.statements.get(retention);
    if (s == null) return new String[0];
    if (!s.data.contains(key)) return new String[0];

    return (String[]) s.recipient.toArray(new String[0]);
  }

  /* (non-Javadoc)
   * @see idman.neg.NegotiationHandler#getSentRetention(java.lang.String)
   */
  public String[] getSentRetention (String key) {
    Set retentions = new HashSet();
    Iterator i = sent.statements.keySet().iterator();
    while (i.hasNext()) {
      Mapper.Statement s = (Mapper.Statement) sent.statements.get(i.next());
      if (s.data.contains(key)) retentions.add(s.retention);
    }

    return (String[]) retentions.toArray(new String[0]);
  }

  /**
   * handles the request and creates an appropriate response
   * @param request Document
   * @return NegotiationResult
   */
  public NegotiationResult negotiate (Document request) {
    if (debug) System.out.println(">>> INF: Negotiate: starts");
    if (request == null) throw new NullPointerException("request != null");

    try {

      // Only a document with exactly one ENTITY, whose subtree holds exactly one DATA-GROUP,
      // counts as delivering data; any other count skips intake, and the STATEMENT handling below
      // runs either way.
      NodeList entitylist = request.getElementsByTagNameNS(p3p,"ENTITY");
      if (entitylist != null && entitylist.getLength() == 1) {
        /**
         * sent by the initiating entity:
         *  in: entity/data-group/data(ref)
         */

        Element entity = (Element) entitylist.item(0);
        NodeList datagrouplist = entity.getElementsByTagNameNS(p3p,"DATA-GROUP");
        if (datagrouplist != null && datagrouplist.getLength() == 1) {
          Element datagroup = (Element) datagrouplist.item(0);

          // Values are stored by name, so later deliveries overwrite earlier ones. Names enter
          // received only as far as requested lists them: an unrequested name gets a value in
          // receivedData but no retention entry.
          Map rec = getAllDataFromP3PElement(datagroup);
          receivedData.putAll(rec);
          received.add(requested,rec.keySet());

          // print something indicative
          if (!initial.statements.isEmpty()) {
            /* active part of the negotiation (initiator) */
            if (printout) System.out.println("Initiator");

            /* all required data arrived */
            if (received.containsAll(initial)) {
              // The initiator finishes as soon as received covers each retention entry of initial
              // with all its data, recipients and purposes; no response document is built.
              if (debug) System.out.println("Done.");
              return NegotiationResult.newNegotiationResult(null,NegotiationResult.READY);
            } else {
              if (debug) System.out.println("Not done yet.");
            }

            if (printout) System.out.println("i asked for:      "+ initial);
            if (debug && printout) System.out.println("really:           "+ requested);
            if (printout) System.out.println("i received:       "+ received);
            if (debug && printout) System.out.println("really:           "+ receivedData);
          } else {
            if (printout) System.out.println("Responder");
            /* normal negotiation process (responder) */
          }

        }
      }

      // Every STATEMENT anywhere in the document is parsed into newRequested, which describes what
      // the peer asks for in this round.
      NodeList statements = request.getElementsByTagNameNS(p3p,"STATEMENT");
      Mapper newRequested = new Mapper();
      for (int i = 0; statements != null && i < statements.getLength(); i++) {
        Element statement = (Element) statements.item(i);

        parseStatement(statement, newRequested);
      }

      // Reshapes received into per-name maps from retention to recipient and purpose arrays. For
      // example, name a received under stated-purpose and indefinitely yields an entry for a
      // holding both retentions.
      Map receivedRecipient = new HashMap();
      Map receivedPurpose = new HashMap();
      Iterator i = received.statements.keySet().iterator();
      while (i.hasNext()) {
        String             retention = (String) i.next();
        Mapper.Statement   s = (Mapper.Statement) received.statements.get(retention);

        String[] recipient = (String[]) s.recipient.toArray(new String[s.recipient.size()]);
        String[] purpose = (String[]) s.purpose.toArray(new String[s.purpose.size()]);

        Iterator j = s.data.iterator();
        while (j.hasNext()) {
          String data = (String) j.next();

          // one map per data name, holding all retentions it was received under
          Map recM = (Map) receivedRecipient.get(data);
          if (recM == null) receivedRecipient.put(data, recM = new HashMap());
          Map purM = (Map) receivedPurpose.get(data);
          if (purM == null) receivedPurpose.put(data, purM = new HashMap());

          recM.put(retention, recipient);
          purM.put(retention, purpose);
        }
      }

      // The required and allowed lists read next come from this evaluation, so they must be
      // fetched only after it has run.
      appelhandler.evaluateDocument(
        request.getDocumentElement(),
        receivedRecipient,
        receivedPurpose,
        this,
        newRequested
      );

      /* remaining data */
      List iRequestData = appelhandler.getRequiredData();
      List iSendData = appelhandler.getAllowedData();

      /**
       * check for block - answer
       * - has to be very performant
       * - action dependant to the rule being implemented
       */

      if (appelhandler.hasBlockRuleFired()) {
        // A fired block rule ends the round before anything is recorded as sent or requested.
        return NegotiationResult.newNegotiationResult(null,NegotiationResult.SRY_PR);
      }

      /**
       * check if all requested data are owned
       */
      if(!Arrays.asList(personaldata.keys()).containsAll(newRequested.dataNames())){
        // Refuses with SRY_DU when the peer asks for any name missing from the personal data keys.
        // Only keys are checked, so a key whose value is null still passes and is later sent as
        // the placeholder.
        return NegotiationResult.newNegotiationResult(null,NegotiationResult.SRY_DU);
      }

      /**
       * check for request - send - answers
       * (extended to request for soon to come data)
       * - needs in- and output persistence
       * - has to be dependant from whats been (to be) sent
       * - more user driven
       * - better performance
       */

      /**
       * get data we want to have: list of data names
       */
      Collection newRequestData = getRequestData(iRequestData, receivedData.keySet());
      Mapper     newRequest = new Mapper();
      // initial is set at construction and never reassigned here, so its names are always merged
      // in and an initiator keeps asking for them until received covers them.
      if (initial != null) {
        if (newRequestData != null) newRequestData.addAll(initial.dataNames());
        else newRequestData = new ArrayList(initial.dataNames());
      }
      i = newRequestData.iterator();
      while (i.hasNext()) {
        String name = (String) i.next();
        // Each name is requested once per retention the ruleset offers for it, and only where the
        // ruleset supplies both recipients and purposes; a name with no retentions adds nothing.
        String[] retentions = appelhandler.getRetention(name);

        for (int j = 0; j < retentions.length; j++) {
          String retention = retentions[j];
          String[] recipient = appelhandler.getRecipient(name,retention);
          String[] purpose = appelhandler.getPurpose(name,retention);
         
          if (recipient != null && purpose != null) {
            newRequest.add(retention,new String[]{ name }, recipient, purpose);
          }
        }
      }
      // requested is updated before initial is merged and before received entries are removed, so
      // answers to these requests get the recipients and purposes built above.
      requested.add(newRequest);
      /* add initial, which may not have been offered by the other side (and therefore not in requestedData */
      newRequest.add(initial);
      /* remove data we've already received (which maybe be requested again by stupid rules) */
      newRequest.remove(received);

      /**
       * prepare / limit the list of data to send
       * - may not exceed the list of data to be sent, but may be less
       */
      Collection newSendData = getTransferData(newRequested.dataNames(), sentData.keySet(), iSendData, Arrays.asList(personaldata.keys()));
      if (debug && printout) print("i may send data:",iSendData);
      if (debug && printout) print("i will send data:",newSendData);
      /**
       * prepare the response
       */



      /**
       * if all received and
       * nothing to send - nothing request
       */
      if (
        (newRequestData == null || newRequestData.size() == 0) &&
        (newSendData == null || newSendData.size() == 0)
      ) {
        // With nothing to ask for and nothing to send, the round ends with SRY_PR and no document.
        return NegotiationResult.newNegotiationResult(null,NegotiationResult.SRY_PR);
      }


      String retention;
      Mapper.Statement s;
      String[] id;
      String[] rc;
      String[] pu;
      String   rt;

      /**
       * get all names and values /target
       */
      Map newSentData = new HashMap();
      // newSent keeps only the peer's statements that include at least one name being sent,
      // narrowed to those names, so recorded recipients and purposes are the ones the peer asked
      // under.
      fillMap(newSentData, newSendData, personaldata);
      Mapper newSent = new Mapper();
      newSent.add(newRequested, newSendData);
      // Both sent records are updated before the document is built, so a failure in createDocument
      // returns SRY while these names stay recorded as sent.
      sentData.putAll(newSentData);
      sent.add(newSent);

      if (printout) {
        System.out.println(
          "i was asked for:  "+ newRequested
        );
        System.out.println(
          "i send data:      "+ newSent +"/"+ newSendData
        );
        System.out.println(
          "i request data:   "+ newRequest
        );
        System.out.println("---");
      }

      Document response = null;
      // An empty newRequest means only data goes out; the null arguments give a document with no
      // request part.
      if (newRequest.statements.isEmpty()) {
        /**
         * send only (both sides have nothing to request any more)
         */
        /* this side is done */
        response = createDocument(newSentData,
                                  null,
                                  null,
                                  null,
                                  null
                                 );
      } else {
        // Only one retention entry is requested per round: the first one the HashMap iterator
        // yields. That order is unspecified, and the other entries are not part of this response.
        retention = (String) newRequest.statements.keySet().iterator().next();
        s = (Mapper.Statement) newRequest.statements.get(retention);

        id = (String[]) s.data.toArray(new String[0]);
        rc = (String[]) s.recipient.toArray(new String[0]);
        pu = (String[]) s.purpose.toArray(new String[0]);
        rt = retention;

        response = createDocument(newSentData,
                                  id,
                                  rc,
                                  pu,
                                  rt
                                 );
      }
      // Listeners learn what was sent only after the response document has been built.
      notifySent(newSent);

      return NegotiationResult.newNegotiationResult(response,NegotiationResult.OK);
    } catch (Exception e) {
      System.out.println("NegotiationHandlerImpl.negotiate(..) : "+ e);
      e.printStackTrace();

      return NegotiationResult.newNegotiationResult(null,NegotiationResult.SRY);
    } finally {
      if (debug) System.out.println(">>> INF: Negotiate: ends");
    }

  }

  /**
   * retrieves data we ask for (allowed by rules and request format)
   * @param requiredData Collection
   * @param receivedKeys Collection
   * @return Collection
   */
  abstract Collection getRequestData( Collection requiredData, Collection receivedKeys)
    throws Exception;

  /**
   * retrieves data we are willing to send
   * @param requestedData Collection
   * @param sentKeys Collection
   * @param allowedData Collection
   * @param ownedKeys Collection
   * @return Collection
   */
  abstract Collection getTransferData(
    Collection requestedData,
    Collection sentKeys,
    Collection allowedData,
    Collection ownedKeys
  )
    throws Exception;

  /**
   * Prints nothing unless printout is set; byte array values are decoded with the platform default
   * charset for display.
   */
  protected static void print (String name, Map data) {
    if (printout) {
      System.out.println(name);
      if (data == null || data.size() <= 0) {
        System.out.println("--- none ---");
        return;
      }
      Iterator iter = data.keySet().iterator();
      while (iter.hasNext()) {
        String key = (String) iter.next();
        Object val = data.get(key);
        if (val instanceof byte[]) val = new String((byte[]) val);
        System.out.println(key+"     "+val);
      }
    }
  }

  /**
   * Each element is cast to String, so a collection of other types throws ClassCastException when
   * printout is on.
   */
  protected static void print (String name, Collection data) {
    if (printout) {
      System.out.println(name);
      if (data == null || data.size() <= 0) {
        System.out.println("--- none ---");
        return;
      }
      Iterator iter = data.iterator();
      while (iter.hasNext()) {
        System.out.println((String) iter.next());
      }
    }
  }

  private static void fillMap (Map to, Collection what, PersonalData from) {
    // Does nothing when the target is null or no names are given. Otherwise every listed name gets
    // an entry: the value bytes decoded with the platform default charset, or the placeholder when
    // personal data has no value.
    if (to == null || what == null || what.size() <= 0) return;

    String[] names = (String[]) what.toArray(new String[0]);
    for (int i = 0; i < names.length; i++) {
      byte[] val = from.get(names[i]);

      if (val == null) to.put(names[i],DUMMY);
      else to.put(names[i],new String(val));
    }
  }

  private static Document createDocument (Map transferdata,
                                          String[] requestdata,
                                          String[] requestRecipient,
                                          String[] requestPurpose,
                                          String requestRetention
                                         )
    throws Exception {

      if (debug && printout) {
        System.out.println("Building document");
        System.out.println("sending:    "+ transferdata.keySet());
        System.out.println("requesting: "+ (requestdata != null ? Arrays.asList(requestdata) : null));
      }

      // A null requestdata is passed on as a null list, which marks a send-only document.
      return P3PStandardNegotiationDocument.buildNewDocument(
        transferdata,
        requestdata != null ? Arrays.asList(requestdata) : null,
        requestRecipient,
        requestPurpose,
        requestRetention
      );
  }


  /**
   * get all requested names from an POLICY-element
   * @param element Element
   * @param mapper Mapper
   */
  private static void setRequiredData (Element element, Mapper mapper) {
    if (element == null) throw new NullPointerException("element != null");
    if (mapper == null) throw new NullPointerException("mapper != null");

    // All STATEMENT descendants of the policy are parsed into the given mapper, merging with its
    // existing entries by retention.
    NodeList statements = element.getElementsByTagNameNS(p3p,"STATEMENT");
    if (statements == null) throw new NullPointerException("statements != null");

    for (int i = 0; i < statements.getLength(); i++) {
      Element statement = (Element) statements.item(i);
      parseStatement(statement,mapper);
    }
  }

  /**
   * gibt alle Daten zurück, die ein DATA-Element des Typs im Namespace
   * enthalten
   * @param element Element
   * @return Map
   */
  private static Map getAllDataFromP3PElement (Element element) {
    if (element == null) throw new NullPointerException("element != null");

    // Builds a name-to-value map from every DATA descendant. The value is the trimmed text of the
    // first child when that is a non-blank text node, otherwise the placeholder; for example, a
    // DATA with text " x " gives "x".
    Map data = new HashMap();

    /* get all data names */
    NodeList datalist = null;
    datalist = element.getElementsByTagNameNS(p3p, "DATA");
    for (int i = 0; datalist != null && i < datalist.getLength(); i++) {

      Element dataelement = (Element) datalist.item(i);

      String value = null;
      Node firstchild = dataelement.getFirstChild();
      if (firstchild != null &&
        firstchild.getNodeType() == Node.TEXT_NODE &&
          !firstchild.getNodeValue().trim().equals("")) {
        value = firstchild.getNodeValue().trim();
      } else {
        value = DUMMY;
      }

      String name = null;
      try {
        // ref is read in the P3P namespace, so an unqualified ref attribute does not match and
        // yields an empty string.
        name = dataelement.getAttributeNS(p3p, "ref");
      } catch (NullPointerException  npe) {}

      // Elements without a usable ref are skipped; a repeated ref keeps the value of the last such
      // element.
      if (name != null && name.length() > 0) {
        data.put(name, value);
      }
    }

    return data;
  }

  private static void parseStatement (Element statement, Mapper mapper) {
    // Turns one STATEMENT into a mapper entry keyed by its retention, holding the recipient and
    // purpose child names and every DATA ref under its groups. All lookups search descendants, not
    // only direct children.
    NodeList purL = statement.getElementsByTagNameNS(p3p,"PURPOSE");
    NodeList recL = statement.getElementsByTagNameNS(p3p,"RECIPIENT");
    NodeList retL = statement.getElementsByTagNameNS(p3p,"RETENTION");
    NodeList grpL = statement.getElementsByTagNameNS(p3p,"DATA-GROUP");

    /**
     * only execute if any of them is defined
     */
    if (purL.getLength() == 0 && recL.getLength() == 0 &&
        retL.getLength() == 0 && grpL.getLength() == 0) {
      // A statement with none of the four parts contributes nothing and raises no error.
      return;
    }

    // Otherwise exactly one PURPOSE, RECIPIENT and RETENTION and at least one DATA-GROUP are
    // required; any other count throws IllegalArgumentException.
    if (purL.getLength() != 1) throw new IllegalArgumentException("exactly one <purpose> per statement: "+ purL.getLength());
    if (recL.getLength() != 1) throw new IllegalArgumentException("exactly one <recipient> per statement: "+ recL.getLength());
    if (retL.getLength() != 1) throw new IllegalArgumentException("exactly one <retention> per statement: "+ retL.getLength());
    if (grpL.getLength() < 1) throw new IllegalArgumentException("at least one data-group per statement: "+ grpL.getLength());

    String retention = null;
    // Only direct element children in the P3P namespace count; at most one is allowed, and it must
    // be a predefined retention name. With none, retention stays null and mapper.add below throws
    // NullPointerException.
    retL = ((Element) retL.item(0)).getChildNodes();
    for (int i = 0; i < retL.getLength(); i++) {
      Node n = retL.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element e = (Element) n;
        if (p3p.equals(e.getNamespaceURI())) {
          if (retention != null) throw new IllegalArgumentException("only one retention allowed");
          if (!RetentionElement.isPredefined(e.getLocalName())) {
            throw new IllegalArgumentException("unknown retention: "+ e.getLocalName());
          }
          retention = e.getLocalName();
        }
      }
    }

    // The local name of each P3P child element is kept, whether predefined or not; purposes below
    // are gathered the same way.
    Set recS = new HashSet();
    recL = ((Element) recL.item(0)).getChildNodes();
    for (int i = 0; i < recL.getLength(); i++) {
      Node n = recL.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element e = (Element) n;
        if (p3p.equals(e.getNamespaceURI())) {
          if (RecipientElement.isPredefined(e.getLocalName())) {
            recS.add(e.getLocalName());
          } else {
            recS.add(e.getLocalName());
          }
        }
      }
    }

    Set purS = new HashSet();
    purL = ((Element) purL.item(0)).getChildNodes();
    for (int i = 0; i < purL.getLength(); i++) {
      Node n = purL.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element e = (Element) n;
        if (p3p.equals(e.getNamespaceURI())) {
          if (PurposeElement.isPredefined(e.getLocalName())) {
            purS.add(e.getLocalName());
          } else {
            purS.add(e.getLocalName());
          }
        }
      }
    }

    // Refs from all groups go into one set, so a name repeated across groups counts once; a group
    // with no DATA descendants is rejected.
    Set datS = new HashSet();
    for (int j = 0; j < grpL.getLength(); j++) {
      Element grpE = (Element) grpL.item(j);

      NodeList datL = grpE.getElementsByTagNameNS(p3p,"DATA");
      if (!(datL.getLength() > 0)) throw new IllegalArgumentException("at least one data per data-group");
      for (int i = 0; i < datL.getLength(); i++) {
        Element datE = (Element) datL.item(i);

        String name = datE.getAttributeNS(p3p,"ref");
        datS.add(name);
      }
    }

    String[] names = (String[]) datS.toArray(new String[datS.size()]);
    String[] recipient = (String[]) recS.toArray(new String[recS.size()]);
    String[] purpose = (String[]) purS.toArray(new String[purS.size()]);
    mapper.add(retention,names,recipient,purpose);
  }

  /**
   * recipient purpose(s) data
   */
  static class Mapper {
    /**
     * Maps a retention name to its single Statement; each add merges into that statement by set
     * union.
     */
    final Map statements = new HashMap();
    Mapper () {
    }
    /**
     * Union per retention: missing retentions are created, and existing ones gain all of m's data,
     * recipients and purposes.
     */
    void add (Mapper m) {
      if (m == null) throw new NullPointerException("mapper != null");

      Iterator i = m.statements.keySet().iterator();
      while (i.hasNext()) {
        String retention = (String) i.next();
        Statement s = (Statement) statements.get(retention);
        Statement t = (Statement) m.statements.get(retention);

        if (s == null) {
          statements.put(retention, s = new Statement(retention));
        }

        s.data.addAll(t.data);
        s.recipient.addAll(t.recipient);
        s.purpose.addAll(t.purpose);
      }
    }

    /**
     * Drops a whole retention entry only when m's statement for that retention contains all of
     * this entry's data, recipients and purposes. For example, an entry with data {a,b} stays
     * against m's {a}, but goes against {a,b,c} if m also covers its recipients and purposes.
     */
    void remove (Mapper m) {
      if (m == null) throw new NullPointerException("mapper != null");

      Iterator   i = m.statements.keySet().iterator();
      while (i.hasNext()) {
        String retention = (String) i.next();
        Statement s = (Statement) statements.get(retention);
        Statement t = (Statement) m.statements.get(retention);

        if (s == null) continue;

        if (t.contains(s)) statements.remove(retention);
      }
    }

    /**
     * Filtered union: for each retention of m, only the data names also in the filter are copied,
     * plus that statement's recipients and purposes if at least one name matched. For example, m's
     * {a,b} with filter {b,c} adds only b. An entry is created for every retention of m even when
     * nothing matches, so empty statements can appear.
     */
    void add (Mapper m, Collection data) {
      if (m == null) throw new NullPointerException("mapper != null");
      if (data == null) throw new NullPointerException("filter != null");

      Iterator i = m.statements.keySet().iterator();
      while (i.hasNext()) {
        String retention = (String) i.next();
        Statement s = (Statement) statements.get(retention);
        Statement t = (Statement) m.statements.get(retention);

        if (s == null) {
          statements.put(retention, s = new Statement(retention));
        }

        Set n = new HashSet(t.data);
        n.retainAll(data);
        if (n.size() > 0) {
          s.data.addAll(n);
          s.purpose.addAll(t.purpose);
          s.recipient.addAll(t.recipient);
        }
      }
    }

    /**
     * Null arguments are rejected; empty arrays are accepted and can create an entry with no data.
     */
    void add (String retention, String[] names, String[] recipient, String[] purpose) {
      if (retention == null) throw new NullPointerException("retention != null");
      if (names == null) throw new NullPointerException("names != null");
      if (recipient == null) throw new NullPointerException("recipient != null");
      if (purpose == null) throw new NullPointerException("purpose != null");

      Statement s = (Statement) statements.get(retention);
      if (s == null) statements.put(retention, s = new Statement(retention));

      s.data.addAll(Arrays.asList(names));
      s.recipient.addAll(Arrays.asList(recipient));
      s.purpose.addAll(Arrays.asList(purpose));
    }

    Set dataNames () {
      Set result = new HashSet();
      Iterator i = statements.keySet().iterator();
      while (i.hasNext()) {
        String retention = (String) i.next();

        Statement s = (Statement) statements.get(retention);
        result.addAll(s.data);
      }

      return result;
    }

    /**
     * Returns the statement's live set, and throws NullPointerException when the retention has no
     * entry, so callers iterate existing keys or check containsKey first.
     */
    Set dataNames (String retention) {
      if (retention == null) throw new NullPointerException("retention != null");
      Statement s = (Statement) statements.get(retention);
      if (s == null) throw new NullPointerException("statement != null");

      return s.data;
    }

    /**
     * True when, for every retention of m, this mapper has an entry covering all of m's data,
     * recipients and purposes; an empty m gives true.
     */
    boolean containsAll (Mapper m) {
      if (m == null) throw new NullPointerException("mapper != null");

      Iterator i = m.statements.keySet().iterator();
      while (i.hasNext()) {
        String retention = (String) i.next();

        Statement s = (Statement) statements.get(retention);
        Statement t = (Statement) m.statements.get(retention);
        if (s == null || t == null) return false;
        if (!s.contains(t)) return false;
      }

      return true;
    }

    public String toString () {
      String result = "{";
      Iterator i = statements.keySet().iterator();
      while (i.hasNext()) {
        String retention = (String) i.next();

        Statement statement = (Statement) statements.get(retention);

        result += retention +": "+ statement;

        if (i.hasNext()) result += ",";
      }
      result += "}";

      return result;
    }
    /**
     * Data names, recipients and purposes attached to one retention; check rejects merging or
     * comparing statements whose retentions differ.
     */
    static class Statement {
      final String retention;
      final Set data = new HashSet();
      final Set recipient = new HashSet();
      final Set purpose = new HashSet();
      Statement (String retention) {
        this.retention = retention;
      }
      void add (Statement s) {
        check(s);
        data.addAll(s.data);
        recipient.addAll(s.recipient);
        purpose.addAll(s.purpose);
      }
      boolean contains (Statement s) {
        check(s);
        return
          this.data.containsAll(s.data) && this.recipient.containsAll(s.recipient) && this.purpose.containsAll(s.purpose);
      }
      private void check (Statement s) {
        if (this.retention == null || s.retention == null) throw new NullPointerException("retention != null");
        if (!this.retention.equals(s.retention)) throw new IllegalArgumentException("retention not same");
      }
      public String toString () {
        String result =
          retention +"/data: "+ data +"/recipient: "+ recipient +"/purpose: "+ purpose;

        return result;
      }
    }
  }

  /**
   * constants
   */
	public final static String p3p = "http://www.w3.org/2002/01/P3Pv1";
	public final static String appel = "http://www.w3.org/2001/02/APPELv1";

  /**
   * A plain list, so the same listener can be added twice and is then called twice; removeListener
   * takes out one occurrence.
   */
  protected final List listeners = new LinkedList();

  public void addListener (NegotiationListener listener) {
    listeners.add(listener);
  }

  public void removeListener (NegotiationListener listener) {
    listeners.remove(listener);
  }

  /**
   * Forwards to every registered listener in registration order.
   */
  public void notifySent (String[] ids, String[] recipient, String[] purpose, String retention) {
    Iterator i = listeners.iterator();
    while (i.hasNext()) {
      ((NegotiationListener) i.next()).notifySent(ids, recipient, purpose, retention);
    }
  }

  /**
   * Groups the sent names so listeners get one call per distinct combination of retention,
   * recipients and purposes. For each name, only the first retention entry in iteration order that
   * lists it is used.
   */
  private void notifySent (Mapper mapper) {
    List l = new ArrayList();
    l.addAll(mapper.dataNames());

    if (debug) System.out.println(">>> NOTIFY SENT : "+ l);

    String[] ids = (String[]) l.toArray(new String[l.size()]);
    Set[] lids = new Set[l.size()];
    String[] lret = new String[l.size()];
    Set[] lpur = new Set[l.size()];
    Set[] lrec = new Set[l.size()];

    for (int j = 0; j < ids.length; j++) {

      if (debug) System.out.println("Checking for: "+ ids[j]);

      String  retention = null;
      Set     recipient = null;
      Set     purpose = null;
      String    id = ids[j];
      Set keys = mapper.statements.keySet();
      Iterator i = keys.iterator();
      while(i.hasNext()) {
        String ret = (String) i.next();

        if (!mapper.dataNames(ret).contains(id)) continue;

        // recipient/purpose/retention for id
        Mapper.Statement s = (Mapper.Statement) mapper.statements.get(ret);
        recipient = s.recipient;
        purpose   = s.purpose;
        retention = ret;
        break;
      }

      if (debug) System.out.println("   has: "+ retention);
      if (debug) System.out.println("   has: "+ purpose);
      if (debug) System.out.println("   has: "+ recipient);

      if (recipient == null) continue;

      /* was already asked for - find the entry */
      for (int k = 0; k <= j; k++) {

        // Groups live at the index of their first member. An earlier slot with equal retention and
        // equal recipient and purpose sets absorbs the name; otherwise k reaching j opens a new
        // group. For example, names a, b, c where a and c match and b differs give slots {a,c},
        // {b}, empty, and two notifications.
        if (k == j) {
          /* new entry not added at all */
          lids[j] = new HashSet();
          lids[j].add(id);
          lret[j] = retention;
          lpur[j] = purpose;
          lrec[j] = recipient;
          if (debug) System.out.println("--> new Entry");

        } else if (lids[k] != null &&
                   lret[k].equals(retention) &&
                   lpur[k].containsAll(purpose) && purpose.containsAll(lpur[k]) &&
                   lrec[k].containsAll(recipient) && recipient.containsAll(lrec[k])) {
          /* already asked for above */
          if (debug) System.out.println("--> same as: "+ lids[k]);
          lids[k].add(id);
          break;
        }
      }
    }

    for (int j = 0; j < ids.length; j++) {
      // Empty slots belong to names absorbed into an earlier group or found under no retention,
      // and cause no call.
      if (lids[j] != null) {
        /* was asked for above */
        String[] id = (String[]) lids[j].toArray(new String[0]);
        String[] rc = (String[]) lrec[j].toArray(new String[0]);
        String[] pu = (String[]) lpur[j].toArray(new String[0]);
        String   rt = lret[j];
        notifySent(id, rc, pu, rt);
      } else {
        if (debug) System.out.println("Skipping: "+ ids[j]);
      }
    }
    if (debug) System.out.println("<<< NOTIFY SENT");
  }

  /**
   * Forwards to every registered listener in registration order.
   */
  public void notifyReceived (String[] ids, String[] recipient, String[] purpose, String retention) {
    Iterator i = listeners.iterator();
    while (i.hasNext()) {
      ((NegotiationListener) i.next()).notifyReceived(ids, recipient, purpose, retention);
    }
  }

  public boolean allowSend (String[] ids, String[] recipient, String[] purpose, String retention) {
    // Needs a unanimous yes: the result is false with no listeners, and every listener is asked
    // even after one refuses, since &= does not short-circuit.
    boolean result = listeners.size() > 0;

    Iterator i = listeners.iterator();
    while (i.hasNext()) {
      result &= ((NegotiationListener) i.next()).allowSend(ids, recipient, purpose, retention);
    }

    return result;
  }

  /**
   * Uses the same grouping as notifySent(Mapper), with one difference. For each name, a retention
   * whose sent record already lists that name with all requested recipients and purposes is
   * skipped, and the next retention is tried. A name skipped everywhere raises no question.
   */
  boolean allowSend (List l, Mapper mapper) {
    if (debug) System.out.println(">>> SENDING ALLOWED? : "+ l);

    // The result starts as whether the list is non-empty, so an empty list gives false, while a
    // list of only already-sent names gives true without asking anyone.
    boolean result = l.size() > 0;
    String[] ids = (String[]) l.toArray(new String[l.size()]);
    Set[] lids = new Set[l.size()];
    String[] lret = new String[l.size()];
    Set[] lpur = new Set[l.size()];
    Set[] lrec = new Set[l.size()];

    for (int j = 0; j < ids.length; j++) {

      if (debug) System.out.println("Checking for: "+ ids[j]);

      String  retention = null;
      Set     recipient = null;
      Set     purpose = null;
      String    id = ids[j];
      Set keys = mapper.statements.keySet();
      Iterator i = keys.iterator();
      while(i.hasNext()) {
        String ret = (String) i.next();

        if (!mapper.dataNames(ret).contains(id)) continue;

        Mapper.Statement s = (Mapper.Statement) mapper.statements.get(ret);

        if (sent.statements.containsKey(ret)) {
          /* skip the retention if the data was already sent
             there with all the requested recipients and purposes */
          if (sent.dataNames(ret).contains(id)) {
            Mapper.Statement ss = (Mapper.Statement) sent.statements.get(ret);

            if (ss.recipient.containsAll(s.recipient) &&
                ss.purpose.containsAll(s.purpose)) {
              /* already sent - does nothing */
              if (debug) System.out.println("--> Has been sent already.");
              continue;
            }
          }
        }

        recipient = s.recipient;
        purpose   = s.purpose;
        retention = ret;
        break;
      }

      if (debug) System.out.println("   has: "+ retention);
      if (debug) System.out.println("   has: "+ purpose);
      if (debug) System.out.println("   has: "+ recipient);

      if (recipient == null) continue;

      /* was already asked for - find the entry */
      for (int k = 0; k <= j; k++) {

        if (k == j) {
          /* new entry not added at all */
          lids[j] = new HashSet();
          lids[j].add(id);
          lret[j] = retention;
          lpur[j] = purpose;
          lrec[j] = recipient;
          if (debug) System.out.println("--> new Entry");

        } else if (lids[k] != null &&
                   lret[k].equals(retention) &&
                   lpur[k].containsAll(purpose) && purpose.containsAll(lpur[k]) &&
                   lrec[k].containsAll(recipient) && recipient.containsAll(lrec[k])) {
          /* already asked for above */
          if (debug) System.out.println("--> same as: "+ lids[k]);
          lids[k].add(id);
          break;
        }
      }
    }

    for (int j = 0; j < ids.length; j++) {
      if (lids[j] != null) {
        /* was asked for above */
        String[] id = (String[]) lids[j].toArray(new String[0]);
        String[] rc = (String[]) lrec[j].toArray(new String[0]);
        String[] pu = (String[]) lpur[j].toArray(new String[0]);
        String   rt = lret[j];

        // Every group is put to the listeners and all answers must be yes; with no listeners, any
        // group asked about makes the result false.
        result &= allowSend(id, rc, pu, rt);
        if (debug) System.out.println("Asking for: "+ lids[j]);
      } else {
        if (debug) System.out.println("Skipping: "+ ids[j]);
      }
    }

    if (debug) System.out.println("<<< SENDING ALLOWED? : "+ result);
    return result;
  }
}
