/*
 * Maps CNV source names to file paths relative to a parent directory. There is one fixed entry for
 * "cnvs.txt", plus one entry for each file in the customcnvs subdirectory, keyed by its file name
 * without the suffix. availableCnvOptions gives the names sorted, with "None" always last, and
 * validCnvValue accepts any mapped name or "None".
 */
package legacy.bd.nexus.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import legacy.bd.ui.FileUtil;

public class CNVManager {
	private static final String CUSTOM_CNV_DIR = "customcnvs";
	private static final String NONE = "None";
	private HashMap<String, String> map = new HashMap<String, String>(); // name -> file path relative to the parent dir 
	
	private CNVManager(File parentDir) {
		map.put("Database of Genomic Variants(Toronto)", "cnvs.txt");
		File customCnvDir = new File(parentDir, CUSTOM_CNV_DIR);
		if ( ! customCnvDir.exists() ) {
			return;
		}
		File[] files = customCnvDir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read, and then only
		// the fixed entry remains.
		if ( null == files) {
			return;
		}
		for(File file: files) {
			// Two files whose names differ only in suffix share one key, so the one listed later
			// wins; a custom file named like the fixed entry replaces it.
			map.put(FileUtil.removeSuffixFromFilename(file.getName()) , CUSTOM_CNV_DIR  + File.separator + file.getName());
		}
	}
	
	public static CNVManager load(File parentDir) {
		return new CNVManager(parentDir);
	}
	
	public List<String> availableCnvOptions() {
		List<String> result = new ArrayList<String>(map.size() + 1);
		result.addAll(map.keySet());
		Collections.sort(result);
		result.add(NONE);
		return result;
	}

	/**
	 * Returns null for "None" or for any name that is not mapped.
	 */
	public String getFileName(String name) {
		return map.get(name);
	}
	
	public boolean validCnvValue(String name) {
		return map.keySet().contains(name) || NONE.equals(name);
	}
}
