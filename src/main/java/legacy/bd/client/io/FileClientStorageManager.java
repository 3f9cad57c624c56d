/*
 * Carries out storage transfers as local file copies run by a multithreaded task service. Each
 * upload or download clears the collected errors, builds one Task per source and destination pair,
 * and submits the list to this manager's MultithreadService, passing itself as the Notifyable.
 * Upload tasks copy a local file to a slash-separated destination path, creating its parent
 * directories, and each one reports to a TaskListener that advances the Progress on the Swing
 * event thread. Download tasks copy from each item's url, opened as a local file path, and report
 * no progress. I/O failures are logged into the error list instead of being thrown.
 */
package legacy.bd.client.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import legacy.bd.framework.Progress;
import legacy.bd.io.HierarchicalSettings;
import legacy.bd.net.DownloadableItem;
import legacy.bd.net.MultithreadService;
import legacy.bd.net.Task;

public class FileClientStorageManager extends ClientStorageManager implements MultithreadService.Notifyable {
	/**
	 * Size in bytes of the copy buffer used by both task kinds.
	 */
	private static int BLOCK_SIZE = 8192;

	/**
	 * Every upload and download on this manager submits its tasks to this one service.
	 */
	private MultithreadService service = new MultithreadService();
	
	/**
	 * to and files are paired by index, so files needs at least as many entries as to.
	 */
	public @Override void upload(List<String> to, List<File> files, Progress listener) { 
		clearErrors();
		ArrayList<Task> tasks = new ArrayList<Task>(to.size());
		// The TaskListener constructor calls setProgress at once, so listener must be non-null.
		TaskListener l = new TaskListener(listener, to.size());
		for (int i=0;i<to.size();i++) 
			tasks.add(new UploadTask(to.get(i), files.get(i), l));
		
		service.addTasks(tasks, this);
	}
	
	public @Override void upload(List<String> to, List<File> files, List<Map<String, Object>> metadataList, Progress progress) { 
		// An IOException while writing a metadata temp file is logged and skips the submission at
		// the end, so none of this call's uploads run.
		try {
		clearErrors();
		ArrayList<Task> tasks = new ArrayList<Task>(to.size());
		// Metadata uploads count as tasks too: 3 files and 2 metadata maps give 5 tasks, so each
		// completion adds 0.2.
		TaskListener l = new TaskListener(progress, to.size() + (metadataList==null ? 0 : metadataList.size()));
		for (int i=0;i<to.size();i++) {
			tasks.add(new UploadTask(to.get(i), files.get(i), l));
			if (metadataList != null && i < metadataList.size()) {
				// The metadata for file i is saved to a temp file and uploaded next to it, so
				// "a/b.txt" also gets "a/b.txt-metadata".
				File metadataTmpFile = File.createTempFile("mdf",""); metadataTmpFile.deleteOnExit();
				HierarchicalSettings.saveFile(metadataTmpFile, metadataList.get(i));
				tasks.add(new UploadTask(to.get(i)+"-metadata", metadataTmpFile, l));
			}
		}
		
		service.addTasks(tasks, this);
		} catch(java.io.IOException ex) { log(ex); }
	}
	
	public @Override void download(List<DownloadableItem> from, List<File> to, Progress listener) { 
		clearErrors();
		ArrayList<Task> tasks = new ArrayList<Task>(from.size());
		for (int i=0;i<from.size();i++)
			tasks.add(new DownloadTask(from.get(i).url(), to.get(i)));
		service.addTasks(tasks, this);
	}
	
	public void done() {
		System.err.println("Finished");
	}

	public class UploadTask extends Task {
		private String to; private File from;
		boolean succes; TaskListener event;
		
		UploadTask(String to, File from, TaskListener l) {
			this.from = from; this.to = to; this.event = l;
		}
		
		/**
		 * Returns true only after the whole source is copied; an IOException is logged and gives
		 * false.
		 */
		public boolean go() {
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				fis = new FileInputStream(from);
				File output = file(to);
				if (output == null)
					return false;
				
				fos = new FileOutputStream(output);
				byte[] buffer = new byte[BLOCK_SIZE];
				// read returns -1 at end of stream, which ends the loop.
				for (int cnt=0; (cnt=fis.read(buffer))>0; )
					fos.write(buffer,0,cnt);
				fos.close();
				return true;
			}catch(java.io.FileNotFoundException fnf){
				log(fnf);
				return false;
			}
			catch(java.io.IOException ioe){
				log(ioe);
				return false;
			}
			finally {
				try {
					if(fis != null){
						fis.close();
					}
				}
				catch(IOException ioe){
					log(ioe);
					return false;
				}
				// In finally, so a failed copy still counts as completed and progress still
				// reaches 1.0.
				if (event != null)
					event.taskCompleted();
			}
		}
	}
	
	public class DownloadTask extends Task {
		private String from; private File to;
		boolean succes;
		
		DownloadTask(String from, File to) {
			this.from = from; this.to = to;
		}
		
		public boolean go() {
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				fis = new FileInputStream(new File(from));
				fos = new FileOutputStream(to);				
				byte[] buffer = new byte[BLOCK_SIZE];
				for (int cnt=0; (cnt=fis.read(buffer))>0; )
					fos.write(buffer,0,cnt);
				fos.close();
				return true;
			}catch(java.io.FileNotFoundException fnf){
				log(fnf);
				return false;
			}
			catch(java.io.IOException ioe){
				log(ioe);
				return false;
			}
			finally {
				try {
					if(fis != null){
					    fis.close();
					}
				}
				catch(IOException ioe){
					log(ioe);
					return false;
				}
			}
		}
	}
		
	/**
	 * Counts finished tasks of one call and reports the fraction done.
	 */
	private class TaskListener {
		Progress progress; int totalTaskCount; double count;
		
		TaskListener(Progress progress, int totalTaskCount) {
			this.progress = progress;
			this.totalTaskCount = totalTaskCount;
			this.count = 0.0;
			this.progress.setProgress(count);
		}
		
		public void taskCompleted() {
			// count is changed only inside the posted Runnable on the event thread, so completions
			// from several task threads are applied one after another: with 4 tasks progress shows
			// 0.25, 0.5, 0.75, 1.0.
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				progress.setProgress(++count/(double)totalTaskCount);
			}} );
		}		
	}
	
	// Maps a slash-separated path to a File, creating its parent directory if needed
	private File file(String path) {
		// On Windows "out/a/b.bin" becomes "out\a\b.bin", whose parent directory is "out\a".
		String replaced = path.replace('/', File.separatorChar);
		int lastSep = replaced.lastIndexOf(File.separatorChar);
		// A path with no separator has no parent directory to create.
		if (lastSep < 0)
			return new File(replaced);
		String dirPath = replaced.substring(0, lastSep);
		File dirFile = new File(dirPath);
		// Locks the manager so concurrent upload tasks do not race between exists and mkdirs on
		// the same directory; a failed mkdirs is only logged and the File is still returned.
		synchronized(this) {
			if (!dirFile.exists())
	            if (!dirFile.mkdirs())
	            	log(new IOException("Unable to create directory " + dirPath));
		}
        return new File(replaced);
	}

}
