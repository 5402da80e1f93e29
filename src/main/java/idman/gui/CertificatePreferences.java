/*
 * Shows the personal pseudonyms stored in the database together with the certificates issued for
 * them, and lets the user pick one pseudonym name and enter the PKI host and port. update reads
 * the pseudonyms, the partners of one type and their certificates through the DBI, and groups them
 * by pseudonym name into the all array, whose order matches the subject combo box. Choosing a
 * subject makes its list the current one and fills the issuer combo box from it. Choosing an
 * issuer decodes the two stored certificates as X.509 and shows their subject attributes.
 * getSettings hands the chosen name and the PKI address back as key/value pairs.
 */
package idman.gui;

import idman.dbi.Database;

import psman.data.Certificate;
import psman.data.Pseudonym;
import psman.data.PseudonymType;
import psman.data.PublicKey;
import psman.data.TPartner;
import psman.dbi.DBI;


/**
 * Implementierung der Benutzeroberflaeche fuer die Einstellungen zum Personenpseudonym.
 */
public class CertificatePreferences extends javax.swing.JPanel implements java.awt.event.ItemListener {
	
	/**
	 * Properties passed to setFromProperties; update uses them both to open the database through
	 * Database.getDBI and to read the previously chosen subject name.
	 */
	private java.util.Properties settings = null;

	/**
	 * Model of subjectCNBox, rebuilt by each update from the sorted pseudonym names.
	 */
	private javax.swing.DefaultComboBoxModel subjectModel = null;

	/**
	 * Model of issuerCNBox, rebuilt by each updateSubject from the issuer names of the current
	 * entry list.
	 */
	private javax.swing.DefaultComboBoxModel issuerModel = null;

	/**
	 * Konstruktor.
	 * @param settings Objekt mit Einstellungen.
	 */
	public CertificatePreferences(java.util.Properties settings){
		// The components must exist before listeners are attached and before setFromProperties
		// fills them.
		initComponents ();
		// Listeners are registered before setFromProperties runs update, so that its
		// setSelectedItem call for the stored name reaches itemStateChanged and refreshes the
		// detail fields.
		subjectCNBox.addItemListener(this);
		issuerCNBox.addItemListener(this);
		setFromProperties(settings);
	}

	/**
	 * One Vector per distinct pseudonym name, in the same order as the entries of subjectCNBox, so
	 * a selected index i maps to all[i]. Each element is an Object[] of issuer name, pseudonym
	 * certificate and issuer certificate, the last possibly null. Starts empty and is replaced by
	 * each update.
	 */
	java.util.Vector[] all = new java.util.Vector[0];

	/**
	 * Entry list of the selected subject, index-aligned with issuerCNBox; set by updateSubject and
	 * read by updateIssuer, so updateIssuer needs a subject to have been chosen first.
	 */
	java.util.Vector current = null;

	/**
	 * setzt die Einstellungen zur GUI.
	 * @param props Objekt mit den Einstellungen.
	 */
	public void setFromProperties(java.util.Properties props){
		// Stored first because update reads the database settings and the subject name from this
		// field.
		settings = props;
		// Missing keys fall back to localhost and port 7777; the values are shown as text and are
		// not checked here.
		issuerIPField.setText(props.getProperty("pki.host","localhost"));
		issuerPortField.setText(props.getProperty("pki.port","7777"));
		// Reloads all pseudonyms on every call, so calling this again with new properties also
		// rebuilds both combo boxes.
		update();
	}

	/**
	 * Liefert die Einstellungen in einem Objekt zurueck.
	 * @return Feld mit den Einstellungen.
	 */
	public String[][] getSettings(){
		// Three key/value rows using the same keys that setFromProperties and update read, so
		// storing these and passing them back in restores the same selection and address. The
		// subject value is null when the combo box has no entries; the port stays the string as
		// typed.
		String[][] result = new String[3][2];
		result[0][0] = "mngt.certificate.subjectCN";
		result[0][1] = (String)subjectCNBox.getSelectedItem();
		result[1][0] = "pki.host";
		result[1][1] = issuerIPField.getText();
		result[2][0] = "pki.port";
		result[2][1] = issuerPortField.getText();
		return result;
	}

	// DEKLARATION DER GUI-FELDER
    private javax.swing.JPanel jPanel21;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JComboBox subjectCNBox;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JTextField subjectOUField;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JTextField subjectOField;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JTextField subjectLField;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JTextField subjectSTField;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JTextField subjectCField;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JTextField subjectIDField;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JTextField subjectDateField;
    private javax.swing.JPanel jPanel20;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JComboBox issuerCNBox;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JTextField issuerOUField;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JTextField issuerOField;
    private javax.swing.JPanel jPanel13;
    private javax.swing.JTextField issuerLField;
    private javax.swing.JPanel jPanel14;
    private javax.swing.JTextField issuerSTField;
    private javax.swing.JPanel jPanel15;
    private javax.swing.JTextField issuerCField;
    private javax.swing.JPanel jPanel16;
    private javax.swing.JTextField issuerIDField;
    private javax.swing.JPanel jPanel17;
    private javax.swing.JTextField issuerDateField;
    private javax.swing.JPanel jPanel18;
    private javax.swing.JTextField issuerPortField;
    private javax.swing.JPanel jPanel19;
    private javax.swing.JTextField issuerIPField;
    // ENDE DER GUI-FELDER

	private void initComponents() {
		// Builds one titled panel per value: the subject section first, then the issuer section
		// with the PKI address and port. All certificate detail fields are read-only; only the two
		// combo boxes and the address and port fields take input.
		jPanel21 = new javax.swing.JPanel();
		jLabel2 = new javax.swing.JLabel();
		jPanel1 = new javax.swing.JPanel();
		subjectCNBox = new javax.swing.JComboBox();
		jPanel2 = new javax.swing.JPanel();
		subjectOUField = new javax.swing.JTextField();
		jPanel3 = new javax.swing.JPanel();
		subjectOField = new javax.swing.JTextField();
		jPanel4 = new javax.swing.JPanel();
		subjectLField = new javax.swing.JTextField();
		jPanel5 = new javax.swing.JPanel();
		subjectSTField = new javax.swing.JTextField();
		jPanel6 = new javax.swing.JPanel();
		subjectCField = new javax.swing.JTextField();
		jPanel7 = new javax.swing.JPanel();
		subjectIDField = new javax.swing.JTextField();
		jPanel8 = new javax.swing.JPanel();
		subjectDateField = new javax.swing.JTextField();
		jPanel20 = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		jPanel10 = new javax.swing.JPanel();
		issuerCNBox = new javax.swing.JComboBox();
		jPanel11 = new javax.swing.JPanel();
		issuerOUField = new javax.swing.JTextField();
		jPanel12 = new javax.swing.JPanel();
		issuerOField = new javax.swing.JTextField();
		jPanel13 = new javax.swing.JPanel();
		issuerLField = new javax.swing.JTextField();
		jPanel14 = new javax.swing.JPanel();
		issuerSTField = new javax.swing.JTextField();
		jPanel15 = new javax.swing.JPanel();
		issuerCField = new javax.swing.JTextField();
		jPanel16 = new javax.swing.JPanel();
		issuerIDField = new javax.swing.JTextField();
		jPanel17 = new javax.swing.JPanel();
		issuerDateField = new javax.swing.JTextField();
		jPanel18 = new javax.swing.JPanel();
		issuerPortField = new javax.swing.JTextField();
		jPanel19 = new javax.swing.JPanel();
		issuerIPField = new javax.swing.JTextField();

		// No constraint sets gridy, so each component's row follows the order of the add calls,
		// with gridx 0 for the left column and gridx 1 for the right; reordering the add calls
		// moves fields in the layout.
		setLayout(new java.awt.GridBagLayout());

		setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Einstellungen zum Personenpseudonym"));
		jLabel2.setText("Personenpseudonym");
		jPanel21.add(jLabel2);

		java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		// Header rows span both columns.
		gridBagConstraints1.gridwidth = 2;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel21, gridBagConstraints1);

		jPanel1.setLayout(new java.awt.BorderLayout());

		jPanel1.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Name"));
		jPanel1.add(subjectCNBox, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		// A weightx of 10 on the first panel of each column gives both columns the same weight, so
		// they share extra width equally.
		gridBagConstraints1.weightx = 10.0;
		add(jPanel1, gridBagConstraints1);

		jPanel2.setLayout(new java.awt.BorderLayout());

		jPanel2.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Abteilung"));
		subjectOUField.setEditable(false);
		jPanel2.add(subjectOUField, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel2, gridBagConstraints1);

		jPanel3.setLayout(new java.awt.BorderLayout());

		jPanel3.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Organisation"));
		subjectOField.setEditable(false);
		jPanel3.add(subjectOField, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel3, gridBagConstraints1);

		jPanel4.setLayout(new java.awt.BorderLayout());

		jPanel4.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Ort"));
		subjectLField.setEditable(false);
		jPanel4.add(subjectLField, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints1.weightx = 10.0;
		add(jPanel4, gridBagConstraints1);

		jPanel5.setLayout(new java.awt.BorderLayout());

		jPanel5.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Bundesland"));
		subjectSTField.setEditable(false);
		jPanel5.add(subjectSTField, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel5, gridBagConstraints1);

		jPanel6.setLayout(new java.awt.BorderLayout());

		jPanel6.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Land"));
		subjectCField.setEditable(false);
		jPanel6.add(subjectCField, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel6, gridBagConstraints1);

		jPanel7.setLayout(new java.awt.BorderLayout());

		jPanel7.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "ID"));
		subjectIDField.setColumns(20);
		subjectIDField.setEditable(false);
		jPanel7.add(subjectIDField, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel7, gridBagConstraints1);

		jPanel8.setLayout(new java.awt.BorderLayout());

		jPanel8.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "G\u00fcltig bis"));
		subjectDateField.setColumns(20);
		subjectDateField.setEditable(false);
		// Placed NORTH so the date field keeps its preferred height at the top of its panel
		// instead of stretching.
		jPanel8.add(subjectDateField, java.awt.BorderLayout.NORTH);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel8, gridBagConstraints1);

		jLabel1.setText("Ausstellender Identit\u00e4tstreuh\u00e4nder");
		jPanel20.add(jLabel1);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridwidth = 2;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel20, gridBagConstraints1);

		jPanel10.setLayout(new java.awt.BorderLayout());

		jPanel10.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Aussteller"));
		jPanel10.add(issuerCNBox, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints1.weightx = 10.0;
		add(jPanel10, gridBagConstraints1);

		jPanel11.setLayout(new java.awt.BorderLayout());

		jPanel11.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Abteilung"));
		issuerOUField.setEditable(false);
		jPanel11.add(issuerOUField, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel11, gridBagConstraints1);

		jPanel12.setLayout(new java.awt.BorderLayout());

		jPanel12.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Organisation"));
		issuerOField.setEditable(false);
		jPanel12.add(issuerOField, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel12, gridBagConstraints1);

		jPanel13.setLayout(new java.awt.BorderLayout());

		jPanel13.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Ort"));
		issuerLField.setEditable(false);
		jPanel13.add(issuerLField, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints1.weightx = 10.0;
		add(jPanel13, gridBagConstraints1);

		jPanel14.setLayout(new java.awt.BorderLayout());

		jPanel14.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Bundesland"));
		issuerSTField.setEditable(false);
		jPanel14.add(issuerSTField, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel14, gridBagConstraints1);

		jPanel15.setLayout(new java.awt.BorderLayout());

		jPanel15.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Land"));
		issuerCField.setEditable(false);
		jPanel15.add(issuerCField, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel15, gridBagConstraints1);

		jPanel16.setLayout(new java.awt.BorderLayout());

		jPanel16.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "ID"));
		issuerIDField.setColumns(20);
		issuerIDField.setEditable(false);
		jPanel16.add(issuerIDField, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel16, gridBagConstraints1);

		jPanel17.setLayout(new java.awt.BorderLayout());

		jPanel17.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "G\u00fcltig bis"));
		issuerDateField.setColumns(20);
		issuerDateField.setEditable(false);
		jPanel17.add(issuerDateField, java.awt.BorderLayout.NORTH);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel17, gridBagConstraints1);

		jPanel18.setLayout(new java.awt.BorderLayout());

		jPanel18.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Port"));
		jPanel18.add(issuerPortField, java.awt.BorderLayout.NORTH);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel18, gridBagConstraints1);

		jPanel19.setLayout(new java.awt.BorderLayout());

		jPanel19.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Adresse"));
		jPanel19.add(issuerIPField, java.awt.BorderLayout.CENTER);

		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		add(jPanel19, gridBagConstraints1);

	}

	/**
	 * Both the deselect and the select event of one change arrive here; each call reads the
	 * current selected index, so the second repeats the first with the same result. The source
	 * decides which half is refreshed, and a subject change also rebuilds the issuer list.
	 */
	public void itemStateChanged(java.awt.event.ItemEvent itemEvent){
		Object o = itemEvent.getSource();
		if(o == subjectCNBox){
			updateSubject(subjectCNBox.getSelectedIndex());
		}else if(o == issuerCNBox){
			updateIssuer(issuerCNBox.getSelectedIndex());
		}
	}

	/**
	 * Example: if the selected pseudonym holds certificates from two partners, current gets two
	 * entries and the issuer box lists those two partner names in the order update found them; the
	 * first is then shown without waiting for a selection event.
	 */
	private void updateSubject(int idx){
		current = all[idx];
		String[] arr = new String[current.size()];
		for(int i=0; i<current.size(); i++){
			Object[] o = (Object[])current.elementAt(i);
			arr[i] = (String)o[0];
		}
		// A new model is set rather than editing the old one; a fresh DefaultComboBoxModel selects
		// its first element, which the following updateIssuer(0) matches.
		issuerModel = new javax.swing.DefaultComboBoxModel(arr);
		issuerCNBox.setModel(issuerModel);
		updateIssuer(0);
	}

	private void updateIssuer(int idx){
		// Entry layout as built in update: o[0] issuer name, o[1] certificate of the pseudonym,
		// o[2] certificate of the issuing partner or null.
		Object[] o = (Object[])current.elementAt(idx);
		Certificate pc = (Certificate)o[1]; //psca
		Certificate ic = (Certificate)o[2]; //pcca
		try{
			// Decoding uses the BouncyCastle provider named BC, which must be registered with
			// java.security.Security; otherwise getInstance throws and the catch below only prints
			// the trace, leaving the fields unchanged.
			java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance ("X.509","BC");
			java.io.InputStream is = null;
			java.security.cert.X509Certificate xc = null;
			java.util.Hashtable data = null;
			
			//psca
			is = new java.io.ByteArrayInputStream (pc.getValue ());
			xc = (java.security.cert.X509Certificate)cf.generateCertificate (is);
			// getSubjectAttributes yields a Hashtable keyed by attribute names such as O, OU, L, C
			// and ST; an absent key gives null, which is passed straight to setText.
			data = idman.util.PKI.getSubjectAttributes(xc);
			
			subjectOField.setText((String)data.get("O"));
			subjectOUField.setText((String)data.get("OU"));
			subjectLField.setText((String)data.get("L"));
			subjectCField.setText((String)data.get("C"));
			subjectSTField.setText((String)data.get("ST"));
			// The expiry date is shown through Date.toString; the ID is the certificate's ID bytes
			// decoded with the platform charset.
			subjectDateField.setText(""+xc.getNotAfter());
			subjectIDField.setText(new String(pc.getID()));
			//pcca; an issuer whose own certificate is not stored shows empty fields
			data = new java.util.Hashtable();
			if(ic != null){
				is = new java.io.ByteArrayInputStream (ic.getValue ());
				xc = (java.security.cert.X509Certificate)cf.generateCertificate (is);
				data = idman.util.PKI.getSubjectAttributes(xc);
			}
			
			issuerOField.setText((String)data.get("O"));
			issuerOUField.setText((String)data.get("OU"));
			issuerLField.setText((String)data.get("L"));
			issuerCField.setText((String)data.get("C"));
			issuerSTField.setText((String)data.get("ST"));
			// Tested on ic rather than xc, because xc still holds the pseudonym certificate when
			// ic is null.
			issuerDateField.setText((ic == null)?(""):(""+xc.getNotAfter()));
			issuerIDField.setText((ic == null)?(""):(new String(ic.getID())));
		}catch(Exception e){
			// Any parse or provider failure ends here; fields already set keep their new text, the
			// rest keep their previous values.
			e.printStackTrace();
		}
	}

	private void update(){
		try{
			// TreeMap keyed by pseudonym name, so subjects come out sorted and pseudonyms sharing
			// a name are merged into one list.
			java.util.TreeMap map = new java.util.TreeMap ();
			// Database.getDBI supplies the connection from the stored settings; it is not released
			// here.
			DBI dbi = Database.getDBI(settings);
			PseudonymType ptype = dbi.selectPseudonymType("personal");
			Pseudonym[] pss = dbi.selectPseudonym(ptype);
			String stype = "Identit\u00e4tstreuh\u00e4nder";
			// Partners are taken from the type named by stype, while the pseudonyms are those of
			// the type personal.
			psman.data.Type type = dbi.selectType(stype);
			TPartner[] pas = dbi.selectTPartner(type);

			map.clear ();
			// cbs[i] holds the certificates selected with true for partner i's public key; ccs[i]
			// is one of them that is also found among those selected with false, or null if there
			// is none. With several matches the last one found is kept.
			Certificate[][]  cbs = new Certificate[pas.length][];
			Certificate[] ccs = new Certificate [pas.length];
			for(int i=0; i<cbs.length; i++){
				PublicKey pk = pas[i].getPublicKey();
				cbs[i] = dbi.selectCertificate(pk, true);
				Certificate[] cds = dbi.selectCertificate(pk, false);
				for(int j = 0; j<cbs[i].length; j++){
					for(int k = 0; k<cds.length; k++){
						if(cbs[i][j].equals(cds[k])) ccs[i] = cds[k];
					}
				}
			}
			// Filled only from the map keys after the loops, never inside them.
			java.util.Vector names = new java.util.Vector();
			for(int i=0; i<pss.length; i++){
				// Each pseudonym is linked to partners through its master key: the certificates
				// for that key are compared with every partner's cbs list.
				byte[] kid = pss[i].getMasterKey().getID();
				PublicKey pk = dbi.selectPublicKey(kid);
				Certificate[] cas = dbi.selectCertificate(pk, false);
				for(int j=0; j<cas.length; j++){
					for(int k=0; k<cbs.length; k++){
						for(int l=0; l<cbs[k].length; l++){
							if(cas[j].equals(cbs[k][l]) ){
								java.util.Vector v = (java.util.Vector)map.get (pss[i].getName ());
								if(v == null) map.put (pss[i].getName (), v = new java.util.Vector ());
								// Example: a pseudonym Alice whose certificate equals cbs[2][0]
								// gets the entry {name of partner 2, that certificate, ccs[2]}. A
								// certificate matching entries of two partners yields two entries;
								// a pseudonym with no match gets no map key and does not appear.
								v.addElement (new Object[]{pas[k].getName (), cas[j], ccs[k]});
							}
						}
					}
				}
			}
			// values() iterates in ascending key order, the same order keySet gives below.
			all = new java.util.Vector[map.size ()];
			java.util.Iterator iter = map.values ().iterator ();
			for(int i=0; i<all.length; i++){
				all[i] =(java.util.Vector)iter.next ();
			}
			// names in the same order as the entries of all
			names.addAll (map.keySet ());
			// Last saved subject name, or Alice when none is stored.
			String cn = settings.getProperty("mngt.certificate.subjectCN", "Alice");
			subjectModel = new javax.swing.DefaultComboBoxModel(names);
			subjectCNBox.setModel(subjectModel);
			// With no pseudonyms the detail fields stay as before and the issuer box keeps its old
			// model, because updateSubject needs an entry at index 0.
			if(names.size ()>0){
				updateSubject(0);
				// The fields are filled for the first name first; if the stored name is in the
				// list, selecting it fires itemStateChanged and overwrites them, otherwise the
				// first name stays selected.
				subjectCNBox.setSelectedItem (cn);
			}
		}catch(Exception e){
			// Shown only once the panel sits in its dialog, not while the window is being built.
			if(isDisplayable())
				javax.swing.JOptionPane.showMessageDialog(this, new String[]{ "Fehler in der Datenbank aufgetreten.",
					"Auslesen der Personenpseudonyme ist fehlgeschlagen.", e.getClass().toString()+": "+e.getMessage() });
		}
	}
}
