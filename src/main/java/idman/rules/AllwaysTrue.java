/*
 * A rule condition that always matches. match ignores id, content, context and parameter and
 * returns true, so a chain rule that uses it always runs its action.
 */
package idman.rules;

import idman.mngt.Context;

/**
 * Bedingung, welche immer zutrifft.
 */
public final class AllwaysTrue implements Condition
{
    private String[] description = {"Diese Bedingung trifft immer zu.",
    "Die damit verbundene Aktion wird in jedem Fall ausgeführt.",
    "Ignoriert zusätzlichen Parameter."};

    public String[] getDescription(String parameter)
    {
        // Builds a new array on each call, so a caller that changes the returned array does not
        // change the description field.
        return new String[] {description[0], description[1], description[2]};
    }

    public boolean useParameter()
    {
        return false;
    }

    public boolean match(String id, byte[] content, Context context, String parameter)
    {
        if(ChainEvaluator.debug) System.out.println("allwaysTrue");
        return true;
    }
}
