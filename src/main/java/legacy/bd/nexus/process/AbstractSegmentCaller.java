/*
 * Turns segment values into copy-number calls by comparing each value with a threshold run chosen
 * by chromosome, sample gender and control gender. The constructor stores fixed thresholds and
 * derives those passed as NaN from the loss threshold. thresholdRunsByLrContext starts empty here,
 * and getCallThreshs returns null for a context without an entry. The list form of call calls each
 * segment, keeps the non-zero calls and merges the result. callThresholds reports each
 * chromosome's thresholds, plus at most one PAR row, as label-to-string maps.
 */
package legacy.bd.nexus.process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.PARRegionData;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;

public abstract class AbstractSegmentCaller implements SegmentCallAlgorithm {

    /**
     * One threshold run per log-ratio context, read by getCallThreshs; no entries are added in
     * this class.
     */
    protected final EnumMap<LogRatioContext, CnThresholdRun> thresholdRunsByLrContext;

    protected final double highGainThresh, gainThresh, lossThresh, bigLossThresh,
            maleSexChrBigLossThresh, maleSexChrZeroTwoThresh,
            oneOneThresh, twoOneThresh, twoTwoThresh,
            threeOneTwoOneThresh, fourOneThreeOneThresh;

    protected final NormalizationSelector norm;

    /**
     * Construct a call algorithm using the passed thresholds. Thresholds
     * passed as NaN are derived from the loss thresholds.
     */
    public AbstractSegmentCaller(double highGain, double gain, double loss,
                       double bigLoss, double maleSexChrBigLoss,
                       double maleSexChrZeroTwoThresh, double oneOneThresh,
                       double twoOneThresh, double twoTwoThresh,
                       double threeOneThresh, double fourOneThresh,
                       NormalizationSelector normSelector) {
        // A null selector falls back to the shared standard selector.
        this.norm = ((normSelector == null) ? standardNormalizationSelector
                : normSelector);
        this.highGainThresh = highGain;
        this.gainThresh = gain;
        this.lossThresh = loss;
        this.bigLossThresh = bigLoss;
        this.maleSexChrBigLossThresh = maleSexChrBigLoss;
        if (Double.isNaN(maleSexChrZeroTwoThresh)) {
            // Example of the NaN fallbacks with loss -0.3: zero-two threshold equals bigLoss,
            // oneOne and twoOne 0.3, twoTwo -0.3, threeOneTwoOne 0.3 * log 3 / log 2 (about
            // 0.475), fourOneThreeOne 0.6.
            this.maleSexChrZeroTwoThresh = bigLossThresh;
        } else {
            this.maleSexChrZeroTwoThresh = maleSexChrZeroTwoThresh;
        }
        if (Double.isNaN(oneOneThresh)) {
            this.oneOneThresh = -lossThresh;
        } else {
            this.oneOneThresh = oneOneThresh;
        }
        if (Double.isNaN(twoOneThresh)) {
            this.twoOneThresh = -lossThresh;
        } else {
            this.twoOneThresh = twoOneThresh;
        }
        if (Double.isNaN(twoTwoThresh)) {
            this.twoTwoThresh = lossThresh;
        } else {
            this.twoTwoThresh = twoTwoThresh;
        }
        if (Double.isNaN(threeOneThresh)) {
            this.threeOneTwoOneThresh = -lossThresh * Math.log(3.0) / Math.log(2.0);
        } else {
            this.threeOneTwoOneThresh = threeOneThresh;
        }
        if (Double.isNaN(fourOneThresh)) {
            // When both are defaulted this equals -2 * lossThresh, since the log 3 factors cancel.
            this.fourOneThreeOneThresh = threeOneTwoOneThresh * Math.log(4.0) / Math.log(3.0);
        } else {
            this.fourOneThreeOneThresh = fourOneThresh;
        }
        thresholdRunsByLrContext = new EnumMap<LogRatioContext, CnThresholdRun>(LogRatioContext.class);

    }

    @Override
    public boolean equals(Object o) {
        // Only a SimpleSegmentCaller with all eleven thresholds equal compares equal; norm and the
        // run map are ignored, and a NaN threshold never matches because == is false for NaN.
        if (o instanceof SimpleSegmentCaller) {
            SimpleSegmentCaller s = (SimpleSegmentCaller) o;
            return (this.highGainThresh == s.highGainThresh) && (this.gainThresh == s.gainThresh)
                    && (this.lossThresh == s.lossThresh) && (this.bigLossThresh == s.bigLossThresh)
                    && (this.maleSexChrBigLossThresh == s.maleSexChrBigLossThresh)
                    && (this.maleSexChrZeroTwoThresh == s.maleSexChrZeroTwoThresh)
                    && (this.oneOneThresh == s.oneOneThresh)
                    && (this.twoOneThresh == s.twoOneThresh) && (this.twoTwoThresh == s.twoTwoThresh)
                    && (this.threeOneTwoOneThresh == s.threeOneTwoOneThresh)
                    && (this.fourOneThreeOneThresh == s.fourOneThreeOneThresh);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing on highGainThresh alone stays consistent with equals, since equal objects share
        // that threshold.
        return (new Double(highGainThresh)).hashCode();
    }

    /**
     * This method returns the call threshold run for the specified chromosome
     * region, sample gender and control gender.
     *
     * @param chromosome The chromosome name of the region.
     * @param sample     the gender of the samples
     * @param control    the gender of the controls
     * @param start      the start of the region
     * @param end        the end of the region
     * @param org        the organism, may be null if it is not known whether a region might be a PAR region
     * @return The call threshold run
     */
    @Override
    public CnThresholdRun getCallThreshs(final String chromosome, final Gender sample,
                                         final Gender control, double start, double end, OrganismInfo org) {
        // A PAR region with a selector that treats male PAR like chrX always uses the TWO_TWO run,
        // whatever the genders; a null organism skips this check.
        if (norm.maleParUseChrX() && org != null && org.getPARRegionData().isPARRegion(chromosome, start, end)) {
            return thresholdRunsByLrContext.get(LogRatioContext.TWO_TWO);
        } else {
            final LogRatioContext lrContext = norm.getExpected(chromosome, sample, control);
            if (lrContext.isInvalid()) {
                // An invalid context yields the EMPTY run, so such chromosomes get no calls and
                // NaN report entries.
                return CnThresholdRun.EMPTY;
            } else {
                return thresholdRunsByLrContext.get(lrContext);
            }
        }
    }

    /**
     * NaN values always call 0. Example with thresholds -0.8, -0.3, 0.3, 0.8 and states -2, -1, 0,
     * 1, 2: -0.5 calls -1, -0.3 and 0.3 call 0, 1.0 calls 2; a value equal to a threshold goes to
     * the side nearer state 0.
     */
    public int call(double val, ChromosomeRegion chrRegion,
                    final Gender sample, final Gender control, OrganismInfo org) {
        if (Double.isNaN(val))
            return 0;
        CnThresholdRun callThresholds = getCallThreshs(chrRegion.chromName(), sample, control, chrRegion.start(), chrRegion.end(), org);
        // Take a step up the thresholds and the states until we get below
        // the lower endpoint of the 0 state (or reach the limits).
        int i = 0;
        while (i < callThresholds.getThresholds().length) {
            if (val < callThresholds.getThresholds()[i]) {
                return callThresholds.getState(i);
            }
            // Stopping at the 0 state switches to the inclusive comparison below, which puts a
            // value equal to the 0 state's upper threshold into state 0.
            if (callThresholds.getState(i) == 0) {
                break;
            }
            i++;
        }
        // Go through states from state 0 on until we include val in the
        // state's interval.
        while (i < callThresholds.getThresholds().length) {
            // Assuming state i contains threshold i-1 as an endpoint.
            if (val <= callThresholds.getThresholds()[i]) {
                return callThresholds.getState(i);
            }
            i++;
        }
        // Past the last threshold the final state is returned, so the run must have one more state
        // than thresholds.
        return callThresholds.getState(i);
    }

    @Override
    public ValuedRegionList<Integer> call(ValuedRegionList<Double> segments, Gender sample, Gender control, Progress progress) {
        OrganismInfo org = segments.getOrganism();
        ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create(org);
        for (ValuedRegion<Double> seg : segments) {
            int cnCall = call(seg.getValue(), seg.getRegion(), sample, control, org);
            // Zero calls are left out, so unchanged stretches leave gaps in the result.
            if (cnCall != 0)
                result.add(ValuedRegions.create(seg.getRegion(), cnCall));
        }
        return result.extract().merge();
    }

    @Override
    public List<Map<String, String>> callThresholds(OrganismInfo organism, Gender sample, Gender control) {
        ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (String chr : organism.chromosomeNames()) {
            result.add(extractMap(chr, sample, control));
        }
        result.addAll(extractParMaps(organism, sample, control));
        return result;
    }

    private Map<String, String> extractMap(String chromosome, Gender sample, Gender control) {
        // Passing -1, -1 and a null organism skips the PAR check, so each chromosome row shows its
        // non-PAR run.
        Map<String, String> result = extractMap(getCallThreshs(chromosome, sample, control, -1, -1, null));
        result.put("Chromosome", chromosome);
        return result;
    }

    private List<Map<String, String>> extractParMaps(OrganismInfo organism, Gender sample, Gender control) {
        List<Map<String, String>> parMaps = Collections.emptyList();
        PARRegionData parRegionData = organism.getPARRegionData();
        if (parRegionData.hasPARRegions()) {
            // Only chrX is split; the first PAR piece found is reported, so at most one PAR row is
            // added.
            ChromosomeInfo chrX = organism.getChromosome("chrX");
            ChromosomeRegion[] regions = parRegionData.splitRangeIntoPARAndNonPARRegions(
                    chrX.name, chrX.minStart, chrX.maxEnd);

            ChromosomeRegion parRegion = null;
            for (ChromosomeRegion region : regions) {
                if (parRegionData.isPARRegion(region.chromName(), region.start(), region.end())) {
                    parRegion = region;
                    break;
                }
            }

            if (parRegion != null) {
                CnThresholdRun thresholds = getCallThreshs(parRegion.chromName(), sample, control, parRegion.start(), parRegion.end(), organism);
                Map<String, String> parMap = extractMap(thresholds);
                parMap.put("Chromosome", "PAR Region");
                parMaps = Collections.singletonList(parMap);
            }
        }
        return parMaps;
    }

    private Map<String, String> extractMap(CnThresholdRun cnThresholdRun) {
        double[] threshs = cnThresholdRun.getThresholds();
        Map<String, String> result = new HashMap<String, String>();
        // An empty run reports all six labels as NaN, keeping the report's columns complete.
        if (threshs.length == 0) {
            result.put("Big Loss", "NaN");
            result.put(LOSS_LBL, "NaN");
            result.put("Mosaic Loss", "NaN");
            result.put("Mosaic Gain", "NaN");
            result.put(GAIN_LBL, "NaN");
            result.put("High Gain", "NaN");
            return result;
        }
        // Gain states report their lower threshold threshs[i-1] and loss states their upper
        // threshold threshs[i]; e.g. thresholds -0.8, -0.3, 0.3, 0.8 over big loss, loss,
        // unchanged, gain, high gain give -0.8, -0.3, 0.3 and 0.8. A later state with the same
        // label overwrites an earlier one.
        for (int i = 0; i < cnThresholdRun.getStateCount(); i++) {
            switch (cnThresholdRun.getState(i)) {
                case UNCHANGED:
                    break;
                case HIGH_GAIN:
                    result.put("High Gain", Double.toString(threshs[i - 1]));
                    break;
                case GAIN: {
                    String gainLbl = cnThresholdRun.isMosaicIndex(i) ? "Mosaic Gain" : GAIN_LBL;
                    result.put(gainLbl, Double.toString(threshs[i - 1]));
                    break;
                }
                case LOSS: {
                    String lossLbl = cnThresholdRun.isMosaicIndex(i) ? "Mosaic Loss" : LOSS_LBL;
                    result.put(lossLbl, Double.toString(threshs[i]));
                    break;
                }
                case BIG_LOSS: {
                    String bigLossLbl = cnThresholdRun.isMosaicIndex(i) ? "Mosaic Loss" : "Big Loss";
                    result.put(bigLossLbl, Double.toString(threshs[i]));
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unrecognized value " + cnThresholdRun.getState(i));
            }
        }
        // A missing Loss or Big Loss copies the other; if both are missing, both keys map to null.
        if (!result.containsKey(LOSS_LBL)) {
            result.put(LOSS_LBL, result.get("Big Loss"));
        }
        if (!result.containsKey("Big Loss")) {
            result.put("Big Loss", result.get(LOSS_LBL));
        }
        return result;
    }


    /**
     * Shared selectors; the standard one is the constructor's default.
     */
    public static final NormalizationSelector standardNormalizationSelector = new StandardNormalizationSelector();

    public static final NormalizationSelector affyNormalizationSelector = new AffyNormalizationSelector();

    public static final NormalizationSelector msrNormalizationSelector = new MsrNormalizationSelector();
}
