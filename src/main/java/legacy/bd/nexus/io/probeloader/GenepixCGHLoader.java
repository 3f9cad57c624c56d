/*
 * Reads a GenePix-style key/value table for one sample. It background-corrects the 635 and 532
 * channels from their foreground (F) and background (B) mean columns, then removes flagged spots.
 * It returns probe ids with the two corrected signal arrays for the two-channel base class to
 * process. Two loaders are equivalent only when they share this class, pass the base-class check
 * and name the same probe id column.
 */
package legacy.bd.nexus.io.probeloader;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexcommon.io.GenepixKeyValueStream;
import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.operations.Normalization;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexcommon.process.GenepixProcess;
import legacy.bd.nexcommon.settings.GenepixConstants;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.util.StringUtil;
import legacy.bd.util.Triple;

public class GenepixCGHLoader extends TwoChannelSingleChannelLoader
  implements GenepixConstants
{
  /**
   * Column whose values become the probe ids. It is also compared in equivalent, so loaders
   * reading ids from different columns never count as the same.
   */
  private String probeIdCol;

  public GenepixCGHLoader(String probeIdColumn, BackgroundCorrection bc, RemoveFlaggedSpots rfs,
                          Normalization<ChromosomeRegion[]> norm) {
    super(bc, rfs, norm);
    probeIdCol = probeIdColumn;
  }
  @Override
  public boolean equivalent(SingleChannelLoader loader) {
    if ((loader instanceof GenepixCGHLoader) && basicallyEquivalent(loader)) {
      GenepixCGHLoader cl = (GenepixCGHLoader) loader;
      return probeIdCol.equals(cl.probeIdCol);
    }
    return false;
  }
  @Override
  protected Triple<String[], double[], double[]> getValues(Sample sample, String info) {
    // Only these six columns are requested from the stream. Because this is a set, a probe id
    // column that shares a name with one of the fixed columns is requested only once.
    HashSet<String> requiredColumns = new HashSet<String>();
    requiredColumns.add(probeIdCol);
    requiredColumns.add("F635 Mean");
    requiredColumns.add("B635 Mean");
    requiredColumns.add("F532 Mean");
    requiredColumns.add("B532 Mean");
    requiredColumns.add("Flags");

    GenepixKeyValueStream stream = new GenepixKeyValueStream(ProbeLoaderHelpter.getFile(sample, info));

    GenepixProcess gpProcess = new GenepixProcess();
    // The filter supplied by gpProcess decides which rows reach the column lists. All later steps
    // work only on the rows it lets through.
    Map<String, List<String>> columns = stream.readStream(requiredColumns, gpProcess.validFilter());

    // Each channel is corrected on its own by combining its F and B mean columns with the
    // configured background correction, giving one value per kept row.
    double[] s635 = gpProcess.correctSignal(backgroundCorrection, 
                                       columns.get("F635 Mean"), columns.get("B635 Mean"));
    double[] s532 = gpProcess.correctSignal(backgroundCorrection, 
                                       columns.get("F532 Mean"), columns.get("B532 Mean"));

    // Quotes are stripped from the ids, so a quoted cell such as "P1" in quotes and an unquoted P1
    // give the same id.
    String[] ids = StringUtil.stripQuotes(columns.get(probeIdCol).toArray(new String[0]));
    // Ids, flags and both signal arrays go into one call, so the flag removal works on all of them
    // together.
    Triple<String[],double[],double[]> rfsResult =
      removeFlaggedSpots.execute(ids, columns.get("Flags").toArray(new String[0]), s635, s532);
    sample.extraInfo().setDiscardedPercent(removeFlaggedSpots.getUnflaggedRatio());
    // Returns a new Triple built from the same three parts of the flag-removal result.
    return Triple.create(rfsResult.first, rfsResult.second, rfsResult.third);
  }
  @Override
  public boolean sourceExists(Sample sample, String info) {
    return ProbeLoaderHelpter.getFile(sample, info).exists();
  }
}
