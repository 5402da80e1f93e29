/*
 * Relays bytes in both directions between one locally accepted socket and a remote socket. The
 * object itself is the Runnable, and run branches on which thread executes it. The runner thread
 * accepts once on `serv`, waits in waitRunning, registers the context, starts `toremote` and
 * `fromremote` on this same object, joins both, then unregisters and sets `stop`. The `toremote`
 * thread copies local input to the remote socket and flushes after each chunk; `fromremote` copies
 * the other way. Each copy loop ends on end of stream or once `stop` is true.
 */
package idman.rmi.impl;

import idman.mngt.Context;
import idman.mngt.RemoteSocketFactory;
import idman.mngt.Worker;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.SSONETContext;

public class WorkerImpl extends Worker {

    protected RemoteManagementImpl management = null ;

    static boolean debug = false ;
	
    public WorkerImpl(RemoteManagementImpl management, RemoteSocketFactory factory, Context context)
    {
		super(factory, context) ;
		this.management = management ;
    }

    public void run()
    {  	
		Thread me = Thread.currentThread() ;
		
		// The threads are told apart by identity, so `runner`, `toremote` and `fromremote` must be
		// assigned before their threads start.
		if (me ==  runner)
		{
		    try
		    { // wait for connection
				localSock = serv.accept() ;
				// The listener is closed after the first connection, so each worker serves exactly
				// one local client.
				serv.close() ;
				waitRunning(context) ;
				
				serv = null ;
				if (!stop)
				{
				    // Registration happens only after the connection exists and `stop` is false,
				    // and it is undone only after both relay threads end.
				    management.registerContext(context) ;
				    
				    // start data transfer threads
				    toremote = new Thread(this) ;
				    fromremote = new Thread(this) ;
				    
				    toremote.start() ;
				    fromremote.start() ;
				    
				    try { toremote.join() ; }
				    catch (InterruptedException ie) {}
				    System.out.println("Worker: runner: 1") ;
				    try { fromremote.join() ; }
				    catch (InterruptedException ie) {}
				    System.out.println("Worker: runner: 2") ;
				    
				    // shutdown
				    management.unregisterContext(context) ;
				    stop = true ;
				}
				
				if (debug) {
				    System.out.println("Worker: runner: done") ;
				}
		    }
		    catch (Exception e)
		    { System.out.println("Worker: runner: " + e.getMessage()) ;
		      e.printStackTrace() ;
		    }
		}
		else if (me ==  toremote)
		{
		    try
		    {
				InputStream input = localSock.getInputStream() ;
				OutputStream output = remoteSock.getOutputStream() ;
				
				// transfer data
				int len = 0 ;
				byte[] buff = new byte[512] ;
				do
				{
				    // A SocketException on the local read ends the loop quietly, so the streams
				    // and the remote socket below are still closed.
				    try { len = input.read(buff) ; }
				    catch (SocketException se) { break ; }
				    if (len < 0) { break ; }
				    output.write(buff, 0, len) ;
				    output.flush() ;
				}
				while (!stop) ;
				
				if (debug) {
				    System.out.println("Worker: run(toremote) done.") ;
				}
				output.close() ;
				input.close();
				// Closing the remote socket ends the remote stream that `fromremote` reads.
				remoteSock.close() ;
				
				if (debug) {
				    System.out.println("Worker: run(toremote) ended.") ;
				}
		    }
		    catch (Exception e)
		    { System.out.println("Worker: toremote: " + e.getMessage()) ;
		      e.printStackTrace() ;
		    }
		}
		else if (me== fromremote)
		{
		    try
		    {
				InputStream input = remoteSock.getInputStream() ;
				OutputStream output = localSock.getOutputStream() ;
				
				// transfer data
				int len = 0 ;
				byte[] buff = new byte[512] ;
				do
				{
				    // Here an exception goes to the outer catch, which skips the closes below.
				    len = input.read(buff) ;
				    if (len < 0) { break ; }
				    output.write(buff, 0, len) ;
				}
				while (!stop) ;
				if (debug) {
				    System.out.println("Worker: run(fromremote) done.");
				}
				
				output.close() ;
				input.close() ;
				localSock.close() ;
				
				if (debug) {
				    System.out.println("Worker: run(fromremote) ended.") ;
				}
		    }
		    catch (Exception e)
		    { System.out.println("Worker: fromremote: " + e.getMessage()) ;
		      e.printStackTrace() ;
		    }
		}
    }

	public void negotiationRequestReceived(SSONETContext context, int negotiationType) {
		
	}

	public boolean decideSecurityGoal(int securityGoal,
			ActionConfiguration ownConfiguration, SSONETContext context) {
		// Every security goal is declined.
		return false;
	}
}
