/*
 * Names the two slots of a Pair: the first holds a probe type string and the second a ValuedGenome
 * of T.
 */
package legacy.bd.nexus.data;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.util.Pair;

public class ProbeTypeValuedGenomePair<T> extends Pair<String, ValuedGenome<T>> {
  public ProbeTypeValuedGenomePair(String probeType, ValuedGenome<T> vg) {
    super(probeType, vg);
  }
  
  public String getProbeType() {
    return first;
  }
  
  public ValuedGenome<T> getValuedGenome() {
    return second;
  }
}
