/*
 * Reads one channel of an Agilent Feature Extraction file, collecting probe names, processed
 * signals and per-flag booleans for each row. Flagged spots are then removed here by the shared
 * flag-removal step, so the returned triple carries an empty flag array.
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
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

public class AgilentFESingleChannelProcess extends SingleChannelExpProcess {

  public AgilentFESingleChannelProcess() {
    // Records that flag removal happens in getValues below.
    this.flaggedSpotsRemovedLocally = true;
  }

  protected Triple<String[], double[], String[]> getValues(ExpArray array, Map<String, String> args) {
    File f = getFile(args);
    FEKeyValueStream stream = new FEKeyValueStream(f);
    Set<String> header = stream.keys();
    String signalHeader = null, chPrefix = null;
    // Green is checked first, so a two-channel file is read as its green channel.
    if (header.contains("gProcessedSignal")) {
      signalHeader = "gProcessedSignal";
      chPrefix = "g";
    } else if (header.contains("rProcessedSignal")) {
      signalHeader = "rProcessedSignal";
      chPrefix = "r";
    } else {
      throw new CompletionException("File does not contain processed signal column.");
    }

    List<String> flagCols = removeFlaggedSpots.getFlags();

    List<String> probes = new ArrayList<String>();
    List<Double> signal = new ArrayList<Double>();
    LinkedHashMap<String, List<Boolean>> map = new LinkedHashMap<String, List<Boolean>>();

    for (Map<String, String> entry : stream) {
      try {
        // Probe names come from the ProbeName column shared with the two-channel reader; an empty
        // name or unparsable signal aborts the whole file with its line number.
        probes.add(testEmpty(entry.get(AgilentFeExpProcess.ID), AgilentFeExpProcess.ID));
        signal.add(getDouble(entry.get(signalHeader)));
      }
      catch (DataCheckException dche) {
        throw new CompletionException(dche.getMessage() + "\n at line " + stream.currentLineNumber() + " of " + f.getName());
      }

      Iterator<String> flagColIter = flagCols.iterator();
      while (flagColIter.hasNext()) {
        String flagCol = flagColIter.next();
        // Blank flag column names in the settings are skipped rather than looked up.
        if (flagCol == null || "".equals(flagCol.trim())) {
          continue;
        }
        // Flag columns carry the channel prefix, so for flag IsSaturated on the green channel the
        // column gIsSaturated is read.
        String flagEntry = entry.get(chPrefix + flagCol);
        if (flagEntry == null) {
          throw new CompletionException("Flag column " + flagCol + " cannot be found.");
        }
        flagEntry = flagEntry.trim();
        // An empty entry counts as unflagged; otherwise only the integer 1 flags the spot, so 0 or
        // 2 are unflagged and text such as 'yes' is an error.
        boolean flagValue = flagEntry.length() > 0;
        if (flagValue) {
          try {
            flagValue = Integer.parseInt(flagEntry) == 1;
          }
          catch (NumberFormatException nfe) {
            throw new CompletionException("Flag column '" + flagCol + "' contains illegal value '" + flagEntry + "'\n" + stream.fileLineInfo());
          }
        }
        // Each flag's list grows by one per row, so it lines up index for index with probes and
        // signal.
        addFlagValue(map, flagCol, flagValue);
      }
    }

    Pair<String[], double[]> result = removeFlaggedSpots.execute(probes, signal, map);
    return Triple.create(result.first, result.second, new String[0]);
  }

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
    }
    catch (NumberFormatException nfe) {
      throw new DataCheckException(nfe.getMessage() + " - " + s);
    }
  }

  private String testEmpty(String s, String name) throws DataCheckException {
    if (s == null || s.length() == 0) {
      throw new DataCheckException(name + " is empty");
    }
    return s;
  }
}
