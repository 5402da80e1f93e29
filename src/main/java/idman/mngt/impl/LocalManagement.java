/*
 * Wraps another Management and forwards each interface call to it unchanged, except createContext,
 * which also registers a listener on contexts whose I/O filter stream is a P3PFilterStream. The
 * constructors either build a ManagementImpl from Properties or wrap a given instance. They copy
 * its settings only when that instance is a ManagementImpl. The listener is null unless one of the
 * two-argument constructors supplies it.
 */
package idman.mngt.impl;

import idman.mngt.Context;
import idman.mngt.Management;
import idman.mngt.ManagementListener;

import java.util.Properties;

import org.ssonet.net.BaseConfiguration;
import org.w3c.dom.Document;

public class LocalManagement implements Management {
// a Management-Proxy-Wrapper for a "real" Management.
// add a P3PFilterStream to the FilterStream if appropiate.
  public static boolean debug = false;
  /**
   * Target of every delegated call; each constructor sets it.
   */
  protected Management manager = null;
  /**
   * Added to each P3PFilterStream that createContext returns; null unless a two-argument
   * constructor set it.
   */
  public P3PListener listener = null;
  /**
   * Refers to the same Properties object as the wrapped ManagementImpl rather than to a copy. It
   * stays null when the wrapped manager is another kind of Management.
   */
  public Properties settings = null;
  
  public void addListener(ManagementListener listener) {
    this.manager.addListener(listener);
  }
  
  public void removeListener(ManagementListener listener) {
    this.manager.removeListener(listener);
  }
  
  public void setStatus(String status) {
    this.manager.setStatus(status);
  }
  
  public void log(Context context,
                         java.util.Date timestamp,
                         String event,
                         String details) {
    this.manager.log(context, timestamp, event, details);
  }
  
  public BaseConfiguration getBaseConfiguration() {
    return this.manager.getBaseConfiguration();
  }
  
  public void setBaseConfiguration(BaseConfiguration conf) {
    this.manager.setBaseConfiguration(conf);
  }
  
  public LocalManagement(Properties ps) {
    ManagementImpl mimpl = new ManagementImpl(ps);
    this.settings = mimpl.settings;
    this.manager = mimpl;
  }

  /**
   * Only a ManagementImpl exposes settings, so wrapping another implementation leaves
   * this.settings null.
   */
  public LocalManagement(Management manager) {
    this.manager = manager;
    if (manager instanceof ManagementImpl) {
      this.settings = ((ManagementImpl)manager).settings;
    }
  }

  public LocalManagement(Properties ps, P3PListener listener) {
    ManagementImpl mimpl = new ManagementImpl(ps);
    this.settings = mimpl.settings;
    this.manager = mimpl;
    this.listener = listener;
  }

  public LocalManagement(Management manager, P3PListener listener) {
    this.manager = manager;
    if (manager instanceof ManagementImpl) {
      this.settings = ((ManagementImpl)manager).settings;
    }
    this.listener = listener;
  }
  
  public Context[] getExportContexts() {
    return this.manager.getExportContexts();
  }
  
  public Document signDocument(Document doc, Context context) {
    return this.manager.signDocument(doc, context);
  }
  
  public Document[] verifyDocument(Document doc, Context context) {
    return this.manager.verifyDocument(doc, context);
  }
  
  /**
   * Prints only when the static debug flag is set, but always forwards the message to the wrapped
   * manager's log, with no context and the exception's message as details.
   */
  protected void debug(Exception e, String msg) {
    if (debug) System.out.println("Mngt: "+msg);
    if (debug) System.out.println("\t"+e);
    this.log(null, new java.util.Date(), msg, e.getMessage());
  }
  
  public void registerSentData(String id,
                               byte[] content,
                               String[] recipient,
                               String[] purpose,
                               String retention,
                               Context context) {
    this.manager.registerSentData(id, content,
                                  recipient, purpose, retention, context);
  }

  public void registerReceivedData(String id,
                                   byte[] content,
                                   String[] recipient,
                                   String[] purpose,
                                   String retention,
                                   Context context) {
    this.manager.registerReceivedData(id, content,
                                  recipient, purpose, retention, context);
  }

  public byte[][] getSentData(String id,
                              Context context) {
    return this.manager.getSentData(id, context);
  }

  public byte[][] getReceivedData(String id,
                                  Context context) {
    return this.manager.getReceivedData(id, context);
  }

  /**
   * The listener is attached after the wrapped manager has built the context, so each
   * P3PFilterStream created through this wrapper reports to it. Contexts with any other stream
   * type are returned untouched, and a null listener is passed on as it is.
   */
  public Context createContext(String name) {
    Context result = this.manager.createContext(name);
    if (result.getIOFilterStream() instanceof P3PFilterStream) {
      P3PFilterStream fs = (P3PFilterStream)result.getIOFilterStream();
      fs.addListener(this.listener);
    }
    return result;
  }
  
  public boolean requestData(String[] ids, 
		                     String[] recipient,
		                     String[] purpose,
		                     String retention,
		                     Context context) {
	  return this.manager.requestData(ids, recipient, purpose, retention, context);
  }
  
  public boolean ensureDetectablePartner(Context context) {
    return this.manager.ensureDetectablePartner(context);
  }

  public boolean isDetectablePartner(Context context) {
    return this.manager.isDetectablePartner(context);
  }
  
  public void registerContext(Context context) {
    this.manager.registerContext(context);
  }
  
  public void unregisterContext(Context context) {
    this.manager.unregisterContext(context);
  }
}
