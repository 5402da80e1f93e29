package idman.gui;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.ssonet.baseConf.ConfigurationAccountability;
import org.ssonet.baseConf.ConfigurationAnonymity;
import org.ssonet.baseConf.ConfigurationConfidentiality;
import org.ssonet.baseConf.ConfigurationIntegrity;
import org.ssonet.net.BaseConfiguration;

/**
 * Container Komponente vor allem
 * für die einzelnen Bereiche 
 * <br>
 * <ul>
 *          <li>Vertraulichkeit
 *          <li>Anonymität
 *          <li>Nachvollziehbarkeit und
 *          <li>Integrität
 *</ul>
 * <br>                                               
 */
public class SSONETPreferences extends JTabbedPane 
{
    
    // Variablen--------------------------------------------------------------
    // Datamember
    private JFrame 	 	 		    frame = null;
    private BaseConfiguration 	 		    baseConfiguration = null;
    // GUI members
    private ConfigurationAnonymity 	 	    caPanel = null;
    private ConfigurationConfidentiality 	ccPanel = null;
    private ConfigurationAccountability 	czPanel = null;
    private ConfigurationIntegrity 	 	    ciPanel = null;
    // Java-Props
    private java.util.Properties settings = null;
     
    
    // Konstruktoren----------------------------------------------------------    
    /** 
     * Setzt alle Parameter, die die SSONet-Konfiguration benötigt
     */
    public SSONETPreferences(java.util.Properties props, JFrame frame) {
	this.settings = props;
	this.frame = frame;    
	baseConfiguration = new BaseConfiguration();
	initComponents();    
    }
    
    
    // Methoden---------------------------------------------------------------
    /**
     * Initialisiere alle benötigten Componente, 
     * setzte das Icon in Tabbedpane
     */
    private void initComponents()
    {       
	// Initialisiere die Componente für jeden Bereich
	this.ccPanel = new ConfigurationConfidentiality(this.frame, this.baseConfiguration.getConfidentialityConfig());	
	this.caPanel = new ConfigurationAnonymity(this.frame, this.baseConfiguration.getAnonymityConfig());
	this.ciPanel = new ConfigurationIntegrity(this.frame, this.baseConfiguration.getIntegrityConfig());
	this.czPanel = new ConfigurationAccountability(this.frame, this.baseConfiguration.getAccountabilityConfig());
	// The order of these adds fixes the tab indexes used by setIconAt and tabHeadKey: 0
	// confidentiality, 1 anonymity, 2 integrity, 3 accountability.
	this.add(ccPanel);
	this.add(caPanel);		
	this.add(ciPanel);
	this.add(czPanel);
	
	// Stelle für jedes Tab ein Icon dar welches die   
	// Funktionalität kenntlich macht.
	this.setIconAt(0, new ImageIcon(this.ccPanel.getClass().getResource("/org/ssonet/baseConf/images/red.gif")));
	this.setIconAt(1, new ImageIcon(this.ccPanel.getClass().getResource("/org/ssonet/baseConf/images/red.gif")));	
	this.setIconAt(2, new ImageIcon(this.ccPanel.getClass().getResource("/org/ssonet/baseConf/images/green.gif")));	
	this.setIconAt(3, new ImageIcon(this.ccPanel.getClass().getResource("/org/ssonet/baseConf/images/green.gif")));		
	
	// Übersetzen und setzen
	ResourceBundle resource = getLangResources();
	// Titles are set only after all four tabs exist, since setTitleAt fails for an index that has
	// no tab.
	changeResource(resource);	
	// All four panels are switched to German, the same locale getLangResources loads.
	this.caPanel.changeLanguage(Locale.GERMAN);
	this.ccPanel.changeLanguage(Locale.GERMAN);
	this.ciPanel.changeLanguage(Locale.GERMAN);
	this.czPanel.changeLanguage(Locale.GERMAN);		
    }
	
    
    /**
     * Diese Methode liefert für die SSONet-Konfiguration
     * alle nötigen SSONet-Konfigurationsparameter
     * 
     * @return die eigene Konfiguration
     */
    public BaseConfiguration getBaseConfiguration()
    {
	// The panel values are written into the held configuration object, and that same object is
	// returned. Each call therefore overwrites what an earlier caller received.
	baseConfiguration.setAccountabilityConfig(czPanel.getConfig());
	baseConfiguration.setConfidentialityConfig(ccPanel.getConfig());
	baseConfiguration.setIntegrityConfig(ciPanel.getConfig());
	baseConfiguration.setAnonymityConfig(caPanel.getConfig());
	return baseConfiguration;
    }
    
    
    /**
     *  Setzt die SSONet-Konfiguration und überträgt sie
     *  auf die einzelnen Bereiche
     *  
     *  @param configuration SSONET-Konfiguration
     */
    public void setBaseConfiguration(BaseConfiguration configuration)
    {
	// The passed object is kept, not copied, so a later getBaseConfiguration writes the panel
	// values back into it. A null configuration fails on the first getter.
	this.baseConfiguration = configuration;	
	this.czPanel.setConfig(configuration.getAccountabilityConfig());
	this.ccPanel.setConfig(configuration.getConfidentialityConfig());
	this.ciPanel.setConfig(configuration.getIntegrityConfig());
	this.caPanel.setConfig(configuration.getAnonymityConfig());
    }
    
    
    /**
     * Liest alle Ressourcen für Terminologie und Dokumentation   
     * um diese an die View zu übergeben
     * 
     * @return die gelesenen Ressourcen
     */
    public static ResourceBundle getLangResources() 
    {
	// Einlesen der Bundles
	return ResourceBundle.getBundle("org.ssonet.baseConf.locale.Resources", Locale.GERMAN);
    }
    
    
    /** 
     * Setze alle View-Texte für die Lokale  
     * 
     * @param resource Ressourcenbundle
     */
    private void changeResource(ResourceBundle resource)
    {
	// tabHeadKey is declared at the end, but field initializers run before the constructor body,
	// so it is filled by the time this runs. It must hold no more keys than there are tabs, in tab
	// order. A key absent from the bundle makes getString throw MissingResourceException.
	for(int iKey = 0; iKey < tabHeadKey.length; iKey++)
	{
	    this.setTitleAt(iKey, resource.getString(tabHeadKey[iKey]));
	}	
	this.validate();
    }

    
    //Hilfsdaten für die Lokation    
    private String[] tabHeadKey = {
	"CONFIDENTIALITY",
	"ANONYMITY",
	"INTEGRITY",
	"ACCOUNTABILITY",
    };	
}

// End class SSONETPreferences
