/*
 * Loads gene-set collections from the files currently selected in SelectedExternalGeneSets and
 * keeps one entry per collection, named after the file without its suffix. load() reads each
 * existing, non-empty file through loadSets and reports progress by the share of bytes read. The
 * result is exposed through getSetCollections.
 */
package legacy.bd.nexcommon.annotations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.framework.Progress;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;
import legacy.bd.util.StringUtil;

public class ExternalGeneSets {

    //map from set collection name (file name without suffix) to
    //the inverted member -> set names map loaded from that file
    private HashMap<String,Map<String,Set<String>>> allGeneSets = new HashMap<String,Map<String,Set<String>>>();

	public void load(Progress progress) {
		SelectedExternalGeneSets sets = new SelectedExternalGeneSets();
         List<String> paths = sets.getSelectedPaths();
         
         //determine which of these files actually exist
         HashMap<File, Long> files = new HashMap<File, Long>(2*paths.size());
         long total = 0;
         for (String path : paths) {
        	 File file = new File(path);
        	 if (file.exists() && file.length()>0) {
        		 files.put(file, file.length());
        		 total += file.length();
        	 }
         }
         long loaded = 0;
         //process each of these files to make gene sets
         for (File f : files.keySet()) {
        	 BufferedReader rdr = null;
        	 try {
	        	 rdr = new BufferedReader(new FileReader(f));
	        	 Map<String,Set<String>> fromFile = loadSets(rdr);
	        	 String setName = FileUtil.removeSuffixFromFilename(f.getName());
	             allGeneSets.put(setName, fromFile);
	             loaded += files.get(f);
	             progress.setProgress((double) loaded / (double) total);
        	 } catch (IOException ioe) {
        		 // The first unreadable file stops the whole load, leaving the collections read
        		 // before it in place.
        		 throw new CompletionException(ioe);
        	 } finally {
        		 if (rdr!=null) {
        			 try {
        				 rdr.close();
        			 } catch (IOException ioe) {
        				 //don't care
        			 }
        		 }
        	 }
         }
	}

	/**
	 * Each line is tab-separated: field 0 names the set, field 1 is skipped, and fields 2 onward
	 * are members. "S1\td\tA\tB" gives S1 → {A, B}, lines with two or fewer fields are ignored,
	 * and a repeated set name keeps the last line. The name-to-members map is passed through
	 * Maps.setInvert before return.
	 */
	private Map<String,Set<String>> loadSets(BufferedReader rdr) throws IOException {
		HashMap<String,Set<String>> result = new HashMap<String,Set<String>>();

		String line = null;
		Set<String> values = null;
		while ((line=rdr.readLine())!=null) {
			String[] elems = StringUtil.split(line,'\t',true);
			if (elems.length>2) {
				values = new HashSet<String>(15); //initial capacity of 15
				
				for (int i=2;i<elems.length;++i)
					values.add(elems[i]);
				result.put(elems[0],values);
			}
		}
		
		return Maps.setInvert(result);
	}

	/**
	 * Returns the live internal map, not a copy.
	 */
	public Map<String, Map<String, Set<String>>> getSetCollections() {
		return allGeneSets;
	}

}
