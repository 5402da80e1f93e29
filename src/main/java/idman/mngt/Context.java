/*
 * Holds the state of one connection on top of SSONETContext: management, action, pseudonym, role,
 * transaction, partner, worker, and target address and port. Each setter stores the new value and
 * calls the inherited contextChanged() only when it differs by reference from the current one, so
 * setting the same object twice raises one change. Worker reads the target address and port from
 * here when it opens its remote socket.
 */
package idman.mngt;

import java.net.InetAddress;
import java.util.Properties;

import org.ssonet.net.SSONETContext;

import psman.data.Pseudonym;
import psman.data.Role;
import psman.data.TPartner;
import psman.data.Transaction;

public class Context extends SSONETContext {
	
	public Context() {
		super();
	}
	
	public Context( Properties p) {
		super( p);
	}

	protected Management management = null;
	public Management getManagement() {
		return management;
	}
	public void setManagement( Management management) {
		if( this.management != management) {
			this.management = management;
			contextChanged();
		}
	}
	
	protected String action = null;
	public String getAction() {
		return action;
	}
	public void setAction( String action) {
		// Strings are compared by reference, so an equal but distinct String still counts as a
		// change and triggers contextChanged().
		if( this.action != action) {
			this.action = action;
			contextChanged();
		}
	}
	
	protected Pseudonym pseudonym = null;
	public Pseudonym getPseudonym() {
		return pseudonym;
	}
	public void setPseudonym( Pseudonym pseudonym) {
		if( this.pseudonym != pseudonym) {
			this.pseudonym = pseudonym;
			contextChanged();
		}
	}
	
	protected Role role = null;
	public Role getRole() {
		return role;
	}
	public void setRole( Role role) {
		if( this.role != role) {
			this.role = role;
			contextChanged();
		}
	}
	
	protected Transaction transaction = null;
	public Transaction getTransaction() {
		return transaction;
	}
	public void setTransaction( Transaction transaction) {
		if( this.transaction != transaction) {
			this.transaction = transaction;
			contextChanged();
		}
	}
	
	protected TPartner tPartner = null;
	public TPartner getTPartner() {
		return tPartner;
	}
	public void setTPartner(TPartner partner) {
		if (tPartner != partner) {
			tPartner = partner;
			contextChanged();
		}
	}
	
	protected Worker worker = null;
	public Worker getWorker() {
		return worker;
	}
	public void setWorker( Worker worker) {
		if( this.worker != worker) {
			this.worker = worker;
			contextChanged();
		}
	}
	
	protected InetAddress targetAddress = null;
	public InetAddress getTargetAddress() {
		return targetAddress;
	}
	public void setTargetAddress( InetAddress targetAddress) {
		if( this.targetAddress != targetAddress) {
			this.targetAddress = targetAddress;
			contextChanged();
		}
	}
	
	/**
	 * -1 marks a port that has not been set, so setTargetPort(-1) on a fresh context changes
	 * nothing and raises no event.
	 */
	protected int targetPort = -1;
	public int getTargetPort() {
		return targetPort;
	}
	public void setTargetPort( int targetPort) {
		if( this.targetPort != targetPort) {
			this.targetPort = targetPort;
			contextChanged();
		}
	}
}
