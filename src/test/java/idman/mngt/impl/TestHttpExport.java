/*
 * Checks the read-only HTTP view three ways: as a separate process on port 5180 over a freshly
 * initialized store, in-process beside a LocalManagement, and with empty settings and no manager.
 * Each page is fetched with Programs.get, sending one raw HTTP/1.0 request line.
 */
package idman.mngt.impl;

import static org.junit.Assert.*;

import idman.Programs;
import idman.dbi.Database;
import idman.dbi.Init;
import idman.mngt.Context;

import java.io.File;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

/**
 * The read-only HTTP view: run on its own (port 5180) it shows the store; beside a manager (as
 * Main -http starts it) also the live connections. It answers on this machine only.
 */
public class TestHttpExport {

  @Test
  public void onItsOwnItServesEveryPageFromTheStore() throws Exception {
    // The store is filled before the process starts, so every page has rows to show.
    Init.initialize(Programs.store("http"));
    Programs http = new Programs(new File("http"), "idman.mngt.impl.HttpExport");
    try {
      http.until("HTTP Services started.");
      String[] pages = { "/", "/contexts", "/pseudonyms", "/tpartners", "/types", "/roles", "/datafields",
                         "/categories", "/rules", "/configurations", "/help" };
      for (int i = 0; i < pages.length; i++) {
        String page = Programs.get(5180, "GET " + pages[i] + " HTTP/1.0");
        // Every page must answer 200 and contain no "Fehler", the word its error output would
        // show.
        assertTrue(page, page.startsWith("HTTP/1.0 200 OK") && page.indexOf("Fehler") < 0);
      }
      assertTrue(Programs.get(5180, "GET /categories HTTP/1.0").contains("<TD>physical</TD>"));
      // Without a manager, the contexts page says so instead of listing connections.
      assertTrue(Programs.get(5180, "GET /contexts HTTP/1.0").contains("(kein Management!)"));
      assertTrue(Programs.get(5180, "GET /nothing HTTP/1.0").startsWith("HTTP/1.0 404 Not Found"));
      assertTrue(Programs.get(5180, "POST / HTTP/1.0").startsWith("HTTP/1.0 501 Not Implemented"));
    } finally {
      http.process.destroy();
    }
  }

  @Test
  public void besideTheManagerItShowsTheLiveConnections() throws Exception {
    Properties p = Programs.store("httpmanager");
    Init.initialize(p);
    LocalManagement manager = new LocalManagement(p);
    // A free port keeps this instance from colliding with the process on 5180.
    HttpExport http = new HttpExport(Programs.freePort(), p, manager);
    http.start();
    Context context = manager.createContext("Shop");
    manager.registerContext(context);
    assertTrue(Programs.get(http.port, "GET /contexts HTTP/1.0").contains("<TD>Shop</TD>"));
    manager.unregisterContext(context);
    // After unregisterContext the page shows "Keine.", so it is built from the live list on each
    // request.
    assertTrue(Programs.get(http.port, "GET /contexts HTTP/1.0").contains("Keine."));
    Database.ungetDBI();
  }

  /** With no login it answers on this machine only; a client that sends nothing holds up the next a while only. */
  @Test
  public void itAnswersOnThisMachineOnlyAndAfterASilentClient() throws Exception {
    HttpExport http = new HttpExport(Programs.freePort(), new Properties(), null);
    http.start();
    // Every non-loopback IPv4 address must refuse the connection.
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
      for (InetAddress a : Collections.list(ni.getInetAddresses()))
        if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
          try {
            new Socket(a, http.port).close();
            fail("answers on " + a);
          } catch (ConnectException e) {}
        }
    // A connection that sends nothing is held open while another request is made; it must still be
    // answered.
    Socket silent = new Socket("localhost", http.port);
    assertTrue(Programs.get(http.port, "GET /help HTTP/1.0").contains("<H1>Hilfe</H1>"));
    silent.close();
  }
}
