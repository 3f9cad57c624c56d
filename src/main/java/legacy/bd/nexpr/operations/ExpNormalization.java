/*
 * Common base for expression normalizations; isGlobal reports whether an implementation supports
 * globalNormalize over a list of arrays.
 */
package legacy.bd.nexpr.operations;

import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.nexpr.ExpArray;

public interface ExpNormalization {

	boolean isGlobal();

	void globalNormalize(List<ExpArray> arrays, Progress progress);

}
