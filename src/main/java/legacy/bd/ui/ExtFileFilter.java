package legacy.bd.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and files with one of the given extensions,
 * ignoring case. Extensions are given without the dot.
 */
public class ExtFileFilter extends FileFilter {
    private String description;
    private String[] extensions;

    public ExtFileFilter(String description, String... extensions) {
        this.description = description;
        this.extensions = extensions;
    }

    public boolean accept(File f) {
        // Directories are always accepted, so the user can move through folders.
        if (f.isDirectory()) {
            return true;
        }
        // Only the part after the last dot counts: "data.txt.gz" gives "gz". A name with no dot
        // gives "", which matches only an empty extension.
        String suffix = FileUtil.getSuffix(f.getName());
        for (String ext : extensions) {
            if (ext.equalsIgnoreCase(suffix)) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        return description;
    }

}
