package idman;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test helper: works the windows as a user does. Every message or question dialog (JOptionPane)
 * that comes up is answered with {@link #answer} and its text kept in {@link #messages}.
 */
public class Ui {

  public static final List messages = Collections.synchronizedList(new ArrayList());
  public static volatile int answer = JOptionPane.YES_OPTION;
  /** If set, the answer to a dialog with options of its own (e.g. "Transaktionspseudonym"). */
  public static volatile Object option = null;
  /** Called on the event thread with each dialog before it is answered, e.g. to fill in its fields. */
  public static volatile Consumer<JOptionPane> before = null;

  private static final Map seen = Collections.synchronizedMap(new WeakHashMap());

  static {
    Thread t = new Thread() {
      public void run() {
        while (true) {
          Window[] w = Window.getWindows();
          for (int i = 0; i < w.length; i++) {
            final JOptionPane p = (w[i] instanceof JDialog && w[i].isShowing()) ? (JOptionPane) find(w[i], JOptionPane.class) : null;
            if (p != null && !seen.containsKey(p)) {
              seen.put(p, Long.valueOf(System.currentTimeMillis()));
              messages.add(text(p.getMessage()));
              SwingUtilities.invokeLater(new Runnable() {
                public void run() { if (before != null) before.accept(p); }
              });
            }
            // answered once it has shown a while (a modal dialog hidden before the thread that
            // showed it waits for it holds that thread for ever), then again while it still
            // shows: a dialog that has just come up resets its value
            if (p != null && System.currentTimeMillis() - ((Long) seen.get(p)).longValue() >= 200) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  if (p.isShowing()) p.setValue(option != null && p.getOptions() != null ? option : Integer.valueOf(answer));
                }
              });
            }
          }
          try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  /** The text of a dialog's message, its lines joined by blanks. */
  static String text(Object message) {
    if (message instanceof Object[]) {
      StringBuffer sb = new StringBuffer();
      Object[] a = (Object[]) message;
      for (int i = 0; i < a.length; i++) sb.append(i > 0 ? " " : "").append(text(a[i]));
      return sb.toString();
    }
    return String.valueOf(message);
  }

  /** The first component of class c in c's tree. */
  public static Component find(Component root, Class c) {
    if (c.isInstance(root)) return root;
    if (root instanceof Container) {
      Component[] cs = ((Container) root).getComponents();
      for (int i = 0; i < cs.length; i++) {
        Component f = find(cs[i], c);
        if (f != null) return f;
      }
    }
    return null;
  }

  /** The field of that name of o, of whatever access. */
  public static Object get(Object o, String name) throws Exception {
    for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** Clicks the button of that name of o, on the event thread. */
  public static void click(Object o, String button) throws Exception {
    final AbstractButton b = (AbstractButton) get(o, button);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() { b.doClick(); }
    });
  }

  /** Types text into the field of that name of o. */
  public static void type(Object o, String field, String text) throws Exception {
    ((JTextComponent) get(o, field)).setText(text);
  }

  /** Waits until the condition holds, at most 60 s. */
  public static void until(BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    if (!condition.getAsBoolean()) throw new AssertionError("timed out; dialogs: " + messages);
  }

  /** The text of the last dialog, "" if there was none. */
  public static String last() {
    synchronized (messages) {
      return messages.isEmpty() ? "" : (String) messages.get(messages.size() - 1);
    }
  }
}
