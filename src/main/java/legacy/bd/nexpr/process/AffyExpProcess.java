/*
 * Reads a CHP file named in the processing parameters, using the probesets.psi file from the array
 * type's directory to map its values to probe sets; processing fails with a message if that file
 * is absent.
 */
package legacy.bd.nexpr.process;

import java.io.File;
import java.util.Map;

import legacy.bd.nexcommon.io.affy.ChpFileParser;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Triple;

public class AffyExpProcess extends SingleChannelExpProcess {
  public static final String PSI_FILE = "PSI File";

  protected Triple<String[], double[], String[]> getValues(ExpArray array, Map<String, String> args) {
    File f = getFile(args);
    File psiFile = new File(array.getArrayType().dir(), "probesets.psi");
    if (!psiFile.exists()) {
      throw new CompletionException("File " + psiFile.getAbsolutePath() + " does not exist");
    }
    ChpFileParser chpFileParser = new ChpFileParser(f, psiFile);
    return chpFileParser.execute();
  }

}
