package legacy.bd.nexus.ui.sampledrilldown;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.SingleSampleDrillDownModel;
import legacy.bd.nexus.options.FilterOptions;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.util.Triple;

/**
 * Reads everything the single-sample drill-down shows from the sample's result files: the calls
 * passing the filter options, probes, segments, SNP data and thresholds.
 */
public class SampleDrillDownLoader {

    public SingleSampleDrillDownModel load(Organism org, Sample sample) throws IOException {
        // Uses the globally configured filter options.
        return load(org, sample, OptionsData.getInstance().getFilterOptions());
    }

    /**
     * Results the sample does not hold are left null; calls are null when the sample has none.
     */
    public SingleSampleDrillDownModel load(Organism org, Sample sample, FilterOptions filterOptions) throws IOException {
        ValuedGenome<Integer> calls = null;
        ValuedGenome<Integer> snpCalls = null;
        // Without a calls result, both calls and snpCalls stay null.
        if (sample.resultExists(Sample.CALLS)) {
            Triple<ValuedGenome<Integer>, ValuedGenome<Integer>, Integer> results = CGHResults.loadResults(sample, filterOptions);
            calls = results.first;
            snpCalls = results.second;
        }
        // Combined replicate probes are preferred to the plain probes, as in the results table.
        ValuedGenome<ChannelVal> probes = null;
        if (sample.resultExists(Sample.COMBINED_PROBES)) {
            probes = sample.readMultiChannelGenomeValues(Sample.COMBINED_PROBES);
        }
        // Plain probes are read when the combined result is missing or holds no chromosomes. A
        // missing plain result leaves probes as they were.
        if ((probes == null || probes.availableChromosomes().isEmpty()) && sample.resultExists(Sample.PROBES)) {
            probes = sample.readMultiChannelGenomeValues(Sample.PROBES);
        }
        ValuedGenome<Double> segments = sample.resultExists(Sample.SEGMENTS) ? sample.loadDoubleGenomeValues(Sample.SEGMENTS) : null;
        ValuedGenome<ChannelVal> snps = sample.resultExists(Sample.SNPS) ? sample.readMultiChannelGenomeValues(Sample.SNPS) : null;
        ValuedGenome<Double> snpSegments = sample.resultExists(Sample.SNP_SEGMENTS) ? sample.loadDoubleGenomeValues(Sample.SNP_SEGMENTS) : null;
        List<Map<String, String>> callThresholds = sample.resultExists(Sample.CALL_THRESH) ? sample.loadCallThresholds() : null;
        Map<String, String> zygThresholds = sample.resultExists(Sample.ZYGOSITY_THRESH) ? sample.loadMap(Sample.ZYGOSITY_THRESH) : null;
        // The header is tab-separated: "Sample", then the sample's name.
        String header = "Sample\t" + sample.name();
        return new SingleSampleDrillDownModel(sample, org, calls, segments, probes, snps, snpSegments, snpCalls,
                callThresholds, zygThresholds, header, filterOptions);
    }
}
