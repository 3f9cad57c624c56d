package legacy.bd.nexpr.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import legacy.bd.util.StringUtil;

/**
 * Serializable data structure that contains a mapping between miRNA and
 * gene symbol. One to many relationships are supported. miRNA names
 * are case insensitive.
 */
public class MIRnaGSMap implements Serializable {

	private static final long serialVersionUID = 119406893215277353L;
	private String name;
	private HashMap<String, Set<String>> miRNAGSMap;
	
	public MIRnaGSMap(String name) {
		this.name = name;
		miRNAGSMap = new HashMap<String, Set<String>>();
	}
	
	
	public void addEntry(String miRNA, String gs) {
		// Keys are stored lower-cased; every lookup must lower-case too. Gene symbols keep their
		// case, so symbols differing only in case are kept separately.
		miRNA = miRNA.toLowerCase();
		Set<String> gsSet = miRNAGSMap.get(miRNA);
		if(gsSet == null) {
			gsSet = new HashSet<String>();
			miRNAGSMap.put(miRNA, gsSet);
		}
		gsSet.add(gs);
	}
	
	/**
	 * @return Gene symbols for the miRNA joined with ", ".
	 */
	public String getGeneSymbols(String miRNA) {
		return StringUtil.separate(getGeneSymbolSet(miRNA), ", ");
	}
	
	public Set<String> getGeneSymbolSet(String miRNA) {
		if(miRNA == null) {
			// A null name yields an empty set that cannot be modified, unlike the mutable copies
			// returned otherwise.
			return Collections.emptySet();
		}
		miRNA = miRNA.toLowerCase();
		Set<String> entries = miRNAGSMap.get(miRNA);
		return entries != null ? new HashSet<String>(entries) : new HashSet<String>();
	}
	
	public String name() {
		return name;
	}
	
	/**
	 * Returns the live key set (lower-cased names); removing from it changes the map.
	 */
	public Set<String> getmiRNAKeySet() {
		return miRNAGSMap.keySet();
	}
}
