/*
 * Indexes call annotations by region text, mapping "chrom:start-end" to classification and notes.
 */
package legacy.bd.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.sampledrilldown.CallInfo;

public class CallInfoBuilder {

	public static Map<String, List<String>> buildCallInfoMap(ValuedRegionList<CallInfo> callInfoList){
		Map<String, List<String>> results = new HashMap<String, List<String>>();
		for (ValuedRegion<CallInfo> vr : callInfoList) {
			CallInfo info = vr.getValue();
			ChromosomeRegion chrReg = vr.getRegion();
			// Coordinates are rounded to whole numbers, so start 1000.4 and end 2000.6 on
			// chromosome 1 give "1:1000-2001"; a region with the same key overwrites an earlier
			// one.
			results.put(chrReg.chromName() + ":" + Math.round(chrReg.start()) + "-" + Math.round(chrReg.end()),
                    Arrays.asList(info.getClassification(), info.getNotes()));					
		}
		return results;
	}
}
