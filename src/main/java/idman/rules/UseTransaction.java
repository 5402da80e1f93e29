/*
 * Reports whether a pseudonym type named "transaction" applies, looked up through the DBI for the
 * context. Without a partner, any type stored for the role may match; with a partner, only the
 * type stored for that role and partner counts. Exceptions give false, and the parameter is
 * ignored.
 */
package idman.rules;

import idman.dbi.Database;
import idman.mngt.Context;

import psman.data.PseudonymType;
import psman.data.Role;
import psman.data.TPartner;
import psman.dbi.DBI;

/**
 * Regelwerk: UseTransaction
 *
 */
public final class UseTransaction implements Condition
{
    private String description[] =
    {
		"Trifft zu, wenn in dieser Rolle und bei bekanntem Partner mit ",
		"diesem stets ein neues (Transaktions-)Pseudonym zu verwenden ist.",
		"Ignoriert angegebenen Parameter."
    };


    public UseTransaction()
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

		if (ChainEvaluator.debug) System.out.println("useTransaction");

        try
        {

		DBI dbi = Database.getDBI(ctx);

		PseudonymType pt = null;
		TPartner tp = ctx.getTPartner();
		Role role = ctx.getRole();
		
		// Returning here skips the pair lookup; with role types "relation" and "transaction" the
		// loop ends true.
		if(tp==null)
		{
		    PseudonymType pta[] = dbi.selectPseudonymType(role);
		    for (int i=0; i<pta.length; i++)
				result |= pta[i].getName().equals("transaction");
		    return result;
		}

		pt = dbi.selectPseudonymType(role, tp);
		// A null type for the pair yields false rather than throwing.
		result |= (pt==null) ? false : pt.getName().equals("transaction");
		
	}
	catch (Exception e)
	{
		result = false;
	}
	return result;
    }
}
