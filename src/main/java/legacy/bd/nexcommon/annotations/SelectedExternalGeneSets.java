/*
 * Keeps the list of external gene set file paths the user has selected, and stores it one path per
 * line in selections.txt inside the GeneSets directory. The constructor reads any saved list, and
 * save rewrites the file from the current list.
 */
package legacy.bd.nexcommon.annotations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import legacy.bd.nexcommon.ui.CommonOptions;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;

public class SelectedExternalGeneSets implements CommonOptions {
	public static final String GENESET_DIR = "GeneSets";
	private ArrayList<String> selectedFiles = new ArrayList<>();
	
	
	public static boolean hasData() {
		return new File(GENESET_DIR).exists(); 
	}
	
	public SelectedExternalGeneSets() {
		load();
	}
	
	public List<String> getSelectedPaths() {
		return selectedFiles;
	}
	
	public void addPath(String path) {
		selectedFiles.add(path);
	}
	public void clear() {
		selectedFiles.removeAll(selectedFiles);
	}

	@Override
	public void save() {
		File dir = new File(GENESET_DIR);
		// Nothing is saved when the GeneSets directory is missing; this method does not create it.
		if ( !dir.exists() ) { return; }
		
		File optFile = new File(dir, "selections.txt");
		
		PrintWriter writer = null;
		try {
			// Opening the stream truncates any earlier file, so the saved file holds exactly the
			// current selection.
			writer = new PrintWriter(new FileOutputStream(optFile));
			for ( String fn : selectedFiles ) {
				writer.println(fn);
			}
		} catch (IOException ioe) {
			throw new CompletionException("Unable to write. " + ioe.getMessage());
		} finally {
			if ( writer != null )
				writer.close();
		}
		
	}

	@Override
	public void load() {
		File optFile = new File(GENESET_DIR + File.separator + "selections.txt");
		// A missing file, or one of 10,000 bytes or more, is ignored and the list stays as it was.
		if ( optFile.exists() && optFile.length() < (10*1000)) {
			LineNumberReader rdr = null;
	 		try { 
				rdr = new LineNumberReader(new FileReader(optFile));
				load(rdr);
			} catch (IOException ioe) {
				throw new CompletionException(ioe);
			} finally {
				if ( rdr != null ) {
					try { rdr.close(); }
					catch (IOException e) {}
				}
			
			}
		}
		
	}

	/**
	 * Appends to the current list without clearing it, so loading twice repeats every path; lines
	 * are trimmed, and blank lines and lines starting with # are skipped.
	 */
	private void load(LineNumberReader rdr) throws IOException {
		String line = null;
		while ( (line = rdr.readLine()) != null ) {
			line = line.trim();
			if ( line.length() > 0 && !line.startsWith("#") ) {
				selectedFiles.add(line);
			}
		}
		
	}
	
	public boolean contains(String path) {
		return selectedFiles.contains(path);
	}

	/**
	 * Each name is the file name with its suffix removed, so two paths that end in the same file
	 * name give one entry.
	 */
	public Set<String> getSelectedGeneSetNames() {
		Set<String> names = new HashSet<>(selectedFiles.size());
		for ( String path : selectedFiles ) {
			File file = new File(path);
			names.add(FileUtil.removeSuffixFromFilename(file.getName()));
		}
		
		return names;
	}
	
	

}
