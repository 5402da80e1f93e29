/*
 * Stand-in for psman.dbi.XML: the whole store held in memory and kept in the XML file named by
 * the setting "filename": read on connect, written on every change. No file means no schema yet.
 */
package psman.dbi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XML extends Store {

  private File file;
  /** Rows by table; null while there is no schema. */
  private Map<String, List<Object[]>> tables;
  private boolean connected;

  public synchronized void connect(Properties p) throws Exception {
    file = new File(p.getProperty("filename"));
    tables = file.exists() ? read() : null;
    connected = true;
  }

  public synchronized void disconnect() {
    tables = null;
    connected = false;
  }

  public synchronized boolean isConnected() {
    return connected;
  }

  public synchronized void create() throws Exception {
    tables = new HashMap<>();
    for (String t : TABLES) tables.put(name(t), new ArrayList<>());
    write();
  }

  public synchronized void drop() throws Exception {
    rows("role");
    tables = null;
    if (!file.delete()) throw new Exception("Datei " + file + " nicht gelöscht.");
  }

  private List<Object[]> rows(String t) throws Exception {
    List<Object[]> l = tables == null ? null : tables.get(t);
    if (l == null) throw new Exception("Keine Tabelle " + t + " in " + file);
    return l;
  }

  private static int index(String t, Object column) {
    String[] cs = columns(t);
    for (int i = 0; i < cs.length; i++)
      if (cs[i].startsWith(column + ":")) return i;
    throw new IllegalArgumentException(t + "." + column);
  }

  private static boolean matches(String t, Object[] r, Object[] where) {
    for (int i = 0; i < where.length; i += 2)
      if (!Objects.deepEquals(r[index(t, where[i])], where[i + 1])) return false;
    return true;
  }

  protected List<Object[]> get(String t, Object... where) throws Exception {
    List<Object[]> l = new ArrayList<>();
    for (Object[] r : rows(t)) if (matches(t, r, where)) l.add(r);
    return l;
  }

  protected int put(String t, Object... values) throws Exception {
    List<Object[]> l = rows(t);
    Object[] r = new Object[columns(t).length];
    int id = 0, o = r.length - values.length;
    if (o == 1) {
      for (Object[] x : l) id = Math.max(id, (Integer) x[0]);
      r[0] = ++id;
    }
    System.arraycopy(values, 0, r, o, values.length);
    l.add(r);
    write();
    return id;
  }

  protected void set(String t, Object[] values, Object... where) throws Exception {
    for (Object[] r : rows(t))
      if (matches(t, r, where))
        for (int i = 0; i < values.length; i += 2) r[index(t, values[i])] = values[i + 1];
    write();
  }

  protected void del(String t, Object... where) throws Exception {
    rows(t).removeIf(r -> matches(t, r, where));
    write();
  }

  private static List<Element> children(Node n) {
    List<Element> l = new ArrayList<>();
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      if (c instanceof Element) l.add((Element) c);
    return l;
  }

  /** The file: store, a child per table, a row child per row, a child per column not null. */
  private Map<String, List<Object[]>> read() throws Exception {
    Map<String, List<Object[]>> m = new HashMap<>();
    for (Element te : children(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement())) {
      String t = te.getTagName();
      String[] cs = columns(t);
      List<Object[]> l = new ArrayList<>();
      for (Element re : children(te)) {
        Object[] r = new Object[cs.length];
        for (Element ce : children(re)) {
          int i = index(t, ce.getTagName());
          String s = ce.getTextContent();
          char k = cs[i].charAt(cs[i].length() - 1);
          r[i] = k == 'A' || k == 'I' ? (Object) Integer.valueOf(s) : k == 'L' ? (Object) Long.valueOf(s)
            : k == 'N' || k == 'T' ? s : Base64.getDecoder().decode(s);
        }
        l.add(r);
      }
      m.put(t, l);
    }
    return m;
  }

  private void write() throws Exception {
    Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = (Element) d.appendChild(d.createElement("store"));
    for (String s : TABLES) {
      String t = name(s);
      String[] cs = columns(t);
      Element te = (Element) root.appendChild(d.createElement(t));
      for (Object[] r : tables.get(t)) {
        Element re = (Element) te.appendChild(d.createElement("row"));
        for (int i = 0; i < r.length; i++)
          if (r[i] != null)
            re.appendChild(d.createElement(cs[i].split(":")[0])).setTextContent(
              r[i] instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) r[i]) : r[i].toString());
      }
    }
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null) dir.mkdirs();
    Transformer tf = TransformerFactory.newInstance().newTransformer();
    tf.setOutputProperty(OutputKeys.INDENT, "yes");
    tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    // written aside and moved in, so that another instance reading the file never sees half of it
    File tmp = new File(file.getPath() + ".neu");
    try (OutputStream out = new FileOutputStream(tmp)) {
      tf.transform(new DOMSource(d), new StreamResult(out));
    }
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }
}
