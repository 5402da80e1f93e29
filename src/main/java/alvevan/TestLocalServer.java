/*
 * Accepts SSONET connections on port 6789 on a daemon thread. For each client it waits until the
 * connection state reaches 2 and registers the context with the client's address and port. It then
 * reads a 4-byte big-endian length and that many bytes, echoes them to standard output, reads one
 * more byte, closes, and unregisters. The class passes itself to the server socket as its
 * SSONETContextFactory and is its own ConnectionListener, so waitRunning can block on its monitor
 * until connectionStateChanged wakes it. start must run before any client is accepted, because it
 * creates the socket the run loop uses.
 */
package alvevan;

import idman.dbi.Database;
import idman.mngt.Context;
import idman.mngt.Management;
import idman.mngt.impl.LocalManagement;
import idman.rules.ChainEvaluator;
import idman.rules.DefaultCertificateListener;
import idman.util.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.CertificateListener;
import org.ssonet.net.ConnectionListener;
import org.ssonet.net.SSONETContext;
import org.ssonet.net.SSONETContextFactory;
import org.ssonet.net.impl.SSONETServerClientSocket;
import org.ssonet.net.impl.SSONETServerSocket;
import org.ssonet.util.Preload;

public class TestLocalServer
implements Runnable, SSONETContextFactory,
ConnectionListener
{
    public void negotiationRequestReceived(
        SSONETContext context,int negotiationType)
    {}

    public void connectionStateChanged(
        SSONETContext context,int currentState)
    {
        if(currentState==2)
        {
            synchronized(this)
            {
                notifyAll();
            }
        }
    }

    public void waitRunning(SSONETContext context)
    {
        // now wait until the connection state has been
        // negotiated and established (or already closed again
        // by a quick client)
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
        "TestLocalServer";
    protected Thread runner = null;
    protected ServerSocket server = null;

    /**
     * Builds a context for an accepted connection. It attaches the certificate listener, runs
     * ChainEvaluator.evaluate on the context with the given name and null arguments, then sets its
     * own action configuration. Unlike the client, it sets no action name.
     */
    public SSONETContext createContext()
    {
        Context result = manager.createContext(ROLE_NAME);

        result.addCertificateListener(listener);
        ChainEvaluator.evaluate(
            "Pseudonymverwaltung",null,null,
            null,result);
        
        ActionConfiguration ac = new ActionConfiguration(
            3,3,3,3);

        result.setOwnActionConfiguration(ac);
        return result;
    }

    public TestLocalServer(Properties settings)
    {
        this.settings = settings;
        manager = new LocalManagement(settings);
        listener = new DefaultCertificateListener();
        // The runner is created here but only started by start, after the server socket exists.
        runner = new Thread(this);
    }

    /**
     * Loops for the life of the process, one client per iteration. An exception ends only the
     * current iteration. The finally block prints the total time and the time since accept.
     */
    public void run()
    {
        while(true)
        {
            long start = System.currentTimeMillis();
            // acc starts equal to start, so the "after accept" figure is still defined when accept
            // throws.
            long acc = start;
            Context managed = null;
            Socket client = null;
            try
            {
                client = server.accept();
                acc = System.currentTimeMillis();
                // The cast relies on accept returning an SSONETServerClientSocket, which carries
                // the connection's context.
                SSONETContext context =
                    ((SSONETServerClientSocket)client).
                        getContext();
                managed = (Context)context;
                waitRunning(context);
                InputStream is = client.getInputStream();
                OutputStream os = client.getOutputStream();
                managed.setTargetAddress(
                    client.getInetAddress());
                managed.setTargetPort(client.getPort());
                manager.registerContext(managed);
                System.out.println(
                    "Connection established. Context "+
                    "registered. Waiting for client.");
                // Builds len big-endian from up to four bytes. For example, bytes 0, 0, 1, 44 give
                // ((0*256+0)*256+1)*256+44 = 300. A read of -1 at end of stream is skipped rather
                // than shifted in.
                int i,c,len;
                i=c=len=0;
                // read the next 4 bytes
                
                i = is.read();
                if(i!=-1)len = (len << 8) + i;
                i = is.read();
                if(i!=-1)len = (len << 8) + i;
                i = is.read();
                if(i!=-1)len = (len << 8) + i;
                i = is.read();
                if(i!=-1)len = (len << 8) + i;
                System.out.println(len);
                // Four bytes whose first byte has the top bit set, such as 0x80, shift into a
                // negative int, which is rejected here.
                if(len<0)throw new IOException(
                    "Invalid length: "+len);
                // read the rest of the input
                ByteArrayOutputStream buf =
                    new ByteArrayOutputStream();
                // The chunk is at most 8192 bytes, so a large announced length is not allocated up
                // front. For len 0 the chunk is empty and the loop below does not run.
                byte[] chunk = new byte[Math.min(len,8192)];
                int remaining = len;
                // Each read asks for no more than the remaining count, so bytes beyond the
                // announced length stay in the stream for the final read. The loop also stops if
                // the peer closes early. For len 300, reads go into a 300-byte chunk until
                // remaining reaches 0.
                while(remaining>0 && -1!=
                    (c=is.read(chunk,0,
                        Math.min(chunk.length,remaining))))
                {
                    System.out.println(c);
                    buf.write(chunk,0,c);
                    remaining-=c;
                }
                System.out.write(buf.toByteArray());

                // read last byte for synchronising
                is.read();
                os.close();
                client.close();
                manager.unregisterContext(managed);
            }
            catch(Exception e)
            {
                // Closes the socket if accept returned one, then unregisters the context as the
                // normal path does.
                debug(e,"run");
                e.printStackTrace();
                try{if(client!=null)client.close();}
                catch(IOException ioe){}
                manager.unregisterContext(managed);
            }
            finally
            {
                long now = System.currentTimeMillis();
                System.out.println("all: "+(now-start)+
                    " ms");
                System.out.println("after accept: "+
                    (now-acc)+" ms");
            }
        }
    }

    /**
     * Prepares settings and the database the same way the client does, then starts the server and
     * blocks until one byte arrives on standard input. The runner is a daemon thread, so
     * System.exit after ungetDBI ends it wherever it is in its loop.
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

        TestLocalServer server = new
            TestLocalServer(settings);
        server.start();
        System.out.println("Press a key to stop.");
        System.in.read();

        Database.ungetDBI();
        // that's all
        System.exit(0);
    }

    private static void debug(Exception ex,String arg)
    {
        System.out.println("TestLocalServer: "+arg);
        System.out.println("\t"+ex.getMessage());
    }

    /**
     * Creates the listening socket before starting the runner, because run calls accept on it
     * straight away. If the socket cannot be created, the exception is only printed and the runner
     * is never started.
     */
    public void start()
    {
        System.out.println("Starting server for: SSONET: 6789");
        try
        {
            server = new SSONETServerSocket(6789,this);
            runner.setDaemon(true);
            runner.start();
            manager.setStatus("Ready.");
        }
        catch(Exception e){debug(e,"start");}
    }
}
