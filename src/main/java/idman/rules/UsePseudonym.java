/*
 * Maps the context's role, and optionally its partner, to a rule type string read from
 * cfg/rules.properties. The file is reloaded when props is null or when its modification time
 * exceeds the value in lastread. Lookup tries "role.partner" first, then the plain role name, and
 * falls back to the UNDEFINED marker.
 */
package idman.rules;

import idman.mngt.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import psman.data.Role;
import psman.data.TPartner;

/**
 * Regelwerk: UsePseudonym
 *
 */
public abstract class UsePseudonym implements Condition
{

    /**
     * Compared with the file's modification time to decide on a reload.
     */
    private static long lastread=0L;


    /** Regelmengen-Properties */
    public static Properties props = null;

    /** Kennzeichen, dass Regelwerk ungeeignet */
    protected static final String UNDEFINED = "<<undefined>>";


    public static String getType(Context ctx)
    {
		initProps();

		TPartner partner = ctx.getTPartner();
		Role role = ctx.getRole();

		String rname = role.getName();
		String type = null;

		if (partner==null)
			type = props.getProperty(rname);
		else {
			String pname = partner.getName();
			// For role "buyer" and partner "shop" the key is "buyer.shop"; if that key is absent,
			// the plain role key "buyer" is tried.
			type = props.getProperty(rname + '.' + pname);
			if(type==null)
				type = props.getProperty(rname);
		}

		if (type==null)
			type = UNDEFINED;

		return type;
    }

    private static void initProps()
    {
		boolean reload = (props==null);

		File file = new File("cfg/rules.properties");

		// The modification time is checked only once props exist; a null props forces a read.
		if (!reload)
		{
			try { reload = file.lastModified() > lastread; }
			catch (Exception e)
			{
		   		System.err.println
		   		(
					"Exception in UsePseudonym::initProps "
					+ e.getMessage()
		    	);
		    	e.printStackTrace();
			}
		}

		if (reload)
		{
	    	try
	    	{
				// System properties serve as defaults, so a key missing from the file can still
				// resolve from them.
				props = new Properties(System.getProperties());
				FileInputStream in = new FileInputStream(file);
				try { props.load(in); }
				finally { in.close(); }
	    	}
		catch (Exception e)
		{
	    	System.err.println
	    	(
				"Exception in UsePseudonym::initProps " + e.getMessage()
	    	);
        	e.printStackTrace();
		}
    }
}
}
