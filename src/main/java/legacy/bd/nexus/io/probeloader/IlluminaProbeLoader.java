/*
 * Loads copy-number log ratios and B allele frequencies for an Illumina sample from its results
 * files. When both "raw" and "raw_snps" exist they are read directly. If a "matched_raw" set also
 * exists, it is loaded the same way and paired with the main set through PairedNormalization.
 * Otherwise loadLegacy rebuilds the data from older stored forms and saves "raw" when it is
 * missing. Two loaders are equivalent when both are Illumina loaders with the same legacy-filter
 * flag.
 */
package legacy.bd.nexus.io.probeloader;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.operations.PairedNormalization;
import legacy.bd.nexus.process.ChannelGroup;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;

public class IlluminaProbeLoader extends AbstractProbeLoader {
  public final static String GC_SCORE = "GC Score";
  public final static String B_ALLELE_FREQ = "B Allele Freq";
  public final static String MATCHED_RAW = "matched_raw";
  public final static String MATCHED_RAW_SNPS = "matched_raw_snps";
  /**
   * True when the constructor argument is non-null and its string form is not "N/A". It is read
   * only by equivalent.
   */
  private boolean hasLegacyFilterProbes;

  public IlluminaProbeLoader(Object legacyFilterProbes) {
    hasLegacyFilterProbes = (legacyFilterProbes != null) && !"N/A".equals(legacyFilterProbes.toString());
  }
  @Override
  public boolean equivalent(ProbeLoader p) {
    if (!(p instanceof IlluminaProbeLoader)) {
      return false;
    }
    IlluminaProbeLoader ipl = (IlluminaProbeLoader) p;
    return hasLegacyFilterProbes == ipl.hasLegacyFilterProbes;
  }
  @Override
  public ChannelGroup loadProbes(Sample sample, Progress progress) {
    // The standard path needs both files. A sample with only "raw", or with neither, goes to
    // loadLegacy instead.
    if (sample.getResultsFile("raw").exists() && sample.getResultsFile("raw_snps").exists()) {
      SingleChannel main = loadStandard(sample, "raw", "raw_snps");
      // Only matched_raw is tested here. matched_raw_snps must then also exist for loadStandard to
      // read it.
      if (sample.getResultsFile(MATCHED_RAW).exists()) {
        SingleChannel matched = loadStandard(sample, MATCHED_RAW, MATCHED_RAW_SNPS);
        return new ChannelGroup(PairedNormalization.normalize(main, matched));
      }
      return new ChannelGroup(main);
    }
    // An IOException from the fallback path is rethrown as an unchecked CompletionException.
    try {
      return new ChannelGroup(loadLegacy(sample));
    } catch (IOException ioe) {
      throw new CompletionException(ioe);
    }
  }

  private SingleChannel loadLegacy(Sample sample) throws IOException {
    ValuedRegionList<Double> lrrs = null;
    ValuedRegionList<Double> snps = null;
    // If "raw" exists it is read as is. Otherwise log ratios come from the binary "probes" values
    // reduced by dropChannels and are saved as "raw" in text form.
    if (sample.getResultsFile("raw").exists()) {
      lrrs = sample.load("raw", ValuedRegionIO.doubleDeColumnizer(false));
    }
    else {
      lrrs = ValuedRegionLists.dropChannels(sample.readMultiChannelGenomeValues("probes").allRegions());
      if (!sample.getResultsFile("raw").exists()) {
        sample.save("raw", lrrs, ValuedRegionIO.doubleColumnizer);
      }
    }
    // A results file under the key "raw-snp-data" is renamed to raw_snps.txt in the same directory
    // before the "raw_snps" lookup below.
    File file = sample.getResultsFile("raw-snp-data");
    if (file.exists()) {
      file.renameTo(new File(file.getParent(), "raw_snps.txt"));
    }
    file = sample.getResultsFile("raw_snps");
    // With no raw_snps file, SNP values come from the binary "snps" file when it exists. If that
    // file is also absent, snps stays null and the channel has no B allele data.
    if (!file.exists()) {
      if (sample.getBinaryFile("snps").exists()) {
        snps = ValuedRegionLists.dropChannels(sample.readMultiChannelGenomeValues("snps").allRegions());
      }
      return new SingleChannel(lrrs, snps);
    }
    snps = readRawSnps(sample, "raw_snps");
    return new SingleChannel(lrrs, snps);
  }

  /**
   * Static and keyed by parameters, so the same code reads both the main pair ("raw", "raw_snps")
   * and the matched pair ("matched_raw", "matched_raw_snps").
   */
  public static SingleChannel loadStandard(Sample sample, String cnKey, String snpKey) {
    ValuedRegionList<Double> lrrs = sample.load(cnKey, ValuedRegionIO.doubleDeColumnizer(false));
    ValuedRegionList<Double> snps = readRawSnps(sample, snpKey);
    return new SingleChannel(lrrs, snps);
  }

  /**
   * Each row's value is its "B Allele Freq" column parsed as a double. A non-numeric cell makes
   * parseDouble throw NumberFormatException, and a missing one (null) makes it throw
   * NullPointerException.
   */
  private static ValuedRegionList<Double> readRawSnps(Sample sample, String snpKey) {
    return
      sample.load(snpKey, new ValuedRegionIO.VRDeColumnizer<Double>(new Fun<Map<String, String>, Double>() {
                    public Double eval(Map<String, String> val) {
                      String valStr = val.get(B_ALLELE_FREQ);
                      double freq = Double.parseDouble(valStr);
                      return new Double(freq);
                    }}));
  }
  
  /**
   * Only the "raw" results file is checked, not "raw_snps" or the binary files that loadLegacy can
   * fall back to.
   */
  @Override
  public boolean sourcesExist(Sample sample) {
    return sample.getResultsFile("raw").exists();
  }
}
