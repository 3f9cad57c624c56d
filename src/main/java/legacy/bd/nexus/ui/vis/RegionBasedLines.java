/*
 * Holds a start..end stretch, relative to its chromosome's start, together with the threshold
 * lines drawn across it; the list is stored as given.
 */
package legacy.bd.nexus.ui.vis;

import java.util.List;

public class RegionBasedLines {
	private final double start;
	private final double end;
	private final List<ThresholdLine> lines;
	
	RegionBasedLines(double start, double end, List<ThresholdLine> lines) {
		this.start = start;
		this.end = end;
		this.lines = lines;
	}

	public double getStart() {
		return start;
	}

	public double getEnd() {
		return end;
	}

	public List<ThresholdLine> getLines() {
		return lines;
	}
}
