package idman.rules;

import idman.mngt.Context;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Bedingung, welche testet ob eine grafische Nutzerschnittstelle vorhanden ist.
 * Ist kein Grafiksystem verwendbar, wird beim Holen des Toolkits ein Error
 * geworfen, welcher hier abgefangen wird.
 */
public final class HasToolKit implements Condition
{
    private String[] description = {"Trifft zu, wenn eine grafische Nutzerschnittstelle verwendbar ist.",
    "Ist nützlich, wenn die Aktion eine Nutzereingabe erwartet.", "Ignoriert den Parameter."};

    public String[] getDescription(String parameter)
    {
        return new String[] {description[0], description[1], description[2]};
    }

    public boolean useParameter()
    {
        return false;
    }

    public boolean match(String id, byte[] content, Context context, String parameter)
    {
        if(ChainEvaluator.debug) System.out.println("hasToolkit");
        try
        {
            Toolkit.getDefaultToolkit();
            // without a display, Java now answers headless instead of throwing
            if(GraphicsEnvironment.isHeadless()) return false;
        }
        catch(Error e)
        {
            return false;
        }
        return true;
    }
}
