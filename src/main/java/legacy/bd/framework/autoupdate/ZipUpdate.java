package legacy.bd.framework.autoupdate;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Timer;

import legacy.bd.framework.StartupUIClient;
import legacy.bd.ui.JProgressDialog;

/**
 * ZipUpdate.java a utility to do zip file auto update programmatically.
 */
public class ZipUpdate {
    private static final int ONE_SECOND = 1000;
    private JProgressDialog progressDialog;
    private DownloadTask task;
    private Timer timer;
    private boolean canceled;
    private StartupUIClient progress;

    private static void printLine(String text) {
        System.err.println(text);
    }

    private static void printInline(String text) {
        System.err.print(text);
        System.err.flush();
    }

    static boolean verbose = true;

    /**
     * The separator is appended so a sibling such as "/opt/appx" does not count as inside
     * "/opt/app". Canonical paths resolve ".." and links before the prefix test.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    public ZipUpdate(StartupUIClient progressClient) {
        progress = progressClient;
    }

    /**
     * With a client, the task runs on this thread, and a cancel from the client that stopped it
     * before the end sets canceled. Without one, the modal dialog blocks here until TimerListener
     * disposes it.
     */
    private void doCopy(String message) throws IOException {
        if (progress != null) {
            timer = new Timer(ONE_SECOND, new TimerListener());
            timer.start();
            task.execute();
            canceled = !task.isDone();
        } else {
            canceled = false;
            progressDialog = new JProgressDialog(null, 0, task.getLengthOfTask(), message, true);
            progressDialog.setTitle(message);
            timer = new Timer(ONE_SECOND, new TimerListener());
            timer.start();

            task.go();
            // Hiding, making modal, then showing again makes setVisible(true) block until the
            // timer closes the dialog.
            progressDialog.setVisible(false);
            progressDialog.setModal(true);
            progressDialog.setVisible(true);
        }
        if (task.getIOException() != null)
            throw task.getIOException();
    }

    private boolean fileCopy(File[] files, String[] fNames, int length, String message) throws IOException {
        task = new DownloadTask(files, fNames, length);
        doCopy(message);
        return canceled;
    }

    private boolean fileCopy(ZipFile zipFile, String rootDirectory, int length, String message, List<String> directoriesToIgnore) throws IOException {
        task = new DownloadTask(zipFile, rootDirectory, length, directoriesToIgnore);
        doCopy(message);
        return canceled;
    }

    /**
     * Polls the task once a second. This listener is the only place the timer is stopped.
     */
    private class TimerListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            if (progress != null) {
                if (progress.isCancelled() || task.isDone()) {
                    task.stop();
                    timer.stop();
                    java.awt.Toolkit.getDefaultToolkit().beep();
                } else {
                    // Reports a fraction from 0 to 1, e.g. 250 of 1000 units gives 0.25.
                    progress.setProgress(((double) task.getProgress()) / task.getLengthOfTask());
                }
            } else {
                if (progressDialog.getNoCancel() && !task.isDone()) {
                    progressDialog.setValue(task.getProgress());
                } else {
                    progressDialog.dispose();
                    task.stop();
                    java.awt.Toolkit.getDefaultToolkit().beep();
                    timer.stop();
                    // getNoCancel is false only when the dialog's cancel was used. A normal finish
                    // leaves canceled false.
                    if (!progressDialog.getNoCancel())
                        canceled = true;
                }
            }
        }
    }

    /**
     * Copies the files listed in the referenceZipFile that exist in the rootDirectory to the backupDirectory
     *
     * @param referenceZipFile defines which files will be backed up
     * @param rootDirectory    directory in which the files are looked up
     * @param backupDirectory  target directory where the files will be copied from the rootDirectory
     * @param excludePrefix    entries of the zip file whose name starts with this prefix are not backed up
     * @param startupUIClient  a StartupUI client object where Download progress will be shown
     * @return true if the copy was cancelled from the progress dialog, false otherwise
     * @throws IOException
     */
    public static boolean backUp(String referenceZipFile, String rootDirectory, String backupDirectory, String excludePrefix, StartupUIClient startupUIClient) throws IOException {
        // Only the zip's entry names are used. Their contents are never read.
        ZipFile zipFile = new ZipFile(referenceZipFile);

        int totalSize = 0;
        ArrayList<File> files = new ArrayList<File>();
        ArrayList<String> fileNames = new ArrayList<String>();
        int i = 0;
        for (Enumeration en = zipFile.entries(); en != null && en.hasMoreElements(); ) {
            ZipEntry zipEntry = (ZipEntry) en.nextElement();
            if (zipEntry.isDirectory()) continue;
            String fname = zipEntry.getName();

            if (excludePrefix != null && fname.startsWith(excludePrefix)) {
                continue;
            }
            if (verbose)
                printLine(fname);

            // Entries whose names lead outside either directory, e.g. "../x", are skipped rather
            // than copied.
            File newFile = new File(rootDirectory + File.separator + fname);
            File backupFile = new File(backupDirectory + File.separator + fname);
            if (!isInside(new File(rootDirectory + File.separator), newFile)
                    || !isInside(new File(backupDirectory + File.separator), backupFile))
                continue;
            if (!newFile.exists())
                continue;
            files.add(newFile);
            fileNames.add(backupDirectory + File.separator + fname);

            // i always indexes the file just added. The total is an int sum of byte lengths.
            totalSize += files.get(i).length();

            // mkdir creates only the last path level, so the backup directory's parent must
            // already exist.
            File dir = new File(backupDirectory);
            if (!dir.exists())
                dir.mkdir();
            ++i;

        }
        String[] fileNamesArray = new String[fileNames.size()];
        File[] filesArray = new File[files.size()];
        for (i = 0; i < filesArray.length; i++) {
            fileNamesArray[i] = fileNames.get(i);
            filesArray[i] = files.get(i);
        }
        zipFile.close();
        return new ZipUpdate(startupUIClient).fileCopy(filesArray, fileNamesArray, totalSize, "Backing up files");
    }


    /**
     * @param zipFileName      this zip file will be un zipped
     * @param destination      the path(directory) where the file in the zip file will be uncompressed
     * @param ignoredRootDirs  subdirectories in the zip file whose contents are not extracted
     * @return true if the extraction was cancelled from the progress dialog, false otherwise
     * @throws IOException
     */
    public boolean unzip(String zipFileName, String destination, List<String> ignoredRootDirs) throws IOException {

        ZipFile zipFile = new ZipFile(zipFileName);

        try {
            int length = 0;
            for (Enumeration en = zipFile.entries(); en != null && en.hasMoreElements(); ) {
                ZipEntry zipEntry = (ZipEntry) en.nextElement();
                // Compressed sizes are the progress unit. An unknown size (-1) is counted as 1
                // below.
                int size = (int) zipEntry.getCompressedSize();
                if (zipEntry.isDirectory())
                    continue;
                if (size <= 0) size = 1;    //  for zero byte file, let's increase it so that we can keep track
                // For example, entries of 0, 0 and 10 bytes give a length of 12.
                length += size;
            }
            return fileCopy(zipFile, destination, length, "Unzipping Files " + destination, ignoredRootDirs);

        } finally {
            if (zipFile != null)
                zipFile.close();
        }
    }


}
