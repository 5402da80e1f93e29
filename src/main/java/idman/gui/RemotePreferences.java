/*
 * Swing panel for editing remote-access settings: whether remote access is allowed, the registry
 * host, and whether SSL is used, with keystore path, alias and two passphrases. Values come in
 * through setFromProperties from a Properties object and go out through getSettings as key/value
 * string pairs, both using the same seven keys, so the two round-trip. Two radio-button pairs
 * drive two nested CardLayouts through itemStateChanged: denying access hides everything below the
 * first pair, and declining SSL hides the four SSL fields. The constructor must build the
 * components, then group them, then attach listeners, and only then load the properties.
 */
package idman.gui;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Die Eingabemaske für die Einstellung
 * des Remote Zugriffs. <br><br>
 * Aus dieser sehr sperrigen Klasse kann ein Panel
 * exportiert werden, welches den Satz von Parametern
 * komplettiert, die zur Einstellung des IDMan ServerZugriffs
 * notwendig sind.
 *
 */
public class RemotePreferences extends JPanel implements ItemListener {

    /**
     * Groups remoteAllow and remoteDeny so that selecting one deselects the other.
     */
    private ButtonGroup remoteBG = new ButtonGroup();

    /**
     * Groups restrictDo and restrictDont the same way, for the SSL choice.
     */
    private ButtonGroup restrictBG = new ButtonGroup();

    private java.util.Properties settings = null;

    private javax.swing.JPanel remotePanel;

    private javax.swing.JRadioButton remoteAllow;

    private javax.swing.JRadioButton remoteDeny;

    /**
     * CardLayout container with the cards "use" (registry and SSL settings) and "empty"; it is
     * switched by the allow/deny pair.
     */
    private javax.swing.JPanel allowPanel;

    private javax.swing.JPanel usePanel;

    private javax.swing.JPanel registryPanel;

    private javax.swing.JTextField registryField;

    private javax.swing.JPanel restrictPanel;

    private javax.swing.JRadioButton restrictDo;

    private javax.swing.JRadioButton restrictDont;

    /**
     * CardLayout container with the cards "empty" and "use" (sslPanel); it is switched by the
     * restrictDo/restrictDont pair.
     */
    private javax.swing.JPanel cardPanel;

    private javax.swing.JPanel emptyCardPanel;

    private javax.swing.JPanel sslPanel;

    private javax.swing.JPanel keystorePanel;

    private javax.swing.JTextField keystoreField;

    private javax.swing.JPanel storephrasePanel;

    private javax.swing.JPasswordField storephraseField;

    private javax.swing.JPanel keynamePanel;

    private javax.swing.JTextField keynameField;

    private javax.swing.JPanel keyphrasePanel;

    private javax.swing.JPasswordField keyphraseField;

    private javax.swing.JPanel emptyAllowPanel;

    /**
     * Empty filler in the last row whose weighty takes up spare vertical space, so the settings
     * stay at the top of the panel.
     */
    private javax.swing.JPanel spacerPanel;


    /**
     * Erzeugt das Preferences Panel.
     *
     *
     * @param props
     */
    public RemotePreferences (Properties props) {
        this.settings = props;
        initComponents();

        // define radio button groups
        // allow/deny
        remoteBG.add(remoteAllow);
        remoteBG.add(remoteDeny);

        // do/don't
        restrictBG.add(restrictDo);
        restrictBG.add(restrictDont);

        // listen to state change events
        remoteAllow.addItemListener(this);
        remoteDeny.addItemListener(this);
        restrictDo.addItemListener(this);
        restrictDont.addItemListener(this);

        // Runs last, after the groups and listeners are in place, so the selections it makes fire
        // itemStateChanged and switch the cards. props must not be null. A button that is already
        // selected fires no event when selected again, so neither SSL button starts selected.
        setFromProperties(props);
    }


    /**
     * Baut die Ergebnisse in ein zweidimensionales Array ab.
     *
     * @return String[][]
     */
    public String[][] getSettings() {

        // create an array big enough
        String[][] result = new String[7][2];

        // fill with values expected from the containing dialog
        result[0][0] = "rmi.allow";
        // Booleans are written as the literal strings "true" and "false", which Boolean.valueOf in
        // setFromProperties reads back.
        result[0][1] = (remoteAllow.isSelected()) ? "true" : "false";

        result[1][0] = "rmi.usessl";
        // Follows only restrictDo; if neither SSL button is selected, the value is "false".
        result[1][1] = (restrictDo.isSelected()) ? "true" : "false";

        result[2][0] = "rmi.registry";
        result[2][1] = registryField.getText();

        result[3][0] = "ssl.keystore";
        result[3][1] = keystoreField.getText();

        result[4][0] = "ssl.storephrase";
        // getPassword returns a char array; it is turned into a String here, so the passphrase
        // sits as plain text in the result.
        result[4][1] = new String(storephraseField.getPassword());

        result[5][0] = "ssl.keyname";
        result[5][1] = keynameField.getText();

        result[6][0] = "ssl.keyphrase";
        result[6][1] = new String(keyphraseField.getPassword());

        return result;
    }


    /**
     * Setzt die Einstellungen aus einer Eigenschaftenliste.
     *
     * @param props
     */
    public void setFromProperties(Properties props) {
        // get values from props
        String remote = props.getProperty("rmi.allow");
        // getProperty returns null for a missing key; both flags are then parsed as false below.
        String usessl = props.getProperty("rmi.usessl");

        // A missing key gives setText(null), which clears the field, so the defaults typed in by
        // initComponents are replaced even when props has no value.
        registryField.setText(props.getProperty("rmi.registry"));
        keystoreField.setText(props.getProperty("ssl.keystore"));
        storephraseField.setText(props.getProperty("ssl.storephrase"));
        keynameField.setText(props.getProperty("ssl.keyname"));
        keyphraseField.setText(props.getProperty("ssl.keyphrase"));


        Boolean b = null;

        // Boolean.valueOf is true only for "true" in any letter case. For example, "TRUE" selects
        // restrictDo, while "yes", "" or null select restrictDont.
        b = Boolean.valueOf(usessl);
        restrictDo.setSelected(b.booleanValue());
        // Deselecting the selected button of a ButtonGroup does nothing by itself; the
        // setSelected(true) on the partner button is what actually changes the group's selection.
        restrictDont.setSelected(!b.booleanValue());
        b = Boolean.valueOf(remote);
        remoteAllow.setSelected(b.booleanValue());
        // A remoteDeny selection fires itemStateChanged and switches allowPanel to "empty";
        // remoteAllow starts selected, so reselecting it fires nothing, and allowPanel keeps
        // "use", its first card.
        remoteDeny.setSelected(!b.booleanValue());

    }


    //========================================
    // I n i t   G U I
    //========================================


    private void initComponents() {

        remotePanel = new JPanel();
	remoteAllow = new JRadioButton();
	remoteDeny = new JRadioButton();
	allowPanel = new JPanel();
	usePanel = new JPanel();
	registryPanel = new JPanel();
	registryField = new JTextField();
	restrictPanel = new JPanel();
	restrictDo = new JRadioButton();
	restrictDont = new JRadioButton();
	cardPanel = new JPanel();
	emptyCardPanel = new JPanel();
	sslPanel = new JPanel();
	keystorePanel = new JPanel();
	keystoreField = new JTextField();
	storephrasePanel = new JPanel();
	storephraseField = new JPasswordField();
	keynamePanel = new JPanel();
	keynameField = new JTextField();
	keyphrasePanel = new JPanel();
	keyphraseField = new JPasswordField();
	emptyAllowPanel = new JPanel();
	spacerPanel = new JPanel();
        GridBagConstraints constraints;

	// Nesting: this panel holds remotePanel (allow/deny row, then allowPanel); allowPanel's "use"
	// card holds registryPanel and restrictPanel; restrictPanel holds the SSL row and cardPanel,
	// whose "use" card is sslPanel.
	setLayout(new GridBagLayout());

	setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Einstellungen zum enfernten Zugriff"));
	remotePanel.setLayout(new GridBagLayout());

	remotePanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Entfernten Zugriff"));

	// Starts as allowed, to match allowPanel's first card "use"; setFromProperties can change it
	// afterwards.
	remoteAllow.setSelected(true);
	remoteAllow.setText("zulassen");
        remoteAllow.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);

	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 0;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.insets = new java.awt.Insets(5, 5, 5, 5);
	// The equal weightx of 50 on both buttons splits the extra width of the row evenly between
	// them.
	constraints.weightx = 50.0;

	remotePanel.add(remoteAllow, constraints);

	remoteDeny.setText("ablehnen");

	constraints = new GridBagConstraints();
	constraints.gridx = 1;
	constraints.gridy = 0;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.insets = new java.awt.Insets(5, 5, 5, 5);
	constraints.weightx = 50.0;

	remotePanel.add(remoteDeny, constraints);

	allowPanel.setLayout(new CardLayout());

	usePanel.setLayout(new GridBagLayout());

	registryPanel.setLayout(new GridBagLayout());

	registryPanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Registryhost"));
	registryField.setText("localhost");

	constraints = new GridBagConstraints();
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weightx = 10.0;

	registryPanel.add(registryField, constraints);


	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 1;
	constraints.gridwidth = 2;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.insets = new java.awt.Insets(0, 5, 5, 5);
	constraints.weightx = 1.0;

	usePanel.add(registryPanel, constraints);

	restrictPanel.setLayout(new GridBagLayout());

	restrictPanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Zugriffsschutz"));
	// Neither SSL button starts selected, so whichever one setFromProperties selects fires an
	// event and sets cardPanel's card.
	restrictDo.setSelected(false);
	restrictDo.setText("verwenden");
	restrictDo.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);

	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 0;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.insets = new java.awt.Insets(5, 5, 5, 5);
	constraints.weightx = 50.0;

	restrictPanel.add(restrictDo, constraints);

	restrictDont.setText("nicht verwenden");

	constraints = new GridBagConstraints();
	constraints.gridx = 1;
	constraints.gridy = 0;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.insets = new java.awt.Insets(5, 5, 5, 5);
	constraints.weightx = 50.0;

	restrictPanel.add(restrictDont, constraints);

	cardPanel.setLayout(new CardLayout());

	// "empty" is added first, so cardPanel shows the hidden SSL state until an event switches it.
	cardPanel.add(emptyCardPanel, "empty");

	sslPanel.setLayout(new GridBagLayout());

	keystorePanel.setLayout(new GridBagLayout());

	keystorePanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Schlüsselring"));
	// These default texts are overwritten by the constructor's call to setFromProperties.
	keystoreField.setText("data/sslkeys");

	constraints = new GridBagConstraints();
	constraints.fill = GridBagConstraints.BOTH;
	constraints.weightx = 10.0;

	keystorePanel.add(keystoreField, constraints);


	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 1;
	// gridwidth 2 spans both radio-button columns so the bordered field box is as wide as the
	// button row.
	constraints.gridwidth = 2;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.insets = new java.awt.Insets(0, 5, 5, 5);
	constraints.weightx = 10.0;

	sslPanel.add(keystorePanel, constraints);

	storephrasePanel.setLayout(new GridBagLayout());

	storephrasePanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Schlüsselringschlüssel"));
	storephraseField.setText("secret");

	constraints = new GridBagConstraints();
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weightx = 10.0;

	storephrasePanel.add(storephraseField, constraints);


	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 2;
	constraints.gridwidth = 2;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.insets = new java.awt.Insets(0, 5, 5, 5);

	sslPanel.add(storephrasePanel, constraints);

	keynamePanel.setLayout(new GridBagLayout());

	keynamePanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Aliasname"));
	keynameField.setText("ssltest");

	constraints = new GridBagConstraints();
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weightx = 10.0;

	keynamePanel.add(keynameField, constraints);


	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 3;
	constraints.gridwidth = 2;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.insets = new java.awt.Insets(0, 5, 5, 5);

	sslPanel.add(keynamePanel, constraints);

	keyphrasePanel.setLayout(new GridBagLayout());

	keyphrasePanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Aliasschlüsselschlüssel"));
	keyphraseField.setText("secret");

	constraints = new GridBagConstraints();
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weightx = 10.0;

	keyphrasePanel.add(keyphraseField, constraints);


	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 4;
	constraints.gridwidth = 2;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.insets = new java.awt.Insets(0, 5, 5, 5);

	sslPanel.add(keyphrasePanel, constraints);


	cardPanel.add(sslPanel, "use");


	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	// gridy stays RELATIVE, so cardPanel goes in the row below the SSL buttons in column 0,
	// spanning both columns.
	constraints.gridwidth = 2;
	constraints.fill = GridBagConstraints.HORIZONTAL;

	restrictPanel.add(cardPanel, constraints);


	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 2;
	constraints.gridwidth = 2;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.insets = new java.awt.Insets(0, 5, 5, 5);
	constraints.weightx = 10.0;

	usePanel.add(restrictPanel, constraints);


	// "use" is added first, so allowPanel shows the settings by default, in line with remoteAllow
	// starting selected.
	allowPanel.add(usePanel, "use");

	allowPanel.add(emptyAllowPanel, "empty");


	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridwidth = 2;
	constraints.fill = GridBagConstraints.HORIZONTAL;

	remotePanel.add(allowPanel, constraints);


	constraints = new GridBagConstraints();
	constraints.fill = GridBagConstraints.BOTH;
	constraints.insets = new java.awt.Insets(5, 5, 5, 5);
	constraints.weightx = 10.0;

	add(remotePanel, constraints);


	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.fill = GridBagConstraints.BOTH;
	// Only the spacer has weighty, so the whole vertical slack goes to it and remotePanel keeps
	// its preferred height.
	constraints.weighty = 10.0;

	add(spacerPanel, constraints);

    }


    /**
     * The  method is a callback, invoked by JRadioButtons as one
     * has changed it's status. Calls getters on the event source
     * to determine which one of the buttons has been pressed and
     * depending on the type swaps the views in the CardLayouts.
     *
     * @param itemEvent
     */
    public void itemStateChanged(ItemEvent itemEvent) {

        // A change in a ButtonGroup fires two events, one for the deselected button and one for
        // the selected one; both reach this method.
        Object source = itemEvent.getSource();

        if (source == remoteAllow || source == remoteDeny) {
            // Checks the state of the positive button instead of the event's state, so both events
            // of a change show the same card.
            if (remoteAllow.isSelected()) {
                ((CardLayout)allowPanel.getLayout()).show(allowPanel, "use");
            } else {
                ((CardLayout)allowPanel.getLayout()).show(allowPanel, "empty");
            }
        }

        // Separate if rather than else-if; a source matches only one of the two pairs, so at most
        // one layout is switched per event.
        if (source == restrictDo || source == restrictDont) {
            if (restrictDo.isSelected()) {
                ((CardLayout)cardPanel.getLayout()).show(cardPanel, "use");
            } else {
                ((CardLayout)cardPanel.getLayout()).show(cardPanel, "empty");
            }
        }

    }

}
