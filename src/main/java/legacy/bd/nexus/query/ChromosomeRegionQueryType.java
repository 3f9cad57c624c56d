/*
 * Checks each entry as a chromosome region against the current project's organism, and splits the
 * entries into found locations and missing ones.
 */
package legacy.bd.nexus.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;

public class ChromosomeRegionQueryType implements QueryType {

	@Override
	public QueryInfo getLocations(List<String> entries) {
		Organism org = Project.currentProject().getOrganism();
		List<String> missing = new ArrayList<String>();
		Map<String, ChromosomeRegion> locations = new LinkedHashMap<String, ChromosomeRegion>();
		for (String s : entries) {
			// Entries are lowercased before parsing; an entry counts as missing when create
			// returns null or the organism has no chromosome with that name.
			ChromosomeRegion r = ChromosomeRegion.create(s.toLowerCase());
			if (r == null || org.getChromosome(r.chromName()) == null) {
				missing.add(s);
			}
			else {
				// Keys are the region's string form, so entries with the same form collapse into
				// one, kept at its first position.
				locations.put(r.toString(), r);
			}
		}
		return new QueryInfo<String>(locations, missing);
	}

	
	public String toString() {
		return "Region";
	}
}
