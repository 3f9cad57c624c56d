package legacy.bd.nexus.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;

/**
 * Locates entries by the names of a valued genome, such as genes or probes. Names are matched
 * without regard to case; a name on several regions of one chromosome is located on the span
 * covering them.
 */
public abstract class ValuedGenomeQueryType implements QueryType {

	protected abstract ValuedGenome<String> getValuedGenome();

	public QueryInfo getLocations(List<String> entries) {
		ValuedGenome<String> genome = getValuedGenome();
		// The first region seen for each lower-cased name; its value gives the spelling used as
		// the result key.
		Map<String, ValuedRegion<String>> first = new HashMap<String, ValuedRegion<String>>();
		Map<String, ChromosomeRegion> spans = new HashMap<String, ChromosomeRegion>();
		for (ValuedRegion<String> vr : genome.allRegions()) {
			if (vr.getValue() == null) {
				continue;
			}
			String key = vr.getValue().toLowerCase();
			ChromosomeRegion span = spans.get(key);
			if (span == null) {
				first.put(key, vr);
				spans.put(key, vr.getRegion());
			} else if (span.chromosome() == vr.getRegion().chromosome()) {
				// Widens the span to cover both regions, e.g. 100-200 and 150-300 give 100-300.
				// Regions of the name on a chromosome other than the first one seen are left out.
				spans.put(key, new ChromosomeRegion(span.getOrganism(), span.chromosome(),
						Math.min(span.start(), vr.start()), Math.max(span.end(), vr.end())));
			}
		}
		Map<String, ChromosomeRegion> locations = new LinkedHashMap<String, ChromosomeRegion>();
		List<String> missing = new ArrayList<String>();
		for (String entry : entries) {
			// Entries must not be null, and surrounding spaces are ignored. Unmatched entries are
			// reported as given, untrimmed.
			String key = entry.trim().toLowerCase();
			if (spans.containsKey(key)) {
				// Keyed by the genome's own spelling of the name.
				locations.put(first.get(key).getValue(), spans.get(key));
			} else {
				missing.add(entry);
			}
		}
		return new QueryInfo<String>(locations, missing);
	}
}
