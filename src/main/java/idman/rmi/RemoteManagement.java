/*
 * Remote entry point for clients, who use it in three stages. First a client creates a context for
 * a target host, port, application and action. With that context it may prepare a connection and
 * register listeners, then sign or verify XML documents or fetch received data. Finally it
 * destroys the context. Every operation after creation names its context by the RemoteContext
 * handle that createRemoteContext returned.
 */
package idman.rmi;

import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteManagement extends Remote {

	public static final String ID = "RemoteManagement";

	public RemoteContext createRemoteContext(InetAddress host, int port, String application, String action) throws RemoteException;
	
	public int prepareConnection(RemoteContext remote) throws RemoteException;

	public void destroyRemoteContext(RemoteContext remote) throws RemoteException;

	public byte[][] requestData(String host, String [] recipient, String [] purpose, String forwarder, RemoteContext remote) throws RemoteException;	

	/**
	 * Throws a RuntimeException when parsing, signing or serialising fails.
	 */
	public byte[] signDocument(byte[] document, RemoteContext remote) throws RemoteException;

	public byte[][] verifyDocument(byte[] document, RemoteContext remote) throws RemoteException;

	public void addRemoteContextListener(RemoteContextListener listener, RemoteContext remote) throws RemoteException;

	public void removeRemoteContextListener(RemoteContextListener listener, RemoteContext remote) throws RemoteException;
}
