/*
 * Runs a subclass-supplied step on each array in turn, then, if the subclass returns a global
 * normalization, applies it once across all arrays. Progress is split so the per-array pass and
 * the normalization report into separate ranges.
 */
package legacy.bd.nexpr.process;

import java.util.List;
import java.util.Map;

import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.nexcommon.process.AbstractProcess;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.ExpArrayType;
import legacy.bd.nexpr.ProbeAnnotationValidator;
import legacy.bd.nexpr.operations.ExpNormalization;

public abstract class AbstractExpProcess extends AbstractProcess implements ExpProcess {

  protected void validateProbes(ExpArrayType arrayType, String[] probes) {
    ProbeAnnotationValidator.getInstance().validateProbes(arrayType, probes);
  }

  public void run(List<ExpArray> arrays, Progress progress) {
    ExpNormalization norm = getNormalization();
    if (norm != null && !norm.isGlobal())
      norm = null;

    double span;

    // With a global normalization the arrays share the first half: for 4 arrays span is 1/8, so
    // the loop ends at 0.5 and normalization fills 0.5 to 1.0.
    if (norm != null)
      span = 1.0 / (2 * arrays.size());
    else
      span = 1.0 / arrays.size();

    int count = 0;
    for (ExpArray array : arrays) {
      runSingle(array.getProcessingParams(),array,new MapProgress(progress,count * span,span));
      count++;
      progress.setProgress(count * span);
    }

    if (norm != null) {
      norm.globalNormalize(arrays,new MapProgress(progress,0.5,0.5));
    }
  }

  protected abstract ExpNormalization getNormalization();

  protected abstract void runSingle(Map<String,String> params, ExpArray array, Progress progress);
}
