/*
 * Reads a GenePix two-channel file and returns probe IDs with background-corrected 635 and 532
 * signals. getValues requires six fixed columns and fails with every missing name listed in sorted
 * order. It then reads those columns through the stream using GenepixProcess's valid-row filter.
 * Each channel's signal is corrected from its foreground and background means under the inherited
 * backgroundCorrection setting. Flagged spots are removed, and control spots named by the array
 * are removed last.
 */
package legacy.bd.nexpr.process;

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

public class GenepixExpProcess extends TwoChannelExpProcess {

  private GenepixProcess gpProcess = new GenepixProcess();

  /**
   * Data-type name, used only in the missing-column message.
   */
  String procName;

  public GenepixExpProcess(String name) {
    procName = name;
  }

  @Override
  protected Triple<String[], double[], double[]> getValues(ExpArray array, Map<String, String> args) {
    HashSet<String> requiredColumns = new HashSet<>();
    requiredColumns.add("ID");
    requiredColumns.add("F635 Mean");
    requiredColumns.add("B635 Mean");
    requiredColumns.add("F532 Mean");
    requiredColumns.add("B532 Mean");
    requiredColumns.add("Flags");

    GenepixKeyValueStream stream
        = new GenepixKeyValueStream(getFile(args));

    // absentColumns returns the required names not found in the header; the TreeSet below sorts
    // them for the message.
    Set<String> absent = stream.absentColumns(requiredColumns);

    if (!absent.isEmpty()) {
      throw new CompletionException("Missing column(s) " + new TreeSet(absent)
                                        + " of data type \"" + procName + "\" in file " + args.get(FILE));
    }

    Map<String, List<String>> columns = stream.readStream(requiredColumns, gpProcess.validFilter());

    double[] s635 = gpProcess.correctSignal(backgroundCorrection,
                                            columns.get("F635 Mean"),
                                            columns.get("B635 Mean"));

    double[] s532 = gpProcess.correctSignal(backgroundCorrection,
                                            columns.get("F532 Mean"),
                                            columns.get("B532 Mean"));

    // StringUtil.stripQuotes removes surrounding quotes from the IDs before flag and control
    // filtering.
    String[] ids = StringUtil.stripQuotes(columns.get("ID").toArray(new String[0]));

    // The 635 channel fills the second slot and the 532 channel the third, the slots other
    // two-channel processes use for experiment and control.
    Triple<String[], double[], double[]> result
        = removeFlaggedSpots.execute(ids, columns.get("Flags").toArray(new String[0]), s635, s532);

    String[] controls = array.getControls();

    if (controls.length > 0) {
      removeControlSpots.setControls(controls);
      result = removeControlSpots.execute(result.first, result.second, result.third, false);
    }

    return result;

  }

}
