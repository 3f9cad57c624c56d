/*
 * Reads the Illumina sample methylation profile section through IlluminaFileReader, keyed by
 * TargetID, and takes the configured signal column. The flow matches IlluminaExpProcess except for
 * the section and the ID column.
 */
package legacy.bd.nexpr.process;

import java.io.File;
import java.util.Map;

import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.io.IlluminaFileReader;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Triple;

/**
 * Illumina single channel methylation process.
 */
public class IlluminaMethProcess
    extends SingleChannelExpProcess {

  private String signalColumn;

  @Override
  protected Triple<String[], double[], String[]> getValues(ExpArray array, Map<String, String> args) {
    File file = getFile(args);
    // Without a prior setSignalColumn call the run fails here, because there is no default column.
    if (signalColumn == null) {
      throw new CompletionException("Signal column needs to be specified.");
    }
    return new IlluminaFileReader(array.name(), file, "[Sample Methylation Profile]", this.signalColumn, "TargetID").
        getValues();
  }

  public void setSignalColumn(String value) {
    this.signalColumn = value;
  }
}
