/*
 * Declares the lookups annotation maps offer: rows keyed by a string, cells by row and column
 * name, tag sets parsed from cells, tag-to-key views, and the cached ontology maps with their
 * invalidation calls, plus shared column names.
 */
package legacy.bd.nexcommon.annotations;

import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.framework.Progress;
import legacy.bd.ui.CancelledException;

public interface AnnotationMap {

	public static final String MI_RNA = "miRNA";
	
	public static final String GENE_SYMBOL = "Gene Symbol";
	
	public static final String TGT_DESCR = "Target Description";
	
	Set<String> allKeys();
	
	Map<String, String> get(String row);

	String[] getAnnotationNames();
	
	Map<String, Set<String>> getAnnotations(String col);
	
	List<String> getProbesWithTag(String columnName, String columnValue);

	List<String> getProbesWithValue(String columnName, String columnValue);

	String getValue(String row, String col);

	boolean hasValue(String row, String col);

	Set<String> getTags(String row, String col);

	/**
	 * Maps each tag in the named column to the set of keys carrying it.
	 */
	Map<String, Set<String>> termToSymbol(String oname);

	Map<String, List<String>> kindToProbesMap(String columnName);

	OntologyValueMaps getOntologyValueMaps(Progress progress) throws CancelledException;
	
	public void invalidateExternalGeneSets();

	public void invalidateOntologyValueMaps();
	
}
