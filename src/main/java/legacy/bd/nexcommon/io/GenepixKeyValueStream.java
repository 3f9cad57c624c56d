/*
 * Positions the delimited stream at the column header of a Genepix ATF results file and indexes
 * its column names with surrounding quotes removed.
 */
package legacy.bd.nexcommon.io;

import java.io.File;
import java.io.IOException;

import legacy.bd.io.TabbedIO;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;

public class GenepixKeyValueStream extends AbstractDelimitedKeyValueStream {

  public GenepixKeyValueStream(File file) {
    super(file);
    try {
      String line = in.readLine();
      if (line == null || !line.startsWith("ATF")) {
        throw new CompletionException("File " + file + " is not a Genepix results file");
      }
      line = in.readLine();
      // The first field of the second line counts the optional header lines to skip before the
      // column line.
      int headerCount = Integer.parseInt(TabbedIO.split(line)[0]);
      for (int i = 0; i < headerCount; i++) {
        in.readLine();
      }
      line = in.readLine();
      index = Maps.indexMap(stripQuotes(TabbedIO.split(line)));
    } catch (IOException ioe) {
      throw new CompletionException(ioe);
    }
  }

  /**
   * A value starting with a quote loses its first and last character, e.g. Name wrapped in double
   * quotes becomes Name.
   */
  private String[] stripQuotes(String[] values) {
    String[] result = new String[values.length];
    for (int i = 0; i < result.length; i++) {
      if (values[i].startsWith("\"")) {
        result[i] = values[i].substring(1, values[i].length() - 1);
      } else result[i] = values[i];
    }
    return result;
  }
}
