/*
 * Correlates a per-sample continuous factor with copy-number and zygosity events. The constructor
 * folds each relevant sample's per-chromosome regions into segments, each labelled with the set of
 * samples carrying a gain, loss, LOH or imbalance there. It turns each segment's sample set into a
 * value through the subclass's localValue and assigns q-bounds over all four lists at once.
 * validate then derives the four displayed entries from those fixed lists, using a p-value
 * threshold and the display mode chosen in combo. Changes to the threshold model or the combo
 * rerun validate and notify registered listeners, and the view and sample-lookup methods read the
 * state this leaves.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ObjectValuedRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.math.MultipleTestCorrection;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;
import legacy.bd.ui.DoubleModel;
import legacy.bd.util.ChangeNotifier;
import legacy.bd.util.Fun;
import legacy.bd.util.Lists;
import legacy.bd.util.StringUtil;

/**
 * The underlying values shown in a comparison CNs view
 */
public abstract class ContinuousComparisonData<T extends ContinuousComparisonValue> implements ChangeListener, ChangeNotifier
{
    /**
     * Display modes offered by combo; getFilteredList matches the selected item against these
     * constants with equals, so a renamed constant changes both the menu text and the match.
     */
    private static final String CLASSIC = "Classic";
    private static final String PEAKS_ONLY = "Peaks Only";
    private static final String COMBINED = "Combined";

    // The name of the clinical / derived data element that we're correlating
    private final String factor;

    private final Organism organism;
    private final HashMap<Sample, Double> values;

    /**
     * The four displayed entries; validate replaces all of them on each call, so they hold the
     * filtered, mode-shaped lists rather than the full ones.
     */
    ContinuousComparisonEntry<T> ups;
    ContinuousComparisonEntry<T> downs;
    ContinuousComparisonEntry<T> loh;
    ContinuousComparisonEntry<T> imbalance;

    /**
     * Full, unfiltered region lists built once in the constructor; every validate filters from
     * these, so raising and then lowering the threshold brings regions back.
     */
    private final ValuedRegionList<T> uplist;
    private final ValuedRegionList<T> downlist;
    private final ValuedRegionList<T> lohList;
    private final ValuedRegionList<T> imbalanceList;

    /**
     * Threshold compared with each region's p-value; this object listens to it, so any change
     * rebuilds the entries.
     */
    DoubleModel pvalThresholdModel;
    private Set<ChangeListener> listeners = new HashSet<ChangeListener>();
    boolean hasZygosity;
    private CGHResults cghResults;

    /**
     * The list of samples that should be used for this comparison
     */
    @SuppressWarnings({"FieldCanBeLocal"})
    private List<Sample> relevant;

    /**
     * Per-chromosome sample-set segments keyed by chromosome name; zGroups stays empty when the
     * results have no zygosity data, and samplesWithEvent reads both maps.
     */
    private HashMap<String, UPsAndDowns> groups = new HashMap<String, UPsAndDowns>();
    private HashMap<String, LohAndImbalance> zGroups = new HashMap<String, LohAndImbalance>();
    public final JComboBox combo;

    ContinuousComparisonData(CGHResults cghResults, String factorName, DoubleModel pvalModel)
    {
        this.cghResults = cghResults;
        this.factor = factorName;
        organism = cghResults.organism();
        pvalThresholdModel = pvalModel;
        // Registered so threshold changes reach stateChanged; combo selections are routed there
        // too by the listener below, with the combo as the event source.
        pvalThresholdModel.addChangeListener(this);
        combo = new JComboBox(new Object[]{CLASSIC, PEAKS_ONLY, COMBINED});
        combo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                stateChanged(new ChangeEvent(combo));
            }
        });
        // Only samples accepted by the subclass's isRelevant take part in any segment or value.
        relevant = relevantSamples(cghResults.getSamples(),factor);
        values = new HashMap<Sample, Double>();
        for (Sample s: relevant)
            values.put(s, StringUtil.toDouble(s.getFactorValue(factor)));

        groups = new HashMap<String, UPsAndDowns>();
        // Each relevant sample's per-chromosome valued regions are folded in one at a time, so
        // after the loop every segment carries the set of samples with a positive (ups) or
        // negative (downs) value there.
        for (String chrom : organism.chromosomeNames())
        {
            UPsAndDowns ud = new UPsAndDowns();
            groups.put(chrom, ud);
            for (Sample s : relevant)
                ud.update(s, cghResults.getValues(s).get(chrom));
        }
        // allListsBuilder gathers the regions of all four lists so the multiple-test correction
        // runs once over the pooled set rather than per list.
        ValuedRegionListBuilder<T> allListsBuilder = ValuedRegionLists.create();
        ValuedRegionListBuilder<T> uplistBuilder = ValuedRegionLists.create();
        ValuedRegionListBuilder<T> downlistBuilder = ValuedRegionLists.create();
        for (String chrom : cghResults.organism().chromosomeNames())
        {
            UPsAndDowns ud = groups.get(chrom);
            for (ValuedRegion<Set<Sample>> v : ud.ups)
                uplistBuilder.add(new ObjectValuedRegion<T>(v.getRegion(), localValue(v.getValue(), values)));
            for (ValuedRegion<Set<Sample>> v : ud.downs)
                downlistBuilder.add(new ObjectValuedRegion<T>(v.getRegion(), localValue(v.getValue(), values)));
        }
        uplist = uplistBuilder.extract();
        allListsBuilder.addAll(uplist);
        downlist = downlistBuilder.extract();
        allListsBuilder.addAll(downlist);

        hasZygosity = cghResults.hasZygosity();
        ValuedRegionListBuilder<T> lohListBuilder = ValuedRegionLists.create();
        ValuedRegionListBuilder<T> imbalanceListBuilder = ValuedRegionLists.create();
        // Without zygosity data the LOH and imbalance lists stay empty but are still extracted, so
        // validate always has four lists to filter.
        if (hasZygosity)
        {
            zGroups = new HashMap<String, LohAndImbalance>();
            for (String chrom : organism.chromosomeNames())
            {
                LohAndImbalance li = new LohAndImbalance();
                zGroups.put(chrom, li);
                for (Sample s : relevant)
                    li.update(s, cghResults.getHomozygousRegions(s).get(chrom));
            }

            for (String chrom : cghResults.organism().chromosomeNames())
            {
                LohAndImbalance li = zGroups.get(chrom);
                // LohAndImbalance puts values below 2 in downs and above 2 in ups, so downs feed
                // the LOH list and ups the imbalance list.
                for (ValuedRegion<Set<Sample>> v : li.downs)
                    lohListBuilder.add(new ObjectValuedRegion<T>(v.getRegion(), localValue(v.getValue(), values)));
                for (ValuedRegion<Set<Sample>> v : li.ups)
                    imbalanceListBuilder.add(new ObjectValuedRegion<T>(v.getRegion(), localValue(v.getValue(), values)));
            }
        }
        lohList = lohListBuilder.extract();
        allListsBuilder.addAll(lohList);
        imbalanceList = imbalanceListBuilder.extract();
        allListsBuilder.addAll(imbalanceList);
        // q-bounds are set before validate; validate needs combo already built because
        // getFilteredList reads its selection.
        computeQBounds(allListsBuilder.extract());
        validate();
    }

    /**
     * NaN p-values are left out of the correction and get a NaN q-bound. Only the filled part of
     * the pvalues array is passed to benjaminiHochberg.
     */
    private void computeQBounds(ValuedRegionList<T> vrList)
    {
        // The array is sized for every region but filled only with the non-NaN p-values, in list
        // order, and i ends as their count. Example: p-values 0.01, NaN, 0.04 pack to [0.01, 0.04]
        // with i = 2.
        double[] pvalues = new double[vrList.size()];
        int i = 0;
        for (ValuedRegion<T> vr : vrList)
        {
            double pval = vr.getValue().getPvalue();
            if (!Double.isNaN(pval))
                pvalues[i++] = pval;
        }
        double[] qvalues = MultipleTestCorrection.benjaminiHochberg(Arrays.copyOf(pvalues, i));
        // The second pass walks the list in the same order, so the k-th non-NaN region receives
        // qvalues[k]; in the example the first region gets qvalues[0], the second NaN and the
        // third qvalues[1]. Because the pool spans gains, losses, LOH and imbalance, each list's
        // q-bounds depend on how many regions the others hold.
        i = 0;
        for (ValuedRegion<T> vr : vrList)
        {
            if (!Double.isNaN(vr.getValue().getPvalue()))
                vr.getValue().setQBound(qvalues[i++]);
            else
                vr.getValue().setQBound(Double.NaN);
        }
    }

    /**
     * @return the list of samples used in this comparison.
     */
    public List<Sample> relevantSamples()
    {
        // Returns the field itself, fixed in the constructor by isRelevant.
        return relevant;
    }

    /**
     * The gain and loss events read groups.ups and groups.downs; "Allelic Imbalance" and "LOH"
     * read zGroups.ups and zGroups.downs.
     */
    public Set<Sample> samplesWithEvent(ChromosomeRegion region, String event)
    {
        ValuedRegionList<Set<Sample>> entries = null;
        String c = region.chromName();
        if (ContinuousComparisonTableModel.GAIN.equals(event))
            entries = groups.get(c).ups;
        else if (ContinuousComparisonTableModel.LOSS.equals(event))
            entries = groups.get(c).downs;
        else if ("Allelic Imbalance".equals(event))
            entries = zGroups.get(c).ups;
        else if ("LOH".equals(event))
            entries = zGroups.get(c).downs;

        // getClosest picks the segment of the event's per-chromosome list nearest the region's
        // midpoint, and its sample set is returned; these segments are unfiltered, so a set is
        // found even where the region fails the current p-value threshold.
        int ind = ValuedRegionLists.getClosest(entries, region.chromosome(), region.midpoint());
        return entries.get(ind).getValue();
    }

    /**
     * @param samples - a list of samples that have a particular value
     * @param values - the set of values that need to be queried in order to determine an amalgamnated vlaue to display.
     * @return - the single value that should be displayed to the user.
     */
    protected abstract T localValue(Set<Sample> samples, Map<Sample, Double> values);

    /**
     * Rebuilds all four entries from the full lists through the threshold and the current display
     * mode; called at the end of construction and on every stateChanged.
     */
    private void validate()
    {
        ups = ContinuousComparisonEntry.<T>gain(new ValuedGenome<T>(getFilteredList(uplist)));
        downs = ContinuousComparisonEntry.<T>loss(new ValuedGenome<T>(getFilteredList(downlist)));
        loh = ContinuousComparisonEntry.<T>loh(new ValuedGenome<T>(getFilteredList(lohList)));
        imbalance = ContinuousComparisonEntry.<T>imbalance(new ValuedGenome<T>(getFilteredList(imbalanceList)));
    }

    /**
     * Keeps, in order, only the regions isPeak accepts; it runs after p-value filtering, so
     * neighbours dropped by the threshold no longer count as adjacent.
     */
    private ValuedRegionList<T> getPeaksList(ValuedRegionList<T> list)
    {
        ValuedRegionListBuilder<T> result = ValuedRegionLists.create();
        for (int i = 0; i < list.size(); i++)
        {
            if (isPeak(list, i))
                result.add(list.get(i));
        }
        return result.extract();
    }

    /**
     * A region is a peak when every adjacent neighbour has a strictly larger p-value; the
     * short-circuits keep index -1 or size from being read. Example: adjacent p-values 0.02,
     * 0.003, 0.01 make only the middle a peak, and two adjacent equal p-values exclude each other.
     */
    private boolean isPeak(ValuedRegionList<T> underlying, int i)
    {
        boolean hasAdjacentLeft = i > 0 && isAdjacent(underlying, i-1, i);
        boolean leftPeak = !hasAdjacentLeft || pvalue(underlying, i-1) > pvalue(underlying, i);
        boolean hasAdjacentRight = i+1 < underlying.size() && isAdjacent(underlying, i, i+1);
        boolean rightPeak = !hasAdjacentRight || pvalue(underlying, i+1) > pvalue(underlying, i);
        return leftPeak && rightPeak;
    }

    private double pvalue(ValuedRegionList<T> underlying, int ind)
    {
        return underlying.get(ind).getValue().getPvalue();
    }

    private boolean isAdjacent(ValuedRegionList<T> underlying, int i, int j)
    {
        ChromosomeRegion ri = underlying.get(i).getRegion();
        ChromosomeRegion rj = underlying.get(j).getRegion();
        // end + 1 >= start counts regions that overlap or touch at consecutive positions as
        // adjacent; chromosomes are compared with ==.
        return ri.chromosome() == rj.chromosome() && ri.end() + 1 >= rj.start();
    }

    /**
     * Splits the list into maximal runs of adjacent regions and emits one merged region per run; i
     * always advances because findContiguousRegions returns at least i + 1, so an isolated region
     * forms a run of one.
     */
    private ValuedRegionList<T> getCombinedList(ValuedRegionList<T> list)
    {
        ValuedRegionListBuilder<T> result = ValuedRegionLists.create();
        for (int i = 0; i < list.size();)
        {
            int next = findContiguousRegions(list, i);
            result.add(createCombinedEntry(list, i, next));
            i = next;
        }
        return result.extract();
    }

    /**
     * Returns the exclusive end index of the run beginning at start, extending while each region
     * is adjacent to the one before it by the same rule as isAdjacent.
     */
    private int findContiguousRegions(ValuedRegionList<T> underlying, int start)
    {
        int result = start + 1;
        while (result < underlying.size() && adjacentWithPrevious(underlying, result))
            result++;
        return result;
    }

    private boolean adjacentWithPrevious(ValuedRegionList<T> underlying, int ind)
    {
        ChromosomeRegion r1 = underlying.get(ind-1).getRegion();
        ChromosomeRegion r2 = underlying.get(ind).getRegion();
        return r1.chromosome() == r2.chromosome() && r1.end() + 1 >= r2.start();
    }

    private ValuedRegion<T> createCombinedEntry(ValuedRegionList<T> underlying, int ind, int next)
    {
        // The merged region spans from the first region's start to the last one's end and takes
        // the value of the member with the largest p-value, the earliest on ties. Example: a run
        // with p-values 0.01, 0.04, 0.02 takes the value of the 0.04 region.
        double maxPValue = pvalue(underlying, ind);
        int maxPValueInd = ind;
        for (int i = ind+1; i < next; i++)
        {
            double pv = pvalue(underlying, i);
            if (pv > maxPValue)
            {
                maxPValue = pv;
                maxPValueInd = i;
            }
        }
        ChromosomeRegion r1 = underlying.get(ind).getRegion();
        ChromosomeRegion r2 = underlying.get(next-1).getRegion();
        ChromosomeRegion combined = new ChromosomeRegion(r1.chromosome(), r1.start(), r2.end());
        return ValuedRegions.create(combined, underlying.get(maxPValueInd).getValue());
    }

    private ValuedRegionList<T> getFilteredList(ValuedRegionList<T> list)
    {
        // The threshold is applied before the display mode, so peaks and merged runs are computed
        // only among regions that pass it.
        list = pvalueFilteredList(list);
        Object obj = combo.getSelectedItem();
        if (obj.equals(CLASSIC))
        {
            // no changes
        }
        else if (obj.equals(PEAKS_ONLY))
            list = getPeaksList(list);
        else if (obj.equals(COMBINED))
            list = getCombinedList(list);
        return list;
    }

    private ValuedRegionList<T> pvalueFilteredList(ValuedRegionList<T> list)
    {
        ValuedRegionListBuilder<T> filteredList = ValuedRegionLists.create();
        // A NaN p-value fails the <= test, so such regions never pass the threshold.
        for (ValuedRegion<T> vr : list)
            if (vr.getValue().getPvalue() <= pvalThresholdModel.getValue())
                filteredList.add(vr);
        return filteredList.extract();
    }

    public void stateChanged(ChangeEvent e)
    {
        // Runs for both threshold and combo changes; entries are rebuilt before listeners run, and
        // each listener gets an event whose source is this object, not the original source.
        validate();
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener l : listeners)
            l.stateChanged(evt);
    }

    public void addChangeListener(ChangeListener l)
    {
        // listeners is a HashSet, so adding the same listener twice registers it once, and
        // notification order is unspecified.
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l)
    {
        listeners.remove(l);
    }

    private List<Sample> relevantSamples(Collection<Sample> samples, final String factor)
    {
        // isRelevant is the filter predicate, and factor is passed through so subclasses judge
        // each sample by that factor.
        return Lists.filter(samples, new Fun<Sample, Boolean>()
        {
            public Boolean eval(Sample val)
            {
                return isRelevant(val, factor);
            }
        });
    }

    protected abstract boolean isRelevant(Sample sample, String factorName);

    public Organism organism()
    {
        return organism;
    }


    public abstract ContinuousComparisonTableModel createTableModel();


    /**
     * Builds, for one chromosome, two lists of non-overlapping segments, each labelled with the
     * set of samples whose value there lies on that side; samples are added one per update call.
     */
    private class UPsAndDowns
    {
        ValuedRegionList<Set<Sample>> ups = ValuedRegionLists.createEmpty();
        ValuedRegionList<Set<Sample>> downs = ValuedRegionLists.createEmpty();

        /**
         * @param values - the new block of values to be added to the existing UPsAndDowns
         * @param s - the sample for which the UPsAndDowns should be updated
         * @post the ups and downs lists include the regions of the new values for this sample.
         */
        void update(Sample s, ValuedRegionList<Integer> values)
        {
            // subselect splits the sample's regions into positive and negative, so a value of
            // exactly 0 lands in neither list.
            ups = update(ups, s, subselect(values, true));
            downs = update(downs, s, subselect(values, false));
        }

        protected ArrayList<ChromosomeRegion> subselect(ValuedRegionList<Integer> values, boolean positive)
        {
            ArrayList<ChromosomeRegion> result = new ArrayList<ChromosomeRegion>(values.size());
            // Multiplying by -1 turns the negative test into the same > 0 check.
            int scale = positive ? 1 : -1;
            for (ValuedRegion<Integer> v : values)
            {
                if (v.getValue() * scale > 0)
                    result.add(v.getRegion());
            }
            return result;
        }

        //NB regs might contain samples that are also included in the oldval - this is inductive step so it doesn't matter.
        private ValuedRegionList<Set<Sample>> update(ValuedRegionList<Set<Sample>> oldval, Sample sample, ArrayList<ChromosomeRegion> regs)
        {
            // Nothing to add for this sample, so the old list is returned as is.
            if (regs.size() == 0)
                return oldval;

            ValuedRegionListBuilder<Set<Sample>> result = ValuedRegionLists.create();
            // inv current < oldval[k] and current < regs[j], k < oldInd, j < regInd
            int oldInd = 0;
            int regInd = 0;
            // current is the sweep position along the chromosome, and regions are read as
            // half-open [start, end). The merge needs oldval and regs each sorted and
            // non-overlapping, since every step moves past the nearer boundary.
            double current = Double.NEGATIVE_INFINITY;
            while (oldInd < oldval.size() && regInd < regs.size())
            {
                ValuedRegion<Set<Sample>> ov = oldval.get(oldInd);
                ChromosomeRegion r = regs.get(regInd);
                // When current lies before both next regions, it jumps to the nearer start and no
                // segment is emitted for the gap.
                if (current < ov.start() && current < r.start()) // mov current until regions intersect
                    current = Math.min(ov.start(), r.start());
                else
                {
                    boolean inR = r.start() <= current && current < r.end();
                    boolean inO = ov.start() <= current && current < ov.end();
                    HashSet<Sample> s;
                    // Inside an old segment, the new set is a copy of its sample set plus this
                    // sample if also inside r; copying leaves earlier segments' sets unchanged.
                    if (inO)
                        s = new HashSet<Sample>(ov.getValue());
                    else
                        s = new HashSet<Sample>();
                    if (inR)
                        s.add(sample);
                    double start = current;
                    // current moves to the nearest boundary ahead, so each emitted segment has one
                    // constant sample set. Example: old [0,10) {A} and B's new region [5,15) give
                    // [0,5) {A}, [5,10) {A,B}, and after the loop [10,15) {B}.
                    if (inR && inO)
                        current = Math.min(r.end(), ov.end());
                    else if (inR)
                        current = Math.min(r.end(), ov.start());
                    else if (inO)
                        current = Math.min(r.start(), ov.end());
                    else
                        System.err.println("shouldn't be here");

                    ChromosomeRegion resReg = new ChromosomeRegion(r.chromosome(), start, current);
                    result.add(new ObjectValuedRegion<Set<Sample>>(resReg, s));
                }
                // An input region is consumed once current reaches its end; both can be consumed
                // in the same step.
                if (current >= ov.end())
                    oldInd++;
                if (current >= r.end())
                    regInd++;
            } // while
            // Leftover old segments: one partly swept is cut to [current, end) and keeps its set,
            // and the rest are copied unchanged.
            if (oldInd < oldval.size())
            {
                ChromosomeRegion c = oldval.get(oldInd).getRegion();
                if (c.start() <= current && current < c.end())
                {
                    ChromosomeRegion smallRegion = new ChromosomeRegion(c.chromosome(), current, c.end());
                    result.add(new ObjectValuedRegion<Set<Sample>>(smallRegion, oldval.get(oldInd).getValue()));
                    oldInd++;
                }
                while (oldInd < oldval.size())
                    result.add(oldval.get(oldInd++));
            }
            // Leftover new regions get a set holding only this sample; for the first sample oldval
            // is empty, so every region arrives here whole. These segments share one set instance,
            // which later updates copy before adding to.
            if (regInd < regs.size())
            {
                HashSet<Sample> s = new HashSet<Sample>();
                s.add(sample);
                ChromosomeRegion c = regs.get(regInd);
                if (c.start() <= current && current < c.end())
                {
                    ChromosomeRegion smallRegion = new ChromosomeRegion(c.chromosome(), current, c.end());
                    result.add(new ObjectValuedRegion<Set<Sample>>(smallRegion, s));
                    regInd++;
                }
                while (regInd < regs.size())
                    result.add(new ObjectValuedRegion<Set<Sample>>(regs.get(regInd++), s));
            }

            return result.extract();
        }
    }

    /**
     * Same merge as UPsAndDowns, but regions are split by comparing the value with 2: below goes
     * to downs, above to ups, and exactly 2 to neither.
     */
    private class LohAndImbalance extends UPsAndDowns
    {
        protected ArrayList<ChromosomeRegion> subselect(ValuedRegionList<Integer> values, boolean positive)
        {
            ArrayList<ChromosomeRegion> result = new ArrayList<ChromosomeRegion>(values.size());
            for (ValuedRegion<Integer> v : values)
            {
                if (!positive && v.getValue() < 2)
                    result.add(v.getRegion());
                else if (positive && v.getValue() > 2)
                    result.add(v.getRegion());
            }
            return result;
        }
    }

    /**
     * @return a new genomeChromosomeViewElement showing all entries with an inColor gain.
     */
    public GenomeChromosomeViewElement cnUpView()
    {
        // Reads ups at call time; validate replaces this field on every change, so callers get the
        // rebuilt entry only by calling again.
        return createView(ups);
    }

    public GenomeChromosomeViewElement cnDownView()
    {
        return createView(downs);
    }

    public GenomeChromosomeViewElement imbalanceView()
    {
        return createView(imbalance);
    }

    public GenomeChromosomeViewElement lohView()
    {
        return createView(loh);
    }

    protected abstract GenomeChromosomeViewElement createView(ContinuousComparisonEntry<T> entry);

    public CGHResults cghResults()
    {
        return cghResults;
    }

    public abstract int pvalueColumnInd();
}
