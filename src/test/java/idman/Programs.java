package idman;

import idman.dbi.Database;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Test helper: starts a program of the project as a user does, in a JVM of its own with the
 * test's class path, in a working directory of its own; keeps what it prints.
 */
public class Programs {

  /** The TLS and RMI settings the tests run with, handed on to the programs. */
  static final String[] SETTINGS = { "rmi.usessl", "ssl.keystore", "ssl.storephrase", "ssl.keyphrase" };

  public final Process process;
  private final StringBuffer out = new StringBuffer(), err = new StringBuffer();
  private final Thread[] readers;

  /** Starts java [settings] args in dir. */
  public Programs(File dir, String... args) throws IOException {
    List<String> c = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                                                   "-cp", System.getProperty("java.class.path")));
    for (int i = 0; i < SETTINGS.length; i++)
      if (System.getProperty(SETTINGS[i]) != null) c.add("-D" + SETTINGS[i] + "=" + System.getProperty(SETTINGS[i]));
    c.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(c).directory(dir);
    pb.environment().remove("DISPLAY"); // no windows: a rule that asks the user is passed over
    process = pb.start();
    readers = new Thread[] { keep(process.getInputStream(), out), keep(process.getErrorStream(), err) };
  }

  private static Thread keep(final InputStream in, final StringBuffer sb) {
    Thread t = new Thread(() -> {
      try {
        Reader r = new InputStreamReader(in);
        for (int c = r.read(); c >= 0; c = r.read()) sb.append((char) c);
      } catch (IOException e) {}
    });
    t.setDaemon(true);
    t.start();
    return t;
  }

  public String out() { return out.toString(); }

  public String err() { return err.toString(); }

  /** Waits (at most a minute) until the program has printed text. */
  public Programs until(String text) throws InterruptedException {
    for (int i = 0; i < 600 && out().indexOf(text) < 0 && process.isAlive(); i++) Thread.sleep(100);
    if (out().indexOf(text) < 0) throw new AssertionError("no \"" + text + "\" in: " + out() + err());
    return this;
  }

  /** Waits for the end; gives the exit code. */
  public int exit() throws InterruptedException {
    process.waitFor();
    readers[0].join();
    readers[1].join();
    return process.exitValue();
  }

  /** Runs a program to its end. */
  public static Programs run(File dir, String... args) throws Exception {
    Programs p = new Programs(dir, args);
    p.exit();
    return p;
  }

  /**
   * Makes dir a working directory whose cfg/dbi.properties names a new XML store, store.xml in it;
   * gives those database settings. Lets go of the shared DBI, so the next one opens this store.
   */
  public static Properties store(String dir) throws Exception {
    Database.ungetDBI();
    File d = new File(dir).getAbsoluteFile();
    new File(d, "store.xml").delete();
    Properties p = xml(new File(d, "store.xml"));
    write(dir, p);
    return p;
  }

  /** The database settings of the XML store in that file. */
  public static Properties xml(File file) {
    Properties p = new Properties();
    p.setProperty("dbi.driverClass", "psman.dbi.XML");
    p.setProperty("dbi.filename", file.getPath());
    String[] empty = { "dbi.hostname", "dbi.port", "dbi.database", "dbi.username", "dbi.password" };
    for (int i = 0; i < empty.length; i++) p.setProperty(empty[i], "");
    return p;
  }

  /** Writes the settings to dir/cfg/dbi.properties. */
  public static void write(String dir, Properties p) throws IOException {
    new File(dir, "cfg").mkdirs();
    FileOutputStream fos = new FileOutputStream(new File(dir, "cfg/dbi.properties"));
    p.store(fos, null);
    fos.close();
  }

  /** A port no one listens on. */
  public static int freePort() throws IOException {
    ServerSocket ss = new ServerSocket(0);
    ss.close();
    return ss.getLocalPort();
  }

  /** Sends the request line to an HTTP server on this machine; gives the answer (within a minute). */
  public static String get(int port, String request) throws IOException {
    Socket s = new Socket("localhost", port);
    s.setSoTimeout(60000);
    s.getOutputStream().write((request + "\r\n\r\n").getBytes());
    String answer = new String(s.getInputStream().readAllBytes(), "UTF-8");
    s.close();
    return answer;
  }
}
