/*
 * Runs a repeated client round against a local SSONET server on port 6789. Each round builds a new
 * management context with a certificate listener, an action name and an action configuration,
 * opens a client socket with it, and blocks until the connection state reaches 2. It then
 * registers the context with the peer's address and port, writes one byte, closes, and
 * unregisters. The class is its own ConnectionListener, so waitRunning can sleep on its monitor
 * and connectionStateChanged can wake it. main loads the settings and the database once, then runs
 * 100 rounds, each with a new instance and so a new LocalManagement.
 */
package alvevan;

import idman.dbi.Database;
import idman.mngt.Context;
import idman.mngt.Management;
import idman.mngt.impl.LocalManagement;
import idman.rules.DefaultCertificateListener;
import idman.util.Configuration;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.CertificateListener;
import org.ssonet.net.ConnectionListener;
import org.ssonet.net.SSONETContext;
import org.ssonet.net.impl.SSONETClientSocket;
import org.ssonet.util.Preload;

public class TestLocalClient
implements ConnectionListener
{
    public void negotiationRequestReceived(
        SSONETContext context,int negotiationType)
    {}

    public void connectionStateChanged(
        SSONETContext context,int currentState)
    {
        // Wakes any thread blocked in waitRunning on this object's monitor. That method reads the
        // state again itself after waking.
        if(currentState==2)
        {
            synchronized(this)
            {
                notifyAll();
            }
        }
    }

    /**
     * Blocks the caller until the context reports a state of 2 or higher. The state is checked
     * again under the same monitor that connectionStateChanged notifies under, so a change between
     * the loop test and the wait is not missed. The listener is removed afterwards, so later state
     * changes no longer reach this object.
     */
    public void waitRunning(SSONETContext context)
    {
        // now wait until the connection state has been
        // negotiated and established (or already closed again
        // by the server)
        context.addConnectionListener(this);
        while(context.getConnectionState()<2)
        {
            synchronized(this)
            {
                // checked again under the lock that
                // connectionStateChanged notifies under
                try{if(context.getConnectionState()<2)
                    this.wait();}
                catch(InterruptedException ie){}
            }
            Thread.yield();
        }
        context.removeConnectionListener(this);
    }

    /**
     * Answers false for every security goal and configuration.
     */
    public boolean decideSecurityGoal(int securityGoal,
        ActionConfiguration ownConfiguration,
        SSONETContext context)
    {
        return false;
    }

    protected Properties settings = null;
    protected Management manager = null;
    protected CertificateListener listener = null;

    protected final static String ROLE_NAME =
        "TestLocalClient";

    /**
     * Names the context after ROLE_NAME, attaches the shared certificate listener, sets the action
     * and sets its own action configuration. work casts the result back to Context, so this must
     * keep returning a management context.
     */
    public SSONETContext createContext()
    {
        Context result = manager.createContext(ROLE_NAME);

        result.addCertificateListener(listener);

        result.setAction("localTest");
        ActionConfiguration ac = new ActionConfiguration(
            3,3,3,3);

        result.setOwnActionConfiguration(ac);

        return result;
    }

    /**
     * Each instance gets its own LocalManagement over the given settings and its own
     * DefaultCertificateListener. createContext relies on both being set here.
     */
    public TestLocalClient(Properties settings)
    {
        this.settings = settings;
        manager = new LocalManagement(settings);
        listener = new DefaultCertificateListener();
    }

    /**
     * Runs one connection round. The elapsed time is printed in the finally block, so it appears
     * whether the round succeeds or throws.
     */
    public void work()
    {
        long start = System.currentTimeMillis();
        Context managed = null;
        Socket client = null;
        try
        {
            SSONETContext context = createContext();
            managed = (Context)context;
            client = new SSONETClientSocket(
                "localhost",6789,context);
            // Waits before touching the stream, so the context has reached state 2 or above.
            waitRunning(context);
            OutputStream os = client.getOutputStream();

            // The target address and port are only known from the connected socket, so
            // registration has to follow the connection.
            managed.setTargetAddress(client.getInetAddress());
            managed.setTargetPort(client.getPort());
            manager.registerContext(managed);

            os.write(0);
            os.close();
            client.close();
            manager.unregisterContext(managed);
        }
        catch(Exception e)
        {
            // Cleanup follows the normal path: close the socket if one was created, then
            // unregister the context.
            debug(e,"work");
            e.printStackTrace();
            try{if(client!=null)client.close();}
            catch(IOException ioe){}
            manager.unregisterContext(managed);
        }
        finally
        {
            long now = System.currentTimeMillis();
            System.out.println("work() finished within: "+
                (now - start)+" ms");
        }
    }

    /**
     * Preload runs while the settings and database are prepared. join waits for it, so the timed
     * rounds do not include that loading. The subject CN is set before the settings reach getDBI
     * and the managers.
     */
    public static void main(String[] ignore) 
        throws Exception
    {
        Preload p = new Preload();

        Properties settings = Configuration.getSettings();
        // set name 'Alice' in settings
        settings.setProperty(
            "mngt.certificate.subjectCN","Alice");
        Database.getDBI(settings);

        // all necessary classes should be loaded now ...
        p.join();
        System.out.println("All setup.");

        for(int count=1 ; count<=100 ; count++)
        {
            TestLocalClient client = new
                TestLocalClient(settings);
            client.work();
        }

        // Releases the database handle taken by getDBI before the process exits.
        Database.ungetDBI();
        // that's all
        System.exit(0);
    }

    /**
     * Prints only the method label and the exception message. Callers print the stack trace
     * themselves.
     */
    private static void debug(Exception ex,String arg)
    {
        System.out.println("TestLocalClient: "+arg);
        System.out.println("\t"+ex.getMessage());
    }
}
