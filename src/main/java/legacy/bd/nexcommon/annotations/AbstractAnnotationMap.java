/*
 * Supplies the shared behaviour of annotation maps on top of five abstract lookups that subclasses
 * implement. The methods here turn a cell's text into a tag set and loop over allKeys() to build
 * per-key, per-tag and inverted views. It also keeps a weakly held OntologyValueMaps built from
 * this map and rebuilds it only after that reference has been cleared or collected. External gene
 * sets are loaded into it on every request.
 */
package legacy.bd.nexcommon.annotations;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.framework.Progress;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Maps;
import legacy.bd.util.SmallSet;

public abstract class AbstractAnnotationMap implements AnnotationMap {
	abstract public Map<String, String> get(String row);
	
	abstract public String getValue(String row, String col);
	
	abstract public String[] getAnnotationNames();
	
	abstract public Set<String> allKeys();
	
	abstract public List<String> getProbesWithValue(String columnName, String columnValue);
	
	public boolean hasValue(String row, String col) {
		String val = getValue(row, col);
		return val != null && val.length() > 0;
	}
	
	public Map<String, Set<String>> getAnnotations(String col) {
		Set<String> pks = allKeys();
		Map<String, Set<String>> result =
			new HashMap<String, Set<String>>(2 * pks.size());

		for (String p : pks)
			result.put(p, getTags(p, col));

		return result;
	}
	
	public Map<String, List<String>> kindToProbesMap(String columnName) {
		Map<String, List<String>> result = 
			new HashMap<String, List<String>>();
		
		// Builds the reverse of getAnnotations: each tag found in the column maps to the keys
		// carrying it, in allKeys() order. A key with two tags lands in two lists.
		for (String p : allKeys())
			for (String ge : getTags(p, columnName)) {
				List<String> list = result.get(ge);
				if (list == null) {
					list = new ArrayList<String>();
					result.put(ge, list);
				}
				list.add(p); 
			}
		
		return result;
	}
	
	public List<String> getProbesWithTag(String columnName, String columnValue) {
		List<String> probes = new ArrayList<String>();
		for (String p : allKeys())
			if (getTags(p, columnName).contains(columnValue))
				probes.add(p);
		
		return probes;
	}
	
	public Set<String> getTags(String row, String col) {
		String s = getValue(row, col);
		return extractTags(s);
	}
	
	public Map<String, Set<String>> termToSymbol(String oname) {		
		return Maps.setInvert(getAnnotations(oname));
	}
	
	/**
	 * Splits only on a comma followed by one space and drops blank parts without trimming the kept
	 * ones. For "x, , y" the split gives "x", "", "y", so the result is {x, y}, while "x,y" stays
	 * a single tag. Null gives an empty set.
	 */
	protected Set<String> extractTags(String s) {
		if (s == null)
			return new HashSet<String>(0);
		String[] elems = s.split(", ");
		Set<String> tags = new HashSet<String>();
		for (String e : elems)
			if (!e.trim().equals(""))
				tags.add(new String(e));

		return new SmallSet<String>(tags);
	}
	
	private WeakReference<OntologyValueMaps> ontologyMaps = new WeakReference<OntologyValueMaps>(null);

	public OntologyValueMaps getOntologyValueMaps(Progress progress) throws CancelledException {
		boolean isMIRNA = "miRNA".equals(NexprProject.currentProject().getProjectType());
		// The instance is reused while still reachable, and the 0.99 progress marks that cached
		// path. The gene sets below are loaded on both paths.
		OntologyValueMaps maps = ontologyMaps.get();
		
		if (maps != null) {
			if (progress != null)
				progress.setProgress(0.99);
		}
		
		else {
			maps = new OntologyValueMaps(this, progress, isMIRNA);
			ontologyMaps = new WeakReference<OntologyValueMaps>(maps);
		}
		
		if (isMIRNA)
			maps.loadAndMapExternalGeneSetsToMIRNA(progress);
		else
			maps.loadExternalGeneSets(progress);
		
		return maps;
	}
	
	public void invalidateExternalGeneSets() {
		OntologyValueMaps ovMaps = ontologyMaps.get();
		if (ovMaps != null)
			ovMaps.invalidateExternalGeneSets();
	}
			
	public void invalidateOntologyValueMaps() {
		// After clearing, the next getOntologyValueMaps call constructs a fresh instance from this
		// map.
		ontologyMaps.clear();
	}
	
}
