package legacy.bd.nexus.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import legacy.bd.framework.Progress;
import legacy.bd.framework.UISettings;
import legacy.bd.nexcommon.io.ApacheHTMLDownloader;
import legacy.bd.nexus.data.Organism;

/**
 * Finds the annotation files on the data server that are newer than the last annotation update,
 * or missing here, for the organisms and builds installed, and downloads the chosen ones into the
 * organisms folder.
 */
public class AnnotationDownloader {
    private static final String BASE_URL = "http://www.datahost.example/";
    private static final String NEXUS_DATA_FOLDER = "nexus_data";

    /**
     * Organism, then build, then the names of its annotation files.
     */
    public static class AnnotTree extends TreeMap<String, Map<String, List<String>>> {
    }

    private final Progress progress;
    private final ApacheHTMLDownloader downloader;

    public AnnotationDownloader(Progress progress) {
        this.progress = progress;
        downloader = new ApacheHTMLDownloader(BASE_URL, NEXUS_DATA_FOLDER, progress);
    }

    public AnnotTree getAnnotationTree() {
        AnnotTree result = new AnnotTree();
        // Files changed on the server after this time are offered again even when a local copy
        // exists.
        Date lastUpdate = UISettings.getLastUpdate().getTime();
        for (String species : Organism.organismNames()) {
            Map<String, List<String>> builds = new TreeMap<String, List<String>>();
            for (String build : Organism.organismBuilds(species)) {
                String folder = species + "/" + build;
                progress.setText("Checking " + folder);
                List<String> files = new ArrayList<String>();
                for (String fn : downloader.extractFileNames(folder)) {
                    // sub-folders, such as the systematic corrections, are not annotations
                    if (fn.endsWith("/")) {
                        continue;
                    }
                    File local = new File(new File(new File(Organism.ORGANISMS_DIR, species), build), fn);
                    Date modified = downloader.getLastModified(folder + "/" + fn);
                    // A file is offered only when the server gives its date, and it is either
                    // missing here or changed since the last update.
                    if (modified != null && (!local.exists() || modified.after(lastUpdate))) {
                        files.add(fn);
                    }
                }
                // Builds and organisms with nothing to offer are left out, so an empty tree means
                // nothing needs downloading.
                if (!files.isEmpty()) {
                    builds.put(build, files);
                }
            }
            if (!builds.isEmpty()) {
                result.put(species, builds);
            }
        }
        return result;
    }

    /**
     * Downloads each "organism/build/file" into the organisms folder and returns the errors, none
     * when every file arrived.
     */
    public List<String> download(List<String> filenames) {
        // Each name is relative to the organisms folder, so files land in the same organism/build
        // folders checked above.
        downloader.download(Organism.ORGANISMS_DIR, filenames, progress);
        progress.setProgress(1.0);
        return downloader.getErrors();
    }
}
