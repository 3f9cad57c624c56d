package legacy.bd.client.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import legacy.bd.framework.Progress;
import legacy.bd.net.DownloadableItem;
import legacy.bd.net.ServiceException;
import legacy.bd.ui.CancelledException;

/**
 * Delivers items to and retrieves items from a storage service.
 **/
public abstract class ClientStorageManager {
	
	/** Uploads the files to the specified destinations. */
	abstract public void upload(List<String> to, List<File> files, Progress listener) throws ServiceException, CancelledException;
	/**
	 * Also uploads metadataList.get(i) next to files.get(i) when that entry exists.
	 */
	abstract public void upload(List<String> to, List<File> files, List<Map<String, Object>> metadataList, Progress progress) throws ServiceException, CancelledException;
	
	/** Downloads the specified items to the specified locations. */
	abstract public void download(List<DownloadableItem> from, List<File> to, Progress listener) throws ServiceException;
	
	/** Downloads the specified items to temporary files, returning the list of locations. */
	public List<File> download(List<DownloadableItem> from, Progress p) throws ServiceException { 
		// One temp file is reserved per item, in the same order as from, so the i-th file receives
		// the i-th item.
		ArrayList<File> result = new ArrayList(from.size());
		try {
			for (int i=0;i<from.size();i++) {
				// The temp files are deleted when the JVM exits, so callers must copy anything
				// they want to keep.
				File f = File.createTempFile("ncnf","ncnf"); f.deleteOnExit();
				result.add(f);
			}
		} catch(java.io.IOException ex) { throw new ServiceException(ex); }
				
		download(from, result, p);
		return result;
	}
	
	// Error messages collected since the last clearErrors()
	private ArrayList<String> errors;
	protected void log(IOException e) {
		e.printStackTrace();
		errors.add(e.getMessage());
	}
	
	public List<String> getErrors() {
		return errors;
	}
	protected void clearErrors() {
		errors = new ArrayList<String>();
	}
}
