/*
 * Loads a sample whose data are spread over several numbered parameters that share the base name
 * fileNameCore. Each one is passed to a single-channel loader, and the results are collected into
 * a ChannelGroup keyed by index. "Matched File<n>" parameters supply matched channels for
 * PairedNormalization: a match at the same index is used first, and otherwise the index-0 match,
 * if any, is used. A channel is inverted when its parameter name starts with "-", and the
 * "Comparison" parameter set to reversed swaps that choice. Progress is split into equal slices,
 * one per indexed entry plus one for the first match when present.
 */
package legacy.bd.nexus.io.probeloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.operations.PairedNormalization;
import legacy.bd.nexus.process.ChannelGroup;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Lists;

public class MultiChannelProbeLoader extends AbstractProbeLoader {
  /**
   * The single-channel loader that every indexed entry is handed to. It is also what equivalent
   * and reloadProbes delegate to.
   */
  SingleChannelLoader loader;
  private String fileNameCore;
  
  public MultiChannelProbeLoader(SingleChannelLoader singleLoader, String fileNameBase) {
    loader = singleLoader;
    fileNameCore = fileNameBase;
  }
  @Override
  public ChannelGroup loadProbes(Sample sample, Progress progress) {
    String mcpl = "Multichannel probe loader: ";
    Map<Integer, SingleChannel> result = new HashMap<Integer, SingleChannel>();
    List<String> infos = getArrayInfos(sample);
    List<String> matches = getMatchedInfos(sample);
    SingleChannel matchedChannel = null;
    double scale;
    double base;
    // Example: with three indexed entries and a match at index 0, scale is 0.25 and base is 0.25.
    // The match then takes 0 to 0.25, and entry i takes 0.25 + i*0.25 onward.
    if (matches.size() > 0 && matches.get(0) != null) {
      scale = 1./(infos.size() + 1);
      base = scale;
      progress.setText(mcpl + "first match");
      matchedChannel = 
        loader.loadProbes(sample, matches.get(0), new MapProgress(progress, 0, scale));
    }
    else {
      // With no indexed entries this is 1/0, which gives infinity. The loop then runs zero times,
      // and the hasValid check throws.
      scale = 1./infos.size();
      base = 0;
    }
    boolean hasValid = false;
    for(int i = 0; i < infos.size(); i++) {
      // The list can hold nulls where indices were skipped. An entry whose parameter value is
      // missing or empty is skipped too, leaving no result under that index.
      String s = sample.processingParameters().get(infos.get(i));
      if (infos.get(i) != null && (s != null) && (s.length() > 0)) {
        hasValid = true;
        progress.setText(mcpl + "infos");
        SingleChannel single = 
          loader.loadProbes(sample, infos.get(i), new MapProgress(progress, i*scale + base, scale));
        if (isFlipped(sample, infos.get(i))) {
          single = flip(single);
        }
        // A match with the same index takes priority. Its progress is absorbed, so the bar
        // advances only through the entry's own slice.
        if (matches.size() > i && matches.get(i) != null) {
          progress.setText(mcpl + "matches");
          SingleChannel localMatch = loader.loadProbes(sample, matches.get(i), new AbsorbingProgressDone());
          single = PairedNormalization.normalize(single, localMatch);
        }
        else if (matchedChannel != null) {
          single = PairedNormalization.normalize(single, matchedChannel);
        }
        result.put(i, single);
        progress.setProgress(i*scale + scale);        
      }
    }
    if (!hasValid) {
      throw new CompletionException("Sample " + sample.name() + " doesn't have required entry " + fileNameCore
                                    + " in its descriptor");
    }
    return new ChannelGroup(result);
  }
  private SingleChannel flip(SingleChannel vals) {
    return new SingleChannel(flipLRR(vals.lrr), flipBAF(vals.baf));
  }
  /**
   * Negates each log ratio, so 0.3 becomes -0.3, keeping each region.
   */
  private static ValuedRegionList<Double> flipLRR(ValuedRegionList<Double> vals) {
    ValuedRegionListBuilder<Double> result = ValuedRegionLists.create(vals.size());
    for (ValuedRegion<Double> r: vals) {
      result.add(ValuedRegions.create(r.getRegion(), -r.getValue()));
    }
    return result.extract();
  }
  /**
   * Mirrors each B allele frequency around 0.5, so 0.2 becomes 0.8.
   */
  private static ValuedRegionList<Double> flipBAF(ValuedRegionList<Double> vals) {
    ValuedRegionListBuilder<Double> result = ValuedRegionLists.create(vals.size());
    for (ValuedRegion<Double> r: vals) {
      result.add(ValuedRegions.create(r.getRegion(), 1.0 - r.getValue()));
    }
    return result.extract();
  }
  /**
   * "Comparison" is matched without case. Null, "" or "forward" keep the file's own "-" flag,
   * "reverse" or "reversed" invert it, and any other text throws. For example, "-Data1" with
   * Reversed is not flipped.
   */
  private static boolean isFlipped(Sample sample, String info) {
    boolean fileFlipped = info.startsWith("-");
    String flipStatus = sample.processingParameters().get("Comparison");
    if (flipStatus == null) {
      return fileFlipped;
    }
    String fs = flipStatus.toLowerCase();
    if (fs.equals("forward") || fs.equals("")) {
      return fileFlipped;
    }
    if (fs.equals("reversed") || fs.equals("reverse")) {
      return !fileFlipped;
    }
    throw new CompletionException("Bad Comparison specification.\nExpected either Forward or Reversed, but found "
                                  + flipStatus);
  }
  private List<String> getArrayInfos(Sample sample) {
    return prefixNumList(fileNameCore, sample.processingParameters().keySet());
  }
  private List<String> getMatchedInfos(Sample sample) {
    return prefixNumList("Matched File", sample.processingParameters().keySet());
  }  
  /**
   * Builds a list indexed by each key's numeric suffix, ignoring case and a leading "-". An exact
   * prefix match goes to index 0, and "matched file2" goes to 2. "Matched File 2" is skipped
   * because parseInt rejects " 2", and negative or non-numeric suffixes are skipped as well. Two
   * keys landing on one index, such as "File1" and "-File1", throw.
   */
  private List<String> prefixNumList(String prefix, Set<String> names) {
    String lp = prefix.toLowerCase();
    List<String> result = new ArrayList<String>();
    for (String s: names) {
      String ln = s.toLowerCase();
      if (ln.charAt(0) == '-') {
        ln = ln.substring(1);
      }
      if (ln.startsWith(lp)) {
        int ind = -1;
        if (ln.length() == lp.length()) {
          ind = 0;
        }
        else {
          String end = ln.substring(lp.length());
          try {
            ind = Integer.parseInt(end);
          }
          catch (NumberFormatException ex) {
            // non-numeric suffix: not one of the indexed columns
          }
        }
        if (ind >= 0) {
          // The list is grown with nulls to ind + 1 entries, so set(ind) below is in range and the
          // gaps stay null.
          Lists.padToSize(result, ind + 1, null);
          if (result.get(ind) != null) {
            throw new CompletionException("Multiple columns with the same index: " + 
                                          result.get(ind) + " and " + s);
          }
          result.set(ind, s);
        }
      }
    }
    return result;
  }
  @Override
  public boolean equivalent(ProbeLoader p) {
    // Only the wrapped single-channel loaders are compared. fileNameCore is not part of
    // equivalence.
    return ((p instanceof MultiChannelProbeLoader)
            && loader.equivalent(((MultiChannelProbeLoader) p).loader));
  }
  @Override
  public boolean sourcesExist(Sample sample) {
    // Every non-null indexed entry must have an existing source. Matched files are not checked,
    // and a sample with no indexed entries returns true.
    List<String> infos = getArrayInfos(sample);
    for (int i = 0; i < infos.size(); i++) {
      if ((infos.get(i) != null) && !loader.sourceExists(sample, infos.get(i))) {
        return false;
      }
    }
    return true;
  }
  /**
   * Reloading is left entirely to the wrapped loader.
   */
  @Override
  public boolean reloadProbes(Sample sample) {
    return loader.reloadProbes(sample);
  }
}
