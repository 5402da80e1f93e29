/*
 * Matches only when the context names a partner and the single pseudonym type stored for that role
 * and partner is named "rolerelation", read through the DBI for the context. No partner, no stored
 * type or any exception during the lookup gives false, and the parameter is ignored.
 */
package idman.rules;

import idman.dbi.Database;
import idman.mngt.Context;

import psman.data.PseudonymType;
import psman.data.Role;
import psman.data.TPartner;
import psman.dbi.DBI;

/**
 * Regelwerk: UseRoleRelation
 *
 */
public final class UseRoleRelation implements Condition
{
    private String[] description =
    {
		"Trifft zu, wenn in dieser Rolle mit diesem Partner stets ",
		"das gleiche (Rollenbeziehungs-)Pseudonym zu verwenden ist.",
		"Ignoriert angegebenen Parameter."
    };

    public UseRoleRelation()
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
		if (ChainEvaluator.debug) System.out.println("useRolerelation");
        try
        {
			DBI dbi = Database.getDBI(ctx);

			PseudonymType pt = null;
			TPartner tp = ctx.getTPartner();
			Role role = ctx.getRole();

			// Unlike the personal and transaction checks, there is no fallback to the role's own
			// types when the partner is missing.
			if(tp!=null)
			{
				pt = dbi.selectPseudonymType(role, tp);
				result |= (pt==null) ? false : pt.getName().equals("rolerelation");
			}
			else result = false;
        }
		catch (Exception e)
		{
		    result = false;
		}
        return result;
    }
}
