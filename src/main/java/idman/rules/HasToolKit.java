package idman.rules;

import idman.mngt.Context;

import java.awt.Toolkit;

/**
 * Bedingung, welche testet ob eine grafische Nutzerschnittstelle vorhanden ist.
 * Eine JVM ohne Grafiksystem (headless) wird vor dem Holen des Toolkits
 * erkannt; ein Error beim Holen des Toolkits wird hier abgefangen.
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
        // Since Java 1.4 a JVM without graphics system gets a headless toolkit instead of an Error.
        if(java.awt.GraphicsEnvironment.isHeadless()) return false;
        try
        {
            Toolkit.getDefaultToolkit();
        }
        catch(Error e)
        {
            return false;
        }
        return true;
    }
}
