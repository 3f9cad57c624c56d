/*
 * Loads one two-channel CGH sample stored as a pair of ImaGene files. The experiment file is the
 * value of the info parameter, and the control file is the value of its "Cnt Channel" companion
 * with the same number. Each file is read for gene id, signal, background and flag columns and
 * background-corrected. The two files must then have identical gene ids and fully filled columns,
 * after which flagged spots are removed from both in one call. Equivalence requires the base-class
 * check and the same signal and background column names.
 */
package legacy.bd.nexus.io.probeloader;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexcommon.io.ImaGeneKeyValueStream;
import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.operations.Normalization;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.Lists;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;
import legacy.bd.util.Triple;

public class ImageneCGHSingleChannelLoader extends TwoChannelSingleChannelLoader {
  private String signalColumn;
  private String backgroundColumn;
  public static final String GENE_ID = "Gene ID";
  private static final String FLAG = "Flag";

  public ImageneCGHSingleChannelLoader(String sigCol, String bgCol, BackgroundCorrection bc, RemoveFlaggedSpots rfs, 
                                       Normalization<ChromosomeRegion[]> norm) {
    super(bc, rfs, norm);
    signalColumn = sigCol;
    backgroundColumn = bgCol;
  }
  @Override
  public boolean equivalent(SingleChannelLoader loader) {
    if ((loader instanceof ImageneCGHSingleChannelLoader) && basicallyEquivalent(loader)) {
      ImageneCGHSingleChannelLoader cl = (ImageneCGHSingleChannelLoader) loader;
      return 
        signalColumn.equals(cl.signalColumn)
        && backgroundColumn.equals(cl.backgroundColumn);
    }
    return false;
  }
  @Override
  protected Triple<String[], double[], double[]> getValues(Sample sample, String info) {
    // first is the experiment file path and second is the control file path.
    Pair<String, String> channelNames = channelNames(sample, info);
    Triple<String[], String[], double[]> experiment = getChannelProbeValue(channelNames.first);
    Triple<String[], String[], double[]> control = getChannelProbeValue(channelNames.second);

    String errStart = "Files " + channelNames.first + " and " + channelNames.second + " are incompatible\n";

    // Arrays.equals compares element by element, so both files must list the same gene ids in the
    // same order. Rows are paired by position, so any difference aborts.
    if (!Arrays.equals(experiment.first, control.first)) {
      throw new CompletionException(errStart + GENE_ID + " mismatch.");
    }
    // Every flag and value array must be at least as long as the id array. A longer array is
    // accepted, while a shorter one means some cells were undefined.
    int len = experiment.first.length;
    if ((len > experiment.second.length) || (len > experiment.third.length)
        || (len > control.second.length) || (len > control.third.length)) {
      throw new CompletionException(errStart + "Undefined cells");
    }

    // One call receives the shared ids, both channels' flags and both corrected value arrays, so
    // the kept rows stay aligned across the two channels.
    Triple<String[],double[],double[]> rfsResult =
      removeFlaggedSpots.execute(experiment.first, experiment.second, control.second, 
                                 experiment.third, control.third, false);
    sample.extraInfo().setDiscardedPercent(removeFlaggedSpots.getUnflaggedRatio());
    return Triple.create(rfsResult.first, rfsResult.second, rfsResult.third);
  }
  
  /**
   * The trailing digits of info pick the companion key. For example, "Exp Channel2" gives "Cnt
   * Channel2" and "-Exp Channel2" gives "-Cnt Channel2". Keys are scanned with a case-insensitive
   * match, the first hit in iteration order wins, and no hit throws.
   */
  private Pair<String, String> channelNames(Sample sample, String info) {
    String numString = extractNumSuffix(info);
    String cntKey;
    if (info.startsWith("-")) {
      cntKey = "-Cnt Channel" + numString;
    }
    else {
      cntKey = "Cnt Channel" + numString;
    }
    String expFile = sample.processingParameters().get(info);
    for (String s: sample.processingParameters().keySet()) {
      if (s.equalsIgnoreCase(cntKey)) {
        return Pair.create(expFile, sample.processingParameters().get(s));
      }
    }
    throw new CompletionException("Sample " + sample.name() + " has a column " + info
                                  + " without the required companion column " + cntKey);
  }
  /**
   * Walks back over trailing digits. "Channel12" gives "12", and a name with no trailing digits
   * gives "".
   */
  private String extractNumSuffix(String s) {
    int ind = s.length();
    while ((ind > 0) && Character.isDigit(s.charAt(ind - 1))) { ind--; }
    return s.substring(ind);
  }

  private Triple<String[],String[], double[]> getChannelProbeValue(String file) {
    Set<String> requiredColumns = new HashSet<String>();
    requiredColumns.add(GENE_ID);
    requiredColumns.add(signalColumn);
    requiredColumns.add(backgroundColumn); 
    requiredColumns.add(FLAG); 
    Map<String, List<String>> columns = readFile(file, requiredColumns);
    double[] signal = Lists.stringToDoubleArray(columns.get(signalColumn));
    double[] background = Lists.stringToDoubleArray(columns.get(backgroundColumn));
    // Signal and background are combined by the configured correction into one value per row.
    double[] values = backgroundCorrection.execute(signal, background);
    return new Triple<String[],String[],double[]>(columns.get(GENE_ID).toArray(new String[0]),
                                                  columns.get(FLAG).toArray(new String[0]),
                                                  values);
  }
  private Map<String, List<String>> readFile(String file, Set<String> requiredColumns) {
    // Empty cells are replaced per column. An empty Gene ID becomes "", which validFilter rejects;
    // any other empty cell becomes "0", so numeric columns stay parseable.
    ImaGeneKeyValueStream stream = new ImaGeneKeyValueStream(new File(file)) {
        protected String emptyValueReplacement(String column) {
          if (column.equals(GENE_ID)) { return ""; }
          return "0";
        }};
    return stream.readStream(requiredColumns, validFilter());
  }
  /**
   * A row passes only with a non-empty gene id and numeric signal and background. The flag column
   * is not checked here.
   */
  private Fun<Map<String, String>, Boolean> validFilter() {
    return new Fun<Map<String, String>, Boolean>() {
      public Boolean eval(Map<String, String> val) {
        return !val.get(GENE_ID).equals("")
          && StringUtil.isNum(val.get(signalColumn))
          && StringUtil.isNum(val.get(backgroundColumn));
      }};
  }
  @Override
  public boolean sourceExists(Sample sample, String info) {
    // Both paths are resolved through channelNames, so a missing companion key throws a
    // CompletionException instead of returning false.
    Pair<String, String> channelNames = channelNames(sample, info);
    return new File(channelNames.first).exists() && new File(channelNames.second).exists();
  }
}
