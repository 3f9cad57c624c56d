/*
 * Copies a stored file to a local destination in 8 KB blocks. If a sibling file with the
 * "-metadata" suffix exists, it loads that through HierarchicalSettings so getMetadata can hand it
 * back after go has run.
 */
package legacy.bd.server.io.mapped;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.io.HierarchicalSettings;
import legacy.bd.net.Task;
import legacy.bd.util.Maps;

public class DownloadTask extends Task {
    private static int BLOCK_SIZE = 1024*8;
    private String from;
    private File to;
    private Map<String, Object> metadata;
    
    boolean succes;

    DownloadTask(String from, File to) {
        this.from = from;
        this.to = to;
    }

    public boolean go() {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(new File(from));
            fos = new FileOutputStream(to);
            byte buffer[] = new byte[BLOCK_SIZE];
            int cnt = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((cnt = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, cnt);
            }
            fos.close();

            File mdFile = new File(from + "-metadata");
            if (mdFile.exists()) {
                //read from metadata file if it exists
                Map<String, Object> vmap = HierarchicalSettings.loadFile(mdFile);
                metadata = Maps.plainMap(vmap);
            }
            return true;
        } catch (FileNotFoundException fnf) {
            log(fnf);
            return false;
        } catch (IOException ioe) {
            log(ioe);
            return false;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ioe) {
                log(ioe);
                // A return in finally overrides the try's result, so a failed close of the source
                // reports false even after a complete copy.
                return false;
            }
        }
    }

    /**
     * Stays null if go has not run, the copy failed, or no metadata file exists.
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    private void log(Exception ex) {
        Logger.getLogger(this.getClass().getPackage().getName()).log(Level.SEVERE, null, ex);
    }
}
