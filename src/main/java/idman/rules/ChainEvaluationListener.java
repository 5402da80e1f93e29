package idman.rules;

import idman.mngt.Context;

/**
 * Interface zur Erstellung eines Dialoges
 * und Beantwortung der Frage, ob die Kettenauswertung
 * fortgesetzt werden soll (true), oder abgebrochen.
 */
public interface ChainEvaluationListener
{
    /**
     * Liefert <true> wenn fortgefahren werden soll.
     */
    public boolean doWarning(String chainname, Condition condition, String id, byte[] content, Context context, String parameter);
}
