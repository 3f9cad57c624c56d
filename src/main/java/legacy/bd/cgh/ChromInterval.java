/*
 * Read-only view of a chromosome interval, with organism, bounds, midpoint and length.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

public interface ChromInterval {
  public int chromosome();
  public double start();
  public double end();
  public double midpoint();
  public double length();
  public OrganismInfo getOrganism();

}
