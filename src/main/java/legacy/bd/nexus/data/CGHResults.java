/*
 * Loads each sample's copy number calls and zygosity regions through filters chosen by
 * FilterOptions, and keeps them per sample along with any call-note lists. The static loadResults
 * reads the "calls" and "zygosity" results and drops regions on unknown chromosomes or with
 * excluded values. It then applies call-type, sex-chromosome and size filters, and can remove LOH
 * or allelic imbalance pieces that overlap copy number events, using CommonRegionIterator. The
 * constructor fills sampleData for the chosen samples and, when a full sample list is given,
 * pushes filtered summaries into every sample. getCGHTableModel then pairs each sample's probe
 * data with its cached calls to build a CGHTableModel, loading any sample that is not cached.
 */
package legacy.bd.nexus.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.CommonRegionIterator;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.options.FilterOptions;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.CGHTableModel;
import legacy.bd.nexus.ui.sampledrilldown.CallInfo;
import legacy.bd.nexus.ui.sampledrilldown.SampleCallModel;
import legacy.bd.util.Fun;
import legacy.bd.util.Funs;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

/** Loads the filtered CGH results for a list of samples. */
public class CGHResults
{	
	/**
	 * Copy number call states as stored in the "calls" result. Regions valued UNCHANGED are
	 * dropped at load, so loaded calls hold only the other four values.
	 */
	public static final int HIGH_GAIN		= 2;
	public static final int GAIN			= 1;
	public static final int UNCHANGED		= 0;
	public static final int LOSS		= -1;
	public static final int BIG_LOSS	= -2;
	
	// Zygosity values
	private static final int LOH = 1;
	/**
	 * Zygosity regions valued 2 or UNCHANGED are dropped at load, so loaded zygosity never holds
	 * those two values; LOH and this value are the states the overlap and state filters act on.
	 */
	private static final int ALLELIC_IMBALANCE = 3;
	
	public static final String LOADING_TEXT = "Loading CGH results";
	
	public final ArrayList<Sample> samples;
	/**
	 * Holds only samples from the constructor's sampleList; samples that appear only in
	 * allSampleList are loaded for their summaries but are not stored here.
	 */
	public final HashMap<Sample, SampleData> sampleData;
	/**
	 * Set to true once any sample has a "zygosity" result, and never reset.
	 */
	private boolean hasZygosity;
	/**
	 * Holds an entry only for samples whose "call notes" file exists, so get returns null for the
	 * rest.
	 */
	public final HashMap<Sample, ValuedRegionList<CallInfo>> allCnCallInfo;
	public final HashMap<Sample, ValuedRegionList<CallInfo>> allSnpCallInfo;
	
	
	
	public CGHResults(List<Sample> sampleList, List<Sample> allSampleList, Progress progr)
	{
		samples = new ArrayList<Sample>(sampleList);
		System.err.println("sample length = " + samples.size());
		// The capacity is twice the sample count, so the map stays under the default load factor
		// without rehashing.
		sampleData = new HashMap<Sample, SampleData>(2 * samples.size());
		double loaded = 0;
		allCnCallInfo = new HashMap<Sample, ValuedRegionList<CallInfo>>(); 
		allSnpCallInfo = new HashMap<Sample, ValuedRegionList<CallInfo>>(); 
		
		for(Sample s : samples)
		{
			Triple<ValuedGenome<Integer>, ValuedGenome<Integer>, Integer> results = loadResults(s);
			if ( allSampleList != null) {
				s.setFilteredSegmentSumaries(results.first, results.second, results.third);
			}
			ValuedGenome<Integer> cn = results.first;
			ValuedGenome<Integer> z = results.second;
			sampleData.put(s, new SampleData(cn, z));
			if(!hasZygosity && s.resultExists("zygosity"))
				hasZygosity = true;
			
			if(s.getResultsFile("call notes").exists()) {
				allCnCallInfo.put(s, s.load("call notes", CallInfo.DeColumnizer));
			}
			
			if(s.getResultsFile("zygosity notes").exists()) {
				allSnpCallInfo.put(s, s.load("zygosity notes", CallInfo.DeColumnizer));
			}
			// loaded is a double, so the division is not integer division; with 4 samples the
			// progress goes 0.25, 0.5, 0.75, 1.0.
			progr.setProgress((++loaded)/samples.size());
		}
		// Membership depends on Sample equals/hashCode. A sample already in sampleData got its
		// summaries in the loop above and is not loaded a second time.
		if ( allSampleList != null) {
			for (Sample s : allSampleList) {
				if (!sampleData.keySet().contains(s)) {
					Triple<ValuedGenome<Integer>, ValuedGenome<Integer>, Integer> results = loadResults(s);
					s.setFilteredSegmentSumaries(results.first, results.second, results.third);
				}
			}
		}
	}

	/**
	 * Throws NullPointerException for a sample that is not in sampleData.
	 */
	public ValuedGenome<Integer> getValues(Sample s)
	{	
		return sampleData.get(s).cn;
	}
	
	public ValuedGenome<Integer> getHomozygousRegions(Sample s)
	{
		return sampleData.get(s).zygosity;
	}
	
	public Organism organism()
	{
		return Organism.current();
	}
	
	/**
	 * Returns a new list on each call, so changes to it do not affect samples.
	 */
	public ArrayList<Sample> getSamples()
	{
		return new ArrayList<Sample>(samples);
	}

	public boolean hasZygosity()
	{
		return hasZygosity;
	}

	/**
	 * Linear search by name that returns the first match, or null when no sample has that name.
	 */
	public Sample getSample(String sampleName)
	{
		for(Sample sample : samples)
			if(sample.name().equals(sampleName))
				return sample;
		return null;
	}
	
	// Predicate that keeps regions on known chromosomes and excludes regions with the specified value.
	private static <T> Fun<ValuedRegion<T>, Boolean> chromExistsValueExcludePred(final T exclude)
	{
		// The chromosome set is taken from the current organism once, when the predicate is built,
		// and is not read again on each call.
		final HashSet<String> chroms = new HashSet<String>(Arrays.asList(Organism.current().chromosomeNames()));
		return new Fun<ValuedRegion<T>, Boolean>()
		{
			@Override
			public Boolean eval(ValuedRegion<T> r)
			{
				// A null value is rejected, and so is the excluded value. Any NullPointerException
				// raised during the check, such as one from a null region, also counts as a
				// rejection.
				try {
					return chroms.contains(r.getRegion().chromName()) && r.getValue() != null && ! r.getValue().equals(exclude);
				} catch (NullPointerException npe) {
					return false;
				}
			}
		};
	}
	
	/**
	 * The region's chromosome name must not be null, since equals is called on it.
	 */
	private static Fun<ValuedRegion<Integer>, Boolean> excludeChromPredicte(final String chromName) {
		return new Fun<ValuedRegion<Integer>, Boolean>() {
			@Override
			public Boolean eval(ValuedRegion<Integer> r) {
				return ! r.getRegion().chromName().equals(chromName);
			}
		};
	}
	
	/**
	 * value must not be null. A region with a null value is kept, because equals(null) is false.
	 */
	private static <T> Fun<ValuedRegion<T>, Boolean> excludeValue(final T value) {
		return new Fun<ValuedRegion<T>, Boolean>() {
			@Override
			public Boolean eval(ValuedRegion<T> r) {
				return ! value.equals(r.getValue());
			}
		};
	}
	
	// Load copy number regions.
	private static ValuedGenome<Integer> loadFilteredCalls(Sample sample,boolean filterOneCopyGain,boolean filterOneCopyLoss,boolean filterHighCopyGain,
			boolean filterHomozygousDeletion,boolean filterSexChr,boolean filterEventsBasedOnSize,long eventSize, boolean filterEventsBasedOnMaxSize,
			long eventMaxSize)
	{
		// Copy number regions valued UNCHANGED are dropped while reading, so later filters see
		// only real events.
		Integer exclude = 0;
		ValuedRegionList<Integer> regions = sample.loadFiltered("calls", ValuedRegionIO.integerDeColumnizer, chromExistsValueExcludePred(exclude));
		// filterCalls runs only when some call-type or sex-chromosome flag is set; otherwise the
		// list is left as loaded.
		if ( filterOneCopyGain || filterOneCopyLoss || filterHighCopyGain || filterHomozygousDeletion || filterSexChr) {
			regions = filterCalls(regions, filterOneCopyGain, filterOneCopyLoss, filterHighCopyGain, filterHomozygousDeletion, filterSexChr);
		}
		// A size flag that is off becomes a minimum of 0 or a maximum of -1, and
		// getFilteredCNEvents reads -1 as "no upper bound".
		if ( filterEventsBasedOnSize || filterEventsBasedOnMaxSize) {
			regions = getFilteredCNEvents(regions, filterEventsBasedOnSize
					? eventSize : 0,
					filterEventsBasedOnMaxSize ? eventMaxSize : -1);
		}
		return new ValuedGenome<Integer>(regions);
	}
	
	
	// Load the results that pass the filters.
	public static Triple<ValuedGenome<Integer>, ValuedGenome<Integer>, Integer> loadResults(Sample sample) {
		// Uses the global filter options from OptionsData.
		return loadResults(sample, 
				OptionsData.getInstance().getFilterOptions());
	}
	
	public static Triple<ValuedGenome<Integer>, ValuedGenome<Integer>, Integer> loadResults(Sample sample,
			FilterOptions filterOptions)
	{
		ValuedGenome<Integer> calls = loadFilteredCalls(sample, filterOptions.filterOneCopyGain(), filterOptions.filterOneCopyLoss(),
				filterOptions.filterHighCopyGain(), filterOptions.filterHomozygousLoss(), filterOptions.filterSexChrCalls(), 
				filterOptions.filterCNEventsBasedOnSize(), filterOptions.getCNEventSize(), filterOptions.filterCNEventsBasedOnMaxSize(), 
				filterOptions.getCNEventMaxSize());
		
		// The zygosity filters run after the calls are loaded because both overlap filters compare
		// against them. When both are on, the allelic imbalance filter sees the output of the
		// homozygous filter.
		ValuedGenome<Integer> zygosity = loadFilteredZygosity(sample, filterOptions);
		if ( filterOptions.filterHomozygousWithCNLoss()) {
			zygosity = filterHomozygousWithCNLoss(zygosity, calls);
		}
		
		if ( filterOptions.filterAllelicImbalanceWithCNEvent()) {
			zygosity = filterAllelicImbalanceWithCNEvent(zygosity, calls);
		}
		// The third element is the zygosity genome's size() as reported after all filters have
		// run.
		return Triple.create(calls, zygosity, zygosity.size());
	}

	/**
	 * Collects only calls valued LOSS (-1), not BIG_LOSS. It then walks the common regions of the
	 * zygosity and the losses, where each Pair holds the zygosity value first and the loss value
	 * second.
	 */
	private static ValuedGenome<Integer> filterHomozygousWithCNLoss(ValuedGenome<Integer> zygosity,
			ValuedGenome<Integer> calls) {
		ValuedRegionListBuilder<Integer> losses = ValuedRegionLists.create();
		for (ValuedRegion<Integer> vr : calls.allRegions()) {
			// The comparison unboxes the Integer value, so a region with a null value would throw
			// here; the load predicate has already rejected null values.
			if (LOSS == vr.getValue()) {
				losses.add(vr);
			}
		}
		ValuedRegionListBuilder<Integer> newZygosity = ValuedRegionLists.create(); 
		CommonRegionIterator<Integer, Integer> iter = new CommonRegionIterator<Integer, Integer>(
				zygosity, new ValuedGenome<Integer>(
						losses.extract()));
		while (iter.hasNext()) {
			ValuedRegion<Pair<Integer, Integer>> vr = iter.next();
			Pair<Integer, Integer> v = vr.getValue();
			// A piece is kept when zygosity is present and it is not LOH or no loss covers it.
			// Pieces covered only by a loss have a null first value and are dropped.
			boolean include = v.first != null && (!v.first.equals(LOH) || v.second == null);
			if (include) {
				newZygosity.add(ValuedRegions.create(vr.getRegion(), v.first));
			} 
		}
		return new ValuedGenome<Integer>(newZygosity.extract());
	}

	/**
	 * Works like filterHomozygousWithCNLoss, but the events are every call that is not UNCHANGED
	 * (gains and losses alike), and the state removed is ALLELIC_IMBALANCE.
	 */
	private static ValuedGenome<Integer> filterAllelicImbalanceWithCNEvent(ValuedGenome<Integer> zygosity,
			ValuedGenome<Integer> calls) {
		ValuedRegionListBuilder<Integer> cnCalls = ValuedRegionLists.create();
		for (ValuedRegion<Integer> vr : calls.allRegions()) {
			if (UNCHANGED != vr.getValue()) {
				cnCalls.add(vr);
			}
		}
		ValuedRegionListBuilder<Integer> newZygosity = ValuedRegionLists.create(); 
		CommonRegionIterator<Integer, Integer> iter = new CommonRegionIterator<Integer, Integer>(
				zygosity, new ValuedGenome<Integer>(
						cnCalls.extract()));
		while (iter.hasNext()) {
			ValuedRegion<Pair<Integer, Integer>> vr = iter.next();
			Pair<Integer, Integer> v = vr.getValue();
			// Drop allelic imbalance where it overlaps a copy number event
			boolean include = v.first != null && (!v.first.equals(ALLELIC_IMBALANCE) || v.second == null);
			if (include) {
				newZygosity.add(ValuedRegions.create(vr.getRegion(), v.first));
			} 
		}
		return new ValuedGenome<Integer>(newZygosity.extract());
	}

	// Load zygosity regions.
	private static ValuedGenome<Integer> loadFilteredZygosity(Sample sample, FilterOptions filterOptions) {
		// Value 2 is excluded here, and UNCHANGED is excluded through excludeValue.
		Integer exclude = 2;
		ValuedRegionList<Integer> regions = null;
		// Any gender other than Male, including an unknown one, keeps chrX; for males, chrX
		// zygosity regions are dropped while reading.
		if ( sample.gender() != Gender.Male ) {
			regions = sample.loadFiltered("zygosity", ValuedRegionIO.integerDeColumnizer, 
					Funs.and(chromExistsValueExcludePred(exclude), excludeValue(UNCHANGED)));
		} else {
			regions = sample.loadFiltered("zygosity", ValuedRegionIO.integerDeColumnizer, 
					Funs.and(chromExistsValueExcludePred(exclude), excludeChromPredicte("chrX"), 
							excludeValue(UNCHANGED)));
		}
		// loadFiltered may return null; an empty list stands in so that callers always get a
		// genome.
		if ( regions == null )  {
			regions = ValuedRegionLists.createEmpty();
		} else if ( filterOptions.filterAllelicEventsBasedOnSize() || 
				filterOptions.filterSexChrCalls() || filterOptions.filterAllelicImbalanceCalls() || 
				filterOptions.filterAllelicEventsBasedOnMaxSize()|| filterOptions.filterLOHEvents()) {
			// A size flag that is off becomes a bound of 0 or Long.MAX_VALUE, but the flags are
			// passed as well, and the bounds are only compared when their flag is on.
			regions = getFilteredAllelicEvents(regions,  
					filterOptions.filterAllelicEventsBasedOnSize() ? filterOptions.getAllelicEventSize() : 0, 
							filterOptions.filterAllelicEventsBasedOnSize(),
							filterOptions.filterAllelicEventsBasedOnMaxSize() ? filterOptions.getAllelicEventMaxSize() : 
								Long.MAX_VALUE, filterOptions.filterAllelicEventsBasedOnMaxSize(),
								filterOptions.filterSexChrCalls(), filterOptions.filterAllelicImbalanceCalls(),
								filterOptions.filterLOHEvents());
		}
		
		return new ValuedGenome<Integer>(regions);
	}

	/**
	 * Both bounds are multiplied by 1000. A region is kept only if its width is strictly greater
	 * than the minimum and, unless maxSize is -1, strictly less than the maximum. For example, min
	 * 100 and max 500 keep widths from 100001 to 499999, and a width of exactly 100000 is dropped.
	 */
	private static ValuedRegionList<Integer> getFilteredCNEvents(ValuedRegionList<Integer> originals,
			long minSize, long maxSize) {
		long minSizeInKb = minSize*1000;
		long maxSizeInKb = (maxSize == -1) ? -1 : maxSize*1000;
		ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create();
		for (ValuedRegion<Integer> v: originals) {
			if (v.getRegion().width() > minSizeInKb && (
				(maxSizeInKb == -1) || (v.getRegion().width() < maxSizeInKb))) {
				result.add(v);
			}
		}
		return result.extract();
	}
	
	private static ValuedRegionList<Integer> getFilteredAllelicEvents(ValuedRegionList<Integer> originals,
			long minSize, boolean filterAllelicEventsBasedOnSize, long maxSize, 
			boolean filterAllelicEventsBasedOnMaxSize, boolean filterSexChrCalls, 
			boolean filterAllelicImbalanceCalls, boolean filterLOHEvents) {
		long minSizeInKb = minSize*1000;
		long maxSizeInKb = maxSize*1000;
		ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create();
		for (ValuedRegion<Integer> v: originals) {
			String chrName = v.getRegion().chromName();
			// check against minSize
			boolean excludeSegment = false;
			// The first rule that matches excludes the segment. Sex-chromosome segments go
			// whatever the other flags say. Unlike getFilteredCNEvents, a width equal to the
			// minimum is kept here: with min 100, a width of 100000 passes.
			if ( filterSexChrCalls && ("chrX".equals(chrName) ||  "chrY".equals(chrName))) {
				excludeSegment = true;
			} else
			if ( filterAllelicEventsBasedOnSize && v.getRegion().width() < minSizeInKb) {
				excludeSegment = true;
			} 
			// check against maxSize
			else if ( filterAllelicEventsBasedOnMaxSize && v.getRegion().width() > maxSizeInKb) {
				excludeSegment = true;
			} 
			// check based on state
			else if ( filterAllelicImbalanceCalls && v.getValue() == ALLELIC_IMBALANCE) {
				excludeSegment = true;
			} else if (filterLOHEvents && v.getValue() == LOH ) {
				excludeSegment = true;
			}
			if (! excludeSegment ) {
				result.add(v);
			}
		}
		return result.extract();
	}

	private static ValuedRegionList<Integer> filterCalls(ValuedRegionList<Integer> originals,
			boolean filterOneCopyGain, boolean filterOneCopyLoss, boolean filterHighCopyGain, boolean filterHomozygousDeletion,
			boolean filterSexChr) {
		// The builder is presized to the original count, since at most that many regions are kept.
		ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create(originals.size());
		for (ValuedRegion<Integer> v: originals) {
			String chrName = v.getRegion().chromName();
			// A region is dropped if its value matches any enabled call type or, when filterSexChr
			// is set, if it lies on chrX or chrY.
			if (! ((filterOneCopyGain && GAIN == v.getValue()) ||
					(filterOneCopyLoss && LOSS == v.getValue()) ||
					(filterHighCopyGain && HIGH_GAIN == v.getValue()) ||
					(filterHomozygousDeletion && BIG_LOSS == v.getValue()) ||
					(filterSexChr && ("chrX".equals(chrName) || "chrY".equals(chrName))))) {
				result.add(v);
			}
		}
		return result.extract();
	}

	/**
	 * Returns null if progress is cancelled; this is checked after the calls are read and again
	 * after each sample's model is built.
	 */
	public CGHTableModel getCGHTableModel(Progress progress, List<Sample> sortedSamples, boolean local) throws IOException
	{
		int size = sortedSamples.size();
		int i = 0;
		
		ValuedGenome<ChannelVal> combProbeSeg=null;
		ValuedRegionList<Integer> calls=null;
		ValuedGenome<ChannelVal> snpProbeSeg=null;
		ValuedRegionList<Integer> snpCalls=null;

		
		SampleCallModel[] callModels = new SampleCallModel[size];
		boolean someSnps = false;
		
		for(Sample sample : sortedSamples)
		{
			progress.setText("Building details for "+sample.name());
			
			combProbeSeg = sample.readMultiChannelGenomeValues("combinedprobes");
			// The fallback order is "combinedprobes", then "probes" if that result is null or has
			// no chromosomes, then "segments" only if the result is still null, so an empty
			// "probes" result is kept.
			if (combProbeSeg == null || combProbeSeg.availableChromosomes().isEmpty()) {
				combProbeSeg = sample.readMultiChannelGenomeValues("probes");
			}
			if (combProbeSeg == null) {
				combProbeSeg = sample.readMultiChannelGenomeValues("segments");
			}
			
			SampleData data = sampleData.get(sample); 
			// A sample that is not cached is loaded with the global filter options. The result is
			// used only for this model and is not stored in sampleData, although hasZygosity can
			// still become true.
			if ( data == null)
			{
				Triple<ValuedGenome<Integer>,ValuedGenome<Integer>, Integer> sampleResults = loadResults(sample);
				data = new SampleData(sampleResults.first, sampleResults.second);
				if(!hasZygosity && sample.resultExists("zygosity"))
					hasZygosity = true;
			} 
			ValuedGenome<Integer> cn = data.cn;
			calls = cn.allRegions();
			
			if (progress.isCancelled()) return null;
			snpProbeSeg = sample.readMultiChannelGenomeValues("snps");
			if (snpProbeSeg == null) {
				snpProbeSeg = sample.readMultiChannelGenomeValues("snpsegments");
			}
			ValuedGenome<Integer> zygosity = data.zygosity;
			snpCalls = zygosity.allRegions();
			
			CallDetailsBuilder builder = new CallDetailsBuilder(sample, combProbeSeg, calls, snpProbeSeg, snpCalls);
			callModels[i] = new SampleCallModel(builder);
			// Records whether any sample has SNPs, so that every model can be told after the loop.
			someSnps |= callModels[i].hasSnps();
			i++;
			progress.setProgress((double)i/size);
			
			if (progress.isCancelled()) return null;
		}		
		
		// Inform all sample models that we know whether there were SNPs in at least one of them
		if (someSnps)
			for (int mi = 0; mi < callModels.length; mi++)
				callModels[mi].setHasSnps(someSnps);
		
		// Clears the per-sample progress text before the model is returned.
		progress.setText("");
		return new CGHTableModel(sortedSamples, callModels);
	}
}
