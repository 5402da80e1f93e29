/*
 * JUnit checks for the keystore settings and the socket factories in this package, driven by the
 * properties from Configuration.getSettings. One test builds a TLS server socket factory from the
 * configured keystore. The other opens a server socket on port 3000, plain or TLS depending on
 * rmi.usessl, sends a fixed message from a client socket, and lets a background thread read and
 * print it. Both tests return early when RMI is disabled, and the keystore test also returns early
 * when SSL is off.
 */
package idman.sec;

import com.sun.net.ssl.internal.ssl.Provider;

import idman.util.Configuration;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * TestKeystore
 * 
 *
 */
public class TestKeystore extends TestCase
{
    protected Properties p;

    public TestKeystore(String name) 
    {
        super(name);
    }

    public void setUp()
    {
        p = Configuration.getSettings();
        // Registers the JSSE provider before each test; adding a provider that is already
        // installed has no effect.
        Security.addProvider( new Provider());
    }

    public void tearDown() 
    {
    }

    public void test1_Keystore() throws Exception 
    {
        // Boolean.valueOf gives false for a missing or non-"true" value, so absent settings skip
        // the test.
        boolean rmiAllowed = Boolean.valueOf(p.getProperty("rmi.allow")).booleanValue();
        boolean useSSL = Boolean.valueOf(p.getProperty("rmi.usessl")).booleanValue();

        if (!rmiAllowed || !useSSL)
            return;
        char keyPhrase[] = p.getProperty("ssl.keyphrase").toCharArray();
		char storePhrase[] = p.getProperty("ssl.storephrase").toCharArray();
		String storeName = p.getProperty("ssl.keystore");
		
		SSLServerSocketFactory ssf = null;
		boolean created;
		try 
		{
		    KeyStore ks  = KeyStore.getInstance("JKS");
		    // Repeats the keystore, key manager, trust manager and context steps of
		    // TLSServerSocketFactory without opening a socket.
		    ks.load(getClass().getResourceAsStream(storeName),storePhrase);
		    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		    kmf.init(ks, keyPhrase);
		    TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		    tmf.init(ks);
		    SSLContext ctx = SSLContext.getInstance("TLS");
		    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		    ssf = ctx.getServerSocketFactory() ;
		    created = ssf != null;
		}
		catch (Exception e) {
		    throw e;
		}
		Assert.assertTrue(created);
    }

    public void test2_Connect() throws Exception 
    {
        boolean rmiAllowed = Boolean.valueOf(p.getProperty("rmi.allow")).booleanValue();
        boolean useSSL = Boolean.valueOf(p.getProperty("rmi.usessl")).booleanValue();

        if (!rmiAllowed)
            return;

        // The server is bound before the thread and the client start, so the client's connect
        // finds a listener on port 3000.
        final ServerSocket serv = useSSL ? new TLSServerSocketFactory(p).createServerSocket(3000)
        				     : new PlainServerSocketFactory(p).createServerSocket(3000);

        // The same array is sent by the client and overwritten by the server's read, so a complete
        // read prints the identical text.
        final byte[] b = "Thread okay.\n".getBytes();

        new Thread()
			{
				public void run() 
				{
					try
					{
					    Socket conn = serv.accept();
						// The listener is closed after one connection, which frees port 3000 while
						// the accepted connection stays open.
						serv.close();
						InputStream is = conn.getInputStream();
						// A single read must fill the 13-byte buffer; a shorter read throws, and
						// the catch below only prints the exception.
						int len = is.read(b);
						if (len != b.length)
							throw new Exception("Nicht alle Bytes gelesen!");
						System.out.write(b);
						conn.close();
					}
					catch (Exception e)
					{
						System.out.println("Exception in Thread: "+e);
					}
				}
			}
		.start();
		
		// The client uses the factory that matches the server, because a plain socket cannot
		// complete a handshake with the TLS listener.
		Socket sock = useSSL ? new TLSClientSocketFactory(p).createSocket("localhost", 3000)
						 : new PlainClientSocketFactory(p).createSocket("localhost", 3000);
		OutputStream os = sock.getOutputStream();
		os.write(b);
		
		sock.close();
    }

    public static Test suite() {
		return new TestSuite(TestKeystore.class);
    }
}
