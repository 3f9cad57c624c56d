package legacy.bd.nexus.operations;

import legacy.bd.nexus.process.SingleChannel;

/**
 * Turns a channel into a recentered channel.
 */
public interface Recenter {
    SingleChannel recenter(SingleChannel ch);
}
