/*
 * Builds two small integer-valued genomes and checks that CommonRegionIterator cuts them at every
 * boundary of either. Where only one genome covers a stretch, the other value in the pair is null.
 */
package legacy.bd.cgh;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.Pair;

/** Walking zygosity and copy-number calls together, as the LOH-with-loss filter of the results does. */
public class CommonRegionIteratorTest {

	/**
	 * Each int[] is read as chromosome index, start, end and value, in that order.
	 */
	private static ValuedGenome<Integer> genome(OrganismInfo org, int[]... regions) {
		ValuedRegionListBuilder<Integer> b = ValuedRegionLists.create(org);
		for (int[] r : regions)
			b.add(ValuedRegions.create(org, r[0], r[1], r[2], r[3]));
		return new ValuedGenome<Integer>(org, b.extract());
	}

	@Test
	public void piecesCarryBothValues() throws Exception {
		OrganismInfo org = SmallOrganism.create();
		ValuedGenome<Integer> zygosity = genome(org, new int[] { 1, 100, 1000, 7 }, new int[] { 2, 0, 50, 8 });
		// The call 400-600 lies inside the zygosity region 100-1000, so that region splits into
		// three pieces, and only the middle one carries both values.
		ValuedGenome<Integer> calls = genome(org, new int[] { 1, 400, 600, -1 }, new int[] { 1, 2000, 3000, 1 });
		List<String> pieces = new ArrayList<String>();
		for (CommonRegionIterator<Integer, Integer> it = new CommonRegionIterator<Integer, Integer>(zygosity, calls); it.hasNext();) {
			ValuedRegion<Pair<Integer, Integer>> r = it.next();
			// Positions are cast to int so the expected text shows whole bases.
			pieces.add(r.chromosome() + ":" + (int) r.start() + "-" + (int) r.end() + "=" + r.getValue().first + "," + r.getValue().second);
		}
		// the gap 1000-2000 covered by neither genome is skipped
		assertEquals("[1:100-400=7,null, 1:400-600=7,-1, 1:600-1000=7,null, 1:2000-3000=null,1, 2:0-50=8,null]", pieces.toString());
	}
}
