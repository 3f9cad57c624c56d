/*
 * Reads an ImaGene two-channel experiment stored as two files, one per channel, and returns probe
 * IDs with experiment and control values. The paths come from the args under the Exp Channel and
 * Cnt Channel keys, or under the Channel 1 and Channel 2 alternatives. One ImaGeneProbeValueReader
 * reads both files, built from the configured signal and background columns and the inherited
 * correction setting. Flag and control removal follow, and the two files must list the same probes
 * in the same order. When the normalization is subgrid lowess, the reader's grid info for the
 * remaining probes is handed to it, so that normalization relies on this method having run for the
 * array.
 */
package legacy.bd.nexpr.process;

import java.util.Arrays;
import java.util.Map;

import legacy.bd.nexcommon.operations.GridInfo;
import legacy.bd.nexcommon.operations.GridUtil;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.operations.ExpSubgridLowessNorm;
import legacy.bd.nexpr.operations.ImaGeneProbeValueReader;
import legacy.bd.nexpr.settings.ig.ImaGeneExpProcessingType;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;
import legacy.bd.util.Triple;

/**
 * This class processes ImaGene expression Files.
 *
 */
public class ImaGeneExpProcess extends TwoChannelExpProcess {

  /**
   * These are argument keys; the first of each pair is looked up before its CHANNEL_ alternative.
   */
  public static final String EXP_CHANNEL = "Exp Channel";
  public static final String CNT_CHANNEL = "Cnt Channel";
  public static final String CHANNEL_1 = "Channel 1";
  public static final String CHANNEL_2 = "Channel 2";

  /**
   * Signal and background column names handed to the reader; they are not checked for null here.
   */
  private String signalColumn;

  private String backgroundColumn;

  public void setSignalColumn(final String sc) {
    this.signalColumn = sc;
  }

  public void setBackgroundColumn(final String bgrc) {
    this.backgroundColumn = bgrc;
  }

  @Override
  protected Triple<String[], double[], double[]> getValues(final ExpArray array, final Map<String, String> args) {

    final String expPath = Maps.getCompatibleValue(args, EXP_CHANNEL, CHANNEL_1);
    if (expPath == null) {
      throw new CompletionException(EXP_CHANNEL + " or " + CHANNEL_1
                                        + "is needed for ImaGene file type");
    }
    final String ctrlPath = Maps.getCompatibleValue(args, CNT_CHANNEL, CHANNEL_2);
    if (ctrlPath == null) {
      throw new CompletionException(CNT_CHANNEL + " or " + CHANNEL_2
                                        + " is needed for ImaGene file type");
    }

    final ImaGeneProbeValueReader pvReader
        = new ImaGeneProbeValueReader(
        new ImaGeneExpProcessingType().getName(), this.signalColumn, this.backgroundColumn,
        this.backgroundCorrection);

    // Each reader triple holds probe IDs, flag strings and values, in that order as used below.
    final Triple<String[], String[], double[]> experiment
        = pvReader.getChannelProbeValue(expPath);

    final Triple<String[], String[], double[]> control
        = pvReader.getChannelProbeValue(ctrlPath);

    // Both files' flags and values are passed together with the experiment file's probe IDs; the
    // two ID lists are compared afterwards.
    Triple<String[], double[], double[]> result =
        removeFlaggedSpots.execute(experiment.first,
                                   experiment.second,
                                   control.second,
                                   experiment.third,
                                   control.third, true);

    final String[] controls = array.getControls();

    if (controls.length > 0) {
      removeControlSpots.setControls(controls);
      result = removeControlSpots.execute(result.first, result.second, result.third, false);
    }

    // Check that both files have the same number of probes in the same order.
    if (!Arrays.equals(experiment.first, control.first)) {
      final String filePart = "Files "
          + Maps.getCompatibleValue(args, EXP_CHANNEL, CHANNEL_1)
          + " and "
          + Maps.getCompatibleValue(args, CNT_CHANNEL, CHANNEL_2);

      String detailPart = null;
      if (experiment.first.length != control.first.length) {
        detailPart = "\nhave different number of probes ("
            + experiment.first.length + ", " + control.first.length + ")";
      } else {
        // Find the location of discrepancy.
        int ind = 0;
        for (; ind < experiment.first.length; ind++) {
          if (!experiment.first[ind].equals(control.first[ind])) {
            break;
          }
        }
        detailPart = "\nhave different probes at position "
            + ind + " ("
            + experiment.first[ind] + " and "
            + control.first[ind] + ")";
      }

      throw new CompletionException(filePart + detailPart);
    }

    // Grid info is gathered in the order of the filtered probes so the subgrid index lists match
    // positions in result; a probe missing from the map gives null.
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
