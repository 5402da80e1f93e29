package idman.mngt;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.server.RMIServerSocketFactory;

import org.ssonet.net.ConnectionListener;
import org.ssonet.net.SSONETContext;
import org.ssonet.net.SSONETContextListener;
import org.ssonet.net.impl.SSONETClientSocket;

/**
 * Abstract relay. start() runs this Runnable on its own thread, then blocks until the context's
 * connection is running or has closed.
 */
public abstract class Worker implements Runnable, SSONETContextListener, ConnectionListener {

	public static boolean debug = false;
	
	protected Socket remoteSock = null;
	protected int localPort = -1;
	protected Socket localSock = null;
	protected ServerSocket serv = null;
	protected RemoteSocketFactory factory = null;
	protected Context context = null;
	protected Thread runner = null;
	protected Thread fromremote = null;
	protected Thread toremote = null;
	protected boolean stop = false;
	
	// connection state 2 means running, 3 means closed
	public void connectionStateChanged( SSONETContext context, int currentState) {
		// State 2 wakes waitRunning(). State 3 stops the worker first and then wakes any waiters.
		if( (context == this.context) && (currentState == 2) ){
			synchronized( this) {
				notifyAll();
			}
		}
		if( (context == this.context) && (currentState == 3) ) {
			stop();
			synchronized( this) {
				notifyAll();
			}
		}
	}
	
	/**
	 * Holding the monitor while checking the state means a notifyAll from connectionStateChanged
	 * cannot slip in between the check and wait(). wait() releases the monitor. Returns also when
	 * the connection has closed, as it then never runs.
	 */
	public synchronized void waitRunning( SSONETContext context) {
		context.addConnectionListener( this);
		while( context.getConnectionState() != 2 && context.getConnectionState() != 3) {
			try {
				wait();
			} catch( InterruptedException ie) {/*IGNORE*/}
			Thread.yield();
		}
		context.removeConnectionListener( this);
	}
	
	public void contextChanged( SSONETContext c) {
		// IGNORE
	}
	
	public void replaceContext( SSONETContext o, SSONETContext n) {
		// Follows context replacement so later state checks compare against the current context.
		if( o == context) {
			context = (Context)n;
		}
	}
	
	public Worker( RemoteSocketFactory factory, Context context) {
		super();
		this.factory = factory;
		this.context = context;
		// Registered until stop(), so that replaceContext() keeps this.context current.
		context.addSSONETContextListener( this);
	}
	
	public int getLocalPort() throws UnknownHostException, SocketException, IOException {
		// prepare() runs lazily, once, until localPort becomes non-negative.
		if( localPort < 0) prepare();
		return localPort;
	}
	
	private int prepare() throws UnknownHostException, SocketException, IOException {
		RMIServerSocketFactory sockfac = factory.createServerSocketFactory();
		// Tries ports 7000 to 8999 and skips those already bound. Any other IOException
		// propagates. If every port is taken, localPort ends at 9000 and serv stays null.
		for( localPort = 7000; localPort < 9000; localPort++) {
			try {
				serv = sockfac.createServerSocket( localPort);
			}catch( BindException be) {
				continue;
			}
			break;
		}
		// The target address and port must already be set on the context before prepare() runs.
		try {
			remoteSock = createSocket( context.getTargetAddress(), context.getTargetPort());
		} catch( IOException ioe) {
			// No remote end: the local port is let go, and a later call prepares anew.
			if( serv != null) serv.close();
			serv = null;
			localPort = -1;
			throw ioe;
		}
		remoteSock.getInputStream();
		return localPort;
	}
	
	public void start() {
		runner = new Thread( this);
		runner.start();
		if( debug) System.err.println( "Worker: waiting for Certificate.");
		waitRunning( context);
		if( debug) System.err.println( "Worker: got Certificate.");
	}
	
	public void stop() {
		stop = true;
		context.removeSSONETContextListener( this);
		if( serv != null) {
			try {
				// A throwaway connection to the local port wakes a thread blocked in accept on
				// serv, so it can notice stop.
				new Socket( InetAddress.getLocalHost(), localPort).close();
			} catch( UnknownHostException uhe) {
				System.err.println( "Worker#stop: " + uhe.getMessage());
			} catch( SocketException se) {
				System.err.println( "Worker#stop: " + se.getMessage());
			} catch( IOException ioe) {
				System.err.println( "Worker#stop: " + ioe.getMessage());
			}
		}
	}
	
	protected Socket createSocket( InetAddress where, int port)
		throws SocketException, IOException {
		// Connects by host name through an SSONET socket bound to this worker's context.
		return new SSONETClientSocket( where.getHostName(), port, context);
	}
}
