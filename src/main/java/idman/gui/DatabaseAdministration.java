/*
 * Tabbed administration view that hosts eight psman database panels and acts as their Mediator:
 * each panel receives this object and gets its frame, its DBI connection and its confirmation
 * choices from it. The lifecycle calls quit, init, open and close are passed to every panel in one
 * fixed order, while sendOpen and sendClose acquire and release the database connection through
 * Database.
 */
package idman.gui;

import idman.dbi.Database;

import psman.dbi.DBI;
import psman.gui.CertificatePanel;
import psman.gui.ConfigurationPanel;
import psman.gui.DataFieldPanel;
import psman.gui.KeyPanel;
import psman.gui.PseudonymPanel;
import psman.gui.RulePanel;
import psman.gui.TPartnerPanel;
import psman.gui.TransactionPanel;

/**
 * Implementierung der Benutzeroberflaeche fuer die Datenbankverwaltung.
 */
public class DatabaseAdministration extends javax.swing.JTabbedPane implements psman.gui.Mediator{

	private java.util.Properties settings = null;

	/**
	 * Placeholder frame until setJFrame supplies another; getFrame returns whichever is set.
	 */
	private javax.swing.JFrame frame = new javax.swing.JFrame ();

	private PseudonymPanel pseudonymPanel = null;

	private DataFieldPanel dataFieldPanel = null;

	private CertificatePanel certificatePanel = null;

	private TPartnerPanel tPartnerPanel = null;

	private TransactionPanel transactionPanel = null;

	private KeyPanel keyPanel = null;

	private RulePanel rulePanel = null;

	private ConfigurationPanel configurationPanel = null;

	/**
	 * Konstruktor.
	 * @param settings Objekt mit den Einstellungen.
	 */
	public DatabaseAdministration(java.util.Properties settings){
		this.settings = settings;
		initComponents ();
	}

	/**
	 * Setzt das Frame-Objekt, in das die Dialoge eingearbeitet werden sollen.
	 * @param frame Frame-Objekt, in das die Dialoge eingearbeitet werden sollen.
	 */
	public void setJFrame (javax.swing.JFrame frame){
		this.frame = frame;
	}

	/**
	 * Panels are built before any tab is added because each constructor takes this Mediator; the
	 * tab order differs from the construction order.
	 */
	private void initComponents(){
		pseudonymPanel = new PseudonymPanel(this);
		dataFieldPanel = new DataFieldPanel (this);
		certificatePanel = new CertificatePanel (this);
		tPartnerPanel = new TPartnerPanel (this);
		transactionPanel = new TransactionPanel (this);
		rulePanel = new RulePanel (this);
		configurationPanel = new ConfigurationPanel(this);
		keyPanel = new KeyPanel(this);

		addTab (" Pseudonyms ", pseudonymPanel);
		addTab (" Keys ", keyPanel);
		addTab (" T-Partners ", tPartnerPanel);
		addTab (" Data Fields ", dataFieldPanel);
		addTab (" Certificates ", certificatePanel);
		addTab (" Transactions ", transactionPanel);
		addTab (" Rules ", rulePanel);
		addTab (" Configurations ", configurationPanel);
	}

	// Mediator-Implementierung
	public javax.swing.JFrame getFrame (){
		return frame;
	}

	/**
	 * Opens or reuses the connection from the stored settings; any failure is swallowed and null
	 * returned, so panels calling this must handle a null DBI.
	 */
	public DBI getDB (){
		try{
			return Database.getDBI(settings);
		}catch (Exception e){
			return null;
		}
	}

	public boolean isConfirmConnect (){
		return false;
	}

	public boolean isConfirmDisconnect (){
		return false;
	}

	public boolean isConfirmInsert (){
		return false;
	}

	public boolean isConfirmUpdate (){
		return false;
	}

	/**
	 * Only deletions ask the user for confirmation; connect, disconnect, insert and update run
	 * without asking.
	 */
	public boolean isConfirmDelete (){
		return true;
	}

	public void quit (){
		pseudonymPanel.quit ();
		dataFieldPanel.quit ();
		certificatePanel.quit ();
		tPartnerPanel.quit ();
		transactionPanel.quit ();
		keyPanel.quit ();
		rulePanel.quit ();
		configurationPanel.quit ();
	}

	public void init (){
		pseudonymPanel.init ();
		dataFieldPanel.init ();
		certificatePanel.init ();
		tPartnerPanel.init ();
		transactionPanel.init ();
		keyPanel.init ();
		rulePanel.init ();
		configurationPanel.init ();
	}

	public void open (){
		pseudonymPanel.open ();
		dataFieldPanel.open ();
		certificatePanel.open ();
		tPartnerPanel.open ();
		transactionPanel.open ();
		keyPanel.open ();
		rulePanel.open ();
		configurationPanel.open ();
	}

	public void close (){
		pseudonymPanel.close ();
		dataFieldPanel.close ();
		certificatePanel.close ();
		tPartnerPanel.close ();
		transactionPanel.close ();
		keyPanel.close ();
		rulePanel.close ();
		configurationPanel.close ();
	}
    public void sendQuit (){
    }

    public void sendInit (){
    }

    /**
     * Only obtains the DBI so that the connection is opened; the result is dropped and failures
     * are ignored here, while getDB tries again on its own.
     */
    public void sendOpen (){
      try{
    	  Database.getDBI(settings);
      }catch (Exception ignore){}
    }

    /**
     * Releases the connection held by Database; errors are ignored.
     */
    public void sendClose (){
      try{
    	  Database.ungetDBI ();
      }catch (Exception ignore){}
    }

}
