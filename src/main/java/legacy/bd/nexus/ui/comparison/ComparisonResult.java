package legacy.bd.nexus.ui.comparison;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.util.Maps;
import legacy.bd.util.Pair;

/*
** Contains the results of a comparison
*/

public class ComparisonResult {
    public static final String ALLELE_IMBALANCE = "Allele Imbalance";
    public static final String ALLELE_LOSS = "Allele Loss";

    public static Set<String> kinds;
    /**
     * Maps each result kind to whether it counts as a gain-type direction; the linked map keeps
     * insertion order.
     */
    public static final Map<String, Boolean> isUp = new LinkedHashMap<String, Boolean>();
    
    static {
    	isUp.put(CallConstants.getCallValueName(CallConstants.GAIN), true);
        isUp.put(CallConstants.getCallValueName(CallConstants.LOSS), false);
        isUp.put(ALLELE_IMBALANCE, true);
        isUp.put(ALLELE_LOSS, false);
    }


    /** So we can compute other kinds of stuff . . . */
    public final Organism organism;

	/** The object this result came from */
	public final Comparison comparison;

    /** The copy number up result */
	public final Result cnUps;

	/** The copy number down result */
	public final Result cnDowns;

    /** The allele imbalance result, may be null */
    public Result alleleImbalance;
    /**
     * Set only when the CGH results have zygosity data; otherwise stays null, like
     * alleleImbalance.
     */
    public Result alleleLoss;

    /**
     * kind is one of
     * the call value name for 1 (up)
     * the call value name for -1 (down)
     * ALLELE_IMBALANCE
     * ALLELE_LOSS
     */
    public final Map<String, Result> entries;

	/**
	 * Profile aggregates of up and down probabilities for each one side of the comparison
	 * Together, these can compute all the other stuff we need
	 */
	public final ProfileAggregate firstAgg, secondAgg;

	/** counts of each side of the comparison */
	public final int firstCount, secondCount;

	private List<Sample> first;
	private List<Sample> second;

	private HypergeometricPValueResult pValues;

	/* **************************** Creation code **************************** */

	public ComparisonResult(Comparison comp, CGHResults results, List<Sample> first, List<Sample> second, Progress progress) {
		organism = results.organism();
		comparison = comp;
		firstCount = first.size();
		secondCount = second.size();
		this.first = first;
		this.second = second;

		Map<Sample, SampleData> allProfiles = results.sampleData;

		// Create the 2 aggregate results
		progress.setText("Building profile aggregate");

		MapProgress mProg = new MapProgress(progress, 0, 0.9);
		// Aggregation progress is split by sample share: with 3 first and 1 second sample, the
		// first side gets 0.75 of it.
		double firstRate = (double) first.size() / (first.size() + second.size());
		firstAgg = new ProfileAggregate(organism, Maps.compose(first, allProfiles), new MapProgress(mProg, 0, firstRate));		
		secondAgg = new ProfileAggregate(organism, Maps.compose(second, allProfiles), new MapProgress(mProg, firstRate, 1 - firstRate));
		
		mProg = new MapProgress(progress, 0.9, 0.1);

		// If has zygosity data then do 4 and adjust progress accordingly
		double progVal = 0;
		// Zygosity data adds two results to the two copy number ones, so each result is a quarter
		// of the last progress slice instead of a half.
		double step = results.hasZygosity() ? 0.25 : 0.5;

		// Using ProfileAggregates we can perform the different kinds of analysis as follows:
		cnUps = new Result(organism, firstAgg.up, secondAgg.up);
		mProg.setProgress(progVal += step);

		cnDowns = new Result(organism, firstAgg.down, secondAgg.down);
		mProg.setProgress(progVal += step);

		entries = new HashMap<String, Result>();
		// kinds is static, so every new result overwrites the set seen by all instances.
		kinds = new LinkedHashSet<String>();

		entries.put(CallConstants.getCallValueName(CallConstants.GAIN), cnUps);
		kinds.add(CallConstants.getCallValueName(CallConstants.GAIN));
		entries.put(CallConstants.getCallValueName(CallConstants.LOSS), cnDowns);
		kinds.add(CallConstants.getCallValueName(CallConstants.LOSS));

		if (results.hasZygosity()) {
			alleleImbalance = new Result(organism, firstAgg.imbalance, secondAgg.imbalance);
			mProg.setProgress(progVal += step);
			entries.put(ALLELE_IMBALANCE, alleleImbalance);
			kinds.add(ALLELE_IMBALANCE);

			alleleLoss = new Result(organism, firstAgg.anyLoss, secondAgg.anyLoss);
			mProg.setProgress(progVal += step);
			entries.put(ALLELE_LOSS, alleleLoss);
			kinds.add(ALLELE_LOSS);
		} 
	}


	public boolean hasAllelicEvents() {
		// Both allele results are set together, so either being non-null means zygosity data was
		// present.
		return alleleImbalance != null || alleleLoss != null;
	}

	public void calculatePValues() {
		// Must be called before getPValueResult, which returns null until then.
		pValues = new HypergeometricPValueResult(this);
	}

	public HypergeometricPValueResult getPValueResult() {
		return pValues;
	}

	public Comparison comparison() {
		return comparison;
	}
	
	public List<Sample> getLeftSideSamples(){
		return first;
	}
	public List<Sample> getRightSideSamples(){
		return second;
	}

	/* **************************** Helper classes **************************** */

    /** Comparison results for one kind of data. */
    public static class Result {
        public final Map<String, Pair.Of<ValuedRegionList<Integer>>> vals = new HashMap<String, Pair.Of<ValuedRegionList<Integer>>>();
        public final int tests;

        /**
         * Pairs up left and right regions per chromosome name of the organism; tests is the total
         * number of left regions over all chromosomes.
         */
        private Result(Organism organism, ValuedGenome<Integer> left, ValuedGenome<Integer> right) {
            for(String chrom:organism.chromosomeNames())
                vals.put(chrom, ValuedRegionLists.matchup(left.get(chrom), right.get(chrom)));
            tests = countTests(vals);
        }

        private static <T> int countTests(Map<String, Pair.Of<ValuedRegionList<T>>> regions) {
            int total = 0;
            for(Pair.Of<ValuedRegionList<T>> p:regions.values())
                total += p.first.size();
            return total;
        }

        public Pair.Of<ValuedRegionList<Integer>> get(String chrom) {
            return vals.get(chrom);
        }
    }



}
