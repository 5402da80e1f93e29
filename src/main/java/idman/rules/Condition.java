package idman.rules;

import idman.mngt.Context;

/**
 * Interface für Klassen, welche eine Bedingung der Regel darstellen.
 */
public interface Condition
{
    /**
     * Hilfeanzeige zur Erklärung der Bedingung, dient unter anderem der Anzeige
     * im Warn-Dialog.
     * @param parameter Betrachtung des Parameters, wird ignoriert, wenn <i>useParameter()</i>
     * false liefert.
     */
    public abstract String[] getDescription(String parameter);

    /**
     * verwendet diese Klasse den Parameter?
     */
    public abstract boolean useParameter();

    /**
     * Trifft die Bedingung zu?
     */
    public abstract boolean match(String id, byte[] content, Context context, String parameter);
}
