/*
 * Segmentation parameters plus the caller that turns segments into calls; equality and hashing
 * cover both parts.
 */
package legacy.bd.nexus.process;

import java.util.LinkedHashMap;
import java.util.Map;

public class CNLOHParameters extends AbstractCNLOHParameters
{

    /**
     * Must be non-null, since equals, hashCode and zygosityThresholds all dereference it.
     */
    public final CNSnpCaller caller;
    public CNLOHParameters(double maxCPSpacing, int minProbesPerSeg, boolean innerProbes, double sigThresh, CNSnpCaller segCaller, double homozCutThresh, double homozFreqThresh)
    {
        super(maxCPSpacing, minProbesPerSeg, innerProbes, sigThresh, homozCutThresh, homozFreqThresh);
        this.caller=segCaller;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof CNLOHParameters)
        {
            CNLOHParameters p=(CNLOHParameters)obj;
            return segmentationEqual(p) && caller.equals(p.caller);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return segmentationHashCode()^caller.hashCode();
    }

    /**
     * Insertion order is kept, so the thresholds come out as low homozygous, high homozygous, then
     * the caller's imbalance threshold, each as a decimal string.
     */
    public Map<String, String> zygosityThresholds()
    {
        LinkedHashMap<String, String> result=new LinkedHashMap<String, String>();
        result.put("Homozygous Low", Double.toString(lowHomozygousCut));
        result.put("Homozygous High", Double.toString(highHomozygousCut));
        result.put("Imbalance", Double.toString(caller.heteroThresh));
        return result;
    }

    @Override
    public CNSnpCaller getCnSnpCaller()
    {
        return caller;
    }

}
