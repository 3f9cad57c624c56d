package legacy.bd.nexus.io.indexed;

//TODO: add coefficient of variance or similar statistic
/** Similar to ValuedGenome, but uses long-spaced samples rather than probes.  Used for fast summarization */
public class SampledGenome {
  /**
   * Entry i of a chromosome covers positions from i times bpPerEntry up to (i + 1) times
   * bpPerEntry.
   */
  private final int bpPerEntry; 
  private float[][] sampleValues; //[chrom][entry] = value

  public SampledGenome(int bpPerValue, float[][] values) {
    bpPerEntry = bpPerValue;
    sampleValues = values;
  }
  
  /**
   * Chromosomes past the stored ones read as empty rather than failing.
   */
  public float[] chromSamples(int chrom) {
    if (chrom < sampleValues.length) {
      return sampleValues[chrom];
    } else {
      return new float[0];
    }
  }
  
  public int chromCount() {
    return sampleValues.length; 
  }
  
  public int bpPerEntry() {
    return bpPerEntry;
  }
}
