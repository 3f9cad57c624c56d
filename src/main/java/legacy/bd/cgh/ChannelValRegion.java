/*
 * Immutable region carrying a value and its channel, handed out as a fresh ChannelVal on each
 * getValue call; setValue always throws because both fields are final.
 */
package legacy.bd.cgh;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;

public class ChannelValRegion extends AbstractValuedRegion<ChannelVal> {
  public final double value;
  public final int channel;
  
  public ChannelValRegion(ChromosomeRegion cr, double val, int ch) {
    super(cr);
    this.value = val;
    this.channel = ch;
  }
  public ChannelValRegion(OrganismInfo org, int chrom, double start, double end, 
                          double val, int ch) {
    super(org, chrom, start, end);
    this.value = val;
    this.channel = ch;
  }

  public ChannelVal getValue() {
    return new ChannelVal(value, channel);
  }

  public void setValue(ChannelVal v) {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns a new empty list on each call for the caller to fill.
   */
  public List<ChannelVal> createValueList() {
    return new ArrayList<ChannelVal>();
  }
}
