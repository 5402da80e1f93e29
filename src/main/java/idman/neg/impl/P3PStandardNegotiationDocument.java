/*
 * Builds a P3P POLICIES DOM document for a negotiation reply, holding one POLICY with one
 * STATEMENT. When request data is given, the statement carries the requested refs without values
 * plus the requested recipients, purposes and retention; otherwise the statement is built with
 * only its boolean flag set. Values being sent travel as ref-value pairs in the ENTITY data group,
 * and access is none.
 */
package idman.neg.impl;

import idman.p3p.Parser;
import idman.p3p.element.AccessElement;
import idman.p3p.element.DataElement;
import idman.p3p.element.DataGroupElement;
import idman.p3p.element.EntityElement;
import idman.p3p.element.PoliciesElement;
import idman.p3p.element.PolicyElement;
import idman.p3p.element.PurposeElement;
import idman.p3p.element.RecipientElement;
import idman.p3p.element.RetentionElement;
import idman.p3p.element.StatementElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class P3PStandardNegotiationDocument {


   public static Document buildNewDocument(Map transferdata, Collection requestdata, String[] requestRecipient, String[] requestPurpose, String requestRetention) throws Exception {
      // At least one of the two must be non-empty, or no document is built.
      if ((transferdata == null || transferdata.size() == 0) && (requestdata == null || requestdata.size() == 0)) {
               throw new Exception("ERROR: no data or data-request for response-document");
      } else {
         StatementElement[] statements = new StatementElement[1];
         if (requestdata != null && requestdata.size() != 0) {
            DataGroupElement[] group = new DataGroupElement[] {getDataGroupElement(requestdata)};
            RecipientElement rec = new RecipientElement(null, requestRecipient, null, null);
            PurposeElement purp = new PurposeElement(null, requestPurpose, null);
            RetentionElement ret = new RetentionElement(null, requestRetention, null);
            statements[0] = new StatementElement(null, null, rec, purp, ret, group, false, null);
         } else {
            statements[0] = new StatementElement(null, null, null, null, null, null, true, null);
         }
         // no transfer data (null) as none (empty)
         DataGroupElement group1 = getDataGroupElement((transferdata == null) ? new HashMap() : transferdata);
         EntityElement entity = new EntityElement(null, group1, null);
         AccessElement access = new AccessElement(null, AccessElement.none, null);
         PolicyElement[] policy = new PolicyElement[] {new PolicyElement(null, null, "negotiation-policy", "http://localhost/dummy", null, null, entity, access, statements)};
         PoliciesElement policies = new PoliciesElement(null, policy, null, null);

         Parser parser = new Parser();
         Document result = parser.buildDocument(policies);

         return result;
      }
   }

   /**
    * Each map key becomes a DATA ref carrying its value; keys and values must be Strings, and
    * order follows the map's iteration order.
    */
   public static DataGroupElement getDataGroupElement(Map data) throws Exception {
      Iterator iter = data.keySet().iterator();
      List list = new LinkedList();
      while (iter.hasNext()) {
         String ref = (String)iter.next();
         String value = (String)data.get(ref);
         list.add(new  DataElement(false, ref, value, null));
      }
      DataElement[] dat = new DataElement[0];
      dat = (DataElement[])list.toArray(dat);

      return new DataGroupElement(null, dat, null, null);
   }

   /**
    * Same as the Map overload, but each DATA carries only its ref, as used for requested data.
    */
   public static DataGroupElement getDataGroupElement(Collection data) throws Exception {
      Iterator iter = data.iterator();
      List list = new LinkedList();
      while (iter.hasNext()) {
         String ref = (String)iter.next();
         list.add(new  DataElement(false, ref, null, null));
      }
      DataElement[] dat = new DataElement[0];
      dat = (DataElement[])list.toArray(dat);

      return new DataGroupElement(null, dat, null, null);
   }
}
