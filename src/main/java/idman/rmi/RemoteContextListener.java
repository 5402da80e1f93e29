/*
 * Client callbacks the server uses to have a certificate judged or a warning answered with one of
 * several choices.
 */
package idman.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;

public interface RemoteContextListener extends Remote {

	public int checkCertificate(RemoteContext context, X509Certificate cert) throws RemoteException; 

	public int showWarning(RemoteContext rc, String[] msg, String[] items, int def) throws RemoteException;
}
