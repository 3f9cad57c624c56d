/*
 * Operation that maps one channel to a corrected channel.
 */
package legacy.bd.nexus.operations;

import legacy.bd.nexus.process.SingleChannel;

public interface Correction {

    public SingleChannel correct(SingleChannel ch);
}
