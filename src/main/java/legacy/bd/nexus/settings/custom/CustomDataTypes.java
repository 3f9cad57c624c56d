/*
 * Reads user-defined data types from a tab-separated key/value file in the working directory. Each
 * row becomes a segment or a point processing type, depending on its Structure column.
 * getCustomDataType rereads and rebuilds the whole list on every call, then searches it by name,
 * so lookups follow the file's current contents. testTypeAndThrow rejects a row that asks for a
 * multi-sample structure and also names a sample column.
 */
package legacy.bd.nexus.settings.custom;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.Lists;

public class CustomDataTypes {
	
	public static final String DATA_TYPE = "Data Type";
	public static final String FILE_TYPE = "File Type";
	
	public static final String CUSTOM_DATA_TYPE_FILE = "customdatatypes.txt";
	
	public static final String FLAG = "Flag";
	
	public static final String PROBE = "Probe";
	
	public static final String CN_VALUE = "LogRatio";
	
	public static final String B_ALLELE_FREQ = "B Allele Freq";
	
	public static final String FULL_LOCATION = "Full Location";
	
	public static final String BPSTART = "BP Start";
	
	public static final String BPEND = "BP End";
	
	public static final String CHROMOSOME = "Chromosome";
	
	public static final String STRUCTURE = "Structure";
	
	public static final String MULTISAMPLE = "Multiple";
	
	public static final String SAMPLE_COL = "Sample Column";
	
	public static final String SEGMENTS = "Segments";
	
	public static final String HEAD_START = "Header Starts";
	
	public static List<CustomProcessingType> getCustomDataTypes() {
		File f = new File(CUSTOM_DATA_TYPE_FILE);
		// A missing file gives an empty list rather than an error, so callers simply see no custom
		// types.
		if (!f.exists()) return new ArrayList<CustomProcessingType>(0);
		List<CustomProcessingType> result = new ArrayList<CustomProcessingType>();
		TabbedKeyValueStream stream = new TabbedKeyValueStream(f);
		String typeHeader = FILE_TYPE;
		// If the header has no "File Type" column, the file is reopened with "Data Type" passed
		// in. That column then supplies each type's name.
		if (!stream.keys().contains(FILE_TYPE)) {
			typeHeader = DATA_TYPE;
			stream = new TabbedKeyValueStream(f, new String[]{DATA_TYPE});
		}
		try {
			for (Map<String, String> entry: stream) {
				// Rows whose type-name cell is empty are skipped and produce no type.
				if (entry.get(typeHeader).length() == 0) continue;
				// Only the exact value "Segments" selects the segment type. Every other Structure
				// value, including "Multiple" or an empty cell, builds a point type.
				if (SEGMENTS.equals(entry.get(STRUCTURE))) {
					result.add(new CustomSegmentProcessingType(entry, typeHeader));
				} else {
					result.add(new CustomPointProcessingType(entry, typeHeader));
				}
			}
			return result;
		} finally {
			// The stream is closed even when a row's constructor throws partway through the loop.
			stream.close();
		}
	}
	
	public static void testTypeAndThrow(Map<String, String> settings) {
		// For example, Structure "Multiple" with Sample Column "S1" throws. Structure "Multiple"
		// with an empty or absent Sample Column passes.
		if (MULTISAMPLE.equals(settings.get(STRUCTURE)) && (settings.get(SAMPLE_COL) != null && settings.get(SAMPLE_COL).length() > 0)) {
			throw new CompletionException("Incorrect Custom Data Type \"" + settings.get(DATA_TYPE) + "\".\nBoth \""+STRUCTURE+"\" and \""+SAMPLE_COL+"\" columns filled.");
		}
	}
	
	public static CustomProcessingType getCustomDataType(final String name) {
		return Lists.find(getCustomDataTypes(), new Fun<CustomProcessingType, Boolean>(){
			@Override
			public Boolean eval(CustomProcessingType pt) {
				// The match uses String.equals, so it is exact and case-sensitive.
				return pt.getName().equals(name);
			}
		});
	}
}
