/*
 * Immutable region carrying a copy-number value and a B-allele frequency, which are exposed
 * together as a CNSnpValue.
 */
package legacy.bd.cgh;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.segment.CNSnpValue;

public class CNSnpRegion extends AbstractValuedRegion<CNSnpValue> {
  
  public final double cn;
  public final double balleleFreq;
  
  public CNSnpRegion(ChromosomeRegion cr, double cv, double bv) { 
    super(cr);
    this.cn = cv;
    this.balleleFreq = bv;
  }
  public CNSnpRegion(OrganismInfo org,
                     int chrom, double start, double end,
                     double cv, double bv)
  {
    super(org, chrom, start, end);
    this.cn = cv;
    this.balleleFreq = bv;
  }
  
  /**
   * Builds a new CNSnpValue from the two stored fields on every call.
   */
  public CNSnpValue getValue() {
    return new CNSnpValue(cn, balleleFreq);
  }
  /**
   * Values are fixed at construction, so any replacement is rejected.
   */
  public void setValue(CNSnpValue v) {
    throw new UnsupportedOperationException();
  }
  public List<CNSnpValue> createValueList() {
    return new ArrayList<CNSnpValue>();
  }
}
