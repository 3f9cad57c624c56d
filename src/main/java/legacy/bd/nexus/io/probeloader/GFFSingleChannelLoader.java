/*
 * Loads one channel of log ratios from the GFF file that the sample and info key resolve to. The
 * file must end in a GFF suffix, and a separate check reports whether that file exists.
 */
package legacy.bd.nexus.io.probeloader;

import java.io.File;
import java.io.IOException;

import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.GFFLogRatioReader;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;

public class GFFSingleChannelLoader extends AbstractSingleChannelLoader {
  @Override
  public boolean equivalent(SingleChannelLoader loader) {
    return loader instanceof GFFSingleChannelLoader;
  }
  @Override
  public SingleChannel loadProbes(Sample sample, String info, Progress progress) {
    File file = ProbeLoaderHelpter.getFile(sample, info);
    String suffix = FileUtil.getSuffix(file.getName());
    // The suffix test ignores case, so "run.gff" and "run.GFF" both pass. Any other suffix, or
    // none, falls through to the error below.
    if ("GFF".equalsIgnoreCase(suffix)) {
      try {
        // Only log ratios come from a GFF file, so the second channel part, which holds B allele
        // values, is null.
        return new SingleChannel(GFFLogRatioReader.read(file, progress), null);
      } catch (IOException ioe) {
        // The IOException is wrapped in the unchecked CompletionException, so loadProbes keeps its
        // signature without a checked exception.
        throw new CompletionException(ioe);
      }
    }
    throw new CompletionException("File '" + file.getName() + "' is not a GFF file.");
  }
  @Override
  public boolean sourceExists(Sample sample, String info) {
    return ProbeLoaderHelpter.getFile(sample, info).exists();
  }
}
