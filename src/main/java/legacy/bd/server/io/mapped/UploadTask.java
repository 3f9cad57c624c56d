/*
 * Copies a local file to a storage path in 8 KB blocks, creating the destination's parent
 * directories first. go returns true only after every byte is written and the output is closed.
 */
package legacy.bd.server.io.mapped;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.net.Task;

public class UploadTask extends Task {
    private static int BLOCK_SIZE = 1024*8;
    private String to;
    private File from;
    
    boolean succes;

    UploadTask(String to, File from) {
        this.from = from;
        this.to = to;
    }

    public boolean go() {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        
        try {
            
            fis = new FileInputStream(from);
            File toFile = new File(to);
            if (!toFile.getParentFile().exists()) {
                boolean success = toFile.getParentFile().mkdirs();
                if (!success) {
                    // The input stream is already open here, and the finally block still closes
                    // it.
                    return false;
                }
            }
            
            fos = new FileOutputStream(toFile);
            byte buffer[] = new byte[BLOCK_SIZE];
            int cnt = 0;
            // read returns -1 at end of stream, ending the loop.
            while ((cnt = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, cnt);
            }
            fos.close();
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
                // This return in finally overrides a true from the try, so a failed close of the
                // input reports failure.
                return false;
            }
        }
    }

    private void log(Exception ex) {
        Logger.getLogger(this.getClass().getPackage().getName()).log(Level.SEVERE, null, ex);
    }
}
