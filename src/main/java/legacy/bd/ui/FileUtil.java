package legacy.bd.ui;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import legacy.bd.util.Fun;

/**
 * File helpers: choosers that remember the last directory used, file name suffixes and
 * whole-directory operations.
 */
public class FileUtil {

    /**
     * These filters are shared by every chooser that uses them.
     */
    public static final FileFilter TEXT_FILE_FILTER = new ExtFileFilter("Text files (*.txt)", "txt");
    public static final FileFilter XML_FILE_FILTER = new ExtFileFilter("XML files (*.xml)", "xml");
    public static final FileFilter CEL_FILE_FILTER = new ExtFileFilter("CEL files (*.cel)", "cel");
    public static final FileFilter CYCHP_FILE_FILTER = new ExtFileFilter("CYCHP files (*.cychp)", "cychp");
    public static final FileFilter CNCHP_FILE_FILTER = new ExtFileFilter("CNCHP files (*.cnchp)", "cnchp");

    /** The directory the choosers open in; follows the last choice the user made. */
    private static File currentDir = new File(System.getProperty("user.dir"));

    /**
     * A file chooser that remembers the directory of each approved choice as the current one.
     */
    public static class CustomFileChooser extends JFileChooser {
        public CustomFileChooser(File dir) {
            super(dir);
        }

        @Override
        public void approveSelection() {
            // Only approved choices update the remembered directory; cancelling leaves it as it
            // was.
            setCurrentDir(getCurrentDirectory());
            super.approveSelection();
        }
    }

    public static File getCurrentDir() {
        return currentDir;
    }

    public static void setCurrentDir(File dir) {
        // A null directory is ignored, so currentDir is never null.
        if (dir != null) {
            currentDir = dir;
        }
    }

    // Suffixes

    /**
     * The text after the last dot of the name, or "" when the name has none.
     */
    public static String getSuffix(String name) {
        // For example, "a.tar.gz" gives "gz" and ".profile" gives "profile".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The name without the last dot and what follows it.
     */
    public static String removeSuffixFromFilename(String name) {
        int dot = name.lastIndexOf('.');
        // For example, "a.tar.gz" gives "a.tar"; a name with no dot is returned as is.
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * The same file in the same directory with its suffix replaced by the given one (with dot).
     */
    public static File replaceSuffix(File file, String suffix) {
        // The suffix must include its dot. For example, "run.txt" with ".xml" gives "run.xml".
        return new File(file.getParentFile(), removeSuffixFromFilename(file.getName()) + suffix);
    }

    // Choosers

    public static File specifyFile(Component parent) {
        return specifyFile(parent, true);
    }

    public static File specifyFile(Component parent, boolean open) {
        return specifyFile(parent, open, null, null);
    }

    public static File specifyFile(Component parent, boolean open, String title) {
        return specifyFile(parent, open, null, title);
    }

    /**
     * Lets the user pick one file, starting from the given one; null when cancelled.
     */
    public static File specifyFile(Component parent, File file) {
        // Opens in the file's own directory when it has one, otherwise in the remembered one.
        JFileChooser chooser = new CustomFileChooser(file != null && file.getParentFile() != null
            ? file.getParentFile() : currentDir);
        if (file != null) {
            chooser.setSelectedFile(file);
        }
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }

    /**
     * Lets the user pick one file to open (or to save when open is false); null when cancelled.
     */
    public static File specifyFile(Component parent, boolean open, FileFilter filter, String title) {
        JFileChooser chooser = chooser(filter, title);
        int result = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }

    /**
     * Lets the user pick several files; null when cancelled.
     */
    public static File[] specifyFiles(Component parent, boolean open, FileFilter filter, String title) {
        JFileChooser chooser = chooser(filter, title);
        chooser.setMultiSelectionEnabled(true);
        int result = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFiles();
    }

    /**
     * Lets the user pick a directory, starting in dir (or the current one when dir is null); null
     * when cancelled.
     */
    public static File specifyDirectory(Component parent, String title, String dir) {
        JFileChooser chooser = new CustomFileChooser(dir != null ? new File(dir) : currentDir);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (title != null) {
            chooser.setDialogTitle(title);
        }
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }

    public static File checkSaveFile(Component parent, String suffix, FileFilter filter) {
        return checkSaveFile(parent, null, suffix, filter, null);
    }

    public static File checkSaveFile(Component parent, String path, String suffix, FileFilter filter) {
        return checkSaveFile(parent, path, suffix, filter, null);
    }

    /**
     * Asks for a file to save to. path is a directory to start in or a proposed file name (null
     * for neither). The suffix is added when the chosen name lacks it, and an existing file is
     * replaced only when the user agrees. Returns null when cancelled.
     */
    public static File checkSaveFile(Component parent, String path, String suffix, FileFilter filter,
        String title) {
        JFileChooser chooser = chooser(filter, title);
        if (path != null) {
            File f = new File(path);
            // An existing directory is opened; any other path is proposed as the file name. A bare
            // name goes into the current directory.
            if (f.isDirectory()) {
                chooser.setCurrentDirectory(f);
            } else {
                chooser.setSelectedFile(f.getParentFile() != null ? f : new File(currentDir, path));
            }
        }
        // Loops back to the chooser when the user declines to replace a file.
        while (true) {
            if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            File file = chooser.getSelectedFile();
            // The test ignores case. With ".txt", "Run.TXT" is kept and "run" becomes "run.txt".
            // The existence check below uses the extended name.
            if (suffix != null && !file.getName().toLowerCase().endsWith(suffix.toLowerCase())) {
                file = new File(file.getParentFile(), file.getName() + suffix);
            }
            if (!file.exists()) {
                return file;
            }
            int answer = JOptionPane.showConfirmDialog(parent,
                "File " + file.getName() + " already exists. Replace it?", "Confirm Replace",
                JOptionPane.YES_NO_CANCEL_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                return file;
            }
            // Cancel, or closing the confirm dialog, ends the whole choice.
            if (answer != JOptionPane.NO_OPTION) {
                return null;
            }
        }
    }

    private static JFileChooser chooser(FileFilter filter, String title) {
        JFileChooser chooser = new CustomFileChooser(currentDir);
        if (filter != null) {
            chooser.setFileFilter(filter);
        }
        if (title != null) {
            chooser.setDialogTitle(title);
        }
        return chooser;
    }

    // Directories

    /**
     * The files in dir whose names start with prefix and end with suffix, in name order.
     */
    public static File[] locateFiles(File dir, String prefix, String suffix) {
        List<File> found = new ArrayList<File>();
        // listFiles returns null when dir is not a readable directory; the result is then empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(prefix) && f.getName().endsWith(suffix)) {
                    found.add(f);
                }
            }
        }
        File[] result = found.toArray(new File[found.size()]);
        // Sorts by path name, and whether case matters depends on the platform.
        Arrays.sort(result);
        return result;
    }

    /**
     * The names of the subdirectories of dir (empty when dir is not a directory).
     */
    public static List<String> getDirectoryNames(File dir) {
        List<String> names = new ArrayList<String>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    names.add(f.getName());
                }
            }
        }
        return names;
    }

    public static String[] getSortedDirectoryNames(File dir) {
        List<String> names = getDirectoryNames(dir);
        String[] result = names.toArray(new String[names.size()]);
        Arrays.sort(result);
        return result;
    }

    public static boolean createDirectory(File dir) {
        // An existing directory counts as success.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Deletes the file, or the directory with all it holds. Returns whether it is gone.
     */
    public static boolean deleteDirectory(File dir) {
        // A plain file lists as null and is simply deleted. Failures on children are not reported
        // on their own.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDirectory(f);
            }
        }
        // Also true when something else has already removed it.
        return dir.delete() || !dir.exists();
    }

    /**
     * Copies the files of source that include accepts, and its subdirectories, into target.
     */
    public static void copyDirectory(File source, File target, Fun<File, Boolean> include)
        throws IOException {
        // Subdirectories are always copied, even empty ones; include filters only files.
        if (!createDirectory(target)) {
            throw new IOException("Cannot create directory " + target);
        }
        File[] files = source.listFiles();
        if (files == null) {
            throw new IOException("Cannot read directory " + source);
        }
        for (File f : files) {
            File dest = new File(target, f.getName());
            if (f.isDirectory()) {
                copyDirectory(f, dest, include);
            } else if (include.eval(f)) {
                copyFile(f, dest);
            }
        }
    }

    private static void copyFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                // The nested try closes the input even when the output cannot be opened or
                // written.
                out.close();
            }
        } finally {
            in.close();
        }
        // Set after both streams are closed, so the copy keeps the source's modification time.
        target.setLastModified(source.lastModified());
    }

    // Text files

    public static String readFileAsString(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        // FileReader decodes with the platform's default charset.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            char[] buf = new char[8192];
            int n;
            while ((n = reader.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    public static void writeStringAsFile(String text, File file) throws IOException {
        // Replaces any existing content and uses the platform's default charset.
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    /**
     * Writes each item on its own line.
     */
    public static void writeLines(File file, Collection<String> lines) throws IOException {
        PrintWriter writer = new PrintWriter(new FileWriter(file));
        try {
            for (String line : lines) {
                writer.println(line);
            }
        } finally {
            writer.close();
        }
        // PrintWriter does not throw on write errors; checkError is how a failed write or close is
        // found.
        if (writer.checkError()) {
            throw new IOException("Writing " + file + " failed");
        }
    }
}
