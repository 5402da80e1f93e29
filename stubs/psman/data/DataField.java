/*
 * Stand-in for psman.data.DataField: a personal data value, own (owner null) or received from a
 * partner, valid from/until (until at time 0 means open-ended). Equal by store id.
 */
package psman.data;

import java.util.Date;

public class DataField extends Item {

  private TPartner owner;
  private byte[] value;
  private Date validFrom, validUntil;

  public DataField(TPartner owner, String name, byte[] value, Date validFrom, Date validUntil) {
    super(name);
    this.owner = owner;
    this.value = value;
    this.validFrom = validFrom;
    this.validUntil = validUntil;
  }

  public TPartner getOwner() {
    return owner;
  }

  public byte[] getValue() {
    return value;
  }

  public Date getValidFrom() {
    return validFrom;
  }

  public Date getValidUntil() {
    return validUntil;
  }

  public boolean equals(Object o) {
    return o instanceof DataField && ((DataField) o).getID() == getID();
  }

  public int hashCode() {
    return getID();
  }
}
