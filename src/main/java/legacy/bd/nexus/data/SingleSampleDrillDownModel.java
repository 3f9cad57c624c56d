/*
 * Bundles the data the single-sample drill-down view needs. The constructor stores the given
 * genomes and thresholds and filters the CN and SNP calls through adjustForCNVs. When the filter
 * options ask for it, that drops calls lying wholly inside the organism's CNV coverage. It then
 * builds SamplePlotData from the CN and SNP probes. adjustForCNVs reads the organism field, so
 * organism must be assigned before the calls are filtered. After construction only the calls table
 * model can be replaced.
 */
package legacy.bd.nexus.data;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.CNVUtil;
import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.options.FilterOptions;
import legacy.bd.nexus.ui.sampledrilldown.SampleCallModel;

/**
 * Essentially an immutable POJO encapsulating all of the data necessary for the sample drilldown interface. 
 */
public class SingleSampleDrillDownModel {
    public static final Color LIGHT_BLUE = new Color(64, 64, 255);
    public static final Color VERY_LIGHT_BLUE = new Color(128, 128, 255);

    public final Organism organism;
    public final Sample sample;

    /**
     * Calls adjusted for filter option
     */
    public final ValuedGenome<Integer> calls;

    /**
     * CN probe values
     */
    public final ValuedGenome<ChannelVal> probes;

    /**
     * CN segment values
     */
    public final ValuedGenome<Double> segments;

    /**
     * SNP probe values
     */
    public final ValuedGenome<ChannelVal> snps;

    /**
     * SNP segment values
     */
    public final ValuedGenome<Double> snpSegments;

    /**
     * Calls adjusted for filter options
     */
    public final ValuedGenome<Integer> snpCalls;

    public final List<Map<String, String>> callThresholds;
    public final Map<String, String> zygosityThresholds;

    public final String sampleName;
    public final String header;


    public final SamplePlotData plotData;

    /**
     * The only state that changes after construction; it stays null until setCallsTableModel is
     * called.
     */
    private SampleCallModel callsTableModel;
    private FilterOptions filterOptions;


    /**
     * @param scalls        These calls are the raw values from the data, i.e. have not been adjusted for a filter option.
     * @param ssnpCalls     These calls are the raw values from the data, i.e. have not been adjusted for a filter option.
     */
    public SingleSampleDrillDownModel(Sample sample, Organism sorganism, ValuedGenome<Integer> scalls, ValuedGenome<Double> ssegments, ValuedGenome<ChannelVal> sprobes, ValuedGenome<ChannelVal> ssnps, ValuedGenome<Double> ssnpSegments, ValuedGenome<Integer> ssnpCalls, List<Map<String, String>> callThresh, Map<String, String> zygThresh, String sHeader, FilterOptions filterOptions) {
        this.sample = sample;
        this.filterOptions = filterOptions;
        this.sampleName = sample.name();
        // Must come before the adjustForCNVs calls, which read organism to get its CNVs.
        this.organism = sorganism;

        this.calls = adjustForCNVs(scalls, filterOptions);
        this.segments = ssegments;
        this.probes = sprobes;

        this.snps = ssnps;
        this.snpSegments = ssnpSegments;
        this.snpCalls = adjustForCNVs(ssnpCalls, filterOptions);

        this.callThresholds = callThresh;
        this.zygosityThresholds = zygThresh;
        this.header = sHeader;
        // probes or snps may be null; SamplePlotData then leaves that side's values null.
        this.plotData = new SamplePlotData(organism, probes, snps);
    }

    /**
     * Walks each chromosome's calls and its CNV coverage regions together in list order. Calls
     * starting before the current coverage region are kept. Calls that then end at or before its
     * end are dropped. Traced with coverage [100,200] and calls [50,80], [120,150], [180,250]: the
     * first is kept, the second is dropped, and the third stops the drop loop because 250 > 200.
     * Once the coverage regions run out, the tail loop keeps the third.
     */
    private ValuedGenome<Integer> adjustForCNVs(ValuedGenome<Integer> scalls, FilterOptions filterOptions) {
        // With filtering off the raw calls are returned unchanged, the same object that was passed
        // in.
        if (!filterOptions.getFilterCNVs()) return scalls;
        ValuedGenome<String> cnvs = organism.cnvs();
        // Also passes the input through when the organism has no CNV data or there are no calls.
        if (cnvs == null || scalls == null) return scalls;

        ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create();
        for (Integer chr : scalls.availableChromosomes()) {
            ValuedRegionList<Integer> vrList = scalls.get(chr);
            ValuedRegionList<String> currCnvs = cnvs.get(chr);
            List<ChromosomeRegion> covRegs = CNVUtil.buildCoverageRegions(currCnvs);
            int ind = 0, cind = 0;
            // Stops as soon as either the coverage regions or the calls run out.
            while (cind < covRegs.size() && ind < vrList.size()) {
                ChromosomeRegion covReg = covRegs.get(cind);

                while (ind < vrList.size() && vrList.get(ind).start() < covReg.start()) {
                    result.add(vrList.get(ind++));
                }
                // A call that starts after the region and ends past it is not dropped here; it is
                // checked against the next coverage region.
                while (ind < vrList.size() && vrList.get(ind).end() <= covReg.end()) {
                    ind++;
                }
                cind++;
            }
            // Calls after the last coverage region, or all calls when there is no coverage, are
            // kept.
            while (ind < vrList.size()) {
                result.add(vrList.get(ind++));
            }
        }
        return new ValuedGenome<>(result.extract());
    }


    public double[] extractProbeDoubleValues(String chromName) {
        return extractDoubleValues(probes.get(chromName));
    }

    public double[] extractSnpDoubleValues(String chromName) {
        return extractDoubleValues(snps.get(chromName));
    }

    /**
     * Copies the val field of each ChannelVal in list order; an empty list gives an empty array.
     */
    public static double[] extractDoubleValues(ValuedRegionList<ChannelVal> vals) {
        double[] result = new double[vals.size()];
        for (int i = 0; i < vals.size(); i++) {
            result[i] = vals.get(i).getValue().val;
        }
        return result;
    }

    public boolean hasZygosity() {
        // True when SNP probe values exist, even if there are no SNP calls; hasZygosityCalls
        // checks the calls instead.
        return snps != null && snps.allRegions().size() > 0;
    }

    public boolean hasZygosityCalls() {
        return snpCalls != null && !snpCalls.allRegions().isEmpty();
    }

    public SampleCallModel getCallsTableModel() {
        return callsTableModel;
    }

    public void setCallsTableModel(SampleCallModel scm) {
        this.callsTableModel = scm;
    }

    public FilterOptions getFilterOptions() {
        return filterOptions;
    }
}
