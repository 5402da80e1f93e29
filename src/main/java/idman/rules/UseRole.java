/*
 * Matches when any pseudonym type stored for the context's role is named "role", read through the
 * DBI for the context. The partner, address, content and parameter play no part, and any exception
 * during the lookup yields false.
 */
package idman.rules;

import idman.dbi.Database;
import idman.mngt.Context;

import psman.data.PseudonymType;
import psman.data.Role;
import psman.dbi.DBI;

/**
 * Regelwerk: UseRole
 *
 */
public final class UseRole implements Condition
{
    private String[] description =
    {
		"Trifft zu, wenn in dieser Rolle stets das gleiche ",
		"(Rollen-)Pseudonym zu verwenden ist.",
		"Ignoriert angegebenen Parameter."
    };

    public UseRole()
    {
    }

    public String[] getDescription(String param)
    {
		return new String[]
		{
		    description[0],
		    description[1],
		    description[2]
		};
    }

    public boolean useParameter()
    {
        return false;
    }

    public boolean match(String address, byte[] content,
			 Context ctx, String param)
    {
        boolean result = false;
        if (ChainEvaluator.debug)
	    System.out.println("useRole");
        try
	    {
		DBI dbi = Database.getDBI(ctx);
		
		Role role = ctx.getRole();
		PseudonymType pta[] = dbi.selectPseudonymType(role);
		// Results are OR-accumulated over all types, so array order does not matter and an empty
		// array gives false.
		for (int i=0; i<pta.length; i++)
		    result |= pta[i].getName().equals("role");
	    }
        catch (Exception e)
	    { result = false; }
        return result;
    }
}
