/*
 * Holds one comparison cell: a log ratio, a p-value and a regulation flag, exposed to a groupable
 * table as three fields, each with its own comparator. It also builds the shared layout state the
 * cell renderer reads: band widths, alignment, headers and initial sort flags.
 */
package legacy.bd.nexpr.ui.results;

import java.util.Comparator;
import java.util.Formatter;
import java.util.Locale;

import legacy.bd.nexpr.data.ComparisonResultSet;
import legacy.bd.ui.table.groupable.MultifieldValue;

public class ComparisonValue implements MultifieldValue {

	public static final byte NOT_REG = 0;
	public static final byte UP_REG = 1;
	public static final byte DOWN_REG = -1;

	public static final String L_RAT = "Log Ratio";
	public static final String P_VAL = "P-Value";

	private static MultifieldValue.GroupUIState defaultUIState;

	/**
	 * Package-private, so the comparators below read them directly.
	 */
	float logRat;
	float pVal;
	/**
	 * Stays 0 (NOT_REG) until setRegulation is called.
	 */
	private byte regulation;

	public ComparisonValue(float logRat, float pVal) {
		this.logRat = logRat;
		this.pVal = pVal;
	}

	public ComparisonValue() {}

	public void setRegulation(byte reg) {
		regulation = reg;
	}

	/**
	 * These comparators cast both arguments, so they apply only to ComparisonValue instances.
	 */
	private static Comparator<MultifieldValue> logRatComp = new Comparator<MultifieldValue>() {
		public int compare(MultifieldValue v1, MultifieldValue v2) {
			return Double.compare(((ComparisonValue) v1).logRat, ((ComparisonValue) v2).logRat);
		}
	};

	private static Comparator<MultifieldValue> pValComp = new Comparator<MultifieldValue>() {
		public int compare(MultifieldValue v1, MultifieldValue v2) {
			return Double.compare(((ComparisonValue) v1).pVal, ((ComparisonValue) v2).pVal);
		}
	};

	private static Comparator<MultifieldValue> regComp = new Comparator<MultifieldValue>() {
		public int compare(MultifieldValue v1, MultifieldValue v2) {
			ComparisonValue first = (ComparisonValue) v1;
			ComparisonValue second = (ComparisonValue) v2;
			// Values lie in -1..1, so the subtraction cannot overflow, and the order is DOWN, NOT,
			// UP.
			return first.regulation - second.regulation;
		}
	};

	static {
		defaultUIState = getPreferredUIState("None");
	}

	/**
	 * Index 0 is regulation, 1 log ratio and 2 p-value. This matches getFieldValue and the array
	 * order in getPreferredUIState.
	 */
	public Comparator<MultifieldValue> comparator(int i) {
		switch (i) {
		case 0:
			return regComp;
		case 1:
			return logRatComp;
		case 2:
			return pValComp;
		}

		throw new IllegalArgumentException("Index is " + i);
	}

	public String toString() {
		String fString = "%7.4f";
		// Any value other than 0 or 1 prints as DOWN.
		String regString = regulation == NOT_REG ? "NO" : regulation == UP_REG ? "UP" : "DOWN";
		StringBuffer sb = new StringBuffer(regString);
		sb.append("\t");
		Formatter f = new Formatter(Locale.US);
		sb.append(f.format(fString, logRat).toString());
		sb.append("\t");
		f = new Formatter(Locale.US);
		sb.append(f.format(fString, pVal).toString());
		return sb.toString();
	}

	public int getFieldCount() {
		return 3;
	}

	public Object getFieldValue(int index) {

		switch (index) {
		case 0:
			return new Integer(regulation);
		case 1:
			return new Double(logRat);
		case 2:
			return new Double(pVal);
		}

		throw new IllegalArgumentException("Index is " + index);
	}

	public String mainTitle() {
		return null;
	}

	/**
	 * The same state object is returned for every instance, so changes made to it reach every
	 * value.
	 */
	public MultifieldValue.GroupUIState getPreferredUIState() {
		return defaultUIState;
	}

	public static MultifieldValue.GroupUIState getPreferredUIState(String corrType) {
		MultifieldValue.GroupUIState state = new MultifieldValue.GroupUIState();
		// The renderer reads widths[0] as the icon band in pixels and widths[1] as the log ratio's
		// fraction of the rest; widths[2] is not read there.
		state.widths = new float[] { 16, 0.5f, 0.5f };
		state.rightAlligned = new boolean[] { false, true, true };
		state.headers = new String[] { "", L_RAT, ComparisonResultSet.corrValueString(corrType) };
		state.initDesc = new boolean[] { false, true, false };
		return state;
	}

	/**
	 * Changes only the p-value header, in place.
	 */
	public static void updateUIState(MultifieldValue.GroupUIState state, String corrType) {
		state.headers[2] = ComparisonResultSet.corrValueString(corrType);
	}

	public int getRegulation() {
		return regulation;
	}

	public double getLogRatio() {
		return logRat;
	}

	public double getPValue() {
		return pVal;
	}

}
