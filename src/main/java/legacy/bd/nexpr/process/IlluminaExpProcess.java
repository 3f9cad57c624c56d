/*
 * Reads the Illumina sample probe profile section through IlluminaFileReader, keyed by the ProbeID
 * column, and takes the configured signal column for this array.
 */
package legacy.bd.nexpr.process;

import java.io.File;
import java.util.Map;

import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.io.IlluminaFileReader;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Triple;

/**
 * Illumina single channel process.
 */
public class IlluminaExpProcess extends SingleChannelExpProcess {

  private String signalColumn;

  @Override
  protected Triple<String[], double[], String[]> getValues(ExpArray array, Map<String, String> args) {
    File file = getFile(args);
    // setSignalColumn must have been called first, because there is no default signal column.
    if (signalColumn == null) {
      throw new CompletionException("Signal column needs to be specified.");
    }
    return new IlluminaFileReader(array.name(), file, "[Sample Probe Profile]", this.signalColumn, "ProbeID").
        getValues();
  }

  public void setSignalColumn(String value) {
    this.signalColumn = value;
  }

}
