/*
 * Reads a GenePix file as one channel and returns probe IDs, one background-corrected signal and
 * the raw flag strings. getValues chooses the channel from the header, preferring 635 and falling
 * back to 532. It then adds that channel's foreground and background mean columns to the required
 * ID and Flags columns. Rows are read through GenepixProcess's single-channel filter. Unlike
 * GenepixExpProcess, this class returns the flags rather than applying them.
 */
package legacy.bd.nexpr.process;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import legacy.bd.nexcommon.io.GenepixKeyValueStream;
import legacy.bd.nexcommon.process.GenepixProcess;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.util.CompletionException;
import legacy.bd.util.StringUtil;
import legacy.bd.util.Triple;

/**
 * Genepix single channel type process
 */
public class GenepixSingleChannelProcess extends SingleChannelExpProcess {

  private GenepixProcess gpProcess = new GenepixProcess();

  String procName;

  public GenepixSingleChannelProcess(String name) {
    procName = name;
  }

  @Override
  protected Triple<String[], double[], String[]> getValues(ExpArray array, Map<String, String> args) {
    HashSet<String> requiredColumns = new HashSet<>();
    requiredColumns.add("ID");
    requiredColumns.add("Flags");

    File file = getFile(args);

    GenepixKeyValueStream stream = new GenepixKeyValueStream(file);

    Set<String> header = stream.keys();

    // Example: a header with both F635 Mean and F532 Mean uses the 635 pair, and one with only
    // F532 Mean uses the 532 pair. Only the foreground column is tested here; a missing background
    // column is caught by the absentColumns check below.
    String sigCol = null, bgCol = null;

    // channel 635 has priority
    if (header.contains("F635 Mean")) {
      sigCol = "F635 Mean";
      bgCol = "B635 Mean";
    } else if (header.contains("F532 Mean")) {
      sigCol = "F532 Mean";
      bgCol = "B532 Mean";
    } else {
      throw new CompletionException(
          "File " + file.getName() + " does not contain data for either channel 635 or 532");
    }

    requiredColumns.add(sigCol);
    requiredColumns.add(bgCol);

    Set<String> absent = stream.absentColumns(requiredColumns);

    if (!absent.isEmpty()) {
      throw new CompletionException("Missing column(s) " + new TreeSet(absent)
                                        + " of data type \"" + procName + "\" in file " + args.get(FILE));
    }

    Map<String, List<String>> columns = stream.readStream(requiredColumns, gpProcess.validSingleChannelFilter());

    double[] values = gpProcess.correctSignal(
        backgroundCorrection,
        columns.get(sigCol),
        columns.get(bgCol));

    String[] ids = StringUtil.stripQuotes(columns.get("ID").toArray(new String[0]));

    // Flags go into the third slot unfiltered, in the same row order as the IDs and values.
    Triple<String[], double[], String[]> result
        = Triple.create(ids, values, columns.get("Flags").toArray(new String[0]));

    return result;
  }
}
