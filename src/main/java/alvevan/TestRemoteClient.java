/*
 * Acts as an RMI client of a remote management service. It looks up RemoteManagement in the
 * registry named by rmi.registry, has it create a context for port 6789 on that host, and
 * registers itself as that context's listener, so the service can call checkCertificate and
 * showWarning back. It then connects to the port returned by prepareConnection, has the service
 * sign a small XML document, and sends it with a 4-byte big-endian length prefix, the framing
 * TestLocalServer reads. After a key press it writes one last byte, closes the streams and the
 * socket, and removes the listener and the context.
 */
package alvevan;

import idman.mngt.RemoteSocketFactory;
import idman.rmi.RemoteContext;
import idman.rmi.RemoteContextListener;
import idman.rmi.RemoteManagement;
import idman.rmi.impl.RemoteSocketFactoryImpl;
import idman.util.Configuration;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.cert.X509Certificate;
import java.util.Properties;

public class TestRemoteClient
extends UnicastRemoteObject
implements RemoteContextListener
{
    public static void main(String[] args) 
        throws Exception
    {
        System.out.println(
            "Hint: Make sure that the TestLocalServer(6789) is running.");

        Properties settings = Configuration.getSettings();
        // Turns off SSL for RMI in the settings before they reach RemoteSocketFactoryImpl.
        settings.put("rmi.usessl","false");
        String app = "TestRemoteClient";
        String action = "remoteTest";
        String host = settings.getProperty("rmi.registry");
        String url = "//"+host+"/"+
            RemoteManagement.ID;

        RemoteSocketFactory rsf =
            new RemoteSocketFactoryImpl(settings);

        // The UnicastRemoteObject constructor exports the object here, so it can take callbacks
        // once it is passed to addRemoteContextListener.
        TestRemoteClient trc = new TestRemoteClient(rsf);

        RMIClientSocketFactory csf =
            rsf.createClientSocketFactory();

        RemoteManagement rm = (RemoteManagement)Naming.lookup(url);
        InetAddress ra = InetAddress.getByName(host);

        // The context targets the registry host itself, on port 6789.
        RemoteContext rc = rm.createRemoteContext(ra,6789,app,action);

        rm.addRemoteContextListener(trc,rc);

        // Connects to the port that prepareConnection returns, not to 6789, using the client
        // socket factory that rsf supplies.
        int rp = rm.prepareConnection(rc);
        Socket socket = csf.createSocket(host,rp);

        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();

        System.out.println("Connected.");

        byte[] dummydoc = "<dummydoc></dummydoc>".getBytes();
        byte[] signeddoc = 
            rm.signDocument(dummydoc,rc);
        System.err.println(new String(signeddoc));
        System.err.println("Signing completed.");

            // length prefix, big-endian
            byte[] lengthBytes = new byte[]{
                (byte)((signeddoc.length >> 24) & 0xFF),
                (byte)((signeddoc.length >> 16) & 0xFF),
                (byte)((signeddoc.length >>  8) & 0xFF),
                (byte)((signeddoc.length) & 0xFF)};
            System.out.println(signeddoc.length);
            System.out.write(signeddoc);
            // The prefix is sent big-endian, so a 300-byte document goes out as 0, 0, 1, 44, the
            // same order in which TestLocalServer rebuilds the length.
            os.write(lengthBytes);
            os.write(signeddoc);
            os.flush();


        System.out.println("Press a key to stop.");
        System.in.read();

        System.out.println("1 close input");
        // Writes the final byte that the server reads after the payload, before the streams are
        // closed.
        os.write(0);
        is.close();
        System.out.println("2 close output");
        os.close();
        System.out.println("3 close socket");
        socket.close();

        rm.removeRemoteContextListener(trc,rc);
        rm.destroyRemoteContext(rc);

        System.out.println("Done.");

        System.exit(0);
    }

    /**
     * Callback that prints the partner's certificate and answers 1 for every certificate.
     */
    public int checkCertificate(
        RemoteContext rc,X509Certificate cert)
    {
        System.out.println("Got certificate for Partner.");
        System.out.println(cert);
        System.out.println("Default: trust.");
        return 1;
    }

    /**
     * Prints every message and every numbered choice, then returns def unchanged. def must be a
     * valid index into choices, or printing the default throws.
     */
    public int showWarning(
        RemoteContext rc,String[] msg,String[] choices,
        int def)
    {
        System.out.println("Warning occured:");
        for(int i=0; i<msg.length; i++)
        {
            System.out.println(msg[i]);
        }

        System.out.println("Choices:");
        for(int i=0; i<choices.length; i++)
        {
            System.out.println("["+i+"] "+choices[i]);
        }
        System.out.println("Default: "+choices[def]);
        return def;
    }

    /**
     * Exports this object on an anonymous port (0) with the client and server socket factories
     * taken from rsf.
     */
    public TestRemoteClient(RemoteSocketFactory rsf)
        throws RemoteException
    {
        super(0,rsf.createClientSocketFactory(),
                  rsf.createServerSocketFactory());
    }
}
