/*
 * Stand-in for org.ssonet.help.Help of the SSONET framework: a window that shows HTML help pages.
 */
package org.ssonet.help;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

/**
 * The pages lie in the folder base, or on the classpath when base starts with "/". A missing page
 * is reported in the window.
 */
public class Help extends JDialog {

  private final String base;
  private final JEditorPane pane = new JEditorPane();

  public Help(JFrame parent, String base, String index) {
    super(parent);
    this.base = base;
    pane.setEditable(false);
    pane.addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        display(e.getURL(), e.getDescription());
      }
    });
    getContentPane().add(new JScrollPane(pane));
    setSize(640, 480);
    viewPage(index);
  }

  public void viewPage(String page) {
    URL url = null;
    try {
      url = base.startsWith("/") ? Help.class.getResource(base + "/" + page)
        : new File(base, page).toURI().toURL();
    }
    catch (IOException e) {
      // shown as missing
    }
    display(url, page);
  }

  private void display(URL url, String page) {
    try {
      // setPage may load in the background and then drops errors: test the page here first
      if (url == null) throw new FileNotFoundException(page);
      url.openStream().close();
      pane.setPage(url);
    }
    catch (IOException e) {
      pane.setContentType("text/html");
      // a new document forgets the page shown before, so that it can be shown again
      pane.setDocument(pane.getEditorKit().createDefaultDocument());
      pane.setText("<html><body><p>Die Hilfeseite " + page + " ist nicht vorhanden.</p>"
        + "</body></html>");
    }
  }
}
