/*
 * Reads both channels of an Agilent Feature Extraction file into probe names, green and red
 * processed signals, and per-channel flag lists. Flag removal runs separately on each channel, the
 * results are combined into one triple, and control spots listed for the array are then stripped.
 */
package legacy.bd.nexpr.process;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.nexcommon.io.FEKeyValueStream;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.operations.RemoveControlSpots;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

public class AgilentFeExpProcess extends TwoChannelExpProcess {
  /**
   * Column names shared with the single-channel reader; signal columns are these names with a g or
   * r prefix.
   */
  public static final String ID = "ProbeName";
  public static final String SIGNAL = "ProcessedSignal";

  public AgilentFeExpProcess() {
    this.removeControlSpots = new RemoveControlSpots();
  }

  protected Triple<String[], double[], double[]> getValues(ExpArray array, Map<String, String> args) {
    File f = getFile(args);
    FEKeyValueStream stream = new FEKeyValueStream(f);
    Set<String> header = stream.keys();
    // Both channels must be present, so a single-channel file is rejected here.
    if (!header.contains("gProcessedSignal"))
      throw new CompletionException("File does not contain processed signal for the green channel.");
    if (!header.contains("rProcessedSignal"))
      throw new CompletionException("File does not contain processed signal for the red channel.");
    List<String> flagCols = removeFlaggedSpots.getFlags();

    LinkedHashMap<String,List<Boolean>> gMap = new LinkedHashMap<String, List<Boolean>>();
    LinkedHashMap<String,List<Boolean>> rMap = new LinkedHashMap<String, List<Boolean>>();

    List<String> probes = new ArrayList<String>();
    List<Double> gSignal = new ArrayList<Double>();
    List<Double> rSignal = new ArrayList<Double>();
    for (Map<String, String> entry : stream) {
      try {
        // An empty probe name or an unparsable signal in either channel aborts with the line
        // number and file name.
        probes.add(testEmpty(entry.get(AgilentFeExpProcess.ID), AgilentFeExpProcess.ID));
        gSignal.add(getDouble(entry.get("g" + AgilentFeExpProcess.SIGNAL)));
        rSignal.add(getDouble(entry.get("r" + AgilentFeExpProcess.SIGNAL)));
      }
      catch (DataCheckException dche) {
        throw new CompletionException(dche.getMessage() + "\n at line " + stream.currentLineNumber() + " of " + f.getName());
      }

      Iterator<String> flagColIter = flagCols.iterator();
      while (flagColIter.hasNext()) {
        String flagCol = flagColIter.next();
        if (flagCol == null || "".equals(flagCol.trim())) {
          continue;
        }
        String rEntry = entry.get("r" + flagCol);
        String gEntry = entry.get("g" + flagCol);
        // A flag must exist for both channels; missing either one fails the whole file.
        if (rEntry == null || gEntry == null) {
          throw new CompletionException("Flag column " + flagCol + " cannot be found.");
        }
        // Only the integer 1 flags a spot; here an empty or non-numeric entry raises
        // NumberFormatException from parseInt rather than a message.
        boolean gFlagValue = Integer.parseInt(gEntry) == 1;
        boolean rFlagValue = Integer.parseInt(rEntry) == 1;
        addFlagValue(gMap, flagCol, gFlagValue);
        addFlagValue(rMap, flagCol, rFlagValue);
      }
    }
    // The same probe list is filtered once per channel against that channel's flags.
    Pair<String[],double[]> gResult = removeFlaggedSpots.execute(probes, gSignal, gMap);
    Pair<String[], double[]> rResult = removeFlaggedSpots.execute(probes, rSignal, rMap);
    // The triple holds the green-filtered probe names, then the red-filtered signal, then the
    // green-filtered signal.
    Triple<String[],double[],double[]> result = Triple.create(gResult.first, rResult.second, gResult.second);

    String[] controls = array.getControls();
    // Control removal runs only when the array lists controls, and works on the already
    // flag-filtered triple.
    if (controls.length > 0) {
      this.removeControlSpots.setControls(controls);
      result = this.removeControlSpots.execute(result.first, result.second, result.third, false);
    }

    return result;
  }

  /**
   * Appends to the list for flagCol, creating it on first use; the LinkedHashMap keeps flag
   * columns in settings order.
   */
  private void addFlagValue(LinkedHashMap<String, List<Boolean>> map, String flagCol, boolean value) {
    List<Boolean> bList = map.get(flagCol);
    if (bList == null) {
      bList = new ArrayList<Boolean>();
      map.put(flagCol, bList);
    }
    bList.add(value);
  }

  private Double getDouble(String s) throws DataCheckException {
    try {
      return Double.parseDouble(s);
    } catch (NumberFormatException nfe) {
      throw new DataCheckException(nfe.getMessage()+" - "+s);
    }
  }

  private String testEmpty(String s, String name) throws DataCheckException {
    if (s == null || s.length() == 0)
      throw new DataCheckException(name+" is empty");
    return s;
  }
}
