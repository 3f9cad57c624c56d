/*
 * Reads an ImaGene file that holds both channels and returns probe IDs with two value arrays. The
 * path comes from the File argument. The reader returns one flag array and a two-row value matrix,
 * whose first row becomes the experiment and second row the control. Flag and control removal
 * follow the same steps as ImaGeneExpProcess. When normalization is subgrid lowess, the grid info
 * for the remaining probes is passed on to it.
 */
package legacy.bd.nexpr.process;

import java.util.Map;

import legacy.bd.nexcommon.operations.GridInfo;
import legacy.bd.nexcommon.operations.GridUtil;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.operations.ExpSubgridLowessNorm;
import legacy.bd.nexpr.operations.ImaGeneProbeValueReader;
import legacy.bd.nexpr.settings.ig.ImaGeneExpSingleFileProcessingType;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Triple;

/**
 * This class processes ImaGene expression Files.
 *
 */
public class ImaGeneExpSingleFileProcess extends TwoChannelExpProcess {
  private String signalColumn;

  private String backgroundColumn;

  public void setSignalColumn(final String sc) {
    this.signalColumn = sc;
  }

  public void setBackgroundColumn(final String bgrc) {
    this.backgroundColumn = bgrc;
  }

  @Override
  protected Triple<String[], double[], double[]> getValues
      (final ExpArray array, final Map<String, String> args) {

    // The path is read under the literal key File, and an empty path is rejected as well as a
    // missing one.
    final String datFile = args.get("File");
    if (datFile == null || datFile.length() == 0) {
      throw new CompletionException("File must be specified");
    }

    final ImaGeneProbeValueReader pvReader
        = new ImaGeneProbeValueReader(
        new ImaGeneExpSingleFileProcessingType().getName(), this.signalColumn,
        this.backgroundColumn, this.backgroundCorrection);

    final Triple<String[], String[], double[][]> values
        = pvReader.getBothChannelProbeValue(datFile);

    // The file has a single flag column, so the same flags are given for both channels.
    Triple<String[], double[], double[]> result
        = removeFlaggedSpots.execute(values.first,
                                     values.second,
                                     values.second,
                                     values.third[0],
                                     values.third[1], true);

    final String[] controls = array.getControls();

    if (controls.length > 0) {
      removeControlSpots.setControls(controls);
      result = removeControlSpots.execute(result.first, result.second, result.third, false);
    }

    // Grid info is collected in the order of the filtered probes so subgrid index lists line up
    // with positions in result; a probe missing from the map gives null.
    final GridInfo[] newGridInfo = new GridInfo[result.first.length];
    if (normalization instanceof ExpSubgridLowessNorm) {
      final Map<String, GridInfo> pgi = pvReader.getProbeGridInfoMap();
      int i = 0;
      for (final String probe : result.first) {
        newGridInfo[i++] = pgi.get(probe);
      }
      ((ExpSubgridLowessNorm) this.normalization).setSubgridIndexLists(
          GridUtil.createSubgridIndexLists(newGridInfo));
    }

    return result;
  }
}
