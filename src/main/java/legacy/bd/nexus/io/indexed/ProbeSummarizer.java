/*
 * Reduces the probe values stored under one name in a file to a fixed number of averaged output
 * values for a genome span. On first use it loads the precomputed summaries, whose entry names are
 * the name plus ":summary:" plus an approximate entry count, and writes them into the file if none
 * exist. summarize then takes the coarsest summary that is still no coarser than the requested
 * resolution, or falls back to the probe values. It splits the output slots among the chromosomes
 * in the span and fills each chromosome's share separately.
 */
package legacy.bd.nexus.io.indexed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.Organism;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;

/** Summarizes probes for a set into the same information in a SampledGenome.
 */
public class ProbeSummarizer {
  /**
   * Entry names look like "set:summary:1000" for the name "set" and an approximate count of 1000.
   */
  private static final String TAG = ":summary:";
  
  private File file;
  private String nameInFile;
  /**
   * null means not loaded yet; volatile lets the unsynchronized first check in ensureLoaded see
   * the list once another thread has published it.
   */
  private volatile List<SampledGenomeIndex> indices;

  /**
   * For a missing file the index list is set empty up front, so ensureLoaded skips loading and
   * every summary falls back to the probe level with no data.
   */
  public ProbeSummarizer(File f, String name) {
    if (f.exists()) {
      file = f;
      nameInFile = name;
    } else {
      file = null;
      indices = new ArrayList<SampledGenomeIndex>(0);
    }
  }
  
  /**
   * Double-checked locking runs the load once; the first call may write new summary entries into
   * the file.
   */
  public void ensureLoaded() throws IOException {
    if (indices == null) {
      synchronized (this) {
        if (indices == null) {
          List<String> entries = getEntries(file, nameInFile);
          List<SampledGenomeIndex> result = new ArrayList<SampledGenomeIndex>();
          for (String e : entries) {
            result.add(GenomeIO.getSampledGenomeIndex(file, e));
          }
          indices = result;
        }
      }
    }
  }
  
  
  /**
   * Example: if startLoc is 0, endLoc is 1,000,000 and entries is 500, each output value covers
   * 2000 bp.
   */
  public float[] summarize(int startChrom, double startPos, int endChrom, double endPos, int entries) throws IOException {
    ensureLoaded();
    double[] boundaries = Organism.current().boundaries();
    double startLoc = boundaries[startChrom] + startPos;
    double endLoc = boundaries[endChrom] + endPos;
    double bpPerEntry = (endLoc - startLoc) / entries;
    Summarizer sum = createSummarizer(startChrom, startPos, endChrom, endPos, bpPerEntry);
    
    //map chromosome boundaries to output indices.  Isn't necessarily the same as
    // boundaries than above, since chromosome boundaries may be at any index
    // depending how this strip is chunked
    int[] boundaryInds = new int[endChrom - startChrom + 2];
    // Slot k holds the first output index of chromosome startChrom+k, and the last slot holds
    // entries. In the example, a chromosome boundary at 600,000 maps to round(600000/2000) = 300,
    // so the first chromosome gets 300 values and the second gets 200.
    boundaryInds[0] = 0;
    for (int i = startChrom; i < endChrom; i++) {
      boundaryInds[i - startChrom + 1] = (int) Math.round((boundaries[i + 1] - startLoc) / bpPerEntry);
    }
    boundaryInds[boundaryInds.length - 1] = entries;
    
    //create a buffer of the requested size and populate it
    float[] result = new float[entries];
    // Only the first chromosome starts at startPos; pos is reset to 0 so each later chromosome
    // starts at its beginning.
    double pos = startPos;
    for (int i = startChrom; i <= endChrom; i++) {
      int count = boundaryInds[i - startChrom + 1] - boundaryInds[i - startChrom];
      float[] sub = sum.summarize(i, pos, count);
      pos = 0;
      System.arraycopy(sub, 0, result, boundaryInds[i - startChrom], sub.length);
    }
    
    return result;
  }
  
  //use the coarsest sampled index that is still fine enough, otherwise probe level data
  private Summarizer createSummarizer(int startChrom, double startPos, int endChrom, 
                        double endPos, double bpPerEntry) throws IOException {
    // null means every summary is coarser than bpPerEntry, so probe values are read for the span
    // instead.
    SampledGenomeIndex ind = selectIndex(bpPerEntry);
    if (ind == null) {
      System.out.println("probe level");
      return new ProbeLevelSummarizer(startChrom, startPos, endChrom, endPos, bpPerEntry);
    } else {
      System.out.println("sampled " + ind.bpPerEntry());
      return new SampledSummarizer(ind, startChrom, startPos, endChrom, endPos, bpPerEntry);
    }
  }

  
  private interface Summarizer {
    /** Get a summary of entries.  Summarized section might start slightly before necessary (to the nearest entry)
     * and end slightly after (to the nearest entry). 
     * 
     * @param chrom chromosome on which to start 
     * @param startPos starting location, relative to chromosome start
     * @param entries number of entries to return
     * @return summarized values
     */
    public float[] summarize(int chrom, double startPos, int entries);
  }
  
  /**
   * Averages probes by midpoint into consecutive bins of outputBpPerEntry starting at the given
   * start. The cursor carries over between bins, so each probe counts once. The first bin also
   * takes every probe whose midpoint lies before start, which includes bookend records.
   */
  private class ProbeLevelSummarizer implements Summarizer {
    ValuedGenome<Double> values;
    double outputBpPerEntry;
    
    ProbeLevelSummarizer(int startChrom, double startPos, int endChrom, double endPos, double bpPerEntry) throws IOException {
      outputBpPerEntry = bpPerEntry;
      if (file == null) {
        ValuedRegionList<Double> e = ValuedRegionLists.createEmpty();
        values = new ValuedGenome<Double>(e);
      } else {
        values = new ValuedGenome<Double>(GenomeIO.readDoubleRegion(file, nameInFile, startChrom, startPos, endChrom, endPos));
      }
    }

    public float[] summarize(int chrom, double start, int entries) {
      ValuedRegionList<Double> vs = values.get(chrom);
      float[] result = new float[entries];
      int current = 0;
      for (int i = 0; i < result.length; i++) {
        double total = 0;
        int count = 0;
        double bound = start + ((i + 1) * outputBpPerEntry);
        while (current < vs.size() && vs.get(current).midpoint() < bound) {
          total += vs.get(current).getValue();
          count++;
          current++;
        }
        // A bin with no probes gives 0/0, which is NaN.
        result[i] = (float) (total / count);
      }
      return result;
    }   
    
  }
  
  //bit of a misnomer, means using sampled genome
  private class SampledSummarizer implements Summarizer {
    int startChrom;
    int startOffset;
    int inputBpPerEntry;
    double outputBpPerEntry;
    /**
     * Row 0 is startChrom; rows follow the chromosomes returned by readSection.
     */
    float[][] values; // [chrom][rec] = value
    
    SampledSummarizer(SampledGenomeIndex ind, int stChrom, double stPos, int endChrom, double endPos, double bpPerEntry) {
      startChrom = stChrom;
      inputBpPerEntry = ind.bpPerEntry();
      outputBpPerEntry = bpPerEntry;
      Pair<Integer,float[][]> indValues = ind.readSection(startChrom, stPos, endChrom, endPos);
      startOffset = indValues.first;
      values = indValues.second;
    }
    

    public float[] summarize(int chrom, double start, int outputSize) {
      float[] entries = values[chrom - startChrom];
      float[] result = new float[outputSize];
      // scale is the number of input samples per output value. Example: 1000 bp input samples and
      // 2500 bp output give scale 2.5. Output 1 then covers samples [2.5, 5.0): sample 2 is
      // weighted 0.5, samples 3 and 4 are weighted 1, and sample 5 gets weight 0.
      double scale = outputBpPerEntry / inputBpPerEntry;
      for (int i = 0; i < result.length; i++) {
        double total = 0;
        double weight = 0;
        double beginningLoc = i * scale;
        double endLoc = (i + 1) * scale;
        int fullStart = (int) Math.ceil(beginningLoc);
        int fullEnd = (int) Math.floor(endLoc);
        // Adds the partial sample just before the first whole one. When beginningLoc is a whole
        // number, fullStart equals beginningLoc and the weight is 0.
        if (fullStart > 0 && fullStart - 1 < entries.length) {
          double w = fullStart - beginningLoc;
          if (Misc.isFinite(entries[fullStart - 1])) {
            total += entries[fullStart - 1] * w;
            weight += w;
          }
        }
        for (int j = fullStart; j < fullEnd && j < entries.length; j++) {
          if (Misc.isFinite(entries[j])) {
            total += entries[j];
            weight++;
          }
        }
        if (fullEnd < entries.length) {
          double w = endLoc - fullEnd;
          if (Misc.isFinite(entries[fullEnd])) {
            total += entries[fullEnd] * w;
            weight += w;
          }
        }
        // Non-finite samples are skipped, so if every sample is skipped the weight is 0 and the
        // result is NaN.
        result[i] = (float) (total / weight);
      }
      return result;
    }
  }

  

  
  /**
   * Takes the largest bpPerEntry that does not exceed the request. Example: with a 3e9 bp genome,
   * summaries have 3,000,000 and 300,000 bp per entry; a request for 500,000 picks 300,000, while
   * 2000 gets null.
   */
  private SampledGenomeIndex selectIndex(double bpPerEntry) {
    SampledGenomeIndex current = null;
    for (SampledGenomeIndex ind : indices) {
      if (ind.bpPerEntry() <= bpPerEntry && (current == null || current.bpPerEntry() < ind.bpPerEntry())) {
        current = ind;
      }
    }
    return current;
  }  
  
  /**
   * Keeps only entries of the sampled-genome type that start with the prefix; if none are found,
   * all summaries are built and written.
   */
  private static List<String> getEntries(File f, String name) throws IOException {
    List<String> entries = new ArrayList<String>();
    if (f != null && f.exists()) {
      List<String> candidates = GenomeIO.entries(f, GenomeIO.sampledGenomeType());
      String prefix = name + TAG;
      for (String c : candidates) {
        if (c.startsWith(prefix)) {
          entries.add(c);
        }
      }
    }
    if (entries.size() == 0) {
      entries = createEntries(f, name);
    }
    return entries;
  }
  
  /**
   * Counts go 1000, 10000, and so on while they stay below the probe count. With 50,000 probes,
   * two summaries are built; with 1000 or fewer probes none are, and summarize always uses probe
   * values.
   */
  private static List<String> createEntries(File f, String name) throws IOException {
    ValuedGenome<Double> probes = GenomeIO.readDouble(f, name);
    double[] boundaries = Organism.current().boundaries();
    double genomeSize = boundaries[boundaries.length - 1];
    int probeCount = probes.size();
    List<String> result = new ArrayList<String>();
    for (int size = 1000; size < probeCount; size *= 10) {
      result.add(createEntry(f, name, size, genomeSize, probes));
    }
    
    return result;
  }
  
  private static String createEntry(File f, String name, int approxCount, double genomeSize, ValuedGenome<Double> probes) throws IOException {
    String result = name + TAG + approxCount;
    // Rounded up, so approxCount bins always cover genomeSize.
    int bpPerEntry = (int) Math.ceil(genomeSize / approxCount);
    // The chromosome count is taken from the chromosome of the last region plus one.
    int chromCount = probes.allRegions().get(probes.allRegions().size() - 1).chromosome() + 1;
    float[][] entry = new float[chromCount][];
    for (int i = 0; i < chromCount; i++) {
      entry[i] = createSummary(probes.get(i), bpPerEntry);
    }
    SampledGenome sg = new SampledGenome(bpPerEntry, entry);
    GenomeIO.writeSampledGenome(f, result, sg);
    return result;
  }
  
  /**
   * Bins start at position 0 and assign probes by midpoint. Example: last probe end 2,500,000 with
   * 1,000,000 bp per bin gives ceil(2.5) = 3 bins. Non-finite values are skipped, and empty bins
   * become NaN.
   */
  private static float[] createSummary(ValuedRegionList<Double> chromProbes, int bpPerEntry) {
    int probeSize = chromProbes.size();
    if (probeSize == 0) {
      return new float[0];
    }
    double maximumExtent = chromProbes.get(probeSize - 1).getRegion().end();
    int binCount = (int) Math.ceil(maximumExtent / bpPerEntry);
    float[] result = new float[binCount];
    int current = 0;
    for (int i = 0; i < binCount; i++) {
      double total = 0;
      int count = 0;
      double currentBound = (i + 1) * bpPerEntry;
      while (current < probeSize && chromProbes.get(current).midpoint() < currentBound) {
        double chromVal = chromProbes.get(current).getValue();
        if (Misc.isFinite(chromVal)) {
          total += chromVal;
          count++;
        }
        current++;
      }
      result[i] = (float) (total / count);
    }
    return result;
  }
}
