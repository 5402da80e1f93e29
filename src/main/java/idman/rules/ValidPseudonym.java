/*
 * Matches only when the context already holds a pseudonym, an own test certificate, an own cipher
 * key and an own signature key. No database is consulted, and the parameter is ignored.
 */
package idman.rules;

import idman.mngt.Context;

/**
 * Regelwerk: ValidPseudonym
 *
 */
public final class ValidPseudonym implements Condition
{
    private String description[] =
    {
		"Trifft zu, wenn ein gültiges, eigenes Pseudonym ",
		"für die Verbindung eingetragen ist.",
		"Ignoriert angegebenen Parameter."
    };

    public ValidPseudonym()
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
		if (ChainEvaluator.debug) System.out.println("validPseudonym");

		boolean result = true;

	    // Each check is ANDed into result, so one missing item gives false, yet every getter is
	    // still called.
	    result &= ctx.getPseudonym() != null;
	    result &= ctx.getOwnTestCertificate()!=null;
	    result &= ctx.getOwnCiphKey()!=null;
	    result &= ctx.getOwnSigKey()!=null;

		return result;
    }
}
