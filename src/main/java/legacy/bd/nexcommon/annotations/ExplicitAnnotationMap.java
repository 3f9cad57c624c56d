/*
 * Holds annotations as an in-memory map from key to a map of annotation name to value, and parses
 * values into tag sets. When composite annotations are enabled, values are split on commas. An
 * alias index is built once at construction from the "Other Aliases" column. Instances come from
 * the nested Creator, which interns repeated strings, from the tab-separated loaders that feed it
 * one row per Symbol, or from merge. Lookups, inverted views and searches all read the same
 * underlying map.
 */
package legacy.bd.nexcommon.annotations;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.util.Array;
import legacy.bd.util.Maps;
import legacy.bd.util.SmallMap;

public class ExplicitAnnotationMap<T> {
	
	private final Map<T, Map<String, String>> underlying;
	private final Map<String, Set<T>> aliasMap;
	private final TreeSet<String> annotationNames;
	private final boolean compositeAnnotations;
	
	public ExplicitAnnotationMap(Map<T, Map<String, String>> annots, 
			TreeSet<String> annotNames,
			boolean hasComposite) {
		underlying = annots;
		annotationNames = annotNames;
		compositeAnnotations = hasComposite;
		// This must run last, because termToSymbol reads underlying and compositeAnnotations.
		// Called earlier, it would see unset fields.
		aliasMap = makeAliasMap();
	}
	

	public Map<String, String> get(T symbol) {
		return underlying.get(symbol);
	}

	/**
	 * Keeps the caller's order and drops names absent from this map. For example, {"Name", "Foo"}
	 * gives {"Name"} when only Name exists.
	 */
	public String[] getExistingAnnotationNames(String[] from) {
		ArrayList<String> list = new ArrayList<String>(from.length);
		for (String name : from)
			if (annotationNames.contains(name))
				list.add(name);

		return list.toArray(new String[0]);
	}

	/**
	 * A key missing from the map, or lacking this annotation, gets an empty tag set rather than
	 * being left out.
	 */
	public Map<T, Set<String>> getAnnotations(String kind, Set<T> keys) {
		Map<T, Set<String>> result = new HashMap<T, Set<String>>(2 * keys.size());
		for (T key : keys) {
			String s = getValue(key, kind);
			result.put(key, extractTags(s));
		}

		return result;
	}
	
	public Map<String, Set<T>> termToSymbol(String kind) {
		return Maps.setInvert(getAnnotations(kind));
	}

	public Map<String, Set<T>> termToSymbol(String kind, Set<T> symbols) {
		return Maps.setInvert(getAnnotations(kind, symbols));
}

	public Map<T, Set<String>> getAnnotations(String kind) {
		return getAnnotations(kind, allKeys());
	}

	public Set<T> getKeysWithAnnotation(String kind, String value) {
		Set<T> result = new HashSet<T>();
		for (T key : allKeys()) {
			Map<String, String> annots = get(key);
			String s = annots.get(kind);
			/*
			 * contains() is only a quick pre-filter: a substring match
			 * (e.g. "PB1" inside "GABPB1") is common, so the exact tag
			 * test below is still needed.
			 */
			if (s != null && s.contains(value))
				if (extractTags(s).contains(value))
					result.add(key);
		}

		return result;
	}

	public Set<T> allKeys() {
		return underlying.keySet();
	}

	/**
	 * Adds an upper-cased copy of every alias beside the original. A lookup by "abc" or "ABC"
	 * therefore finds keys listed under "abc", but searchAlias itself does no case folding.
	 */
	private Map<String, Set<T>> makeAliasMap() {
		Map<String, Set<T>> temp = 
			termToSymbol("Other Aliases"); 
		
		Map<String, Set<T>> result = new HashMap<String, Set<T>>(temp);
	
		for (String k : temp.keySet())
			result.put(k.toUpperCase(), temp.get(k));

		return result;
	}

	/**
	 * In composite mode only whitespace around commas is removed. Java's split drops trailing
	 * empty parts, so "a," yields {"a"}, and " , " yields an empty set. Without composite mode the
	 * whole value, even an empty one, is one tag.
	 */
	private Set<String> extractTags(String s) {
		if (s == null)
			return Collections.emptySet();
		// trim whitespace and then split around that
		if (compositeAnnotations) {
			String[] elems = s.split("\\s*,\\s*");
			if (elems.length == 1) {
				String val = elems[0].trim(); 
				if (val.length() == 0)
					return Collections.emptySet();
				else
					return Collections.singleton(val);
			}
			else {
				Set<String> tags = new HashSet<String>(2 * elems.length);
				for (String e : elems)
					if (!e.trim().equals(""))
						tags.add(e);
				return tags;
			}
		} else {
			return Collections.singleton(s);
		}
	}

	public String getValue(T key, String annotName) {
		Map<String, String> extAnnot = get(key);
		return extAnnot == null ? null : extAnnot.get(annotName);
	}

	public Set<T> searchAlias(String alias) {
		return aliasMap.get(alias);
	}

	/**
	 * Starts from the sorted names, puts Name first and Description right after it (or first if
	 * Name is absent), and moves LocusLink ID to the end. For example, {Aliases, Description,
	 * LocusLink ID, Name, Zeta} becomes [Name, Description, Aliases, Zeta, LocusLink ID].
	 */
	public String[] getAnnotationNames() {
		ArrayList<String> allColumns = new ArrayList<String>(annotationNames);
		int dest = 0;
		int index = allColumns.indexOf(NAME);
		if (index >= 0)
			allColumns.add(dest++, allColumns.remove(index));
		index = allColumns.indexOf(DESCRIPTION);
		if (index >= 0)
			allColumns.add(dest, allColumns.remove(index));

		index = allColumns.indexOf(LOCUS_LINK_ID);
		if (index >= 0) {
			allColumns.remove(index);
			allColumns.add(LOCUS_LINK_ID);
		}

		return allColumns.toArray(new String[0]);
	}

	/**
	 * With one map the same instance is returned. With several, a key's whole annotation map from
	 * a later map replaces an earlier one rather than merging names. The result always uses
	 * composite parsing.
	 */
	public static <T> ExplicitAnnotationMap<T> merge(Collection<ExplicitAnnotationMap<T>> maps) {
		if (maps.isEmpty())
			return new ExplicitAnnotationMap<T>(new HashMap<T, Map<String, String>>(0), 
					new TreeSet<String>(), true);
		if (maps.size() == 1)
			return maps.iterator().next();

		Map<T, Map<String, String>> underlying = new HashMap<T, Map<String, String>>();
		TreeSet<String> annotNames = new TreeSet<String>();
		
		for (ExplicitAnnotationMap<T> map : maps) {
			underlying.putAll(map.underlying);
			annotNames.addAll(map.annotationNames);
		}

		return new ExplicitAnnotationMap<T>(underlying, annotNames, true);
	}

	@Override
	public String toString() {
		return getClass().getName() + Array.toString(getAnnotationNames());
	}

	/**
	 * Collects rows before building a map. The TreeSet of names is handed to create() itself, so
	 * rows added afterwards also change that map's names.
	 */
	public static class Creator<T extends Comparable<T>> {
		
		HashMap<T, Map<String, String>> underlying = 
			new HashMap<T, Map<String, String>>(1000);
		TreeSet<String> annotationNames = new TreeSet<String>();
		private boolean compositeAnnotations;
		public Creator(boolean hasComposite) {
			this.compositeAnnotations = hasComposite;
		}
		
		public ExplicitAnnotationMap<T> create() {
			return new ExplicitAnnotationMap<T>(new SmallMap<T, Map<String, String>>(
					underlying), annotationNames, compositeAnnotations);
		}

		/**
		 * A repeated key replaces the earlier row, but its annotation names stay in
		 * annotationNames.
		 */
		public void setAnnotations(T key, Map<String, String> annots) {
			Map<String, String> cachedMap = new HashMap<String, String>(2*annots.keySet().size());
			for (String name : annots.keySet()) 
				cachedMap.put(getCached(name), getCached(annots.get(name)));
			
			underlying.put(key, new SmallMap<String, String>(cachedMap));
			annotationNames.addAll(cachedMap.keySet());
		}
		
		private Map<String, String> cached = new HashMap<String, String>(1000);
		public int allChars;
		public int realChars;

		/**
		 * Returns the first instance seen for each distinct text, so equal names and values share
		 * one string. allChars sums every length passed in, while realChars counts only first
		 * occurrences.
		 */
		private String getCached(String text) {
			allChars += text.length();
			String result = cached.get(text);
			if (result == null) {
				cached.put(text, text);
				realChars += text.length();
				return text;
			} else
				return result;
		}
	}

	public static final String NAME = "Name";
	public static final String DESCRIPTION = "Description";
	public static final String LOCUS_LINK_ID = "LocusLink ID";

	private static final String SYMBOL = "Symbol";
	public static final String BIOL_PROC = "Biological Process";
	public static final String CELL_COMP = "Cellular Component";
	public static final String MOL_FUNC = "Molecular Function";
	public static final String ALIASES = "Other Aliases";

	/**
	 * A missing file yields an empty composite map instead of an error.
	 */
	public static ExplicitAnnotationMap<String> loadExternalAnnotations(File file) {
		Creator<String> annotMapCreator = new Creator<String>(true);
		if (!file.exists())
			return annotMapCreator.create();
		
		TabbedKeyValueStream stream = new TabbedKeyValueStream(file, true);
		try {
			return loadFromTabbedStream(stream, annotMapCreator);
		} finally {
			stream.close();
		}
	}

	
	public static ExplicitAnnotationMap<String> loadExternalAnnotations(InputStream inputStreamm, 
			long bytes) {
		Reader rdr = new BufferedReader(new InputStreamReader(inputStreamm)) ;
		TabbedKeyValueStream stream = new TabbedKeyValueStream(bytes, rdr, null, true);
		try {
			return loadFromTabbedStream(stream,
					new Creator<String>(true));
		} finally {
			stream.close();
		}
	}

	/**
	 * Non-composite, so any value would become a single tag, though the map has no keys.
	 */
	public static ExplicitAnnotationMap<String> empty() {
		return new ExplicitAnnotationMap<String>(Collections.EMPTY_MAP, new TreeSet<String>(), false); 
	}
	
	
	private static ExplicitAnnotationMap<String> loadFromTabbedStream(
			TabbedKeyValueStream stream, Creator<String> annotMapCreator) {
		// The header names of the four standard columns are passed to the stream before rows are
		// read.
		stream.unifyHeaderCases(new String[] { SYMBOL, BIOL_PROC, CELL_COMP, MOL_FUNC });

		Iterator<Map<String, String>> dataIter = stream.iterator();
		while (dataIter.hasNext()) {
			Map<String, String> lineMap = dataIter.next();

			// The Symbol column becomes the key and is removed from a copy of the row, so the
			// stored annotations hold only the other columns.
			String geneSymbol = lineMap.get(SYMBOL);
			Map<String, String> annots = new HashMap<String, String>(lineMap);
			annots.remove(SYMBOL);
			annotMapCreator.setAnnotations(geneSymbol, annots);
		}
		stream.close();
		return annotMapCreator.create();
	}

}
