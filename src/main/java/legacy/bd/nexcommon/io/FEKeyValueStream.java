/*
 * Positions the delimited stream at the column header of a Feature Extractor file: lines are
 * skipped until one starts with "FEATURES" and a tab, and that line's fields become the column
 * index.
 */
package legacy.bd.nexcommon.io;

import java.io.File;
import java.io.IOException;

import legacy.bd.io.TabbedIO;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;

public class FEKeyValueStream extends AbstractDelimitedKeyValueStream {

  public FEKeyValueStream(File file) {
    super(file);
    try {
      String line = in.readLine();
      while (line != null && !line.startsWith("FEATURES\t")) {
        line = in.readLine();
      }
      if (line == null) {
        throw new CompletionException("File " + file + " is not a Feature Extractor output file");
      }
      index = Maps.indexMap(TabbedIO.split(line));
    } catch (IOException ioe) {
      throw new CompletionException(ioe);
    }
  }
}
