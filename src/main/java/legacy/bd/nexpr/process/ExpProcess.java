/*
 * run processes the given arrays, reporting through Progress; it may throw CancelledException.
 */
package legacy.bd.nexpr.process;

import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.ui.CancelledException;

public interface ExpProcess {

  void run(List<ExpArray> arrays, Progress p) throws CancelledException;
}
