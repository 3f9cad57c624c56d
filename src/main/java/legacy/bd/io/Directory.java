/*
 * Wraps a File that is meant to be a directory. Each constructor rejects a path that exists as a
 * non-directory, but accepts a path that does not exist yet. It offers navigation to children and
 * parent, creation, renaming, unique file naming, and recursive write checks and cleanup. The
 * cleanup and check methods work depth-first and return the first blocking file's message, or
 * null.
 */
package legacy.bd.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Directory {
    private File theFile;

    public Directory(String absPath) {
        theFile = new File(absPath);
        validate();
    }

    public Directory(File path) {
        theFile = path;
        validate();
    }

    private String nodelMsg(File f) {
        return "Cannot delete " + f.getPath() + " .It is used by another person or program";
    }

    public String nodelMsg() {
        return nodelMsg(theFile);
    }

    private void validate() {
        // A missing path passes, so a Directory can be built before `create` or `creates`.
        if (theFile.exists() && !theFile.isDirectory())
            throw new IllegalStateException(theFile.getAbsolutePath());
    }

    public boolean exists() {
        return theFile.exists();
    }

    public Directory subdirectory(String name) {
        return new Directory(new File(theFile, name));
    }

    public File file(String name) {
        return new File(theFile, name);
    }

    public File file() {
        return theFile;
    }

    public boolean create() {
        return theFile.mkdir();
    }

    public boolean creates() {
        return theFile.mkdirs();
    }

    public boolean delete() {
        if (theFile.exists())
            return theFile.delete();
        return false;
    }

    public String canDelete() {
        String result = null;
        List<Directory> dirs = subdirectories();
        for (Directory dir : dirs) {
            result = dir.canDelete();
            if (result != null)
                return result;
        }
        // Runs after the subdirectories are checked, so a message from deeper levels is returned
        // first.
        File[] children = theFile.listFiles();
        for (File child : children)
            if (!child.canWrite())
                return nodelMsg(child);
        return result;
    }

    public List<Directory> subdirectories() {
        File[] children = theFile.listFiles();
        ArrayList<Directory> dirs = new ArrayList<Directory>();
        for (File child : children)
            if (child.isDirectory())
                dirs.add(new Directory(child));
        return dirs;
    }

    public String cleanup() {
        String result = null;
        List<Directory> dirs = subdirectories();
        // Empties each subdirectory first. The `listFiles` call below then also lists the
        // now-empty subdirectories, so `delete` can remove them.
        for (Directory dir : dirs) {
            result = dir.cleanup();
            if (result != null)
                return result;
        }
        File[] children = theFile.listFiles();
        // The directory itself is kept, and only its contents are removed.
        for (File child : children)
            if (!child.delete())
                return nodelMsg(child);
        return result;
    }

    /**
     * The exclusion list is checked only for direct children. Subdirectories are emptied
     * completely, and failed deletions are ignored.
     */
    public void cleanup(List<String> excludeFiles) {
        List<Directory> dirs = subdirectories();
        for (Directory dir : dirs)
            dir.cleanup();
        File[] children = theFile.listFiles();
        for (File child : children)
            if (!excludeFiles.contains(child.getName()))
                child.delete();
    }

    public String getName() {
        return theFile.getName();
    }

   public boolean renameTo(File dest) {
        // The wrapped path changes only if the rename succeeded.
        if (theFile.renameTo(dest)) {
            theFile = dest;
            return true;
        }
        return false;
    }

    public boolean rename(String name) {
        // Keeps the same parent, so only the last name changes.
        File dest = new File(theFile.getParent(), name);
        return renameTo(dest);
    }

    public String toString() {
        return "Directory(" + theFile + ")";
    }

    public Directory parent() {
        return new Directory(theFile.getParentFile());
    }

    public String getPath() {
        return theFile.getPath();
    }

    public File createNiceAndUnique(String name, String ext) {
        // Replaces "<" and ">" with brackets and the characters : " ? / \ | * with "_", then
        // numbers the name until it is unused. For example, "a:b" with "txt" gives "a_b.txt", then
        // "a_b1.txt", "a_b2.txt". Only the path is chosen, and no file is created.
        ext = '.' + ext;
        name = name.replaceAll("<", "[");
        name = name.replaceAll(">", "]");
        name = name.replaceAll("[:\"?/\\\\|*]", "_");
        File result = file(name + ext);
        int k = 1;
        while (result.exists())
            result = file(name + k++ + ext);
        return result;
    }
}
