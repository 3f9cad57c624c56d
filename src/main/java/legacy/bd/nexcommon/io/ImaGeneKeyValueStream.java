/*
 * Positions the stream at an ImaGene raw-data table, read from a file or an input stream: lines
 * are skipped through "Begin Raw Data", and the following line becomes the column index.
 */
package legacy.bd.nexcommon.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Set;

import legacy.bd.io.TabbedIO;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;

public class ImaGeneKeyValueStream extends AbstractDelimitedKeyValueStream {

  public ImaGeneKeyValueStream(File file) {
    super(file);
    toData();
  }

  public ImaGeneKeyValueStream(InputStream is, String streamId) {
    super(is, streamId);
    toData();
  }

  private void toData() {
    try {
      String line = in.readLine();
      while (line != null && !line.startsWith("Begin Raw Data")) {
        line = in.readLine();
      }
      if (line == null) {
        throw new CompletionException(sourceId + " is not an ImaGene output file");
      }
      line = in.readLine();
      index = Maps.indexMap(TabbedIO.split(line));
    } catch (IOException ioe) {
      throw new CompletionException(ioe);
    }
  }

  /**
   * When "Column" is required but absent, a "Columns" header is re-keyed as "Column", so it counts
   * as present and its values are read under that name.
   */
  @Override
  public Set<String> absentColumns(Collection<String> required) {
    Set<String> def = super.absentColumns(required);
    if (!def.isEmpty() && def.contains("Column")) {
      Integer ind = index.remove("Columns");
      if (ind != null) {
        def.remove("Column");
        index.put("Column", ind);
      }
    }
    return def;
  }
}
