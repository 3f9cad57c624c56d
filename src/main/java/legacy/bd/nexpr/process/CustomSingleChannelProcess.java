/*
 * Reads a user-defined data file into probe IDs, signal values and optional flags, driven by the
 * CustomProcessParams set before use. In multiple mode one file holds a column per array.
 * Otherwise a signal or log ratio column is read, and rows with empty probe IDs are skipped.
 * Signals stay strings until they are converted together at the end.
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

public class CustomSingleChannelProcess extends SingleChannelExpProcess {
  /**
   * Must be set through setCustomParams before getValues, which dereferences it at once.
   */
  private CustomProcessParams params;

  protected Triple<String[], double[], String[]> getValues(ExpArray array, Map<String, String> args) {
    File file = getFile(args);
    List<String> probeIds = new ArrayList<String>();
    List<String> signal = new ArrayList<String>();
    List<String> flags = new ArrayList<String>();

    if (params.getProbeColumn() == null)
      throw new CompletionException("Probe Id column must be specified in the customs data file.");

    // The sample checks run before the file is opened, so a misconfigured array fails fast.
    if (array.getCh2Sample() != null)
      throw new CompletionException("Channel 2 Sample should not be specified for a single channel experiment.");

    if (array.getCh1Sample() == null)
      throw new CompletionException("Channel 1 Sample must be specified for a single channel experiment.");

    // The stream is opened with the configured header starts, and its key set is the column
    // header.
    SkippingKeyValueStream stream = new SkippingKeyValueStream(file,params.getHeaderStarts());
    Set<String> headers = stream.keys();

    if (!headers.contains(params.getProbeColumn()))
      throw new CompletionException("Line #"+stream.getLineNumber()+" of file "+file.getPath()+" doesn't contain '"+params.getProbeColumn()+"'.");

    // In multiple mode each array is a column of one shared file, found by exact lower-cased name
    // or else by the shortest header starting with it.
    if (params.isMultiple()) {
      String arrayName = array.name().toLowerCase();
      if (!headers.contains(arrayName)) {
        // For array S1 with headers s1_signal then s1x: s1 is not a header, so s1_signal is taken
        // first, then s1x replaces it as shorter.
        for (String header : headers) {
          if (header.toLowerCase().startsWith(array.name().toLowerCase())
              && (!headers.contains(arrayName) || header.length() < arrayName.length())) {
            arrayName = header;
          }
        }
        if (!headers.contains(arrayName))
          throw new CompletionException("Failed to find array "+array.name()+" in file "+file.getName());

      }

      for (Map<String,String> entry : stream) {
        String probe = entry.get(params.getProbeColumn());
        probeIds.add(probe.trim());
        signal.add(entry.get(arrayName));
      }

    } else {

      String signalCol = params.getExperimentSignal();
      String logRatioCol = params.getLogRatioColumn();
      String flagCol = params.getFlagColumn();

      // A flag column is read only when configured; otherwise the returned flag array is empty.
      boolean readFlag = (flagCol != null && !"".equals(flagCol));

      if  ((signalCol == null || "".equals(signalCol.trim())) && (logRatioCol == null || "".equals(logRatioCol.trim())))
        throw new CompletionException("Signal or Log Ratio column must be specified in the custom data definition file.");

      // Signal takes precedence: the log ratio column is used only when the signal column is
      // blank.
      String colToUse = (signalCol != null && !"".equals(signalCol.trim())) ? signalCol : logRatioCol;

      if (!headers.contains(colToUse))
        throw new CompletionException("The header of file " + file.getAbsolutePath() +
          "\ndoes not have a column named " + colToUse + " needed for data type " + params.dataTypeName());

      for (Map<String,String> entry : stream) {
        String pVal = entry.get(params.getProbeColumn());
        // Rows with a blank probe ID are skipped, so signal and flags stay aligned with probeIds.
        if (pVal != null && !"".equals(pVal.trim())) {
          probeIds.add(pVal.trim());
          signal.add(entry.get(colToUse));
          if (readFlag)
            flags.add(entry.get(flagCol));
        }
      }
    }

    // Signals are parsed to doubles only here, after all rows are read.
    return Triple.create(probeIds.toArray(new String[0]), Lists.stringToDoubleArray(signal), flags.toArray(new String[0]));
  }


  public void setCustomParams(CustomProcessParams value) {
    this.params = value;
  }
}
