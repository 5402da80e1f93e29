/*
 * Serves a read-only HTML view of the identity database and the live management contexts through a
 * minimal HTTP/1.0 server bound to the loopback interface. start() opens the server socket and
 * hands it to one background thread running run(). That thread accepts one connection at a time,
 * reads only the request line and passes the method and path to reply(). reply() picks a page
 * writer by an exact, case-insensitive path match. The table pages fetch rows through
 * Database.getDBI(settings) on every request and pass each row through escapeRow before
 * MessageFormat fills the HTML cells, while the contexts page reads from the Management instance,
 * which only the three-argument constructor supplies.
 */
package idman.mngt.impl;

import idman.dbi.Database;
import idman.mngt.Context;
import idman.mngt.Management;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.StringTokenizer;

public class HttpExport implements Runnable {
// ermöglicht Einsicht in die Datenbank über HTTP
  public static boolean debug = false;

  /**
   * Listening socket that start() creates before it starts the thread, so run() never sees it
   * unset when start() is the entry point.
   */
  protected ServerSocket ss = null;
  /**
   * Connection settings passed to Database.getDBI on every table page; they are either the
   * caller's Properties or those read from cfg/dbi.properties.
   */
  protected Properties settings = new Properties();
  /**
   * True only when the no-argument constructor read its properties file. In that case no
   * Management exists, the contexts page shows a notice instead, and the server thread is
   * non-daemon so the JVM keeps running after main returns.
   */
  protected boolean local = false;
  /**
   * Listening port; the no-argument constructor keeps this default of 5180.
   */
  protected int port = 5180;
  /**
   * Source of the contexts page; it stays null under the no-argument constructor.
   */
  protected Management manager = null;
  
  /**
   * Embeds the view in a running management: local stays false, so the server thread is a daemon
   * and the contexts page queries pmanager.
   */
  public HttpExport(int port,
                    Properties properties,
                    Management pmanager) {
    this.port = port;
    this.settings = properties;
    this.manager = pmanager;
  }

  /**
   * Stand-alone setup used by main: loads database settings from cfg/dbi.properties, resolved
   * against the working directory. On any failure it prints a notice and leaves settings empty and
   * local false.
   */
  public HttpExport() {
    try {
      FileInputStream in = new FileInputStream("cfg/dbi.properties");
      settings.load(in);
      in.close();
      this.local = true;
    } catch (Exception e) {
      System.out.println("Could not read Databasedescription");
      System.out.println("  \"cfg/dbi.properties\"");
    }
  }
  
  /**
   * main returns right away; when the settings file loaded, the non-daemon thread started by
   * start() keeps the process alive.
   */
  public static void main(String[] args) throws Exception {
    new HttpExport().start();
  }
  
  /**
   * Binds the socket, then starts the serving thread. A bind failure, such as port 5180 already in
   * use, is only reported on stderr, and no thread starts.
   */
  public void start() {
    try {
      // The view has no login, so it answers on this machine only.
      ss = new ServerSocket(this.port, 2, InetAddress.getLoopbackAddress());
      Thread t = new Thread(this);
      t.setDaemon(!this.local);
      t.start();
      System.out.println("HTTP Services started.");
    } catch (Exception e) {
      System.err.println("HttpExport#start: "+e.getMessage());
    }
  }
  
  /**
   * Serves connections one after another on this thread, forever. A failure in any single exchange
   * is logged to stderr and the loop goes back to accept. Any headers the client sends after the
   * request line are never read, and the socket is closed in finally whether or not a reply was
   * written.
   */
  public void run() {
    while (true) {
      Socket s = null;
      try {
        s = ss.accept();
        // A client that sends nothing holds up the others for this long only.
        s.setSoTimeout(10000);
        BufferedReader br = new BufferedReader(
                                new InputStreamReader(s.getInputStream()));
        PrintWriter pw = new PrintWriter(s.getOutputStream());
        // readLine returns null when the client closes without sending a line; the tokenizer then
        // throws, and the catch below only logs it.
        String request = br.readLine();
        StringTokenizer st = new StringTokenizer(request);
        // A full request line such as "GET /roles HTTP/1.0" has three tokens and gets a status
        // line and headers. A bare "GET /roles" has two and gets only the HTML body.
        boolean addHeader = (st.countTokens() > 2);
        String method = st.nextToken();
        // A request line with a single token makes this nextToken throw NoSuchElementException, so
        // nothing is written before the socket closes.
        String uri = st.nextToken();
        reply (method, uri, pw, addHeader);
        // The PrintWriter buffers its output, and closing the socket does not flush it, so without
        // this call the client would receive nothing.
        pw.flush();
      } catch (Exception e) {
        System.err.println("HttpExport#run: "+e.getMessage());
      } finally {
        try {
          if (s != null) s.close();
        } catch (IOException e) {}
      }
    }
  }

  /**
   * Writes the body only; reply() writes the status line first when the client sent a protocol
   * version.
   */
  protected void print501(PrintWriter pw) throws IOException {
    pw.println("<HTML><HEAD><TITLE>Fehler</TITLE></HEAD>");
    pw.println("<BODY><H1>501 Methode nicht verfuegbar</H1>");
    pw.println("<HR><a href=\"/\">Management</a></BODY></HTML>");
  }
  
  /**
   * Body only, like print501; used for every path that reply() does not recognise.
   */
  protected void print404(PrintWriter pw) throws IOException {
    pw.println("<HTML><HEAD><TITLE>Fehler</TITLE></HEAD>");
    pw.println("<BODY><H1>404 Nicht gefunden</H1>");
    pw.println("<HR><a href=\"/\">Management</a></BODY></HTML>");
  }

  /**
   * Home page linking every path that reply() handles apart from the index itself. A new page
   * needs both a link here and a branch in reply().
   */
  protected void printIndex(PrintWriter pw) throws IOException {
    pw.println("<HTML><HEAD><TITLE>Index</TITLE></HEAD>");
    pw.println("<BODY><H1>Verf&uuml;gbare Informationen:</H1><UL>");
    pw.println("<LI><a href=\"/contexts\">Aktive Kontexte</a>");
    pw.println("<LI><a href=\"/pseudonyms\">Pseudonyme</a>");
    pw.println("</UL><HR width=\"200\"><UL>");
    pw.println("<LI><a href=\"/tpartners\">Transaktionspartner</a>");
    pw.println("<LI><a href=\"/types\">Typen</a>");
    pw.println("<LI><a href=\"/roles\">Rollen</a>");
    pw.println("</UL><HR width=\"200\"><UL>");
    pw.println("<LI><a href=\"/datafields\">Datenfelder</a>");
    pw.println("<LI><a href=\"/categories\">Kategorien</a>");
    pw.println("</UL><HR width=\"200\"><UL>");
    pw.println("<LI><a href=\"/rules\">Regeln</a>");
    pw.println("</UL><HR width=\"200\"><UL>");
    pw.println("<LI><a href=\"/configurations\">Einstellungen</a>");
    pw.println("<LI><a href=\"/help\">Hilfe</a>");
    pw.println("</UL><HR>Management</BODY></HTML>");
  }

  /**
   * Dispatches on the exact path, compared case-insensitively, so "/ROLES" matches but "/roles/"
   * or "/roles?x=1" falls through to the 404 page. Each match writes the same 200 header when
   * addHeader is set, then the page body. The method is checked first, so a POST to a known path
   * still gets 501.
   */
  protected void reply(String method, String uri, PrintWriter pw,
                       boolean addHeader) throws IOException {
    if (!method.equalsIgnoreCase("GET")) {
      // only GET requests are accepted.
      if (addHeader) {
        pw.print("HTTP/1.0 501 Not Implemented\r\n\r\n");
      }
      this.print501(pw);
      return;
    } else {
      if (uri.equalsIgnoreCase("/contexts")) {
        if (addHeader) {
          pw.print("HTTP/1.0 200 OK\r\n");
          pw.print("Content-Type: text/html\r\n");
          pw.print("\r\n");
        }
        this.printContexts(pw);
        return;
      } else if (uri.equalsIgnoreCase("/roles")) {
        if (addHeader) {
          pw.print("HTTP/1.0 200 OK\r\n");
          pw.print("Content-Type: text/html\r\n");
          pw.print("\r\n");
        }
        this.printRoles(pw);
        return;
      } else if (uri.equalsIgnoreCase("/types")) {
        if (addHeader) {
          pw.print("HTTP/1.0 200 OK\r\n");
          pw.print("Content-Type: text/html\r\n");
          pw.print("\r\n");
        }
        this.printTypes(pw);
        return;
      } else if (uri.equalsIgnoreCase("/categories")) {
        if (addHeader) {
          pw.print("HTTP/1.0 200 OK\r\n");
          pw.print("Content-Type: text/html\r\n");
          pw.print("\r\n");
        }
        this.printCategories(pw);
        return;
      } else if (uri.equalsIgnoreCase("/pseudonyms")) {
        if (addHeader) {
          pw.print("HTTP/1.0 200 OK\r\n");
          pw.print("Content-Type: text/html\r\n");
          pw.print("\r\n");
        }
        this.printPseudonyms(pw);
        return;
      } else if (uri.equalsIgnoreCase("/tpartners")) {
        if (addHeader) {
          pw.print("HTTP/1.0 200 OK\r\n");
          pw.print("Content-Type: text/html\r\n");
          pw.print("\r\n");
        }
        this.printTPartners(pw);
        return;
      } else if (uri.equalsIgnoreCase("/datafields")) {
        if (addHeader) {
          pw.print("HTTP/1.0 200 OK\r\n");
          pw.print("Content-Type: text/html\r\n");
          pw.print("\r\n");
        }
        this.printDatafields(pw);
        return;
      } else if (uri.equalsIgnoreCase("/configurations")) {
        if (addHeader) {
          pw.print("HTTP/1.0 200 OK\r\n");
          pw.print("Content-Type: text/html\r\n");
          pw.print("\r\n");
        }
        this.printConfigurations(pw);
        return;
      } else if (uri.equalsIgnoreCase("/rules")) {
        if (addHeader) {
          pw.print("HTTP/1.0 200 OK\r\n");
          pw.print("Content-Type: text/html\r\n");
          pw.print("\r\n");
        }
        this.printRules(pw);
        return;
      } else if (uri.equalsIgnoreCase("/help")) {
        if (addHeader) {
          pw.print("HTTP/1.0 200 OK\r\n");
          pw.print("Content-Type: text/html\r\n");
          pw.print("\r\n");
        }
        this.printHelp(pw);
        return;
      } else if (uri.equalsIgnoreCase("/")) {
        if (addHeader) {
          pw.print("HTTP/1.0 200 OK\r\n");
          pw.print("Content-Type: text/html\r\n");
          pw.print("\r\n");
        }
        this.printIndex(pw);
        return;
      } else {
        if (addHeader) {
          pw.println("HTTP/1.0 404 Not Found\r\n\r\n");
        }
        this.print404(pw);
        return;
      }
    }
  }
  
  /**
   * Lists the live contexts from the Management and refreshes every 5 seconds, unlike the
   * 25-second database pages. Each context gives a partner, a role and a pseudonym. escapeRow
   * turns each one into text with String.valueOf and escapes it, unless it is a number or a date.
   */
  protected void printContexts(PrintWriter pw) throws IOException {
    pw.println("<HTML><HEAD>");
    pw.println("<META http-equiv=\"refresh\" content=\"5\">");
    pw.println("<TITLE>Contexts</TITLE></HEAD>");
    pw.println("<BODY><H1>Aktive Kontexte:</H1><UL>");
    // In stand-alone mode there is no Management to ask, so a notice replaces the table.
    if (local) {
      pw.println("Nicht verf&uuml;gbar. (kein Management!)");
    } else {
      Context[] arr = this.manager.getExportContexts();
      if (arr.length >= 1) {
        pw.println("<TABLE><TR><TH>Partner</TH><TH>Rolle</TH><TH>Pseudonym</TH></TR>");
        String format = "<TR><TD>{0}</TD><TD>{1}</TD><TD>{2}</TD></TR>";
        for (int i=0; i < arr.length; i++) {
          Context context = arr[i];
          pw.println(java.text.MessageFormat.format (
                            format,
                            escapeRow(new Object[] {context.getTPartner(),
                                          context.getRole(),
                                          context.getPseudonym() })));
        }
        pw.println("</TABLE>");
      } else {
        pw.println("Keine.");
      }
    }
    pw.println("</UL><HR><a href=\"/\">Management</a></BODY></HTML>");
  }
  
  /**
   * The database pages share one shape: a fresh DBI from settings per request, a table whose
   * placeholder count decides how many entries of each row appear, "Keine." for zero rows, and any
   * exception written into the page so the footer still closes the HTML. A row with fewer than two
   * entries shows the literal "{1}" in its cell, and extra entries are dropped.
   */
  protected void printRoles(PrintWriter pw) throws IOException {
    pw.println("<HTML><HEAD>");
    pw.println("<META http-equiv=\"refresh\" content=\"25\">");
    pw.println("<TITLE>Roles</TITLE></HEAD>");
    pw.println("<BODY><H1>Verf&uuml;gbare Rollen:</H1><UL>");
    try {
      Object[][] objs = Database.getDBI(settings).roleTable();
      if (objs.length != 0) {
        pw.println("<TABLE><TR><TH>ID</TH><TH>Name</TH></TR>");
        String format = "<TR><TD>{0}</TD><TD>{1}</TD></TR>";
        for (int i=0; i < objs.length; i++) {
          // For example, the row {3, "A&B"} becomes {3, "A&amp;B"}, so the cells read 3 and
          // A&amp;B.
          pw.println(java.text.MessageFormat.format(format, escapeRow(objs[i])));
        }
        pw.println("</TABLE>");
      } else {
        pw.println("Keine.");
      }
    } catch (Exception e) {
      pw.println("<BR>Interner Fehler aufgetreten: "+e.getMessage());
    }
    pw.println("</UL><HR><a href=\"/\">Management</a></BODY></HTML>");
  }
  
  /**
   * Same layout as printRoles, over the category table with ID and Name columns.
   */
  protected void printCategories(PrintWriter pw) throws IOException {
    pw.println("<HTML><HEAD>");
    pw.println("<META http-equiv=\"refresh\" content=\"25\">");
    pw.println("<TITLE>Categories</TITLE></HEAD>");
    pw.println("<BODY><H1>Verf&uuml;gbare Kategorien:</H1><UL>");
    try {
      Object[][] objs = Database.getDBI(settings).categoryTable();
      if (objs.length != 0) {
        pw.println("<TABLE><TR><TH>ID</TH><TH>Name</TH></TR>");
        String format = "<TR><TD>{0}</TD><TD>{1}</TD></TR>";
        for (int i=0; i < objs.length; i++) {
          pw.println(java.text.MessageFormat.format(format, escapeRow(objs[i])));
        }
        pw.println("</TABLE>");
      } else {
        pw.println("Keine.");
      }
    } catch (Exception e) {
      pw.println("<BR>Interner Fehler aufgetreten: "+e.getMessage());
    }
    pw.println("</UL><HR><a href=\"/\">Management</a></BODY></HTML>");
  }
  
  /**
   * Same two-column layout, over the pseudonym table.
   */
  protected void printPseudonyms(PrintWriter pw) throws IOException {
    pw.println("<HTML><HEAD>");
    pw.println("<META http-equiv=\"refresh\" content=\"25\">");
    pw.println("<TITLE>Pseudonyms</TITLE></HEAD>");
    pw.println("<BODY><H1>Verf&uuml;gbare Pseudonyme:</H1><UL>");
    try {
      Object[][] objs = Database.getDBI(settings).pseudonymTable();
      if (objs.length != 0) {
        pw.println("<TABLE><TR><TH>ID</TH><TH>Name</TH></TR>");
        String format = "<TR><TD>{0}</TD><TD>{1}</TD></TR>";
        for (int i=0; i < objs.length; i++) {
          pw.println(java.text.MessageFormat.format(format, escapeRow(objs[i])));
        }
        pw.println("</TABLE>");
      } else {
        pw.println("Keine.");
      }
    } catch (Exception e) {
      pw.println("<BR>Interner Fehler aufgetreten: "+e.getMessage());
    }
    pw.println("</UL><HR><a href=\"/\">Management</a></BODY></HTML>");
  }
  
  /**
   * Same two-column layout, over the transaction-partner table.
   */
  protected void printTPartners(PrintWriter pw) throws IOException {
    pw.println("<HTML><HEAD>");
    pw.println("<META http-equiv=\"refresh\" content=\"25\">");
    pw.println("<TITLE>Transactionpartners</TITLE></HEAD>");
    pw.println("<BODY><H1>Bisherige Partner:</H1><UL>");
    try {
      Object[][] objs = Database.getDBI(settings).tPartnerTable();
      if (objs.length != 0) {
        pw.println("<TABLE><TR><TH>ID</TH><TH>Name</TH></TR>");
        String format = "<TR><TD>{0}</TD><TD>{1}</TD></TR>";
        for (int i=0; i < objs.length; i++) {
          pw.println(java.text.MessageFormat.format(format, escapeRow(objs[i])));
        }
        pw.println("</TABLE>");
      } else {
        pw.println("Keine.");
      }
    } catch (Exception e) {
      pw.println("<BR>Interner Fehler aufgetreten: "+e.getMessage());
    }
    pw.println("</UL><HR><a href=\"/\">Management</a></BODY></HTML>");
  }
  
  /**
   * Same two-column layout, over the type table.
   */
  protected void printTypes(PrintWriter pw) throws IOException {
    pw.println("<HTML><HEAD>");
    pw.println("<META http-equiv=\"refresh\" content=\"25\">");
    pw.println("<TITLE>Types</TITLE></HEAD>");
    pw.println("<BODY><H1>Verf&uuml;gbare Typen:</H1><UL>");
    try {
      Object[][] objs = Database.getDBI(settings).typeTable();
      if (objs.length != 0) {
        pw.println("<TABLE><TR><TH>ID</TH><TH>Name</TH></TR>");
        String format = "<TR><TD>{0}</TD><TD>{1}</TD></TR>";
        for (int i=0; i < objs.length; i++) {
          pw.println(java.text.MessageFormat.format(format, escapeRow(objs[i])));
        }
        pw.println("</TABLE>");
      } else {
        pw.println("Keine.");
      }
    } catch (Exception e) {
      pw.println("<BR>Interner Fehler aufgetreten: "+e.getMessage());
    }
    pw.println("</UL><HR><a href=\"/\">Management</a></BODY></HTML>");
  }
  
  /**
   * Each data-field row supplies ID, name, value, owner and entry, in that order. If the entry
   * column holds a Date, it passes escapeRow untouched, and MessageFormat prints it in the default
   * locale's short date and time style.
   */
  protected void printDatafields(PrintWriter pw) throws IOException {
    pw.println("<HTML><HEAD>");
    pw.println("<META http-equiv=\"refresh\" content=\"25\">");
    pw.println("<TITLE>Datafields</TITLE></HEAD>");
    pw.println("<BODY><H1>Gespeicherte Datenfelder:</H1><UL>");
    try {
      Object[][] objs = Database.getDBI(settings).dataFieldTable();
      if (objs.length != 0) {
        pw.println("<TABLE><TR><TH>ID</TH><TH>Name</TH><TH>Wert</TH><TH>Eigentümer</TH><TH>Eintragung</TH></TR>");
        String format = "<TR><TD>{0}</TD><TD>{1}</TD><TD>{2}</TD><TD>{3}</TD><TD>{4}</TD></TR>";
        for (int i=0; i < objs.length; i++) {
          pw.println(java.text.MessageFormat.format(format, escapeRow(objs[i])));
        }
        pw.println("</TABLE>");
      } else {
        pw.println("Keine.");
      }
    } catch (Exception e) {
      pw.println("<BR>Interner Fehler aufgetreten: "+e.getMessage());
    }
    pw.println("</UL><HR><a href=\"/\">Management</a></BODY></HTML>");
  }
  
  /**
   * Each rule row supplies chain, rank, condition, action and parameter. MessageFormat formats a
   * numeric rank with grouping, so 1500 shows as 1,500 in an English locale.
   */
  protected void printRules(PrintWriter pw) throws IOException {
    pw.println("<HTML><HEAD>");
    pw.println("<META http-equiv=\"refresh\" content=\"25\">");
    pw.println("<TITLE>Rules</TITLE></HEAD>");
    pw.println("<BODY><H1>Gespeicherte Regeln:</H1><UL>");
    try {
      Object[][] objs = Database.getDBI(settings).ruleTable();
      if (objs.length != 0) {
        pw.println("<TABLE><TR><TH>Kette</TH><TH>Rang</TH><TH>Bedingung</TH><TH>Aktion</TH><TH>Parameter</TH></TR>");
        String format = "<TR><TD>{0}</TD><TD>{1}</TD><TD>{2}</TD><TD>{3}</TD><TD>{4}</TD></TR>";
        for (int i=0; i < objs.length; i++) {
          pw.println(java.text.MessageFormat.format(format, escapeRow(objs[i])));
        }
        pw.println("</TABLE>");
      } else {
        pw.println("Keine.");
      }
    } catch (Exception e) {
      pw.println("<BR>Interner Fehler aufgetreten: "+e.getMessage());
    }
    pw.println("</UL><HR><a href=\"/\">Management</a></BODY></HTML>");
  }
  
  /**
   * Key/value settings page. Unlike the other table pages, a failure here also writes the
   * exception's class and its stack trace into a PRE block.
   */
  protected void printConfigurations(PrintWriter pw) throws IOException {
    pw.println("<HTML><HEAD>");
    pw.println("<META http-equiv=\"refresh\" content=\"25\">");
    pw.println("<TITLE>Configurations</TITLE></HEAD>");
    pw.println("<BODY><H1>Gespeicherte Einstellungen:</H1><UL>");
    try {
      Object[][] objs = Database.getDBI(settings).configurationTable();
      if (objs.length != 0) {
        pw.println("<TABLE><TR><TH>Schlüssel</TH><TH>Wert</TH></TR>");
        String format = "<TR><TD>{0}</TD><TD>{1}</TD></TR>";
        for (int i=0; i < objs.length; i++) {
          pw.println(java.text.MessageFormat.format(format, escapeRow(objs[i])));
        }
        pw.println("</TABLE>");
      } else {
        pw.println("Keine.");
      }
    } catch (Exception e) {
      pw.println("<BR>Interner Fehler aufgetreten: "+e+":"+e.getMessage());
      pw.println("<PRE>");
      e.printStackTrace(pw); 
      pw.println("</PRE>");
    }
    pw.println("</UL><HR><a href=\"/\">Management</a></BODY></HTML>");
  }
  
  /**
   * Static page with no refresh and no database access.
   */
  protected void printHelp(PrintWriter pw) throws IOException {
    pw.println("<HTML><HEAD>");
    pw.println("<TITLE>Help</TITLE></HEAD>");
    pw.println("<BODY><H1>Hilfe</H1><UL>");
    pw.println("Der Link Management am Ende der Seite bringt sie zur&uuml;ck zur &Uuml;bersicht.");
    pw.println("</UL><HR><a href=\"/\">Management</a></BODY></HTML>");
  }

  /**
   * Prepares a row for MessageFormat.format. Strings and other objects are converted with
   * String.valueOf and HTML-escaped, while null, Number and Date values pass through so
   * MessageFormat formats them itself; a null entry prints as "null". The result is a new array,
   * so the caller's row is left unchanged. A null row yields null, which leaves every placeholder,
   * such as "{0}", as literal cell text.
   */
  private static Object[] escapeRow(Object[] row) {
    if (row == null) {
      return null;
    }
    Object[] result = new Object[row.length];
    for (int i = 0; i < row.length; i++) {
      Object value = row[i];
      if (value == null || value instanceof Number
          || value instanceof java.util.Date) {
        result[i] = value;
      } else {
        result[i] = escapeHtml(String.valueOf(value));
      }
    }
    return result;
  }

  /**
   * Replaces the five characters that have meaning in HTML with entities in one pass, so "<b>"
   * becomes "&lt;b&gt;". An already escaped "&lt;" becomes "&amp;lt;", and all other characters
   * are copied as they are.
   */
  private static String escapeHtml(String text) {
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
