/*
 * Builds an in-memory tree of dotted data element names from XML resources. For an element id it
 * returns the short descriptions and categories found along its path. A static initializer creates
 * one shared DOM parser and loads /base.xml and /data.xml into a single Structurer, and addScheme
 * can merge more resources later. A name such as user.name becomes a chain of nodes, user then
 * name, and each lookup walks that chain token by token.
 */
package idman.dbi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Maps data element ids to short descriptions and categories.
 *
 */

public abstract class P3PMapper {

   /**
    * Shared by every call: all the static methods read or extend this one tree.
    */
   private static Structurer structs = new Structurer();

   private static DocumentBuilderFactory dbf = null;
   private static DocumentBuilder db = null;

   static {

     try {
       dbf = DocumentBuilderFactory.newInstance();
       db = dbf.newDocumentBuilder();
       addScheme("/base.xml");
       addScheme("/data.xml");
     } catch (ParserConfigurationException pce) {
       pce.printStackTrace();
     }
   }

   /** allow to add other source-structures, like database
     *
     */

   public static void addScheme(String resource) {

     try {

       // Resolved on the classpath through the Structurer class; a missing resource only prints a
       // message.
       InputStream is = structs.getClass().getResourceAsStream(resource);

       if (is != null) {

         Document d = db.parse(is);

         // DATA-STRUCT elements are handled before DATA-DEF ones, so the structures a definition
         // names in structref are already in the tree.
         NodeList nl[] = {
                          XPathAPI.selectNodeList(d, "//DATA-STRUCT"),
                          XPathAPI.selectNodeList(d, "//DATA-DEF")
         };

         for (int j = 0; j < nl.length; j++ ) {

           for ( int i = 0; i < nl[j].getLength(); i++) {

             Element e = (Element) nl[j].item(i);
             String name = e.getAttribute("name");
             String desc = e.getAttribute("short-description");
             String ref  = e.getAttribute("structref");

             if (name != null && name.length() > 0) {

               structs.add(name);

               // fill runs after add because it walks the path that add has just created.
               if (ref != null && ref.length() > 0) structs.fill(name, ref);

               if (desc != null && desc.length() > 0) structs.setDescription(name, desc);

               NodeList categs = XPathAPI.selectNodeList(e, "CATEGORIES");

               if (categs != null && categs.getLength() > 0) {

                  // Only the first CATEGORIES child is read; each element child's tag name becomes
                  // a category, and text and whitespace nodes are skipped.
                  NodeList cns = categs.item(0).getChildNodes();

                  for (int k = 0; k < cns.getLength(); k++) {

                    if (cns.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
                    String cat = cns.item(k).getNodeName();
                    structs.addCategory(name, cat);
                  }
               }
             }
           }
         }

       } else System.out.println("P3PMapper: "+resource+" not found.");

     } catch (Exception e) {
        // Parse and lookup errors are printed and swallowed, and whatever was added before the
        // failure stays in the tree.
        e.printStackTrace();
     }
   }

   public static String[] getCategories(String id) {

     // A # anywhere after the first character gives an empty array, as for base#user.name; a
     // leading # is stripped, so #user.name is looked up as user.name.
     if (id.indexOf("#") > 0) return new String[0];

     if (id.startsWith("#")) id = id.substring(1);

     return structs.getCategories(id);
   }

   public static String[] getDescriptions(String id) {

     if (id.indexOf("#") > 0) return new String[0];

     if (id.startsWith("#")) id = id.substring(1);

     return structs.getDescriptions(id);
   }

   /**
    * Returns the path of every node in the tree, in Hashtable enumeration order.
    */
   public static String[] keys() {
     return structs.all();
   }

   /**
    * Prints the descriptions and categories for a few sample ids, then the size of the whole
    * serialized tree in bytes.
    */
   public static void main(String args[]) throws Exception {

      String n[] = null;

      String s[] = {
        "#user.bdate.ymd.year",
        "#user.name",
        "user.home-info.postal.street",
        "user.birthplace.city"
      };

      for (int j = 0; j < s.length; j++) {

        System.out.println(s[j]);

        n = getDescriptions(s[j]);
        for (int i = 0; n != null && i < n.length; i++)
          System.out.println("\t"+n[i]);
        n = getCategories(s[j]);
        for (int i = 0; n != null && i < n.length; i++)
          System.out.println("\t"+n[i]);
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream    oos  = new ObjectOutputStream(baos);

      oos.writeObject(structs);

      oos.close();

      byte b[] = baos.toByteArray();

      System.out.println("Needs: "+b.length+" Bytes");
   }

   private static class Structurer implements Serializable {

      /**
       * One tree node: its own name segment, its children keyed by segment, its categories and its
       * description.
       */
      private static class Entry implements Serializable {
        String name;
        Hashtable entries;
        Vector categories;
        String description;
        Entry() {
          name = "";
          entries = new Hashtable();
          categories = new Vector();
          description = "";
        }
      }

      protected final Entry root;

      Structurer() {

        root = new Entry();
      }

      public void add(String id) {

        StringTokenizer st = new StringTokenizer(id, ".");

        Entry e = root;

        while (st.hasMoreTokens()) {

           String c = st.nextToken();
           Entry n = (Entry) e.entries.get(c);
           if (n == null) {
             n = new Entry();
             n.name = c;
             e.entries.put(c,n);
           }
           e = n;
        }
      }

      /**
       * Walks to the node for id and points its child table at that of the root-level structure
       * named by ref without its first character, so #postal becomes postal. The table is shared
       * by reference, not copied, so both places show the same children, and later additions to
       * one appear under the other.
       */
      public void fill(String id, String ref) {

        StringTokenizer st = new StringTokenizer(id, ".");

        ref = ref.substring(1,ref.length());

        Entry e = root;

        while (st.hasMoreTokens()) {

           String c = st.nextToken();
           Entry n = (Entry) e.entries.get(c);
           e = n;
        }

        // now fill it with substructure of root "ref"

        Entry r = (Entry) root.entries.get(ref);

        e.entries = r.entries;
      }

      public void addCategory(String id, String category) {

        StringTokenizer st = new StringTokenizer(id, ".");

        Entry e = root;

        while (st.hasMoreTokens()) {

           String c = st.nextToken();
           Entry n = (Entry) e.entries.get(c);
           e = n;
        }

        e.categories.addElement(category);
      }

      public void setDescription(String id, String description) {

        StringTokenizer st = new StringTokenizer(id, ".");

        Entry e = root;

        while (st.hasMoreTokens()) {

           String c = st.nextToken();
           Entry n = (Entry) e.entries.get(c);
           e = n;
        }

        e.description = description;
      }

      /**
       * Starts from the root's children, so the unnamed root itself is not listed.
       */
      public String[] all() {

            Vector r = new Vector();

            Enumeration en = root.entries.elements();

            while (en.hasMoreElements()) {

        	r.addAll(part((Entry)en.nextElement(), ""));
            }

            Object o[] = r.toArray();

            String s[] = new String[o.length];

            for (int i = 0; i < o.length; i++) s[i] = (String) o[i];

            return s;
      }

      /**
       * Adds this node's full path, then recurses with that path plus a dot: a node user with a
       * child name gives user and user.name.
       */
      private Vector part(Entry e, String p) {

        Vector r = new Vector();

        String id = p + e.name;

        r.addElement(id);

        id += ".";

        Enumeration en = e.entries.elements();

        while (en.hasMoreElements())
          r.addAll(part((Entry)en.nextElement(), id));

        return r;
      }

      public String[] getCategories(String id) {

        StringTokenizer st = new StringTokenizer(id, ".");

        Entry e = root;

        // A set, so a category given at several levels appears once; the order of the returned
        // array is not defined.
        Set s = new HashSet();

        while (st.hasMoreTokens()) {

           String c = st.nextToken();
           Entry n = (Entry) e.entries.get(c);
           s.addAll(n.categories); /* collect categories along the whole path */
           e = n;
        }

        String a[] = (String[])s.toArray( new String[s.size()] );

        return a;
      }

      public String[] getDescriptions(String id) {

        StringTokenizer st = new StringTokenizer(id, ".");

        Entry e = root;

        // As in getCategories, each node on the path adds its description, and the set removes
        // duplicates.
        Set s = new HashSet();

        while (st.hasMoreTokens()) {

           String c = st.nextToken();
           Entry n = (Entry) e.entries.get(c);
           if (n.description != null) s.add(n.description);
           e = n;
        }

        String a[] = (String[])s.toArray( new String[s.size()] );

        return a;
      }
   }
}
