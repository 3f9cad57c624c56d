/*
 * Configures ImaGene input inside the two-channel processing settings. It registers which signal
 * and background columns to read and checks that both are set. It then builds a file-based
 * ImageneCGHSingleChannelLoader from them plus the inherited background correction, flagging and
 * normalization.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.ImageneCGHSingleChannelLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoaderConstants;
import legacy.bd.nexus.settings.TwoChannelProcessingType;
import legacy.bd.util.CompletionException;

public class ImaGeneProcessingType extends TwoChannelProcessingType {
  public static final String SIG = "Signal Column";
  public static final String BG = "Background Column";
  public static final String NAME = "ImaGene";

  public ImaGeneProcessingType() {
    super(NAME, true, "1,2,3");
    addParamValue(SIG, "Signal Mean");
    addParamValue(BG, "Background Median");
  }

  public void validateState() {
    // Both columns are checked before the inherited checks run. A failure is reported by throwing
    // CompletionException, not by returning a message.
    if (getParamValue(SIG) == null)
      throw new CompletionException(SIG + " is undefined");
    if (getParamValue(BG) == null)
      throw new CompletionException(BG + " is undefined");
    super.validateState();
  }

  public boolean probeTypeUsed() {
    return true;
  }

  protected ProbeLoader getLoader(Organism organism) {
    // Each column value is converted with toString, so any stored value type becomes a column
    // name.
    String sig = getParamValue(SIG).toString();
    String bg = getParamValue(BG).toString();

    return multi(new ImageneCGHSingleChannelLoader(sig, bg, bgCorrection(), flagger(), normalization()),
                         ProbeLoaderConstants.FILE);
  }
}
