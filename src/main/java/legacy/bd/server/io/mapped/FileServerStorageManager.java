/*
 * Implements the storage interface on a local directory tree, with each bucket a subdirectory of
 * the root and each key a path below it. Per-item metadata lives in a sibling file ending in
 * "-metadata", read and written through HierarchicalSettings. Batch operations build one task per
 * file, plus one for its metadata file where needed, and hand the list to a MultithreadService
 * with this object as callback. Client tokens are just the resolved absolute path, and every path
 * goes through absPath, which rejects buckets and keys resolving outside the root.
 */
package legacy.bd.server.io.mapped;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.io.HierarchicalSettings;
import legacy.bd.net.MultithreadService;
import legacy.bd.net.Task;
import legacy.bd.server.io.ServerStorageManager;

public class FileServerStorageManager implements ServerStorageManager, MultithreadService.Notifyable {
    private MultithreadService service;
    private String root;

    public FileServerStorageManager(String fileroot) {
        root = fileroot;
        service = new MultithreadService();
    }

    /**
     * Exceptions get their stack trace printed as well as logged, and the object's toString
     * becomes the log message.
     */
    private void log(Level level, Object o) {
    	if (o instanceof Exception)
    	{
    		((Exception)o).printStackTrace();
    	}
        Logger.getLogger(this.getClass().getPackage().getName()).log(level, o.toString(), o);
    }

    public String clientUploadToken(String bucket, String key, long contentLength) {
        //doesn't matter, whole thing is just an absolute path
    	return absPath(bucket, key);
    }
    public String clientUploadToken(String bucket, String key, long contentLength, Map<String, Object> metadata) {
        return clientUploadToken(bucket, key, contentLength);
    }

    public String clientDownloadToken(String bucket, String key) {
        //doesn't matter, whole thing is just an absolute path
        return absPath(bucket, key);
    }
    
    /**
     * destinations is read by index alongside items, so it must be at least as long. The result
     * follows items' order, each entry being whatever the task's getMetadata holds once addTasks
     * returns.
     */
    public List<Map<String, Object>> download(String bucket, List<String> items, List<File> destinations) {
        if (items.size() > 0) {
            ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>(items.size());
            for (int i=0; i<items.size(); i++) {
                tasks.add(new DownloadTask(absPath(bucket, items.get(i)), destinations.get(i)));
            }
            service.addTasks(tasks, this);
            log(Level.INFO, "downloaded " + tasks.size());
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(items.size());
            for (DownloadTask task : tasks) {
                result.add(task.getMetadata());
            }
            return result;
        } else {
            return Collections.EMPTY_LIST;
        }
    }
    /**
     * items is read by index for each source and must be at least as long. Metadata files are
     * written after the copy tasks are queued. The loop stops at the shorter of sources and
     * metadata, skips null entries, and copies each map into a HashMap<String, Object> for
     * saveFile.
     */
    public void upload(String bucket, List<String> items, List<File> sources, List<Map<String, String>> metadata) {
        if (sources.size() > 0) {
            ArrayList<Task> tasks = new ArrayList<Task>(sources.size());
            for (int i=0; i<sources.size(); i++) {
                tasks.add(new UploadTask(absPath(bucket, items.get(i)), sources.get(i)));
            }
            service.addTasks(tasks, this);
            if (metadata != null) {
                for (int i=0; i<sources.size() && i<metadata.size(); i++) {
                    if (metadata.get(i) != null) {
                        HierarchicalSettings.saveFile(new File(absPath(bucket, items.get(i) + "-metadata")),
                                new HashMap<String, Object>(metadata.get(i)));
                    }
                }
            }
            log(Level.INFO, "uploaded " + tasks.size());
        }
    }

    /**
     * Copies the bytes, so the source file stays in place. Metadata files are not carried along.
     */
    public void copy(String fromBucket, List<String> from, String toBucket, List<String> to) {
        ArrayList<Task> tasks = new ArrayList<Task>(from.size());
        // to is read by index and must be at least as long as from.
        for (int i=0; i<from.size(); i++) {
            tasks.add(new UploadTask(absPath(toBucket, to.get(i)), new File(absPath(fromBucket, from.get(i)))));
        }
        service.addTasks(tasks, this);
    }

    public void delete(String bucket, List<String> items) {
        ArrayList<Task> tasks = new ArrayList<Task>(items.size());
        for (String item : items) {
            tasks.add(new DeleteTask(absPath(bucket, item)));
            String mdPath = absPath(bucket, item) + "-metadata";
            // Whether a metadata file exists is checked while building tasks, not when the delete
            // runs.
            if (new File(mdPath).exists()) {
                tasks.add(new DeleteTask(mdPath));
            }
        }
        service.addTasks(tasks, this);
    }
    
    public void move(String fromBucket, List<String> fromKeys, String toBucket, List<String> toKeys) {
        ArrayList<Task> tasks = new ArrayList<Task>(fromKeys.size());
        for (int i=0; i<fromKeys.size(); i++) {
            tasks.add(new RenameTask(absPath(fromBucket, fromKeys.get(i)), absPath(toBucket, toKeys.get(i))));
            //also rename metadatafile if it exists
            File metadataFile = new File(absPath(fromBucket, fromKeys.get(i) + "-metadata"));
            if (metadataFile.exists()) {
                tasks.add(new RenameTask(metadataFile.getPath(), absPath(toBucket, toKeys.get(i) + "-metadata")));
            }
        }
        service.addTasks(tasks, this);
    }

    public List<String> list(String bucket, String dir) {
        // file() creates the parent of the listed directory if it is missing, so listing has that
        // side effect.
        File dirFile = file(bucket, dir);
        if (dirFile.exists()) {
            String arr[] = dirFile.list();
            List<String> result = new ArrayList<String>(arr.length);
            for (String elem : arr) {
                if (elem.indexOf("-metadata") < 0) {
                    // Keys are built as dir plus entry name, so dir should end in '/': dir
                    // "photos/" with entry "a.jpg" gives "photos/a.jpg". Any name containing
                    // "-metadata" is left out.
                    result.add(dir+elem);
                }
            }
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Example on a '/' system: root /data, bucket b and key x/y give /data/b/x/y. Key ../c
     * resolves to /data/c, outside /data/b, and throws IllegalArgumentException. The bucket is
     * checked against the root first, then the full path against the bucket.
     */
    private String absPath(String bucket, String key) {
    	String bucketPath = root + File.separator + bucket;
    	String path = bucketPath + File.separator + key.replace('/', File.separatorChar);
    	if (!isWithin(new File(root + File.separator), new File(bucketPath))
    			|| !isWithin(new File(bucketPath + File.separator), new File(path))) {
    		throw new IllegalArgumentException("Path outside storage root: " + bucket + ", " + key);
    	}
    	return path;
    }

    private static boolean isWithin(File base, File target) {
    	try {
    		String basePath = base.getCanonicalPath();
    		String targetPath = target.getCanonicalPath();
    		// Canonical paths resolve '..' and symbolic links before comparing. The trailing
    		// separator keeps a sibling such as /data/bx from passing as inside /data/b.
    		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    	} catch (IOException e) {
    		// A path that cannot be resolved is treated as outside.
    		return false;
    	}
    }
    
    private File file(String bucket, String key) {
        String fpath = absPath(bucket, key);
        int lastSep = fpath.lastIndexOf(File.separatorChar);
        String dirPath = fpath.substring(0, lastSep);
        File dirFile = new File(dirPath);
        // Synchronized so threads sharing this instance do not race between the exists check and
        // mkdirs. A failed mkdirs is only logged, and the File is still returned.
        synchronized (this) {
            if (!dirFile.exists()) {
                boolean ok = dirFile.mkdirs();
                if (!ok) {
                    log(Level.SEVERE, new RuntimeException("Unable to create directory " + dirPath));
                }
            }
        }
        return new File(fpath);
    }

    /**
     * Callback required by MultithreadService.Notifyable; it does nothing here.
     */
    public synchronized void done() {
    }

    public boolean isFileAvailable(String bucket, String name) {
        // Goes through file(), so checking availability may create the item's parent directories.
        File file = file(bucket, name);
        return file.exists();
    }

    public void updateMetadata(String bucket, Map<String, Map<String, Object>> itemMetadataMap) {
        Set<String> keys = itemMetadataMap.keySet();
        for (String key : keys) {
            File mdf = new File(absPath(bucket, key + "-metadata"));
            Map<String, Object> map = new HashMap<String, Object>();
            if (mdf.exists()) {
                map = HierarchicalSettings.loadFile(mdf);
            }
            // Merges into stored metadata: {a:1} updated with {a:2, b:3} is saved as {a:2, b:3}.
            map.putAll(itemMetadataMap.get(key));
            HierarchicalSettings.saveFile(mdf, map);
        }
    }

    public Map getMetadata(String bucket, String itemId) {
        File mdf = new File(absPath(bucket, itemId + "-metadata"));
        if (mdf.exists()) {
            return HierarchicalSettings.loadFile(mdf);
        } else {
            return Collections.EMPTY_MAP;
        }
    }

	public long getContentLength(String bucket, String itemId) {
		File itemFile = new File(absPath(bucket, itemId));
		if(itemFile.exists()) {
			return itemFile.length();
		} else {
			// A missing item reports 0, the same as an empty file.
			return 0;
		}
	}
}
