/*
 * Reports whether the context's role, and its partner if one is set, calls for a pseudonym type
 * named "personal", read through the DBI obtained for the context. Any exception during the lookup
 * makes the result false, and the parameter, address and content are ignored.
 */
package idman.rules;

import idman.dbi.Database;
import idman.mngt.Context;

import psman.data.PseudonymType;
import psman.data.Role;
import psman.data.TPartner;
import psman.dbi.DBI;

/**
 * Regelwerk: UsePersonal
 *
 */
public final class UsePersonal implements Condition
{
    private String description[] =
    {
		"Trifft zu, wenn in dieser Rolle und bei bekanntem Partner ",
		"mit diesem ein Personenpseudonym zu verwenden ist.",
		"Ignoriert angegebenen Parameter."
    };

    public UsePersonal()
    {
    }

    public String[] getDescription(String param)
    {
        return new String[]
        {
            description[0], description[1], description[2]
        };
    }

    public boolean useParameter()
    {
        return false;
    }

    public boolean match(String address, byte[] content, Context ctx, String param)
    {
		boolean result = false;

		if (ChainEvaluator.debug) System.out.println("usePersonal");

        try
        {

		DBI dbi = Database.getDBI(ctx);

		PseudonymType pt = null;
		TPartner tp = ctx.getTPartner();
		Role role = ctx.getRole();
		
		// Without a partner, any type stored for the role that is named "personal" matches; role
		// types "role" and "personal" give true.
		if(tp==null)
		{
		    PseudonymType pta[] = dbi.selectPseudonymType(role);
		    for (int i=0; i<pta.length; i++)
				result |= pta[i].getName().equals("personal");
		    return result;
		}

		
		pt = dbi.selectPseudonymType(role, tp);
		// With a partner, only the one type stored for this role and partner counts, and a null
		// type means no match rather than an exception.
		result |= (pt==null) ? false : pt.getName().equals("personal");
		
        }
		catch (Exception e) { result = false; }
		return result;
    }
}
