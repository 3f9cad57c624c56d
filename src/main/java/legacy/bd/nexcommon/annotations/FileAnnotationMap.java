/*
 * Serves annotations straight from the full text of a tab-separated file held in one string. The
 * constructor reads the header, normalises the case of four standard column names, and indexes
 * every later line by its key column, storing start and end offsets packed into one long. Lookups
 * re-split the stored line on demand, and a one-entry cache keeps repeated reads of the same line
 * from splitting it again. Tag parsing and the derived views come from AbstractAnnotationMap.
 */
package legacy.bd.nexcommon.annotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;
import legacy.bd.util.Pair;
import legacy.bd.util.SmallMap;
import legacy.bd.util.StringUtil;

public class FileAnnotationMap extends AbstractAnnotationMap {

	/**
	 * Only the shared empty instance is filtered out. One real map is returned as is, none gives
	 * the empty instance, and combining two or more real maps is not supported.
	 */
	public static AnnotationMap merge(List<AnnotationMap> maps) {
		ArrayList<AnnotationMap> m = new ArrayList<AnnotationMap>(maps);
		m.removeAll(Collections.singleton(emptyAnnotations));
		
		if (m.size() == 1)
			return m.get(0);
		else if (m.isEmpty())
			return emptyAnnotations;
		else
			throw new UnsupportedOperationException();
	}

	public static final FileAnnotationMap emptyAnnotations = new FileAnnotationMap();

	private String bigBertha;

	private Map<String, Long> lineLocs; 

	private Map<String, Integer> columnInds;
	
	private String[] columnNames;

	private String[] annotationNames;

	private int keyInd;

	/**
	 * The text stays null, but with no line locations no method reaches it. keyInd of -1 excludes
	 * no column.
	 */
	private FileAnnotationMap() {
		lineLocs = Collections.emptyMap(); 
		columnInds =Collections.emptyMap();
		columnNames = new String[0];
		annotationNames = new String[0];
		keyInd = -1;
	}

	public FileAnnotationMap(String bigThing, String keyColumn) {
		bigBertha = bigThing;
		int current = 0;
		int nextLineStart = findNextLineStart(current);

		columnNames = getColumns(nextLineStart);
		String[] standardCases = 
		{ AnnotationMap.GENE_SYMBOL, 
				"Biological Process", 
				"Cellular Component", 
				"Molecular Function" };
		// Rewrites a header like "gene symbol" to "Gene Symbol" so later lookups by the standard
		// spelling match. Only the first matching column per name is changed.
		for (String std : standardCases)
			for (int i = 0; i < columnNames.length; i++)
				if (std.equalsIgnoreCase(columnNames[i])) {
					columnNames[i] = std;
					break;
				}
		columnInds = Maps.indexMap(columnNames);
		// The key column must exist in the header, or construction fails with a
		// CompletionException.
		if (!columnInds.containsKey(keyColumn))
			throw new CompletionException("Missing key column " + keyColumn);
		keyInd = columnInds.get(keyColumn);
		ArrayList<String> anames = new ArrayList<String>(Arrays.asList(columnNames));
		anames.remove(keyInd);
		annotationNames = anames.toArray(new String[0]);

		List<String> keys = new ArrayList<String>();
		List<Long> locs = new ArrayList<Long>();
		
		// Lines whose key cell is missing or empty are not indexed and so stay invisible to every
		// lookup.
		while (nextLineStart < bigBertha.length()) {
			current = nextLineStart;
			nextLineStart = findNextLineStart(current);
			long loc = loc(current, nextLineStart);
			String s = getColumn(loc, keyInd);
			if (s != null && !s.equals("")) {
				keys.add(s);
				locs.add(loc);
			}
		}

		String[] keyArray = keys.toArray(new String[keys.size()]);
		keys = null;
		Long[] locsArray = locs.toArray(new Long[locs.size()]);
		locs = null;

		lineLocs = new SmallMap<String, Long>(keyArray, locsArray);
	}

	public Set<String> allKeys() {
		return lineLocs.keySet();
	}

	/**
	 * An unknown row yields an empty map. A row with more cells than the header is rejected. A row
	 * with fewer cells simply omits the trailing names from the result.
	 */
	public Map<String, String> get(String row) {
		Long loc = lineLocs.get(row);
		if (loc == null)
			return new SmallMap<String, String>(new String[0],
					new String[0]);
		String[] cols = getColumns(loc);
		Map<String, String> result = new HashMap<String, String>();
		if (cols.length > columnNames.length) {
			throw new CompletionException("The header of the annotation file indicates that it has " +
					columnNames.length + " columns,\n" +
					"while row containing probe " + row + 
					" has " + cols.length + " columns.\n" +
					"Please ensure that all the rows in the annotation file have\n"+
					"the same number of columns as indicated by the header.");
		}
		
		for (int i = 0; i < cols.length; i++)
			if (i != keyInd)
				result.put(columnNames[i], cols[i]);
		return result;
	}

	public String[] getAnnotationNames() {
		return annotationNames;
	}

	/**
	 * Null when the row or column is unknown, or when the row is too short to reach that column.
	 */
	public String getValue(String row, String col) {
		Long loc = lineLocs.get(row);
		Integer colInd2 = columnInds.get(col);
		if (loc == null || colInd2 == null)
			return null;
		return getColumn(loc, colInd2);
	}
	private String getColumn(long loc, int col) {
		String[] vals = getColumns(loc);
		if (col < vals.length)
			return vals[col];
		else
			return null;
	}
	/**
	 * The start offset sits in the high 32 bits and the end offset in the low 32 bits. For start
	 * 10 and end 25, loc gives (10 << 32) | 25, start() returns 10, and end() shifts the low half
	 * up and back down to return 25.
	 */
	private static final int start(long packed) {
	    return (int) (packed >> 32);
	}

	private static final int end(long packed) {
	    return (int) ((packed << 32) >> 32);
	}
	private final long loc(int start, int end) {
	    return ((long)start << 32) | end;
	}

	private Pair<Long, String[]> columnsCache;

	/**
	 * The cache is read once into a local so the offset and the columns checked together come from
	 * the same pair. A line whose start equals its end gives no columns, and every cell is passed
	 * through stripQuotes.
	 */
	private String[] getColumns(long loc) {
		Pair<Long, String[]> oldCache = columnsCache;
		if (oldCache == null || oldCache.first != loc) {
			int start = start(loc);
			int end = end(loc);
			String[] results;
			if (start == end)
				results = new String[0];
			else {
				results = StringUtil.splitNoCopy(bigBertha.substring(start, end), '\t',true);
				for (int i = 0; i < results.length; i++)
					results[i] = StringUtil.stripQuotes(results[i]);
			}
			oldCache = Pair.create(loc, results);
			columnsCache = oldCache;

		}
		return oldCache.second;
	}

	/**
	 * @param currentStart index where the current line starts
	 * @return index just past the line terminator of the current line
	 */
	private int findNextLineStart(int currentStart) {
		// Accepts "\n", "\r" or "\r\n" as a terminator. In "ab\r\ncd", starting at 0 the scan
		// stops at 2 and skips both characters to return 4. At the end of the text it returns the
		// length.
		int i = currentStart;
		while (i < bigBertha.length() && bigBertha.charAt(i) != '\n'
				&& bigBertha.charAt(i) != '\r')
			i++;
		if (i < bigBertha.length() && bigBertha.charAt(i) == '\r')
			i++;
		if (i < bigBertha.length() && bigBertha.charAt(i) == '\n') {
			i++;
		}
		return i;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Set<String>> getsAnnotations(String kind) {
		Collection<Long> rows = lineLocs.values();
		Integer colInt = columnInds.get(kind);
		if (colInt == null)
			return Collections.EMPTY_MAP;
		int col = colInt;
		Map<String, Set<String>> result = new HashMap<String, Set<String>>(
				2 * rows.size());
		for (Long row : rows) {
			int start = start(row);
			int end = end(row);
			String[] array = StringUtil
					.splitNoCopy(bigBertha.substring(start, end), '\t',true);
			if (array.length >= col + 1 && array[col] != null)
				result.put(array[0], extractTags(StringUtil.stripQuotes(array[col])));
		}
		return result;
	}

	/**
	 * Matches the whole cell exactly, with no tag splitting. It returns each matching row's first
	 * cell, and an unknown column gives an empty list.
	 */
	public List<String> getProbesWithValue(String columnName, String columnValue) {
		ArrayList<String> result = new ArrayList<String>(); 
		Integer colInd = columnInds.get(columnName);
		if (colInd != null)
			for (long l : lineLocs.values()) {
				String[] vals = getColumns(l);
				if (colInd < vals.length && vals[colInd].equals(columnValue))
					result.add(vals[0]);
			}
		return result;
	}

}
