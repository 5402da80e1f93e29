/*
 * Answers WARN rules from the chain evaluator with a yes/no dialog. It lists the chain name, the
 * condition class and its description lines, and asks whether to abort. It returns true, meaning
 * continue, only when the user answers No.
 */
package idman.rules;

import idman.mngt.Context;

import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Fragt lediglich bei einer Warnung nach, ob Kette abgebrochen werden soll.
 */
public class SimpleChainEvaluationListener implements ChainEvaluationListener
{
    /**
     * The owner of the confirm dialog. When it is null, doWarning asks nothing and returns false.
     */
    protected JFrame frame = null;

    public SimpleChainEvaluationListener(JFrame frame)
    {
        this.frame = frame;
    }

    public SimpleChainEvaluationListener()
    {
        // Creating a JFrame can fail with InternalError where no display is usable. frame then
        // stays null.
        try
        {
            frame = new JFrame();
        }
        catch(InternalError ie) {}
    }

    /**
     * Liefert <true> wenn fortgefahren werden soll.
     */
    public boolean doWarning(String chainname, Condition cond, String id, byte[] content, Context context, String parameter)
    {
        // Returning false makes ChainEvaluator.evaluate stop the chain and return false.
        if(frame == null)
        {
            if(ChainEvaluator.debug) System.out.println("No frame for dialog. Unable to ask. Assuming false.");
            return false;
        }
        Vector message = new Vector();
        message.addElement("A warning has occured in chain " + chainname + ".");
        message.addElement("The following condition evaluated to true:");
        message.addElement(cond.getClass().getName());
        message.addElement("Description:");
        // The condition supplies its own description lines for the given parameter.
        String[] description = cond.getDescription(parameter);
        for(int i=0; i<description.length; i++) message.addElement(description[i]);
        message.addElement("--");
        message.addElement("Should the evaluation be aborted?");
        Object[] o = message.toArray();
        int result = JOptionPane.showConfirmDialog(frame, o, "Question", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Yes means abort. Closing the dialog also gives false, so the chain stops unless the user
        // explicitly answers No.
        return result == JOptionPane.NO_OPTION; // Nein = nicht abbrechen, also fortfahren
    }
}
