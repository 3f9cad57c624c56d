/*
 * Holds a run of float samples, each covering bpPerSample bases and starting bpOffset bases in;
 * the one-argument constructor gives an empty run at offset 0.
 */
package legacy.bd.nexus.io.indexed;

public class SampledInterval {
  final int bpPerSample;
  final int bpOffset;
  final float[] samples;
  
  public SampledInterval(int bpPerSample) {
    this(bpPerSample, 0, new float[0]);
  }
  
  public SampledInterval(int basePairsPerSample, int basePairOffset, float[] values) {
    this.bpPerSample = basePairsPerSample;
    this.bpOffset = basePairOffset;
    this.samples = values;
    
  }

}
