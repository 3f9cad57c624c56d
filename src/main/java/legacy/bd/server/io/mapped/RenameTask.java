/*
 * Moves one file to a new path as a queued task using File.renameTo, whose behaviour across file
 * systems depends on the platform.
 */
package legacy.bd.server.io.mapped;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.net.Task;

public class RenameTask extends Task {
    private String from, to;

    RenameTask(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public boolean go() {
        File fromFile = new File(from);
        if (fromFile.exists()) {
            boolean success = fromFile.renameTo(new File(to));
            if (!success) {
                Logger.getLogger(this.getClass().getPackage().getName()).log(Level.SEVERE, null,
                        "rename "+fromFile+" failed");

            }
            return success;
        } else {
            // A missing source is a failure but is not logged.
            return false;
        }
    }
}
