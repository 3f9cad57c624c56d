/*
 * Reads a tab-separated RMAExpress export whose first line names the columns and whose column 0
 * holds probe IDs. getValues picks this array's signal column by header name. It then collects the
 * probe ID and that column's value from every later line. Read errors become CompletionException,
 * and the reader is closed in finally.
 */
package legacy.bd.nexpr.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import legacy.bd.nexpr.ExpArray;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Lists;
import legacy.bd.util.StringUtil;
import legacy.bd.util.Triple;

public class RMAExpressProcess extends SingleChannelExpProcess {

  @Override
  protected Triple<String[], double[], String[]> getValues(ExpArray array, Map<String, String> args) {
    BufferedReader in = null;
    File file = getFile(args);

    try {
      in = new BufferedReader(new FileReader(file));

      String line = in.readLine();

      String[] arrayNames = StringUtil.split(line, '\t');

      int i = 0;
      int count = 0;
      int signalColInd = -1;

      // The shortest header whose lowercased start matches the array name is chosen, so a longer
      // column name that merely shares the prefix is not taken.
      for (String name : arrayNames) {
        // Matching is case-insensitive. Example: array S1 with headers Probe, S1_rep and S1 first
        // picks S1_rep at index 1, then switches to S1 at index 2 because it is shorter.
        if (name != null && name.toLowerCase().startsWith(array.name().toLowerCase())
            && (signalColInd < 0 || name.length() < arrayNames[signalColInd].length())) {
          signalColInd = count;
        }
        count++;
      }

      // No header starts with the array name, so there is no signal column to read.
      if (signalColInd < 0) {
        throw new CompletionException("Array " + array.name() + " not found in file " + file.getName());
      }

      List<String> signal = new ArrayList<>();
      List<String> probeIds = new ArrayList<>();

      int probeColInd = 0;

      int[] indexes = {probeColInd, signalColInd};

      while ((line = in.readLine()) != null) {
        // selectedFieldsOnly returns the fields at indexes 0 and signalColInd in that order, so
        // values[0] is the ID and values[1] is the signal.
        String[] values = StringUtil.selectedFieldsOnly(line, '\t', indexes, true);

        probeIds.add(values[0]);
        signal.add(values[1]);
      }

      return Triple.create(probeIds.toArray(new String[0]), Lists.stringToDoubleArray(signal), new String[0]);
    } catch (IOException ioe) {
      throw new CompletionException(ioe, "Error reading file " + file.getName());
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
  }
}
