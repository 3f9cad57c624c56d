/*
 * Reads a delimited two-channel data file and returns probe IDs with experiment and control signal
 * arrays. The probe, experiment-signal, control-signal and optional flag columns are named by the
 * CustomProcessParams given to setCustomParams. getValues checks that the file and the configured
 * column names exist, opens a SkippingKeyValueStream using the params' header starts, and collects
 * each row's values in file order. Flagged rows are dropped by the inherited removeFlaggedSpots
 * only when a flag column is configured and that filter has flags. Rows matching the array's
 * controls are then dropped by removeControlSpots. setCustomParams must be called before
 * getValues, since params is read without a null check.
 */
package legacy.bd.nexpr.process;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.nexcommon.io.SkippingKeyValueStream;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.settings.custom.CustomProcessParams;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Lists;
import legacy.bd.util.Triple;

/**
 * A class to process the user-designated columns.
 *
 */
public class CustomTwoChannelProcess extends TwoChannelExpProcess {

  /**
   * Column settings for the custom data type; they must be set before getValues runs.
   */
  private CustomProcessParams params;

  /**
   * The custom two channel process.
   */
  @Override
  protected Triple<String[], double[], double[]> getValues(ExpArray array, Map<String, String> args) {
    final File file = getFile(args);

    if (!file.exists()) {
      throw new CompletionException("File " + file.getName() + "does not exist.");
    }

    final String probeCol = params.getProbeColumn();
    final String expSignalCol = params.getExperimentSignal();
    final String controlSignalCol = params.getControlSignal();
    final String flagColumn = params.getFlagColumn();

    // The probe column name is trimmed before the empty check, so a name made only of blanks is
    // rejected here.
    if (probeCol == null || "".equals(probeCol.trim())) {
      throw new CompletionException("Probe column must be specified for data type \""
                                        + array.getProcessingType() + "\" in the custom data type file.");
    }

    if (expSignalCol == null || "".equals(expSignalCol)) {
      throw new CompletionException("Signal column for the experiment channel must be specified for data type \""
                                        + array.getProcessingType() + "\" in the custom data type file.");
    }

    if (controlSignalCol == null || "".equals(controlSignalCol)) {
      throw new CompletionException("Signal column for the control channel must be specified for data type \""
                                        + array.getProcessingType() + "\" in the custom data type file.");
    }

    {
      // Headers are the stream's keys, found after skipping to the line that matches one of the
      // header starts from params.
      final SkippingKeyValueStream stream = new SkippingKeyValueStream(file, params.getHeaderStarts());
      final Set<String> headers = stream.keys();

      // check if columns exist.
      if (!headers.contains(probeCol)) {
        throw new CompletionException("Failed to locate probe column." + probeCol);
      }

      if (!headers.contains(expSignalCol)) {
        throw new CompletionException("Failed to locate experiment signal column "
                                          + expSignalCol);
      }

      if (!headers.contains(controlSignalCol)) {
        throw new CompletionException("Failed to locate control signal column "
                                          + controlSignalCol);
      }

      // Parallel lists with one entry per row in stream order, so index i in each list refers to
      // the same row.
      final List<String> probeIds = new ArrayList<>();
      final List<String> experimentSignal = new ArrayList<>();
      final List<String> controlSignal = new ArrayList<>();
      final List<String> flagValues = new ArrayList<>();
      // Flag values are gathered only when a flag column is named; otherwise flagValues stays
      // empty and flag filtering below is skipped.
      boolean readFlag = (flagColumn != null) && !"".equals(flagColumn.trim());

      for (final Map<String, String> entry : stream) {
        probeIds.add(entry.get(probeCol));
        experimentSignal.add(entry.get(expSignalCol));
        controlSignal.add(entry.get(controlSignalCol));

        if (readFlag) {
          flagValues.add(entry.get(flagColumn));
        }
      }

      // Lists.stringToDoubleArray turns the signal strings into doubles, and the probe IDs keep
      // the same row order.
      Triple<String[], double[], double[]> result
          = Triple.create(probeIds.toArray(new String[0]),
                          Lists.stringToDoubleArray(experimentSignal),
                          Lists.stringToDoubleArray(controlSignal));

      // Flag filtering runs before control removal, so controls are matched only against rows that
      // passed the flag filter.
      if (readFlag && !removeFlaggedSpots.getFlags().isEmpty()) {
        result = removeFlaggedSpots.execute(result.first,
                                            flagValues.toArray(new String[0]),
                                            result.second,
                                            result.third, true);
      }

      final String[] controls = array.getControls();

      // With an empty control list this step is skipped and the result is returned as it is.
      if (controls.length > 0) {
        removeControlSpots.setControls(controls);
        result = removeControlSpots.execute(result.first, result.second, result.third, false);
      }

      return result;
    }
  }

  public void setCustomParams(final CustomProcessParams value) {
    this.params = value;
  }

}
