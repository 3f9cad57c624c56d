/*
 * Reads a value at a position; Gistic calls it with each chromosome's probe positions in ascending
 * order.
 */
package legacy.bd.nexus.significance;

public interface SequentialAccessor {
    public double valueAt(int position);
}
