/*
 * Builds on demand, for one project folder, the merged annotations of the project's array types
 * together with the user probe labels and computed columns. setArrayTypes must be called before
 * any getter, because loadAll and checkForAnnotationFiles read the stored types. Changing the set
 * drops the cached annotations and labels, and the next getter rebuilds them. Types are sorted by
 * name before merging or reporting, so an equal set always gives the same order.
 */
package legacy.bd.nexpr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import legacy.bd.nexcommon.annotations.AnnotationMap;
import legacy.bd.nexcommon.annotations.FileAnnotationMap;
import legacy.bd.nexpr.ui.results.computedcolumns.ComputedColumns;

/**
 * Manages probe annotations and the user defined probe labels and computed columns for Project.
 *
 */
public class ProbeAnnotationManager {

	File projDir;
	Set<ExpArrayType> types;
	UserProbeLabels labels;
	ComputedColumns computedColumns;
	AnnotationMap annotations;
	
	public ProbeAnnotationManager(File rootDir) {
		projDir = rootDir;
	}

	public void setArrayTypes(Set<ExpArrayType> atypes) {
		// An equal set keeps the caches. computedColumns is not reset here, but loadAll recreates
		// it whenever it runs.
		if(!atypes.equals(types)) {
			types = new HashSet<ExpArrayType>(atypes);
			annotations = null;
			labels = null;
		}
	}
	
	public UserProbeLabels getUserLabels() {
		if(labels == null) {
			loadAll();
		}
		return labels;
	}
	
	public ComputedColumns getComputedColumns() {
	    if (computedColumns == null) {
	        loadAll();
	    }
	    return computedColumns;
	}

	public AnnotationMap annotations() {
		if(annotations == null) {
			loadAll();
		}
		return annotations;
	}
	
	private void loadAll() {
		List<ExpArrayType> typesList = getSortedTypeList();
		List<AnnotationMap> individuals = new ArrayList<AnnotationMap>();
		for (ExpArrayType e : typesList) {
			individuals.add(e.annotations());
		}
		annotations = FileAnnotationMap.merge(individuals);
		Set<String> probes = annotations.allKeys();
		// Each probe key gets the next index in iteration order, so three keys get 0, 1 and 2; the
		// doubled capacity avoids rehashing.
		HashMap<String, Integer> probeInds = new HashMap<String, Integer>(2*probes.size());
		for (String p : probes) {
			probeInds.put(p, probeInds.size());
		}
		// Labels are read from probeLabels.txt in the project folder.
		labels = new UserProbeLabels(probeInds, new File(projDir, "probeLabels.txt"));
		computedColumns = new ComputedColumns(projDir);
	}
	
	private List<ExpArrayType> getSortedTypeList() {
		List<ExpArrayType> typesList = new ArrayList<ExpArrayType>(types);
		Collections.sort(typesList, new Comparator<ExpArrayType>() {
			@Override
			public int compare(ExpArrayType o1, ExpArrayType o2) {
				return o1.name().compareTo(o2.name());
			}
		});
		return typesList;
	}
	
	public String checkForAnnotationFiles() {
		List<ExpArrayType> typesList = getSortedTypeList();
		StringBuilder strBuilder = new StringBuilder();
		for (ExpArrayType e : typesList) {
			if(!e.containsAnnotationFile()) {
				strBuilder.append("<li>");
				strBuilder.append(e.dir());
				strBuilder.append("</li>");
			}
		}
		// Returns null when every type has an annotation file; otherwise it returns an HTML list
		// of the folders that are missing one, in name order.
		return strBuilder.length() == 0 ? null :
			"Annotation file does not exist at<ul>" + strBuilder.toString() +"</ul>";
	}
}
