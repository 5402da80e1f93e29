/*
 * Matches when the context names a partner and any pseudonym type stored for that partner is named
 * "relation", read through the DBI for the context. The role is not consulted. A missing partner
 * gives false, any exception during the lookup also gives false, and the parameter is ignored.
 */
package idman.rules;

import idman.dbi.Database;
import idman.mngt.Context;

import psman.data.PseudonymType;
import psman.data.TPartner;
import psman.dbi.DBI;

/**
 * Regelwerk: UseRelation
 *
 */
public final class UseRelation implements Condition
{
    private String description[] =
    {
		"Trifft zu, wenn bei bekanntem Partner f\u00fcr diesen ein ",
		"stets gleiches (Beziehungs-)Pseudonym zu verwenden ist.",
		"Ignoriert angegebenen Parameter."
    };

    public UseRelation()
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
		if (ChainEvaluator.debug)System.out.println("useRelation");

        try
        {
			DBI dbi = Database.getDBI(ctx);

			TPartner tp = ctx.getTPartner();
			
			if(tp!=null)
			{
			    // Types are selected by partner alone, and one matching entry among several is
			    // enough.
			    PseudonymType pta[] = dbi.selectPseudonymType(tp);
			    for (int i=0; i<pta.length; i++)
				    result |= pta[i].getName().equals("relation");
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
