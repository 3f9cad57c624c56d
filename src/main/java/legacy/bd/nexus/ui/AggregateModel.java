/*
 * Builds cached up/down copy-number and allele profiles from the sample aggregate, keeping only
 * windows whose fraction of samples reaches the percentage threshold and, when p-values exist for
 * a chromosome, whose p-value is at or below the p-value threshold. The toggle model picks between
 * a peaks-only mode (local maxima) and a threshold mode (all passing windows, merged into runs).
 * Changing either threshold or clicking the toggle clears the cached profiles and notifies
 * listeners; the profiles are rebuilt lazily by the next getter call. P-values are never computed
 * automatically: until computePValues succeeds, copy-number profiles are filtered by percentage
 * alone.
 */
package legacy.bd.nexus.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.CNVUtil;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.significance.ContinuousSTAC;
import legacy.bd.ui.CancelledException;
import legacy.bd.ui.DoubleModel;
import legacy.bd.util.ChangeNotifier;

/**
 * Maintains the sample aggregate profiles and their thresholds.
 */
public class AggregateModel implements ChangeListener, ChangeNotifier
{

    /**
     * Selected means peaks-only profiles, unselected means threshold profiles; an action event on
     * this model triggers a rebuild.
     */
    public final JToggleButton.ToggleButtonModel state = new JToggleButton.ToggleButtonModel();
    private Set<ChangeListener> listeners = new LinkedHashSet<ChangeListener>();

    private final Organism organism;
    private final CGHResults cghResults;
    private final ProfileAggregate sampleAggregate;
    private final CNAggregateExtractor cn;
    private final AlleleAggregateExtractor allele;

    private final DoubleModel percentageThreshold;
    private final DoubleModel pvalueThreshold;

    private ContinuousSTAC pvalues;

    public AggregateModel(final Organism org,
                          CGHResults cghresults,
                          double percentCut,
                          double pvalCut)
    {
        organism = org;
        cghResults = cghresults;

        // The per-window sample counts are computed once here and never recomputed; the profiles
        // below only re-filter them.
        sampleAggregate = new ProfileAggregate(organism, cghResults.sampleData.values(), new AbsorbingProgressDone());

        percentageThreshold = new DoubleModel(percentCut, 0, 100);
        pvalueThreshold = new DoubleModel(pvalCut, 0, 1.0);
        cn = new CNAggregateExtractor();
        allele = new AlleleAggregateExtractor();

        // The initial mode is set before the action listener is attached.
        state.setSelected(OptionsData.getInstance().getAggregateDefaults().isPeaksOnly());

        percentageThreshold.addChangeListener(this);
        pvalueThreshold.addChangeListener(this);
        state.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               invalidate();
           }
        });
    }

    public ProfileAggregate profile() { return sampleAggregate; }

    public DoubleModel percentageThreshold() {
        return percentageThreshold;
    }

    public DoubleModel pvalueThreshold() {
        return pvalueThreshold;
    }

    public ContinuousSTAC getPValues() {
        return pvalues;
    }

    public Organism organism() {
        return organism;
    }

    /**
     * Runs the 10000-iteration computation only while no result is stored, so a cancelled run
     * leaves pvalues null and a later call retries. Storing a result does not clear the cached
     * profiles, so they include p-value filtering only after the next threshold or toggle change
     * rebuilds them.
     */
    public ContinuousSTAC computePValues(Progress progress) {
        if (pvalues == null) {
                long start = System.currentTimeMillis();
            try {
                pvalues = new ContinuousSTAC(organism, cghResults.sampleData.values(),
                                10000, progress);
            } catch (CancelledException ce) {
                System.err.println("pvalue computation cancelled");
            }
            long end = System.currentTimeMillis();
            System.out.println("P-Value computation time ="+(end-start)/1000.0);
        }
        return pvalues;
    }

    public void stateChanged(ChangeEvent e) {
        invalidate();
    }
    /**
     * Each profile getter first rebuilds both extractors if the cache was cleared.
     */
    public ValuedGenome<Double> up() {
        validate();
        return cn.up;
    }
    public ValuedGenome<Double> down() {
        validate();
        return cn.down;
    }
    public ValuedGenome<Double> alleleUp() {
        validate();
        return allele.up;
    }
    public ValuedGenome<Double> alleleDown() {
        validate();
        return allele.down;
    }

    /**
     * Clears both caches before notifying, so a listener that calls a getter receives freshly
     * rebuilt profiles.
     */
    private void invalidate() {
        cn.invalidate();
        allele.invalidate();
        ChangeEvent c = new ChangeEvent(this);
        for (ChangeListener listener : listeners) {
            listener.stateChanged(c);
        }    
    }

    public void addChangeListener(ChangeListener cl) {
        listeners.add(cl);
    }

    public void removeChangeListener(ChangeListener cl) {
        listeners.remove(cl);
    }

    /**
     * Only the copy-number up profile is checked; this is enough because createProfiles always
     * fills both extractors, and invalidate always clears both.
     */
    private void validate() {
        if (cn.up == null) {
            createProfiles();
        }
    }

    protected void createProfiles() {
        if (state.isSelected()) {
            cn.createPeaksOnlyProfiles();
            allele.createPeaksOnlyProfiles();
        } else {
            cn.createThresholdProfiles();
            allele.createThresholdProfiles();
        }
    }

    /**
     * Shares the filtering logic; subclasses supply only the raw count genomes and an optional
     * p-value source.
     */
    abstract class AbstractAggregateExtractor {

        /**
         * Read once when the extractor is created, so later changes to the option do not affect
         * this model.
         */
        private final boolean dropCNVs = OptionsData.getInstance().getFilterCNVs();
        
        /**
         * Null means stale; set by createPeaksOnlyProfiles or createThresholdProfiles.
         */
        ValuedGenome<Double> up, down;

        protected abstract ContinuousSTAC pvalues();
        protected abstract ValuedGenome<Integer> rawUp();
        protected abstract ValuedGenome<Integer> rawDown();

        void createPeaksOnlyProfiles() {
            // The percentage is turned into a fraction of samples, e.g. 25 becomes 0.25.
            double threshold = percentageThreshold.getValue() / 100.;
            Map<Integer, ContinuousSTAC.PVal> upPs = null,
                                              downPs = null;

            ContinuousSTAC stac = pvalues();
            if (stac != null) {
                upPs = stac.allUps();
                downPs = stac.allDowns();
            }
            up = new ValuedGenome<Double>(adjustForCNVs(maximize(rawUp(), threshold,
                                sampleAggregate.count, upPs)));
            down = new ValuedGenome<Double>(adjustForCNVs(maximize(rawDown(), threshold,
                                sampleAggregate.count, downPs)));
        }

        void invalidate() {
            up = down = null;
        }

        /**
         * Drops windows that lie entirely inside a CNV coverage region, walking the windows and
         * coverage regions together in start order. Example: coverage [100,200] and windows
         * [50,80], [120,150], [180,250]: [50,80] is kept by the first inner loop, [120,150] is
         * skipped by the second, and [180,250] stops that loop and is decided against the next
         * coverage region.
         */
        private Map<Integer, ValuedRegionList<Double>> adjustForCNVs(
                Map<Integer, ValuedRegionList<Double>> intervals)
        {
            if (!dropCNVs) return intervals;
            ValuedGenome<String> cnvs = organism.cnvs();
            if (cnvs == null) return intervals;
            Map<Integer, ValuedRegionList<Double>> result = new HashMap<Integer, ValuedRegionList<Double>>();
            for (Integer chrom : intervals.keySet()) {
                ValuedRegionList<String> currCnvs = cnvs.get(chrom);
                ValuedRegionList<Double> ws = intervals.get(chrom);
                List<ChromosomeRegion> covRegs = CNVUtil.buildCoverageRegions(currCnvs);

                // Windows before wind have already been kept or dropped; the index only moves
                // forward, which relies on both lists being sorted by start.
                int wind = 0; // The current index in ws that is not fully covered for sure
                ValuedRegionListBuilder<Double> rs = ValuedRegionLists.create(ws.size());
                for (int cind = 0; cind < covRegs.size() && wind < ws.size(); cind++) {
                    ChromosomeRegion covReg = covRegs.get(cind);
                    while(wind < ws.size() && ws.get(wind).start() < covReg.start()) {
                        rs.add(ws.get(wind++));
                    }
                    while(wind < ws.size() && ws.get(wind).end() <= covReg.end()) {
                        wind++;
                    }
                    // This indicates that the window is fully covered and should be removed as a peak
                }
                // Windows after the last coverage region, or left over when the coverage list runs
                // out, are kept unchanged.
                while(wind < ws.size()) {
                    rs.add(ws.get(wind++));
                }
                result.put(chrom, rs.extract());
            }
            return result;
        }

        /**
         * Constructs a peaks-only profile.  A point is only reported if
         *   1. it's a local max.
         *   2. it exceeds the threshold percentage.
         *   3. its p-value is <= pvalue threshold.
         */
        private Map<Integer, ValuedRegionList<Double>> maximize(ValuedGenome<Integer> prof, double cutoff, int count,
                Map<Integer, ContinuousSTAC.PVal> pvals) {

            Map<Integer, ValuedRegionList<Double>> result = new HashMap<Integer, ValuedRegionList<Double>>();
            double pvalueThresh = pvalueThreshold.getValue();
            // Chromosomes are visited by index from 0 to chromosomeCount - 1, so the raw profile
            // must hold a list for every index.
            for (int chrom = 0; chrom < organism.chromosomeCount() ; chrom++) {
                ContinuousSTAC.PVal pval = pvals == null ? null : pvals.get(chrom);
                ValuedRegionList<Integer> vals = prof.get(chrom);
                ValuedRegionListBuilder<Double> values = ValuedRegionLists.create();
                for (int i = 0; i < vals.size(); i++) {
                    ValuedRegion<Integer> wi = vals.get(i);
                    double vi = wi.getValue().doubleValue();
                    // Example: with 40 samples, a window counted in 12 gives 0.3, which passes a
                    // cutoff of 0.25.
                    boolean passesThreshold = vi/count >= cutoff;
                    // A window beats its neighbour if its count is strictly larger or if there is
                    // a gap of more than one base between them. Equal adjacent counts fail both
                    // ways, so in adjacent counts 5, 7, 7, 3 neither 7 is reported.
                    boolean passesLeftNeighbor = i == 0 || vi > vals.get(i-1).getValue() ||
                    (vals.get(i-1).end() + 1 < wi.start());
                    boolean passesRightNeighbor = i+1 == vals.size() || vi > vals.get(i+1).getValue() ||
                    (wi.end() + 1 < vals.get(i+1).start());
                    if (passesThreshold && passesLeftNeighbor && passesRightNeighbor &&
                        (pval == null || pval.pvalue(wi.start(), wi.end(), wi.getValue()) <= pvalueThresh))
                    {
                        // The kept value is the fraction of samples, not the raw count.
                        values.add(ValuedRegions.create(wi.getRegion(), vi/count));
                    } // else drop this window
                }
                result.put(chrom, values.extract());
            }

            return result;
        }

        /**
         * Same p-value source as peaks-only mode, but every window passing the thresholds is kept,
         * and consecutive windows are then merged by regroup.
         */
        void createThresholdProfiles() {
            Map<Integer, ContinuousSTAC.PVal> upPs = null,
                                              downPs = null;
            ContinuousSTAC stac = pvalues();
            if (stac != null) {
                upPs = stac.allUps();
                downPs = stac.allDowns();
            }
            up   = new ValuedGenome<Double>(adjustForCNVs(threshold(rawUp(), sampleAggregate.count, upPs)));
            down = new ValuedGenome<Double>(adjustForCNVs(threshold(rawDown(), sampleAggregate.count, downPs)));
        }

        private Map<Integer, ValuedRegionList<Double>> threshold(ValuedGenome<Integer> prof, int sampleCount,
                Map<Integer, ContinuousSTAC.PVal> pvals) {
            // The cutoff is in sample counts so that it can be compared with raw values: 40
            // samples at 25% gives 10.
            double thresh = sampleCount * percentageThreshold.getValue() / 100.0;
            double pvalueThresh = pvalueThreshold.getValue();
            Map<Integer, ValuedRegionList<Double>> result = new HashMap<Integer, ValuedRegionList<Double>>();

            for (int chrom = 0; chrom < organism.chromosomeCount(); chrom++) {
                ContinuousSTAC.PVal pval = pvals == null ? null : pvals.get(chrom);
                ValuedRegionList<Integer> oldInterval = prof.get(chrom);
                ValuedRegionListBuilder<Double> interval = ValuedRegionLists.create();
                for (ValuedRegion<Integer> w : oldInterval) {
                    if (w.getValue() >= thresh &&
                        (pval == null || pval.pvalue(w.start(), w.end(), w.getValue()) <= pvalueThresh))
                    {
                        // The value is divided by the sample count, so all stored profile values
                        // are fractions between 0 and 1.
                        interval.add(ValuedRegions.create(w.getRegion(), w.getValue().doubleValue() / sampleCount));
                    }
                }
                result.put(chrom, regroup(interval.extract()));
            }
            return result;
        }
    }

    /**
     * Consolidates adjacent regions that are both zero or both non-zero,
     * keeping the minimum value of each merged run.
     */
    private static ValuedRegionList<Double> regroup(ValuedRegionList<Double> interval) {
        // Lists with zero or one region are returned as they are.
        if (interval.size() < 2) return interval;
        ValuedRegionListBuilder<Double> result = ValuedRegionLists.create(interval.size());
        int i = 0;
        // Each pass starts a new run at i and absorbs following regions that start before the
        // run's end + 1 and share its zero or non-zero status. Example: [0,10]=0.3, [10,20]=0.5,
        // [30,40]=0.4 becomes [0,20]=0.3, while [30,40] does not touch the run and is left for the
        // tail step.
        while(i < interval.size() - 1) {
            int chrom = interval.get(i).chromosome();
            double currentStart = interval.get(i).start();
            double currentEnd = interval.get(i).end();
            double currentMin = interval.get(i).getValue();
            i++;
            while(i < interval.size() &&
                  interval.get(i).start() < currentEnd + 1 &&
                  ((interval.get(i).getValue() != 0) || (currentMin == 0.0)) &&
                  ((currentMin != 0) || (interval.get(i).getValue() == 0.0)))
            {
                // The run takes the end of the last region it absorbs, and its value is the
                // smallest value seen so far.
                currentEnd = interval.get(i).end();
                currentMin = Math.min(currentMin, interval.get(i).getValue());
                i++;
            }
            result.add(ValuedRegions.create(new ChromosomeRegion(chrom, currentStart, currentEnd), currentMin));
        }
        // The loop stops one short of the end, so a final region not absorbed into a run is
        // appended here unchanged; if the last run consumed it, i equals the size and nothing is
        // added.
        if (i < interval.size()) {
            result.add(interval.get(interval.size()-1));
        }
        return result.extract();
    }

    /**
     * Copy-number profiles use the model's p-values, which stay null until computePValues
     * succeeds.
     */
    class CNAggregateExtractor extends AbstractAggregateExtractor {
        protected ContinuousSTAC pvalues() {
            return getPValues();
        }

        protected ValuedGenome<Integer> rawUp() {
            return sampleAggregate.up;
        }

        protected ValuedGenome<Integer> rawDown() {
            return sampleAggregate.down;
        }
    }

    /**
     * Allele profiles treat imbalance counts as up and any-loss counts as down, and are never
     * filtered by p-value.
     */
    class AlleleAggregateExtractor extends AbstractAggregateExtractor {
        protected ContinuousSTAC pvalues() {
            return null;
        }

        protected ValuedGenome<Integer> rawUp() {
            return sampleAggregate.imbalance;
        }

        protected ValuedGenome<Integer> rawDown() {
            return sampleAggregate.anyLoss;
        }
    }


}
