/*
 * Holds one detected call, copy-number or allelic, over a chromosome region. Next to the region it
 * keeps narrowest and widest boundary regions, plus analysis values filled in after construction.
 * Sorting orders calls by region, and calls with equal regions by the display name of their value.
 * User notes and classification sit in an attached CallInfo.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.util.HashMap;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.nexus.data.CallConstants;

public class CallDetails implements Comparable<CallDetails> {
    public final static int CALL_TYPE_CN = 0;
    public final static int CALL_TYPE_SNP = 1;
    public final static int CALL_TYPE_SEQVAR = 2;

	public final static int CALL_TYPE_SV = 3;

    public static class ProbeTrackDetails {
        private ProbeTrackDetails(int cnt, String f, String l) {
            this.pCnt = cnt;
            this.firstProbe = f;
            this.lastProbe = l;
        }
        public final int pCnt;
        public final String firstProbe;
        public final String  lastProbe;
    }

    @Override
    public int compareTo(CallDetails other) {
        int c;
        c = region.compareTo(other.region);
        if (c != 0)
            return c;
        else
            return strValue().compareTo(other.strValue());
    }

    public CallDetails(int callIndex,
          ChromosomeRegion region, int value, boolean cN, int minLeft, int minRight, int maxLeft, int maxRight)
    {
        this.callIndex = callIndex;

        // Sizes count both ends: minLeft 100 and minRight 199 give minSize 100.
        this.minSize = minRight - minLeft + 1;
        this.minRegion = new ChromosomeRegion(region.getOrganism(), region.chromosome(), minLeft, minRight);
        this.maxRegion = new ChromosomeRegion(region.getOrganism(), region.chromosome(), maxLeft, maxRight);
	    this.maxSize = maxRight - maxLeft + 1;

        this.region = region;

        this.cN = cN;
        this.value = value;
        // Which table decides whether the value counts as a gain depends on cN: copy-number
        // constants for copy-number calls, allele constants otherwise.
        this.gain = cN ? CallConstants.treatAsGain(value) : SNPSegConstants.treatLikeGain(value);

        this.probeInfos = new HashMap<String, ProbeTrackDetails>();
        this.callExtras = new CallInfo();
    }

    /**
     * Each array holds [left, right] and needs at least two elements; any extra ones are ignored.
     */
    public CallDetails(int callIndex,
          ChromosomeRegion region, int value, boolean cN, int[] minBounds, int[] maxBounds)
    {
        this(callIndex, region, value, cN, minBounds[0], minBounds[1], maxBounds[0], maxBounds[1]);
    }

    public final ChromosomeRegion minRegion;
    public final ChromosomeRegion maxRegion;
    public final int minSize;
    public final int maxSize;

    public final ChromosomeRegion region;
    public final int value;

    public final boolean gain;
    public final boolean cN;

    final HashMap<String, ProbeTrackDetails> probeInfos;
    public double overlappingCNVPrcnt;
    public double cnvSimilarity;
    public String cnvSimilarityExplanation;
    public Double medianProbeValue;
    public Double heterFreq;
    /**
     * NaN until a p-value is assigned.
     */
    public double pvalue = Double.NaN;
    public CallInfo callExtras;

    public int callIndex;
    public int probeCount;
    public boolean overlapsCNorSNP;

    public String strValue() {
        return cN ? CallConstants.getCallValueName(value) : SNPSegConstants.getAlleleCallValueName(value);
    }

    public String notes() {
    	// A null callExtras yields an empty string rather than an exception; classification() does
    	// the same.
    	return callExtras != null ? callExtras.getNotes() : "";
    }
    
    public String classification() {
    	return callExtras != null ? callExtras.getClassification() : "";
    }
    
}
