/*
 * A rule condition that matches when the context's role name equals the rule parameter, ignoring
 * case. A null role or parameter never matches.
 */
package idman.rules;

import idman.mngt.Context;

import java.text.MessageFormat;

/**
 * Bedingung, welche das Zutreffen der Bedingung in einer bestimmten Rolle testet.
 */
public final class HasRole implements Condition
{
    private String[] description = {"Trifft zu, wenn die Kette für die Rolle \"{0}\" ausgewertet wird.",
    "Trifft bei davon abweichenden Rollen nicht zu.", "Vergleicht den Parameter mit der Rolle."};

    public String[] getDescription(String parameter)
    {
        // MessageFormat puts the parameter into {0}, so parameter "Admin" gives a first line
        // naming role "Admin".
        return new String[] {MessageFormat.format(description[0], new String[] {parameter}), description[1], description[2]};
    }

    public boolean useParameter()
    {
        return true;
    }

    public boolean match(String id, byte[] content, Context context, String parameter)
    {
        if(ChainEvaluator.debug) System.out.println("hasRole");
        // "admin" matches a role named "Admin", because equalsIgnoreCase is used.
        if(context.getRole() != null && parameter != null && parameter.equalsIgnoreCase(context.getRole().getName())) return true;
        return false;
    }
}
