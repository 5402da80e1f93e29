package idman.rmi.impl;

import com.sun.net.ssl.internal.ssl.Provider;

import idman.mngt.RemoteSocketFactory;
import idman.sec.PlainClientSocketFactory;
import idman.sec.PlainServerSocketFactory;
import idman.sec.TLSClientSocketFactory;
import idman.sec.TLSServerSocketFactory;

import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.security.Security;
import java.util.Properties;

/**
 * This is an implementation for generating socket server/client factories to
 * create connection based on the security goals (secure/insecure).
 *
 */
public class RemoteSocketFactoryImpl implements RemoteSocketFactory {

    protected Properties settings = new Properties();

    static {
	// Registers the JSSE provider once at class load, before any TLS factory from this class is
	// created.
	Security.addProvider(new Provider());
    }

    /**
     * Constructor for the remote socket factory that takes a set of security settings as
     * parameter.
     * This is required since we need the usessl general settings property to determine
     * what type of socket factory class to use.
     *
     * @param settings	The Property collection with the settings.
     */
    public RemoteSocketFactoryImpl(Properties settings)
    { this.settings = settings; }

    /**
     * This method creates a server (RMI) socket factory based on the requested
     * security settings.
     *
     * @return		The requested socket factory.
     */
    public RMIServerSocketFactory createServerSocketFactory()
    { String usessl = settings.getProperty("rmi.usessl", "true") ;

    // "rmi.usessl" defaults to "true", so TLS is used unless the setting says otherwise.
    // Boolean.valueOf accepts only "true" in any letter case, so a value like "yes" or "1" selects
    // plain sockets.
    if (Boolean.valueOf(usessl).booleanValue())
	{ return new TLSServerSocketFactory(settings) ; }
    else
	{ return new PlainServerSocketFactory(settings) ; }
    }

    /**
     * This method creates a client (RMI) socket factory based on the requested
     * security settings.
     *
     * @return		The requested socket factory.
     */
    public RMIClientSocketFactory createClientSocketFactory()
    { String usessl = settings.getProperty("rmi.usessl", "true") ;

    // Same rule as the server factory. Both ends should read the same value, since a TLS client
    // cannot talk to a plain server socket.
    if (Boolean.valueOf(usessl).booleanValue())
	{ return new TLSClientSocketFactory(settings) ; }
    else
	{ return new PlainClientSocketFactory(settings) ; }
    }
}
