/*
 * Builds TLS client sockets for RMI from a JKS keystore that supplies both the client's own key
 * for authentication and the certificates it accepts from servers. The keystore name and its two
 * passphrases come from the settings given to the constructor, and the SSL context is rebuilt on
 * each createSocket call.
 */
package idman.sec;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS/SSL socket factory<br>
 * Daten werden verschlüsselt übertragen und eine Client-Authentisierung mittels
 * zertifikaten durchgeführt <br>
 * Properties: ssl.keystore,ssl.keyphrase,ssl.storephrase
 * 
 *
 */
public class TLSClientSocketFactory implements RMIClientSocketFactory, Serializable
{
    /**
     * Starts as the system properties but is replaced by the constructor argument.
     */
    Properties p = System.getProperties();

    public TLSClientSocketFactory(Properties settings) {
        super();
        this.p = settings;
    }

    public Socket createSocket(String host, int port) throws IOException 
    {
        // A missing ssl.keyphrase or ssl.storephrase makes getProperty return null, so this throws
        // before any keystore work.
        char keyPhrase[] = p.getProperty("ssl.keyphrase").toCharArray();
        char storePhrase[] = p.getProperty("ssl.storephrase").toCharArray();
        String storeName = p.getProperty("ssl.keystore");
        
        SSLSocketFactory sf = null;

        try 
        {
	        KeyStore ks  = KeyStore.getInstance("JKS");
	        // The keystore is read as a classpath resource relative to this class, not as a file
	        // path.
	        ks.load(getClass().getResourceAsStream(storeName), storePhrase);
	        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
	        kmf.init(ks, keyPhrase);
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
	        // The same keystore acts as trust store, so a server is accepted only if its
	        // certificate chains to an entry held there.
	        tmf.init(ks);
	        SSLContext ctx = SSLContext.getInstance("TLS");
	        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	        sf = ctx.getSocketFactory();
		} 
        catch (IOException ioe) 
		{
        	// IOExceptions pass through unchanged; any other setup exception is rewrapped as an
        	// IOException carrying only its message, as the interface signature requires.
        	throw ioe;
		} 
        catch (Exception e) 
		{
        	throw new IOException(e.getMessage());
		}
        
        return sf.createSocket(host,port);
    }
}
