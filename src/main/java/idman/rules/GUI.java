/*
 * Asks the user, in a modal dialog, how anonymous the role should be, then obtains a pseudonym of
 * that type from PseudonymProvider. With a partner in the context it offers five types, without
 * one only the three that need no partner. If the save box is ticked and the dialog was not
 * closed, it stores the choice for the role, or for the role and partner, by insert or update. Its
 * parameter types match the (String, String, Context) signature that ChainEvaluator.perform looks
 * up by reflection.
 */
package idman.rules;

import idman.dbi.Database;
import idman.mngt.Context;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import psman.data.PseudonymType;
import psman.data.Role;
import psman.data.TPartner;
import psman.dbi.DBI;

/**
 * Dialoge zur Auswahl des Pseudonymtyps.
 */
public class GUI
{
    /**
     * Lässt den Benutzer ein Pseudonym für die nutzende Rolle
     * und für den Partner (falls tpartner nicht null) auswählen.
     * Wenn gewünscht, wird ein entsprechender Eintrag in der Datenbank erstellt.
     */
    public static void getClientPseudonym(String id, String content, Context context)
    {
        // Nutzerinformation vorbereiten
        String roleName = context.getRole().getName();
        // Mit Partnername
        if(context.getTPartner() != null)
        {
            // This branch runs only when a partner is present, so getName is never called on null
            // here.
            String partnerName = context.getTPartner().getName();
            String[] msg = {"Bitte bestimmen Sie den Grad ihrer Pseudonymität in der Rolle",
            ">>" + roleName + "<< für die Verbindung zu: >>" + partnerName + "<<", " ",
            "Folgende Möglichkeiten mit nach unten zunehmender Anonymität stehen zur Auswahl:", " ",
            "Personenpseudonym - immer gleiches Pseudonym",
            "Beziehungspseudonym - je Partner gleiches Pseudonym",
            "Rollenpseudonym - in dieser Rolle gleiches Pseudonym",
            "Rollenbeziehungspseudonym - in dieser Rolle mit diesem Partner, gleiches Pseudonym",
            "Transaktionspseudonym - immer anderes Pseudonym", " "};
            // The option order must match the switch cases and the names array below. Index i
            // means the same type in all three places.
            String[] options = {"Personenpseudonym", "Beziehungspseudonym", "Rollenpseudonym",
            "Rollenbez.pseudonym", "Transaktionspseudonym"};
            // The box is read after the dialog closes, to decide whether to save the choice.
            JCheckBox box = new JCheckBox("Zur späteren Verwendung speichern.");
            JPanel pane = new JPanel(new GridLayout(0, 1));
            for(int i=0; i<msg.length; i++)
            {
                pane.add(new JLabel(msg[i]));
            }
            pane.add(box);
            // Wahl
            int i = JOptionPane.showOptionDialog(null, pane, "Pseudonymtyp?", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[4]);
            // showOptionDialog returns the chosen index, or -1 when the dialog is closed. -1
            // matches no case, so no pseudonym is fetched.
            switch(i)
            {
                case 0: PseudonymProvider.getPersonalPseudonym(id, content, context);
                break;
                case 1: PseudonymProvider.getRelationPseudonym(id, content, context);
                break;
                case 2: PseudonymProvider.getRolePseudonym(id, content, context);
                break;
                case 3: PseudonymProvider.getRoleRelationPseudonym(id, content, context);
                break;
                case 4: PseudonymProvider.getTransactionPseudonym(id, content, context);
                break;
            }
            // Eintrag in Datenbank vornehmen (nicht, wenn der Dialog geschlossen wurde)
            if(box.isSelected() && i >= 0)
            {
                try
                {
                    // Parallels options, for example choice 3 "Rollenbez.pseudonym" becomes
                    // "rolerelation". The i >= 0 check above keeps -1 from indexing this array.
                    String[] arr = {"personal","relation","role","rolerelation","transaction"};
                    String ptname = arr[i];
                    DBI dbi = Database.getDBI(context);
                    PseudonymType pt = dbi.selectPseudonymType(ptname);
                    TPartner tp = context.getTPartner();
                    Role role = context.getRole();
                    PseudonymType ptt = null;
                    // Looks up an existing setting for this role and partner pair. This decides
                    // between insert and update, so each pair keeps one stored type.
                    ptt = dbi.selectPseudonymType(role, tp);
                    if(ptt == null)
                    {
                        dbi.insert(role, tp, pt);
                    }
                    else
                    {
                        dbi.update(role, tp, pt);
                    }
                }
                catch(Exception e)
                {
                    // Storage errors are only printed. The pseudonym was already requested above.
                    e.printStackTrace();
                }
            }
        }
        else // Ohne Partnername
        {
            // Without a partner, the relation and role-relation types are left out of the text and
            // the choices.
            String[] msg = {"Bitte bestimmen Sie den Grad ihrer Pseudonymität in der Rolle",
            ">>" + roleName + "<<", " ",
            "Folgende Möglichkeiten mit nach unten zunehmender Anonymität stehen zur Auswahl:", " ",
            "Personenpseudonym - immer gleiches Pseudonym",
            "Rollenpseudonym - in dieser Rolle gleiches Pseudonym",
            "Transaktionspseudonym - immer anderes Pseudonym", " "};
            // The default button is options[2], the transaction type, as options[4] is in the
            // partner branch.
            String[] options = {"Personenpseudonym", "Rollenpseudonym", "Transaktionspseudonym"};
            JCheckBox box = new JCheckBox("Zur späteren Verwendung speichern.");
            JPanel pane = new JPanel(new GridLayout(0, 1));
            for(int i=0; i<msg.length; i++)
            {
                pane.add(new JLabel(msg[i]));
            }
            pane.add(box);
            // Wahl
            int i = JOptionPane.showOptionDialog(null, pane, "Pseudonymtyp?", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
            // Indices differ from the partner branch: here 1 is the role type and 2 the
            // transaction type.
            switch(i)
            {
                case 0: PseudonymProvider.getPersonalPseudonym(id, content, context);
                break;
                case 1: PseudonymProvider.getRolePseudonym(id, content, context);
                break;
                case 2: PseudonymProvider.getTransactionPseudonym(id, content, context);
                break;
            }
            // Eintrag in Datenbank vornehmen (nicht, wenn der Dialog geschlossen wurde)
            if(box.isSelected() && i >= 0)
            {
                try
                {
                    // Must keep the same order as the three options above.
                    String[] arr = {"personal","role","transaction"};
                    String ptname = arr[i];
                    DBI dbi = Database.getDBI(context);
                    PseudonymType pt = dbi.selectPseudonymType(ptname);
                    Role role = context.getRole();
                    PseudonymType ptt = null;
                    // A null partner stores the setting for the role alone.
                    ptt = dbi.selectPseudonymType(role, null);
                    if(ptt == null)
                    {
                        dbi.insert(role, null, pt);
                    }
                    else
                    {
                        dbi.update(role, null, pt);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
