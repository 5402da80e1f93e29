/*
 * Stand-in for psman.data.Transaction: one connection, from start to stop, under a pseudonym with
 * a partner and a role (each may be null); the store sets its id on insert, -1 means unknown.
 */
package psman.data;

import java.util.Date;

public class Transaction implements java.io.Serializable {

  private int id;
  private Date start, stop;
  private Pseudonym pseudonym;
  private TPartner partner;
  private Role role;

  public Transaction(Date start, Date stop, Pseudonym pseudonym, TPartner partner, Role role) {
    this(-1, start, stop, pseudonym, partner, role);
  }

  public Transaction(int id, Date start, Date stop, Pseudonym pseudonym, TPartner partner, Role role) {
    this.id = id;
    this.start = start;
    this.stop = stop;
    this.pseudonym = pseudonym;
    this.partner = partner;
    this.role = role;
  }

  public int getID() {
    return id;
  }

  /** Set by the store on insert. */
  public void setID(int id) {
    this.id = id;
  }

  public Date getStartTime() {
    return start;
  }

  public Date getStopTime() {
    return stop;
  }

  public Pseudonym getPseudonym() {
    return pseudonym;
  }

  public TPartner getPartner() {
    return partner;
  }

  public Role getRole() {
    return role;
  }
}
