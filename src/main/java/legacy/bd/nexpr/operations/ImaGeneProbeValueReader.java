/*
 * Reads probe signal values from an ImaGene data file for one channel or two, and returns the
 * probe IDs, their flags and the background-corrected values as parallel arrays. Each read first
 * checks that all required columns exist, then keeps only rows whose signal and background cells
 * are numeric and whose gene ID is not empty. Each probe's grid position is stored for
 * getProbeGridInfoMap and, when the correction is a SubgridBackgroundCorrection, passed to it
 * before it runs. The twoChannels field carries the current mode from the public read methods to
 * the row filter.
 */
package legacy.bd.nexpr.operations;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import legacy.bd.nexcommon.io.ImaGeneKeyValueStream;
import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.operations.GridInfo;
import legacy.bd.nexcommon.operations.SubgridBackgroundCorrection;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.Lists;
import legacy.bd.util.StringUtil;
import legacy.bd.util.Triple;

public class ImaGeneProbeValueReader {

	/**
	 * Column headers every read requires; two-channel reads take the signal and background names
	 * with " 1" or " 2" appended.
	 */
	public static final String GENE_ID = "Gene ID";
	public static final String FLAG = "Flag";
	public static final String FIELD = "Field";
	public static final String META_ROW = "Meta Row";
	public static final String META_COLUMN = "Meta Column";
	public static final String ROW = "Row";
	public static final String COLUMN = "Column";

	private String signalColumn;
	private String backgroundColumn;
	/**
	 * Maps each probe ID to its grid position from the most recent read; if a probe ID appears
	 * twice, the later row's position wins.
	 */
	private HashMap<String, GridInfo> probeGridInfoMap;
	private BackgroundCorrection backgroundCorrection;
	/**
	 * Decides which numeric columns validFilter checks; each public read method sets it just
	 * before reading.
	 */
	private boolean twoChannels;
	/**
	 * Used only in the missing-column error message.
	 */
	private String dataType;


	public ImaGeneProbeValueReader(String typeName, String sigCol, String bckgndCol,
	                               BackgroundCorrection bckgrGorrection) {
		signalColumn = sigCol;
		backgroundColumn = bckgndCol;
		backgroundCorrection = bckgrGorrection;
		dataType = typeName;
		probeGridInfoMap = new HashMap<String, GridInfo>();
	}


	/**
	 * Reads one channel, builds a GridInfo for each kept row from its grid columns, and applies
	 * the background correction to the signal and background arrays.
	 */
	public Triple<String[], String[], double[]> getChannelProbeValue(String file) {
		Set<String> requiredColumns = new HashSet<String>();
		requiredColumns.add(GENE_ID);
		requiredColumns.add(signalColumn);
		requiredColumns.add(backgroundColumn);
		requiredColumns.add(FLAG);
		requiredColumns.add(FIELD);
		requiredColumns.add(META_ROW);
		requiredColumns.add(META_COLUMN);
		requiredColumns.add(ROW);
		requiredColumns.add(COLUMN);
		// Clears any two-channel mode left by an earlier read, so validFilter checks only the
		// unsuffixed signal and background columns.
		twoChannels = false;
		Map<String, List<String>> columns = readFile(file, requiredColumns);

		String[] fields = columns.get(FIELD).toArray(new String[0]);
		String[] probes = columns.get(GENE_ID).toArray(new String[0]);
		// Empty grid cells were already replaced by "0" in readFile, so they parse as zero.
		int[] mr = Lists.stringToIntArray(columns.get(META_ROW));
		int[] mc = Lists.stringToIntArray(columns.get(META_COLUMN));
		int[] row = Lists.stringToIntArray(columns.get(ROW));
		int[] col = Lists.stringToIntArray(columns.get(COLUMN));
		int rowCount = columns.get(GENE_ID).size();
		GridInfo[] gridInfo = new GridInfo[rowCount];

		// Replaced on every read, so the map describes only the latest file.
		probeGridInfoMap = new HashMap<String, GridInfo>();
		for (int i = 0; i < rowCount; i++) {
			gridInfo[i] = new GridInfo(fields[i], mr[i], mc[i], row[i], col[i]);
			probeGridInfoMap.put(probes[i], gridInfo[i]);
		}

		double[] signal = Lists.stringToDoubleArray(columns.get(signalColumn));
		double[] background = Lists.stringToDoubleArray(columns.get(backgroundColumn));
		// The subgrid correction needs each row's grid position and must receive it before execute
		// is called.
		if (backgroundCorrection instanceof SubgridBackgroundCorrection) {
			((SubgridBackgroundCorrection) backgroundCorrection).setGridInfo(gridInfo);
		}
		double[] values = backgroundCorrection.execute(signal, background);
		return new Triple<String[], String[], double[]>(probes,
				columns.get(FLAG).toArray(new String[0]),
				values);
	}

	/**
	 * Two-channel form of getChannelProbeValue: values[0] holds channel 1 and values[1] channel 2,
	 * and both are corrected by the same correction object with the same grid info.
	 */
	public Triple<String[], String[], double[][]> getBothChannelProbeValue(String file) {

		Set<String> requiredColumns = new HashSet<String>();
		requiredColumns.add(GENE_ID);
		requiredColumns.add(signalColumn + " 1");
		requiredColumns.add(backgroundColumn + " 1");
		requiredColumns.add(signalColumn + " 2");
		requiredColumns.add(backgroundColumn + " 2");
		requiredColumns.add(FLAG);
		requiredColumns.add(FIELD);
		requiredColumns.add(META_ROW);
		requiredColumns.add(META_COLUMN);
		requiredColumns.add(ROW);
		requiredColumns.add(COLUMN);

		// Must be set before readFile, because validFilter reads this flag when it builds the list
		// of numeric columns. A later single-channel read on this object clears it again.
		twoChannels = true;
		Map<String, List<String>> columns = readFile(file, requiredColumns);
		String[] fields = columns.get(FIELD).toArray(new String[0]);
		String[] probes = columns.get(GENE_ID).toArray(new String[0]);
		int[] mr = Lists.stringToIntArray(columns.get(META_ROW));
		int[] mc = Lists.stringToIntArray(columns.get(META_COLUMN));
		int[] row = Lists.stringToIntArray(columns.get(ROW));
		int[] col = Lists.stringToIntArray(columns.get(COLUMN));
		int rowCount = columns.get(GENE_ID).size();
		GridInfo[] gridInfo = new GridInfo[rowCount];

		probeGridInfoMap = new HashMap<String, GridInfo>();
		for (int i = 0; i < rowCount; i++) {
			gridInfo[i] = new GridInfo(fields[i], mr[i], mc[i], row[i], col[i]);
			probeGridInfoMap.put(probes[i], gridInfo[i]);
		}
		if (backgroundCorrection instanceof SubgridBackgroundCorrection) {
			((SubgridBackgroundCorrection) backgroundCorrection).setGridInfo(gridInfo);
		}
		double[][] values = new double[2][];

		double[] signal = Lists.stringToDoubleArray(columns.get(signalColumn + " 1"));
		double[] background = Lists.stringToDoubleArray(columns.get(backgroundColumn + " 1"));
		values[0] = backgroundCorrection.execute(signal, background);

		signal = Lists.stringToDoubleArray(columns.get(signalColumn + " 2"));
		background = Lists.stringToDoubleArray(columns.get(backgroundColumn + " 2"));
		values[1] = backgroundCorrection.execute(signal, background);

		return new Triple<String[], String[], double[][]>(probes,
				columns.get(FLAG).toArray(new String[0]),
				values);
	}


	/**
	 * Returns the stored map itself; it is empty until a read runs and is replaced by the next
	 * read.
	 */
	public Map<String, GridInfo> getProbeGridInfoMap() {
		return probeGridInfoMap;
	}


	/**
	 * Throws CompletionException, with the missing columns sorted through a TreeSet, before any
	 * row is read.
	 */
	private Map<String, List<String>> readFile(String file, Set<String> requiredColumns) {
		ImaGeneKeyValueStream stream = new ImaGeneKeyValueStream(new File(file)) {
			@Override
			protected String emptyValueReplacement(String column) {
				// An empty gene ID stays empty so validFilter can reject the row, while every
				// other empty cell reads as "0".
				if (column.equals(GENE_ID))
					return "";
				else
					return "0";
			}
		};

		Set<String> absent = stream.absentColumns(requiredColumns);
		if (!absent.isEmpty())
			throw new CompletionException("Missing column(s) " + new TreeSet<String>(absent)
					+ " of data type \"" + dataType + "\" in file " + file);

		return stream.readStream(requiredColumns, validFilter());
	}

	/**
	 * A new filter is built on each read, so numColumns takes the value of twoChannels at that
	 * moment.
	 */
	private Fun<Map<String, String>, Boolean> validFilter() {
		return new Fun<Map<String, String>, Boolean>() {
			String[] numColumns = !twoChannels
					? new String[] {signalColumn, backgroundColumn}
					: new String[] {
					signalColumn + " 1",
					backgroundColumn + " 1",
					signalColumn + " 2",
					backgroundColumn + " 2"};

			public Boolean eval(Map<String, String> val) {
				for (String column : numColumns) {
					// A row is dropped when any checked numeric column is absent or not a number.
					if (val.get(column) == null || !StringUtil.isNum(val.get(column)))
						return false;
				}
				// A row with an empty gene ID is dropped even when all its numbers are valid.
				return !val.get(GENE_ID).equals("");
			}
		};
	}
}
