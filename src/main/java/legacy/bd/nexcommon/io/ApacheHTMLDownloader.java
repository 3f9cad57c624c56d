/*
 * Downloads files over HTTP from a folder under a base URL and server data root into a local
 * folder, reporting text and progress to a Progress and collecting failure messages in errors.
 * Each download checks for a 2xx response and a positive content length, keeps the target inside
 * the local root, optionally copies an existing file to a dated backup, streams the body through
 * copyFile and then compares the written size with the content length. extractFileNames reads an
 * Apache-style HTML directory listing for names, and getLastModified asks the server for a file's
 * timestamp. Most failures return false, null or an empty array rather than throwing.
 */
package legacy.bd.nexcommon.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;

public class ApacheHTMLDownloader {
    private String baseURL;
    private String serverDataRoot;
    private Progress progress;
    /**
     * Gathers every message passed to setError for the life of the instance; nothing here clears
     * it.
     */
    private ArrayList<String> errors;


    public ApacheHTMLDownloader(String baseURL, String serverRoot, Progress progress) {
        this.baseURL = baseURL;
        this.serverDataRoot = serverRoot;
        this.progress = progress;
        errors = new ArrayList<String>();
    }

    private void setMessage(String txt) {
        if (progress != null)
            progress.setText(txt);
        out(txt);
    }

    private void setError(String reason) {
        if (progress != null)
            progress.setText("Failed. See log");
        out(reason);
        errors.add(reason);
    }

    private void out(String txt) {
        System.out.println("ApacheHTMLUpdater: " + txt);
    }


    public List<String> getErrors() {
        return errors;
    }


    public boolean download(String fileRoot, List<String> filenames, Progress progr) {
        int i = 0;
        boolean result = true;
        for (String filename : filenames) {
            setMessage("Updating " + filename);
            // Uses the progress field rather than progr, so this method needs a non-null progress;
            // with 4 files it reports 0, 0.25, 0.5 and 0.75 before each one.
            progress.setProgress((double) (i++) / filenames.size());
            // After the first failure the short-circuit && skips the remaining downloads, though
            // their names are still announced and the result stays false.
            result = result && download(fileRoot, filename, progr);
        }
        return result;
    }


    public Date getLastModified(String fn) {
        try {
            // Spaces are the only characters escaped, as %20, before the name is joined to baseURL
            // and serverDataRoot.
            URL fileUrl = new URL(baseURL + serverDataRoot + "/" + fn.replaceAll(" ", "%20"));
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setConnectTimeout(4000);
            conn.connect();
            // Integer division keeps only the hundreds digit, so 200 to 299 pass while e.g. 404
            // gives 4 and is reported.
            if (conn.getResponseCode() / 100 != 2) {
                String err = fn + "nResponse code: " + conn.getResponseCode() + " Response Message: " + conn.getResponseMessage();
                setError(err);
                return null;
            }

            int contentLength = conn.getContentLength();

            // Also rejects -1, which HttpURLConnection returns when the length is unknown.
            if (contentLength < 1) {
                setError(fn + " - Error, content length is < 1.");
                return null;
            }
            // getLastModified returns 0 when the header is absent, which turns into the epoch as
            // the date.
            return new Date(conn.getLastModified());
        }
        catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            setError(fn + " - " + ste.getMessage());
            return null;
        }
        catch (IOException ioe) {
            setError(fn + " - " + ioe.getMessage());
            return null;
        }
    }

    /**
     * Copies in to localFile in 4096-byte blocks and reports count over totalLength as progress;
     * returns false on cancellation, a missing parent folder or an I/O error, and throws
     * CompletionException when the file cannot be written. It always closes in, so the caller
     * hands that stream over.
     */
    private boolean copyFile(File localFile, InputStream in, long totalLength, Progress progress) {
        String vistaMsg = "\nTo perform updates you must run the application\n" +
                "with UAC disabled and as Administrator user.";
        String accString = "Access to write file " + localFile + " denied.";
        String chckPerm = "\nPlease, Check permissions.";
        OutputStream out = null;

        try {
            if (localFile.exists()) {
                // if the file exists, ensure we have write access
                if (!localFile.canWrite()) {
                    if (System.getProperty("os.name").contains("Vista")) {
                        throw new CompletionException(accString + vistaMsg);
                    } else {
                        throw new CompletionException(accString + chckPerm);
                    }
                }
            } else {
                // This method creates no folders; tryDownload creates them only on its path
                // without backup.
                if (!localFile.getParentFile().exists()) {
                    setError("Directory " + localFile.getParentFile() +
                            " does not exist.\nThis directory must exist to continue the download.");
                    return false;
                }
            }
            out = new BufferedOutputStream(new FileOutputStream(localFile));

            // write the content of the stream to the local file
            byte[] buffer = new byte[4096];
            int numRead;
            int count = 0;

            while ((numRead = in.read(buffer)) != -1) {
                // Cancelling leaves a partial file behind; the finally block still closes both
                // streams, and tryDownload deletes the target when this returns false.
                if (progress.isCancelled())
                    return false;

                out.write(buffer, 0, numRead);
                count += numRead;

                // E.g. 8192 of 16384 bytes written reports 0.5; totalLength is the content length
                // or the size of the file being backed up.
                progress.setProgress((double) count / (double) totalLength);
            }
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            if (System.getProperty("os.name").contains("Vista")) {
                // FileOutputStream reports a file it cannot open for writing this way, so the case
                // is rethrown with the same advice instead of returning false.
                throw new CompletionException(ex, vistaMsg);
            } else {
                throw new CompletionException(ex, chckPerm);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setError(localFile + " - " + ex.getMessage());
            return false;
        }
        finally {
            // close the streams
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
            catch (IOException e) {

            }
        }
        return true;
    }


    /**
     * Downloads the file from the serverDataRoot of this updater, saves it into a local directory
     * with the same name, backing up an existing local file first.
     */
    public boolean download(String fileRoot, String fileName, Progress progr) {
        return download(fileRoot, fileName, progr, true);

    }


    /**
     * Downloads the file from the serverDataRoot of this updater, saves it into a local directory
     * with the same name.
     */
    public boolean download(String fileRoot, String fileName, Progress progr, boolean performBackup) {
        try {
            // Checked exceptions from the connection or the files become an entry in errors and
            // false; a CompletionException from copyFile still propagates.
            return tryDownload(fileRoot, fileName, progr, performBackup);
        }
        catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
            setError(fileName + " - " + fnf.getMessage());
            return false;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setError(fileName + " - " + ioe.getMessage());
            return false;
        }
    }

    /**
     * Downloads the given URL and saves it under the given name,
     * backing up an existing local file first.
     */
    public boolean download(String fileRoot, String urlString, String saveAsFilename, Progress progress) {
        return download(fileRoot, urlString, saveAsFilename, progress, true);
    }

    /**
     * Downloads the given URL and saves it under the given name.
     */
    public boolean download(String fileRoot, String urlString, String saveAsFilename, Progress progress, boolean performBackup) {
        try {
            return tryDownload(fileRoot, urlString, saveAsFilename, progress, performBackup);
        }
        catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
            setError(saveAsFilename + " - " + fnf.getMessage());
            return false;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setError(saveAsFilename + " - " + ioe.getMessage());
            return false;
        }
    }


    private boolean tryDownload(String fileRoot, String filename, Progress progress, boolean performBackup) throws FileNotFoundException, IOException {
        // The URL is built from baseURL, serverDataRoot and filename, and the file is saved under
        // the same relative name.
        return tryDownload(fileRoot, baseURL + serverDataRoot + "/" + filename, filename, progress, performBackup);
    }


    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        // Canonical paths resolve .. before comparing, and the trailing separator stops a longer
        // sibling from matching: for folder /data/root, /data/rootkit/a starts with /data/root but
        // not with /data/root/.
        if (!folderPath.endsWith(File.separator))
            folderPath = folderPath + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }


    private boolean testSize(File file, long contentLength, URL url) {
        long filesize = file.length();
        // A size mismatch means the body was cut short; the partial file is deleted and false
        // returned.
        if (filesize == contentLength) {
            setMessage("Downloaded file " + file.toString());
            return true;
        } else {
            setError("Downloading of file " + file +
                    "\n from URL " + url + " broken by server.\n" +
                    file.length() + " of " + contentLength + " bytes downloaded.");
            file.delete();
            return false;
        }
    }


    /**
     * Downloads an individual URL where the file may already exist
     * at the local location. In case of success the downloaded data will overwrite the existing file.
     */
    private boolean tryDownload(String fileRoot, String urlString, String saveAsFilename, Progress progress, boolean performBackup) throws FileNotFoundException, IOException {
        String fileUrl = urlString;
        // Backslashes become slashes and spaces become %20; no other characters are escaped.
        fileUrl = fileUrl.replace('\\', '/');
        fileUrl = fileUrl.replaceAll(" ", "%20");
        URL url = new URL(fileUrl);


        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(4000);
        connection.connect();

        if (connection.getResponseCode() / 100 != 2) {
            String rcString = "Response code: " + connection.getResponseCode();
            setError(rcString + "\nResponse Message: " + connection.getResponseMessage());
            return false;
        }

        int contentLength = connection.getContentLength();
        // -1 means the server sent no length, and such a file is refused, since testSize needs one
        // to compare with.
        if (contentLength < 0) {
            setError("The content of \"" + url + "\" doesn't exist");
            return false;
        } else if (contentLength == 0) {
            setError("The content of \"" + url + "\" is empty");
            return false;
        }

        // A null fileRoot means the current folder; a name such as ../x resolves outside it and is
        // rejected by the next check.
        File file = new File((fileRoot == null ? "." : fileRoot) + File.separator + saveAsFilename);
        if (!isInsideFolder(new File(fileRoot == null ? "." : fileRoot), file)) {
            setError("The file name \"" + saveAsFilename + "\" points outside of the target directory");
            return false;
        }
        if (performBackup && file.exists()) {

            // The backup sits next to the file, named from FileUtil.removeSuffixFromFilename on
            // the file name, a dash, today's date in the default locale format and .bak, so a
            // second backup on the same day overwrites the first.
            File backupFile = new File(file.getParent() + File.separator +
                    FileUtil.removeSuffixFromFilename(file.getName()) +
                    "-" + DateFormat.getDateInstance().format(Calendar.getInstance().getTime()) +
                    ".bak");

            InputStream in = new BufferedInputStream(new FileInputStream(file));

            // progress must be non-null on this path.
            progress.setText("Downloading update");
            if (copyFile(backupFile, in, file.length(), progress)) {
                boolean downloaded = copyFile(file, connection.getInputStream(), connection.getContentLength(), progress);
                // On a failed download the original has already been opened for overwriting, so it
                // is deleted and only the backup remains.
                if (!downloaded)
                    file.delete();
                // testSize runs only after a successful copy, because of the short-circuit.
                return downloaded && testSize(file, contentLength, url);
            } else {
                return false;
            }

        } else {
            File parentDir = file.getParentFile();

            // Without a backup, missing parent folders are created and an existing file is
            // overwritten directly.
            if (!parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    setError("Failed to create directory " + parentDir.getPath());
                    return false;
                }
            }

            boolean downloaded = copyFile(file, connection.getInputStream(), connection.getContentLength(), progress);
            if (!downloaded)
                file.delete();
            return downloaded && testSize(file, contentLength, url);
        }
    }


    /**
     * Extracts the names of files contained in the given folder from the HTML directory
     * listing returned by the server.
     * The listing must have a structure similar to those sent by the Apache server.
     * Each link must end on the same line it starts on.
     *
     * @param folder The name of the folder on the server whose file names are extracted.
     *               Must be relative to the data directory on the serverDataRoot.
     *               Only the slash character should be used (not the backslash)
     *               regardless of OS. No starting slash.
     * @return File names
     */
    public String[] extractFileNames(String folder) {
        List<String> names = new ArrayList<String>();

        try {
            // The trailing slash asks for the folder listing itself; a non-2xx status returns an
            // empty array.
            URL url = new URL(baseURL + serverDataRoot + "/" + folder.replaceAll(" ", "%20") + "/");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(4000);
            connection.connect();
            if (connection.getResponseCode() / 100 != 2) {
                String rcString = "Response code: " + connection.getResponseCode();
                setError(rcString + "\nResponse Message: " + connection.getResponseMessage());
                return new String[0];
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line;
            int lastPosition = 0;
            while ((line = in.readLine()) != null) {
                // A page whose title line holds 404 Not Found also ends the scan with an empty
                // array.
                if (line.startsWith("<title>")) {
                    if (line.contains("404 Not Found")) {
                        setError("404 Not Found");
                        return new String[0];
                    }
                }

                lastPosition = 0;
                while (lastPosition != -1) {
                    lastPosition = line.indexOf("href=\"", lastPosition);
                    if (lastPosition != -1) {
                        // The link runs from after href=" to the next >, e.g. <a href="data.txt">
                        // gives data.txt" before the quote is stripped.
                        int endOfURL = line.indexOf(">", lastPosition + 1);
                        String link = line.substring(lastPosition + 6, endOfURL);
                        link = link.trim();
                        // Empty links, query links starting with ? and absolute links into the
                        // data root are skipped, and lastPosition++ moves the search past this
                        // match.
                        if ("".equals(link) ||
                                link.startsWith("?") ||
                                link.startsWith("/" + serverDataRoot)) {
                            lastPosition++;
                            continue;
                        }

                        // A folder link such as sub/" loses both slash and quote, so folders
                        // appear in the result as plain names beside files.
                        if (link.endsWith("/\"")) {
                            link = link.substring(0, link.length() - 2);
                        } else if (link.endsWith("\"")) {
                            link = link.substring(0, link.length() - 1);
                        }
                        if (!"".equals(link)) {
                            // Only %20 is turned back into a space, undoing the escaping used when
                            // building URLs.
                            names.add(link.replace("%20", " "));
                        }

                        lastPosition++;
                    }
                }
            }
        }
        catch (IOException ex) {
            // I/O errors are printed but not added to errors, and yield an empty array just like a
            // missing folder.
            ex.printStackTrace();
            return new String[0];
        }
        return names.toArray(new String[0]);
    }
}
