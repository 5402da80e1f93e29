/*
 * Remote handle for one server-side context, identified by the ObjID that getId returns.
 */
package idman.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ObjID;

public interface RemoteContext extends Remote {

	public ObjID getId() throws RemoteException;
}
