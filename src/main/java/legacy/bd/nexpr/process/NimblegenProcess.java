/*
 * Reads a delimited NimbleGen file, taking probe IDs from SEQ_ID and signal from EXPRS for each
 * row in file order. Both columns must be in the header, or the run fails with a message naming
 * both. No flags are read.
 */
package legacy.bd.nexpr.process;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.nexcommon.io.SimpleDelimitedKeyValuesStream;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Lists;
import legacy.bd.util.Triple;

public class NimblegenProcess extends SingleChannelExpProcess {

  private static final String SIGNAL_COL = "EXPRS";

  private static final String PROBE_COL = "SEQ_ID";

  @Override
  protected Triple<String[], double[], String[]> getValues(ExpArray array, Map<String, String> args) {
    File file = getFile(args);
    SimpleDelimitedKeyValuesStream stream = new SimpleDelimitedKeyValuesStream(file);
    Set<String> header = stream.keys();
    if (!header.contains(SIGNAL_COL) || !header.contains(PROBE_COL)) {
      throw new CompletionException("File " + file.getName() + " doesn't contain columns " + SIGNAL_COL + " and "
                                        + PROBE_COL);
    }
    List<String> signal = new ArrayList<>();
    List<String> probeIds = new ArrayList<>();
    for (Map<String, String> entry : stream) {
      probeIds.add(entry.get(PROBE_COL));
      signal.add(entry.get(SIGNAL_COL));
    }

    // Lists.stringToDoubleArray converts the signal strings; the empty third array means this type
    // supplies no per-spot flags.
    return Triple.create(probeIds.toArray(new String[0]), Lists.stringToDoubleArray(signal), new String[0]);
  }
}
