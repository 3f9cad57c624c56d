package legacy.bd.nexus.externaldata;

/**
 * The change of one gene in one comparison: its log ratio and p-value. Either may be missing
 * (NaN).
 */
public class DifferentialData {
	private final String symbol;
	private final double logRatio;
	private final double pValue;

	public DifferentialData(String symbol, double logRatio, double pValue) {
		this.symbol = symbol;
		this.logRatio = logRatio;
		this.pValue = pValue;
	}

	public String getSymbol() {
		return symbol;
	}

	public double getLogRatio() {
		return logRatio;
	}

	public double getPValue() {
		return pValue;
	}

	/**
	 * Empty when the log ratio is missing.
	 */
	public String getLogRatioStr() {
		// Three decimals: 1.23456 gives "1.235". Formatting follows the default locale.
		return Double.isNaN(logRatio) ? "" : String.format("%.3f", logRatio);
	}

	public String getPValueStr() {
		// Three significant digits: 0.012345 gives "0.0123".
		return Double.isNaN(pValue) ? "" : String.format("%.3g", pValue);
	}

	/**
	 * "Up" or "Down" by the sign of the log ratio, empty when it is missing or zero.
	 */
	public String getRegulation() {
		// NaN fails both comparisons and so gives an empty string.
		if (logRatio > 0) return "Up";
		if (logRatio < 0) return "Down";
		return "";
	}
}
