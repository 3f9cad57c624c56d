/*
 * Runs RunningMedianCallingAlgorithm on small hand-built probe lists of chromosome 1 and checks
 * its two stages. segment turns probe values into a piecewise curve, and makeCalls turns the parts
 * of that curve above a threshold into calls. The constructor's first argument is a window in
 * bases and its second a probe count a window must hold. The tests vary only these two.
 */
package legacy.bd.nexmeth.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.SmallOrganism;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;

import org.junit.Test;

public class RunningMedianCallingAlgorithmTest {

	@Test
	public void methylatedStretchBecomesOneCall() throws Exception {
		ChromosomeRegion.setOrganism(SmallOrganism.create());
		// probes every 100 bases; 0.1 for the first five, 0.9 for the rest
		ValuedRegionListBuilder<Double> b = ValuedRegionLists.create();
		for (int i = 0; i < 10; i++)
			b.add(ValuedRegions.create(1, i * 100, i * 100 + 1, i < 5 ? 0.1 : 0.9));
		Map<Integer, ValuedRegionList<Double>> probes = new HashMap<Integer, ValuedRegionList<Double>>();
		probes.put(1, b.extract());

		RunningMedianCallingAlgorithm alg = new RunningMedianCallingAlgorithm(250, 1, 0.5);
		ValuedGenome<Double> segments = alg.segment(null, new ValuedGenome<Double>(probes), new AbsorbingProgressDone());
		// A threshold of 0.5 lies between the low 0.1 and the high 0.9, so only the high half of
		// the chromosome is called.
		ValuedRegionList<Integer> calls = alg.makeCalls(segments, 0.5).get(1);
		assertEquals(1, calls.size());
		// the median turns between the last low probe (400) and the first high one (500)
		assertTrue(calls.get(0).start() > 400 && calls.get(0).start() < 500);
		// The last probe spans 900 to 901, so the call must reach at least its end.
		assertTrue(calls.get(0).end() >= 901);
		// At 0.95 the threshold is above every probe value, so nothing is called.
		assertEquals(0, alg.makeCalls(segments, 0.95).get(1).size());
		// a window of 250 bases never holds four probes, so no piece is emitted
		ValuedGenome<Double> none = new RunningMedianCallingAlgorithm(250, 4, 0.5)
				.segment(null, new ValuedGenome<Double>(probes), new AbsorbingProgressDone());
		// With probes 100 apart, any 250-base span holds at most three of them (for example 0, 100
		// and 200), one fewer than the four required.
		assertEquals(0, none.get(1).size());
	}

	@Test
	public void probesFartherApartThanTheWindowLeaveAGap() throws Exception {
		ChromosomeRegion.setOrganism(SmallOrganism.create());
		ValuedRegionListBuilder<Double> b = ValuedRegionLists.create();
		b.add(ValuedRegions.create(1, 0, 1, 0.1));
		// The two probes are 1000 bases apart, four times the window, so the midpoint 500 between
		// them lies beyond either probe's reach.
		b.add(ValuedRegions.create(1, 1000, 1001, 0.9));
		Map<Integer, ValuedRegionList<Double>> probes = new HashMap<Integer, ValuedRegionList<Double>>();
		probes.put(1, b.extract());
		ValuedRegionList<Double> curve = new RunningMedianCallingAlgorithm(250, 1, 0.5)
				.segment(null, new ValuedGenome<Double>(probes), new AbsorbingProgressDone()).get(1);
		// no piece reaches into the middle of the gap
		for (int i = 0; i < curve.size(); i++)
			assertTrue(curve.get(i).toString(), curve.get(i).end() <= 500 || curve.get(i).start() >= 500);
	}
}
