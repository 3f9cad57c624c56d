/*
 * Holds the shared display state for one set of CGH results. That state covers the sample list in
 * its current sort order, aggregate and factor-aggregate models, selection and mark models, and
 * per-sample access to copy-number and homozygous-region calls. The constructor derives all of it
 * from the results and their organism and records the new model in a weak static reference that
 * currentInstance returns. Sorting takes two steps: setSortOrder configures the comparator at once
 * and returns a Runnable that, when run, sorts the sample list in place and notifies listeners of
 * sortedSamplesModel.
 */
package legacy.bd.nexus.ui;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.ProbeTypeValuedGenomePair;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.nexus.io.indexed.ProbeSummarizer;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.significance.ContinuousSTAC;
import legacy.bd.nexus.ui.cghgsea.CghGoGseaModel;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.table.ColumnVisibilityModel;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;

public class CGHDisplayModel {

    public static final String COPY_NUMBER = "Copy Number";
    public static final String ZYGOSITY = "Allelic Ratio";
    
	/**
	 * Returns the most recently constructed model while something else still holds it strongly.
	 * Returns null before any model exists or after that model has been collected.
	 */
	public static CGHDisplayModel currentInstance()
	{
		return currentDisplayModel != null ? currentDisplayModel.get() : null;
	}

    public CGHDisplayModel(CGHResults results, Map<Sample, ProbeSummarizer> summarizers, List<ProbeTypeValuedGenomePair<String>> orderedRegionToProbe)
    {
        this.orderedRegionToProbe=orderedRegionToProbe;
		// A weak reference, so the static field alone does not keep an old display model
		// reachable.
		currentDisplayModel = new WeakReference<CGHDisplayModel>(this);
        this.cghresults = results;
        this.probeSummarizers = summarizers;
        // No copy is made here; the sort Runnable later reorders this same list object in place.
        this.sortedSamples = results.getSamples();

        Organism organism = results.organism();

        this.genes = organism.genes();

        // Checked once, at construction; the zygosity comparator and hasZygosity depend on this
        // value.
        this.hasZygosity = anyZygositySamples(sortedSamples);

        this.factorAggregates = new FactorAggregates(organism,cghresults.sampleData);

        // The initial percentage and p-value cutoffs come from the global aggregate defaults at
        // construction time.
        double percentDefault = OptionsData.getInstance().getAggregateDefaults().getPercentageCutoffModel().getValue();
        double pvalueDefault = OptionsData.getInstance().getAggregateDefaults().getPValCutOffModel().getValue();
        this.aggregateInfo = new AggregateModel( organism, cghresults, percentDefault, pvalueDefault );

        Map<String,IntervalComparator> comparators = new HashMap<String,IntervalComparator>();
        comparators.put(COPY_NUMBER, new CNIntervalComparator(cghresults));
        // The zygosity comparator is registered only when at least one sample has a "zygosity"
        // result.
        if(hasZygosity)
            comparators.put(ZYGOSITY, new ZygosityIntervalComparator(cghresults));
        intervalComparator = new MultiplexingIntervalComparator(comparators);

        aggrTableModel = new AggregateTableModel(this);
        aggrTableModel.setVisibilityModel( new ColumnVisibilityModel( "show-", NexusCore.current().getUIState().getProperties() ) );
    }

    private final CGHResults cghresults;
    private final Map<Sample, ProbeSummarizer> probeSummarizers;
    private final List<Sample> sortedSamples;
    private final boolean hasZygosity;
    private final AggregateModel aggregateInfo;
	private final FactorAggregates factorAggregates;
    private List<ButtonModel> listVisualizationSelection;
    private List<ButtonModel> aggregateVisualizationSelection;
    private MarkModel markModel = new MarkModel();
    private List<ProbeTypeValuedGenomePair<String>> orderedRegionToProbe;

    /**
     * A set, so adding the same listener twice stores it once.
     */
    private Set<ListDataListener> sortedSamplesListeners = new HashSet<ListDataListener>();
    /**
     * The list model reads sortedSamples live, but it raises no events of its own; views learn of
     * a new order only through broadcast.
     */
    private  ListModel sortedSamplesListModel = new ListModel()
    {
        public void addListDataListener(ListDataListener listener) { sortedSamplesListeners.add(listener); }

        public void removeListDataListener(ListDataListener listener) { sortedSamplesListeners.remove(listener); }

        public Object getElementAt(int ind) { return sortedSamples.get(ind); }

        public int getSize() { return sortedSamples.size(); }
    };

    private final MultiplexingIntervalComparator intervalComparator;

    public Map<Sample, ProbeSummarizer> probeSummarizers()
    {
        return this.probeSummarizers;
    }

    /**
     * Returns true at the first sample with a "zygosity" result; an empty list gives false.
     */
    private static boolean anyZygositySamples(List<Sample> samples)
    {
        for(Sample s : samples)
            if(s.resultExists("zygosity"))
                return true;
        return false;
    }

	public boolean hasZygosity()
	{
		return hasZygosity;
	}

    private ValuedGenome<String> genes;

    public ValuedGenome<String> genes()
    {
        return genes;
    }

	public Organism organism()
	{
		return cghresults.organism();
	}

    public List<ProbeTypeValuedGenomePair<String>> getOrderedRegionToProbe()
    {
        return orderedRegionToProbe;
    }
    
    public ValuedGenome<Integer> getCNCalls(Sample sample)
    {
        return cghresults.getValues(sample);
    }

    public ValuedRegionList<Integer> getCNCalls(Sample sample, int chrom)
    {
        return cghresults.getValues(sample).get(chrom);
    }

    public ValuedGenome<Integer> getZygosityCalls(Sample sample)
    {
        return cghresults.getHomozygousRegions(sample);
    }

    public ValuedRegionList<Integer> getZygosityCalls(Sample sample, int chrom)
    {
        return cghresults.getHomozygousRegions(sample).get(chrom);
    }

    /**
     * The comparator is reconfigured right away, but the list is not reordered until the returned
     * Runnable is run.
     */
    public Runnable setSortOrder(String type, String chrom, double loc, boolean insertionsFirst) throws DataCheckException
    {
        //if chrom == null then loc is assumed to be genome position instead
        if(chrom == null)
            {
                ChromosomeInfo chromInfo = organism().getChromosomeFromGenomePosition(loc);
                if(chromInfo != null)
                {
                    chrom = chromInfo.name;
                    // Example: a genome position of 1500 on a chromosome whose offset is 1000
                    // becomes position 500 on that chromosome. If no chromosome matches, chrom
                    // stays null and loc passes through unchanged.
                    loc -= organism().offset(chrom);
                }
            }
        
        intervalComparator.setSort(type,chrom,loc,insertionsFirst);

        return new Runnable()
        {
            public void run()
            {
                Collections.sort(sortedSamples,intervalComparator);
                // A single CONTENTS_CHANGED event covering the whole list, because any sample may
                // have moved.
                broadcast(new ListDataEvent(sortedSamplesListModel,ListDataEvent.CONTENTS_CHANGED,0,sortedSamples.size()));
            }
        };
    }

    /**
     * Sends each event to the listener method matching its type; any type other than added or
     * removed goes to contentsChanged.
     */
    private void broadcast(ListDataEvent e)
    {
        for(ListDataListener listener : sortedSamplesListeners)
            switch(e.getType())
            {
                case ListDataEvent.INTERVAL_ADDED:
                    listener.intervalAdded(e); break;
                case ListDataEvent.INTERVAL_REMOVED:
                    listener.intervalRemoved(e); break;
                default:
                    listener.contentsChanged(e);
            }
    }

    public List<Sample> sortedSamples() { return sortedSamples; }

    public int sampleCount() { return sortedSamples.size(); }

    public ListModel sortedSamplesModel()
    {
        return sortedSamplesListModel;
    }

    public DoubleModel percentageCutoffModel()
    {
        return aggregateInfo.percentageThreshold();
    }

    public DoubleModel pvalueCutoffModel()
    {
        return aggregateInfo.pvalueThreshold();
    }

    public ProfileAggregate sampleAggregate() { return aggregateInfo.profile(); }

    public AggregateModel aggregateInfo()
    {
        return aggregateInfo;
    }

	public Map<Sample, SampleData> sampleProfiles()
	{
		return cghresults.sampleData;
	}

	public FactorAggregates factorAggregates()
	{
		return factorAggregates;
	}

    public List<ButtonModel> getListVisualizationSelection()
    {
        return listVisualizationSelection;
    }

    public void setListVisualizationSelection(List<ButtonModel> visSelection)
    {
        this.listVisualizationSelection = visSelection;
    }

    public List<ButtonModel> getAggregateVisualizationSelection()
    {
        return aggregateVisualizationSelection;
    }

    public void setAggregateVisualizationSelection(List<ButtonModel> visSelection)
    {
        this.aggregateVisualizationSelection = visSelection;
    }

    public CghGoGseaModel createCghToGoGseaModel()
    {
    	return new CghGoGseaModel(cghresults);
    }
    
    public CGHResults cghResults()
    {
    	return cghresults;
    }

    public ContinuousSTAC getPValues()
    {
        return aggregateInfo.getPValues();
    }

    public ContinuousSTAC computePValues(Progress progress)
    {
        return aggregateInfo.computePValues(progress);
    }

    public CGHTableModel getCGHTableModel(Progress progress, boolean useLocalSettings)
    {
        try
        {
            // The table model receives the sorted sample list, so it follows the current sort
            // order.
            return cghresults.getCGHTableModel(progress, sortedSamples, useLocalSettings);
        }
        catch(IOException ioe)
        {
            // The checked IOException is rethrown unchecked so that callers need not declare it.
            throw new CompletionException(ioe);
        }
    }
    
    public MarkModel markModel()
    {
        return markModel;
    }

    private static WeakReference<CGHDisplayModel> currentDisplayModel;
    private AggregateTableModel aggrTableModel;

    public AggregateTableModel getAggregateTableModel()
    {
        return aggrTableModel;
    }
    
    private Set<String> visibleFactorNames;
    
	/**
	 * Also forwards the names to factorAggregates so the two stay in step. getVisibleFactorNames
	 * returns null until this is first called.
	 */
	public void setVisibleFactors(Set<String> visFactors)
	{
		this.visibleFactorNames = visFactors;
		factorAggregates.setVisibleFactorNames(visFactors);
	}
	
	public Set<String> getVisibleFactorNames()
	{
		return visibleFactorNames;
	}
}
