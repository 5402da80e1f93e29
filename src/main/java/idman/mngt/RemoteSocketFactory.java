/*
 * Supplies matching RMI server and client socket factories; Worker opens its local listening port
 * through the server one.
 */
package idman.mngt;

import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

public interface RemoteSocketFactory {

	public RMIServerSocketFactory createServerSocketFactory();
	
	public RMIClientSocketFactory createClientSocketFactory();
}
