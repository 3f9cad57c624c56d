/*
 * Uploads a prepared project to the server. It first adds up the sizes of the project info file,
 * raw.zip and each sample directory's coredata and probedata zips, then sends that total with the
 * user info in an upload request and gets back URLs and ids. While the files transfer, a timer
 * started on the event thread runs a ProjectUploadMonitor for the new project id every 2.5
 * seconds, and the finally block cancels that timer on every exit path. The data files go through
 * the storage manager first as 95% of progress, and the project info file follows as the last 5%.
 */
package legacy.bd.client.upload;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import legacy.bd.client.io.ClientStorageManager;
import legacy.bd.framework.Progress;
import legacy.bd.net.DomainInterface;
import legacy.bd.net.ServiceException;
import legacy.bd.net.cn.DBProjectInfo;
import legacy.bd.net.cn.protocol.UploadProjectResponse;
import legacy.bd.ui.CancelledException;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.Lists;
import legacy.bd.util.Maps;
import legacy.bd.util.Pair;
import legacy.bd.util.UserInputException;

/**
 * Project data uploader
 *
 */
public class ProjectUploadTransfer {
    
    /**
     * Keys are the tags used in each sample's size map and in the per-sample URL maps the server
     * returns; values are the file names looked up inside a sample directory.
     */
    private static final Map<String, String> tagToFile = Maps.create(
	    Lists.create("coredata", "probedata")
						     , Lists.create("coredata.zip", "probedata.zip"));

    private static final long PROJECT_UPLOAD_PING_TIME_IN_MILLISECONDS = 2500;

    /**
     * Its "user" entry becomes the project owner, and the whole map is also passed to the upload
     * request.
     */
    private Map<String, String> info;
    private DomainInterface dom;
    private ClientStorageManager csm;

    /**
     * Set at the start of upload(); projInfoFile() and rawFile() depend on it, so they only work
     * once an upload has begun.
     */
    private ProjectUploadData uploadData;
    private Timer timer;

    public ProjectUploadTransfer(Map<String, String> info,
	    DomainInterface dom, ClientStorageManager csm) {
        this.info = info;
        this.dom = dom;
        this.csm = csm;
    }

    private File projInfoFile() {
        return new File(uploadData.tempUploadDir(), "project");
    }

    private File rawFile() {
        return new File(uploadData.tempUploadDir(), "raw.zip");
    }
    
    /**
     * Returns the new project id paired with a map from sample directory name to the server's
     * sample id.
     */
    public Pair<String, Map<String, String>> upload(ProjectUploadData uploadData, Progress progress)
	    throws ServiceException, RemoteException, UserInputException, CancelledException {

        this.uploadData = uploadData;
	try {
	    List<Map<String, Long>> sampleSizes = sampleSizes(uploadData.sampleDirs());

	    long rawSize = rawFile().length();
	    long totalSize = projInfoFile().length() + rawSize;

	    for (Map<String, Long> sz : sampleSizes) {
		for (Long l : sz.values()) {
		    totalSize += l;
		}
	    }

	    // Null when the project was never uploaded; otherwise the id of the project being
	    // replaced.
	    String replacingProjectId = uploadData.project().getProperties().getProperty("Project_Id");
	    final DBProjectInfo pinfo = new DBProjectInfo(info.get("user"), new ArrayList<String>(0), replacingProjectId, totalSize);

	    final UploadProjectResponse pr = new UploadProjectResponse(
	    dom.uploadRequest(pinfo.toMap(), projInfoFile().length(), sampleSizes, rawSize,
		    totalSize, info));

	    // Waiting here makes sure the timer field is set before any transfer starts, so the
	    // finally block can always cancel it.
	    UIUtil.runOnEventThreadAndWait(new Runnable() {
	       public void run() {
		    ProjectUploadMonitor projectUploadMonitor = new ProjectUploadMonitor(pr.projectId);
		    timer = new Timer();
		    timer.schedule(projectUploadMonitor, 0, PROJECT_UPLOAD_PING_TIME_IN_MILLISECONDS);
	       }
	    });

	    progress.setText("Uploading..." + sizeString(totalSize));

	    List<String> tokens = new ArrayList<String>();
	    List<File> sources = new ArrayList<File>();
	    if (rawSize > 0) {
		tokens.add(pr.rawUrl);
		sources.add(rawFile());
	    }
	    // Index i pairs the server's i-th URL map with the i-th sample directory, so the server
	    // must answer in the order the sizes were sent.
	    for (int i = 0; i < pr.sampleUrls.size(); ++i) {
		addTokensAndFiles(pr.sampleUrls.get(i), uploadData.sampleDirs().get(i), tokens, sources);
	    }

	    csm.upload(tokens, sources, new legacy.bd.framework.MapProgress(progress, 0, 0.95));
	    // The project info file goes last, together with its metadata map, in the final slice of
	    // progress.
	    csm.upload(Collections.singletonList(pr.projectUrl),
		    Collections.singletonList(projInfoFile()),
		    Collections.singletonList(pinfo.toMap()),
		    new legacy.bd.framework.MapProgress(progress, 0.95, 0.05));

	    // Sample ids are matched to directories by position, in the same order as sampleDirs().
	    int i = 0;
	    Map<String, String> sampleNameIdMap = new HashMap<String, String>();
	    for (File file : uploadData.sampleDirs()) {
		sampleNameIdMap.put(file.getName(), pr.sampleIds.get(i++));
	    }
	    return Pair.create(pr.projectId, sampleNameIdMap);

	} finally {
	    if (timer != null) {
		timer.cancel();
		timer = null;
	    }
	}
    }

    /**
     * Example: 1,572,864 bytes gives kbytes 1536 and mbytes 1, so the result is sizeString(1,
     * 1536, "MB") = "1.5 MB".
     */
    private static String sizeString(long size) {
        long bytes = size;
        long kbytes = bytes / 1024;
        long mbytes = kbytes / 1024;
        long gbytes = mbytes / 1024;

        if (gbytes > 0) {
            return sizeString(gbytes, mbytes, "GB");
        }

        if (mbytes > 0) {
            return sizeString(mbytes, kbytes, "MB");
        }

        if (kbytes > 0) {
            return sizeString(kbytes, bytes, "KB");
        }

        return "" + bytes + " B";
    }

    /**
     * Tenths are truncated, not rounded: 1536 % 1024 = 512, and floor(10 * 512 / 1024.0) = 5.
     */
    private static String sizeString(long big, long small, String suffix) {
        long leftovers = small % 1024;

        int frac = (int) Math.floor(10 * leftovers / 1024.0);
        return "" + big + "." + frac + " " + suffix;
    }

    /**
     * Gives one map per sample, in input order; a tag whose file is missing is left out, so a map
     * can be empty.
     */
    private static List<Map<String, Long>> sampleSizes(List<File> samples) {
        List<Map<String, Long>> result = new ArrayList<Map<String, Long>>();

        for (File s : samples) {
            Map<String, Long> sizes = new HashMap<String, Long>();
            for (String tag : tagToFile.keySet()) {
                long size = size(s, tagToFile.get(tag));

                if (size >= 0) {
                    sizes.put(tag, size);
                }
            }

            result.add(sizes);
        }

        return result;
    }

    /**
     * Returns -1 for a missing file so that an existing empty file, with length 0, is still
     * counted.
     */
    private static long size(File sample, String fname) {
        File f = new File(sample, fname);

        if (f.exists()) {
            return f.length();
        } else {
            return -1;
        }
    }

    /**
     * Fills two parallel lists so that urls.get(k) is the upload target for files.get(k); the keys
     * must be tags from tagToFile.
     */
    private static void addTokensAndFiles(Map<String,String> urlMaps, File sample,
	    List<String> urls, List<File> files) {
        for (String key : urlMaps.keySet()) {
            urls.add(urlMaps.get(key));
            files.add(new File(sample, tagToFile.get(key)));
        }
    }
}
