/*
 * A rule condition that matches when the context's partner has, among its stored types, the type
 * named "Identitätstreuhänder". It ignores the parameter. No partner, or any database error, gives
 * false.
 */
package idman.rules;

import idman.dbi.Database;
import idman.mngt.Context;

import psman.data.TPartner;
import psman.data.Type;
import psman.dbi.DBI;

/**
 * Bedingung, welche testet ob der Identitätstreuhänder vorliegt.
 */
public class IsIdentityAuthority implements Condition
{
    private String[] description = {"Trifft zu, wenn sich der Kommunikationspartner als ",
    "Identitätstreuhänder ausgewiesen hat.", "Ignoriert angegebenen Parameter."};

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
        if(ChainEvaluator.debug) System.out.println("isIdentityAuthority");
        try
        {
            TPartner partner = context.getTPartner();
            // Without a partner there are no types to compare, so the condition does not match.
            if(partner != null)
            {
                DBI dbi = Database.getDBI(context);
                // Compares each of the partner's stored types with the stored
                // "Identitätstreuhänder" type, using equals.
                Type[] ptype = dbi.selectType(partner); // vom Partner ermittelte Typen
                Type itype = dbi.selectType("Identitätstreuhänder"); // Als Identitätstreuhänder bekannt
                // Vergleichen
                for(int i=0; i<ptype.length; i++) if(itype.equals(ptype[i])) return true;
            }
        }
        catch(Exception e)
        {
        }
        // Also reached when an exception is swallowed above, for example when the named type is
        // missing and itype is null.
        return false;
    }
}
