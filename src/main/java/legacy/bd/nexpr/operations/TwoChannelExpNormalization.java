/*
 * Two-channel expression normalization that combines the Normalization contract, with String[]
 * probe arrays as its type parameter, and the global-mode methods of ExpNormalization.
 */
package legacy.bd.nexpr.operations;

import legacy.bd.nexcommon.operations.Normalization;

public interface TwoChannelExpNormalization extends Normalization<String[]>,
		ExpNormalization {

}
