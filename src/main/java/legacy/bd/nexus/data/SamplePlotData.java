/*
 * Turns copy-number and SNP probe genomes into per-chromosome arrays for plotting. The constructor
 * runs extractData once for each probe genome that is not null. extractData walks the organism's
 * chromosomes in array order and uses a ProbeDataExtractor to get float values and colors; for
 * copy-number data it also computes a moving average. GenomeValues holds the resulting arrays,
 * indexed first by that chromosome order. The multichannel flag is instance state that each
 * extractData call overwrites, so when SNP probes are given it reflects the SNP data.
 */
package legacy.bd.nexus.data;

import java.awt.Color;

import legacy.bd.cgh.CGHAlgorithms;
import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.ui.sampledrilldown.ProbeDataExtractor;

public class SamplePlotData {
    /**
     * Result of one extractData call. Positions and values are indexed first by chromosome index,
     * then by probe.
     */
    public static class GenomeValues {
        private int totalCnt;
        private int[][] positions;
        private float[][] values;
        private Color[][] channelColors;
        private Color[] chromColors;
        /**
         * Null for SNP data, because extractData only builds averages when its average flag is
         * true.
         */
        private float[][] movingaverages;

        private GenomeValues(int cnt, int[][] pos, float[][] val, float[][] avg) {
            this.totalCnt = cnt;
            this.positions = pos;
            this.values = val;
            this.movingaverages = avg;
        }

        public int[][] positions() {
            return positions;
        }

        public float[][] values() {
            return values;
        }

        public void setChannelColors(Color[][] colors) {
            this.channelColors = colors;
        }

        public Color[][] channelColors() {
            return channelColors;
        }

        public void setChromColors(Color[] colors) {
            this.chromColors = colors;
        }

        public Color[] chromColors() {
            return chromColors;
        }

        public float[][] averages() {
            return movingaverages;
        }

        public int[] getPositions(int chr) {
            return positions[chr];
        }

        public float[] getValues(int chr) {
            return values[chr];
        }

        public Color[] getColors(int chr) {
            // Channel colors are set only for multichannel data; single-channel data leaves them
            // null and sets chromColors instead.
            return channelColors == null ? null : channelColors[chr];
        }

        public int cnt() {
            return totalCnt;
        }

        public float[] getMovingAverages(int chr) {
            // For SNP data movingaverages is null, so this throws NullPointerException.
            return movingaverages[chr];
        }
    }

    private double[] boundries;
    private GenomeValues cnvValues;
    private GenomeValues snpValues;
    private boolean multichannel;

    /**
     * Public and mutable; extractData reads it on each call and uses half of it as the averaging
     * window.
     */
    public static double DEFAULT_MOVING_AVG_SIZE = 1e7;

    /**
     * Either probe genome may be null; the matching getter then returns null.
     */
    public SamplePlotData(OrganismInfo organismInfo, ValuedGenome<ChannelVal> cnProbes, ValuedGenome<ChannelVal> snpProbes) {
        this.boundries = organismInfo.boundaries();
        if (cnProbes != null) {
            cnvValues = extractData(organismInfo.chromosomes(), cnProbes, true);
        }

        if (snpProbes != null) {
            snpValues = extractData(organismInfo.chromosomes(), snpProbes, false);
        }
    }

    private GenomeValues extractData(ChromosomeInfo[] chroms, ValuedGenome<ChannelVal> vals, boolean average) {
        int totalProbes = 0;
        int[][] probeXes = new int[chroms.length][];
        float[][] probeYs = new float[chroms.length][];
        float[][] probeMovingAverage = average ? new float[chroms.length][] : null;
        // Half-width of the averaging window, e.g. 1e7 / 2 = 5e6 on the probe position scale.
        double avgWindow = DEFAULT_MOVING_AVG_SIZE / 2;
        // One extractor serves every chromosome, so isMultiChannel and getChromColors are read
        // only after the first loop has fed it all of them.
        ProbeDataExtractor dataExtractor = new ProbeDataExtractor(chroms.length);
        for (int i = 0; i < chroms.length; i++) {
            double[] dAllX = ValuedRegionLists.extractMidpoints(vals.get(chroms[i].name));
            probeYs[i] = dataExtractor.extractFloatValues(vals.get(chroms[i].name));
            probeXes[i] = new int[dAllX.length];
            totalProbes += dAllX.length;
            for (int j = 0; j < dAllX.length; j++) {
                // The cast truncates toward zero, e.g. a midpoint of 1234.9 becomes position 1234.
                probeXes[i][j] = (int) dAllX[j];
            }
        }
        // The averages array is shared by reference, so the second loop's writes show through gv.
        GenomeValues gv = new GenomeValues(totalProbes, probeXes, probeYs, probeMovingAverage);
        // Overwrites the flag from any earlier call, so the SNP pass wins over the copy-number
        // pass.
        this.multichannel = dataExtractor.isMultiChannel();
        Color[][] probeColors = multichannel ? new Color[chroms.length][] : null;
        for (int i = 0; i < chroms.length; i++) {
            if (multichannel) {
                probeColors[i] = dataExtractor.extractChnnelColors(vals.get(chroms[i].name));
            }
            if (probeMovingAverage != null) {
                probeMovingAverage[i] = CGHAlgorithms.computeMovingAverage(probeXes[i], probeYs[i], avgWindow);
            }
        }
        // Only one color field is set: channelColors for multichannel data, chromColors otherwise.
        if (multichannel) {
            gv.setChannelColors(probeColors);
        } else {
            gv.setChromColors(dataExtractor.getChromColors());
        }
        return gv;
    }

    public int size() {
        // Boundaries surround each chromosome, so n+1 entries give n chromosomes, e.g. 25
        // boundaries give 24.
        return boundries.length - 1;
    }

    public double[] boundries() {
        return boundries;
    }

    public GenomeValues getCnValues() {
        return cnvValues;
    }

    public GenomeValues getSnpValues() {
        return snpValues;
    }

    /**
     * Reports the flag left by the last extractData call.
     */
    public boolean isMutliChannel() {
        return multichannel;
    }
}
