package legacy.bd.nexus.externaldata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One comparison of an external data set, such as treated against untreated: the differential
 * data of each gene it measured.
 */
public class ExternalComparison {
	/** A gene with a p-value at or below this, or without p-value a log ratio at least LOG_RATIO_CUTOFF away from 0, is differential. */
	public static final double PVALUE_CUTOFF = 0.05;
	public static final double LOG_RATIO_CUTOFF = 1.0;

	private final String name;
	private final Map<String, DifferentialData> data = new LinkedHashMap<String, DifferentialData>();

	public ExternalComparison(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	void add(DifferentialData d) {
		// A later entry for the same symbol replaces the data but keeps the symbol's first
		// position.
		data.put(d.getSymbol(), d);
	}

	public Set<String> symbols() {
		return Collections.unmodifiableSet(data.keySet());
	}

	/**
	 * A gene the comparison did not measure gets empty data.
	 */
	public DifferentialData getDifferentialData(String symbol) {
		DifferentialData d = data.get(symbol);
		// The empty data is created on each call and is never stored.
		return d != null ? d : new DifferentialData(symbol, Double.NaN, Double.NaN);
	}

	public boolean isDifferential(String symbol) {
		DifferentialData d = data.get(symbol);
		if (d == null) return false;
		// A present p-value decides alone; the log ratio is used only without one. Example:
		// p-value 0.2 with log ratio 3 is not differential. When both are missing, the gene is
		// never differential.
		if (!Double.isNaN(d.getPValue())) return d.getPValue() <= PVALUE_CUTOFF;
		return Math.abs(d.getLogRatio()) >= LOG_RATIO_CUTOFF;
	}

	/**
	 * The differentially expressed genes.
	 */
	public Set<String> selectedSymbols() {
		// Keeps the order in which the symbols were added.
		Set<String> result = new LinkedHashSet<String>();
		for (String s : data.keySet()) {
			if (isDifferential(s)) {
				result.add(s);
			}
		}
		return result;
	}

	public String toString() {
		return name;
	}
}
