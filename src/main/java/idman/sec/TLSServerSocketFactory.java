/*
 * Builds TLS listening sockets for RMI from a JKS keystore read as a class resource. The keystore
 * supplies both the server's own key and the certificates accepted from clients. Its name and
 * passphrases come from the constructor's settings, and each createServerSocket call rebuilds the
 * SSL context and returns a socket that demands client certificates.
 */
package idman.sec;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS/SSL server socket factory<br>
 * Daten werden verschlüsselt übertragen und eine Client-Authentisierung mittels
 * zertifikaten durchgeführt <br>
 * Properties : ssl.keystore,ssl.keyphrase,ssl.storephrase
 * 
 *
 */
public class TLSServerSocketFactory implements RMIServerSocketFactory, Serializable
{
    Properties p = System.getProperties();

    public TLSServerSocketFactory(Properties settings)
    {
        super();
        this.p = settings;
    }

    public ServerSocket createServerSocket(int port) throws IOException
    {
        // The passphrases and keystore name are read on every call, so changes to the settings
        // object take effect on the next socket.
        char keyPhrase[] = p.getProperty("ssl.keyphrase").toCharArray();
        char storePhrase[] = p.getProperty("ssl.storephrase").toCharArray();
        String storeName = p.getProperty("ssl.keystore");
        SSLServerSocketFactory ssf = null;
        try
	    {
	        KeyStore ks  = KeyStore.getInstance("JKS");
	        ks.load(getClass().getResourceAsStream(storeName),storePhrase);
	        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
	        kmf.init(ks, keyPhrase);

	        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
	        // Because the same keystore is trusted, a client is accepted only with a certificate
	        // that chains to one held there.
	        tmf.init(ks);

	        SSLContext ctx = SSLContext.getInstance("TLS");
	        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

	        ssf = ctx.getServerSocketFactory() ;
	    }
        catch (Exception e) { e.printStackTrace(); }
        SSLServerSocket ss = (SSLServerSocket) ssf.createServerSocket(port);
        // With required client authentication, the handshake fails when a client presents no
        // certificate.
        ss.setNeedClientAuth(true);
        return  ss;
    }

}
