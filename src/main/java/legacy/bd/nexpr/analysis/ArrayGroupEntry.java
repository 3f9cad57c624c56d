/*
 * Holds one probe's entries from several arrays, one per array position, and takes the probe name
 * from the first entry.
 */
package legacy.bd.nexpr.analysis;

import java.util.List;

public class ArrayGroupEntry {

	private String probe;
	private List<ArrayProbeEntry> entries;


	public ArrayGroupEntry(List<ArrayProbeEntry> entryList) {
		entries = entryList;

		// The list must not be empty, since get(0) throws on an empty list.
		probe = entries.get(0).probe;
	}


	public String probe() {
		return probe;
	}


	public ArrayProbeEntry value(int i) {
		return entries.get(i);
	}


	public String toString() { 
		return super.toString() + "(" + probe + ":" + entries.size() + ")";
	}


}
