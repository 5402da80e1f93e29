/*
 * Creates unencrypted client sockets for RMI; the settings passed to the constructor are neither
 * stored nor used.
 */
package idman.sec;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.util.Properties;

/**
 * Einfache client socket factory<br>
 * setzt properties nicht um
 * 
 *
 */
public class PlainClientSocketFactory implements RMIClientSocketFactory, Serializable
{
    public PlainClientSocketFactory(Properties settings) {
        super();
    }

    /**
     * Connects directly to the given host and port, so connection failures surface as IOException.
     */
    public Socket createSocket(String host, int port) throws IOException 
    {
        return new Socket(host, port);
    }
}
