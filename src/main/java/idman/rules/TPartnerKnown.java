/*
 * A rule condition that matches when the context holds a partner. It ignores the parameter and
 * does not check any certificate itself.
 */
package idman.rules;

import idman.mngt.Context;

/**
 * Bedingung, welche testet ob der TPartner bereits bekannt ist.
 */
public class TPartnerKnown implements Condition
{
    private String[] description = {"Trifft zu, wenn ein gültiges, selbstunterschriebenes oder ",
                                    "beglaubigtes Zertifikat für den Kommunikationspartner vorliegt.",
                                    "Ignoriert angegebenen Parameter."};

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
        if(ChainEvaluator.debug) System.out.println("tpartnerKnown");
        // Tests only whether a partner is present. DefaultCertificateListener puts a partner into
        // the context after a certificate passes its checks.
        if(context.getTPartner() != null)  return true;
        return false;
    }
}
