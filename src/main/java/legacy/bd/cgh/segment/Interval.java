package legacy.bd.cgh.segment;

/**
 * A span of entry indexes, from start (inclusive) to end (exclusive).
 */
public class Interval {
	/**
	 * With end exclusive, (3, 7) covers 3, 4, 5 and 6, four entries.
	 */
	public final int start;
	public final int end;

	public Interval(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
