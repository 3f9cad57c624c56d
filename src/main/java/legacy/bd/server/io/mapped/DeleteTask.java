/*
 * Deletes one file as a queued task, reporting success only when the file existed and was removed.
 */
package legacy.bd.server.io.mapped;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.net.Task;

public class DeleteTask extends Task {
    String toDelete;

    DeleteTask(String path) {
        this.toDelete = path;
    }

    public boolean go() {
        File del = new File(toDelete);
        if (del.exists()) {
            boolean ok = del.delete();
            if (!ok) {
                Logger.getLogger(this.getClass().getPackage().getName()).log(Level.SEVERE, null,
                        "delete "+del+" failed");
                
            }
            return ok;
        } else {
            // A missing file counts as failure but is not logged.
            return false;
        }
    }
}
