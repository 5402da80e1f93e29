package idman.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class reads/writes the SSONET settings; the database
 * settings (properties starting with "dbi.") are stored in
 * the file 'cfg/dbi.properties'.
 */
public abstract class Configuration
{
    // do not print error messages or other information
    public static boolean debug = false;
    // the SSONET settings
    protected static Properties settings = null;

    /**
     * Init the SSONET settings by reading the settings from
     * the file 'cfg/dbi.properties'.
     */
    protected static void init()
    {
        try
        {
            settings = System.getProperties();
            FileInputStream fis = new FileInputStream(
                "cfg/dbi.properties");
            settings.load(fis);
            fis.close();
        }
        catch(IOException ioe)
        {
            if(debug)System.err.println(
                "WAR: Exception while reading database settings.");
        }
    }

    /**
     * Return the SSONET settings.
     *
     * @return the SSONET settings
     */
    public final static Properties getSettings()
    {
        if(settings==null)init();
        return settings;
    }

    /**
     * Set the settings for the SSONET framework but do not store
     * them in the configuration file.
     *
     * @param newSettings the new settings
     * @deprecated use setSettings(Properties, boolean)
     */
    public final static void setSettings(Properties newSettings)
    {
        setSettings(newSettings,false);
        if(debug)System.out.println(
            "Deprecated setSettings in:");
        if(debug)(new Throwable()).printStackTrace();
    }

    /**
     * Set the settings for the SSONET framework and, on demand,
     * store them in the configuration file.
     *
     * @param newSettings the new settings
     * @param writeFile whether to update (replace) the configuration
     *                  file with the new database settings
     */
    public final static void setSettings(
        Properties newSettings, boolean writeFile)
    {
        if(settings==null)init();
        Properties dbiProps = new Properties();
        // step 1 = copy all values to the old settings
        if(newSettings!=settings)
        {
            // iterate over the new settings
            for(Enumeration e=newSettings.propertyNames();
                e.hasMoreElements();)
            {
                String key = (String)e.nextElement();
                String val = newSettings.getProperty(key);
                settings.setProperty(key,val);
            }
        }
        // step 2 = collect the database settings
        // iterate over the new settings
        for(Enumeration e=newSettings.propertyNames();
            e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            if(key.startsWith("dbi."))
            {
                String val = newSettings.getProperty(key);
                dbiProps.setProperty(key,val);
            }
        }
        // step 3 = on demand update configuration file
        if(writeFile)
        {
            try
            {
                File f = new File("cfg");
                if(!f.exists())f.mkdir();
                FileOutputStream fos = new FileOutputStream(
                    "cfg"+File.separator+"dbi.properties");
                dbiProps.store(fos,"Generated");
                fos.close();
            }
            catch(IOException ioe)
            {
                System.err.println("Configuration: Exception while writing database settings.");
                ioe.printStackTrace();
            }
        }
    }
}
