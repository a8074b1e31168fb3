/*
 * List of a unit type's revisions: getRevision hands out a new array on each call, so resizing or
 * refilling it leaves the list alone, and setRevision swaps in a fresh Vector in the given order.
 */
package com.brinono.cgate.cbus.units;

import java.util.Vector;

/** The firmware revisions known for one unit type. */
public class FirmwareRevisions {
  private Vector<Revision> revisions = new Vector<Revision>();

  public Revision[] getRevision() {
    return revisions.toArray(new Revision[revisions.size()]);
  }

  public void setRevision(Revision[] revision) {
    revisions = new Vector<Revision>();
    for (Revision r : revision) revisions.add(r);
  }

  public void addRevision(Revision revision) {
    revisions.add(revision);
  }
}
