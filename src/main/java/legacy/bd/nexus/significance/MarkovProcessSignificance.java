/*
 * Describes each chromosome of an organism as a two-state trajectory that alternates between gaps
 * and the given regions, with lengths in positions along the chromosome. All trajectories feed one
 * ProcessStateCountingChain. probability groups query regions by chromosome, asks the chain for an
 * array from each group's midpoints, and merges the arrays with Signal.convolveAll.
 */
package legacy.bd.nexus.significance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.math.ProcessStateCountingChain;
import legacy.bd.math.Signal;
import legacy.bd.math.TwoStateMarkovProcess;
import legacy.bd.nexus.data.Organism;
import legacy.bd.util.DoubleList;
import legacy.bd.util.Maps;

public class MarkovProcessSignificance {
	
	ProcessStateCountingChain chain;
	
	/**
	 * A chromosome with no regions gets a single duration spanning its whole size, starting in the
	 * false state.
	 */
	public MarkovProcessSignificance(Organism org, ChromosomeRegion... regions) {
		Map<String, List<ChromosomeRegion>> regs = partition(regions);
		List<TwoStateMarkovProcess.Trajectory> trajectories = new ArrayList<TwoStateMarkovProcess.Trajectory>();
		for(ChromosomeInfo chr : org.chromosomes()) {
			List<ChromosomeRegion> reg = regs.get(chr.name);
			if(reg == null) {
				trajectories.add(new TwoStateMarkovProcess.Trajectory(false, new double[]{chr.size}, true));
			} else {
				trajectories.add(createTrajectory(chr.size, reg));
			}
		}
		chain = new ProcessStateCountingChain(TwoStateMarkovProcess.create(trajectories));
	}
	
	/**
	 * Groups come from a HashMap, so the order in which their arrays are convolved follows map
	 * iteration.
	 */
	public double[] probability(List<ChromosomeRegion> regions) {
		Map<String, List<ChromosomeRegion>> regs = partition(regions.toArray(new ChromosomeRegion[0]));
		List<double[]> probs = new ArrayList<double[]>();
		for(List<ChromosomeRegion> r : regs.values()) {
		    probs.add(chain.countProbability(getMidpoints(r)));
		}
		return Signal.convolveAll(probs, true);
	}
	
	
	private double[] getMidpoints(List<ChromosomeRegion> r) {
	    double[] result = new double[r.size()];
	   for(int i = 0; i < result.length;i++) {
	       result[i] = r.get(i).midpoint();
	   }
	   return result;
	}

	/**
	 * Needs a non-empty list sorted by position, as partition provides. Durations alternate
	 * between region width and gap. For example, size 100 with regions starting at 10 and 30 and
	 * ending at 20 and 40 gives a leading gap of 10, then width, 10, width, and a trailing 60. A
	 * first region starting at 1 or earlier begins in the up state with no leading gap.
	 */
	private TwoStateMarkovProcess.Trajectory createTrajectory(int size, List<ChromosomeRegion> regions) {
		DoubleList durations = new DoubleList();
		boolean upFirst;
		if(regions.get(0).start() <= 1) {
			upFirst = true;
		} else {
			upFirst = false;
			durations.add(regions.get(0).start());
		}
		
		for(int i = 0; i < regions.size() - 1; i++) {
			durations.add(regions.get(i).width());
			durations.add(regions.get(i  + 1).start() - regions.get(i).end());
		}
		ChromosomeRegion last = regions.get(regions.size() - 1);
		durations.add(last.width());
		if(last.end() < size) {
			durations.add(size - last.end());
		}
		return new TwoStateMarkovProcess.Trajectory(upFirst, durations.toDoubleArray(), true);
	}

	/**
	 * Groups regions by chromosome name and sorts each group in ChromosomeRegion's natural order.
	 */
	private Map<String, List<ChromosomeRegion>> partition(ChromosomeRegion... regions) {
		Map<String, List<ChromosomeRegion>> result = new HashMap<String, List<ChromosomeRegion>>();
		for(ChromosomeRegion r : regions) {
			if(r == null) {
				System.err.println("evil");
			}
			Maps.createOrGetList(result, r.chromName()).add(r);
		}
		for(List<ChromosomeRegion> l : result.values()) {
			Collections.sort(l);
		}
		return result;
	}
}
