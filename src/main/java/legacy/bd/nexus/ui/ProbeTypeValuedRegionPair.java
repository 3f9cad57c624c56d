/*
 * Pairs a probe type name with its list of valued regions, with equality defined over both.
 */
package legacy.bd.nexus.ui;

import java.util.Iterator;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Pair;

public class ProbeTypeValuedRegionPair  extends Pair<String, ValuedRegionList<String>>{
	public ProbeTypeValuedRegionPair(String probeType,
			ValuedRegionList<String> valuedRegionList) {
		super(probeType, valuedRegionList);
	}

	public String getProbeType(){
		return first;
	}

	public ValuedRegionList<String> getValuedRegionList(){
		return second;
	}

	/**
	 * Equal when the probe types match, the lists have the same size, and each region of the other
	 * list is found by binarySearch in this list and equals the entry found there.
	 */
	public boolean equals(Object o){
		if (o instanceof ProbeTypeValuedRegionPair){
			ProbeTypeValuedRegionPair r = (ProbeTypeValuedRegionPair)o;
			if (getProbeType().equals(r.getProbeType())){
				if (second.size() != r.getValuedRegionList().size()) return false;
				Iterator<ValuedRegion<String>> iter = r.getValuedRegionList().iterator();
				while(iter.hasNext()){
					ValuedRegion<String> vr = iter.next();
					int ind = second.binarySearch(vr);
					if ((ind >= 0) && (vr.equals(second.get(ind)))){
						// so far so good
					}else{
						//not equal
						return false;
					}
				}
				return true;
			}
			return false;
		}else{
			return false;
		}
	}

	/**
	 * Every instance returns the same hash, which stays consistent with equals.
	 */
	public int hashCode() {
		return 3820836;
	}

}
