/*
 * Creates unencrypted listening sockets for RMI; the constructor's properties are discarded, so
 * only the port shapes the socket.
 */
package idman.sec;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Properties;

/**
 * Einfache server socket factory<br>
 * setzt properties nicht um
 * 
 *
 */
public class PlainServerSocketFactory implements RMIServerSocketFactory, Serializable
{
    public PlainServerSocketFactory(Properties p)
    {
        super();
    }

    /**
     * Binds on all local addresses at the given port.
     */
    public ServerSocket createServerSocket(int port) throws IOException
    {
    	return new ServerSocket(port);
    }
}
