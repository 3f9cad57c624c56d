/*
 * Writes the table's contents to a tab-delimited text file: the action asks FileUtil for a .txt
 * save file under the table's top-level window, stops if none comes back, then passes the file and
 * table to TabDelimitedTableWriter.
 */
package legacy.bd.ui.table;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;

import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;

import org.jdesktop.swingx.JXTable;

/**
 * Saves what the table shows to a tab-delimited text file the user picks.
 */
public class ExportTableTxtAction extends AbstractAction {
    private JXTable table;

    public ExportTableTxtAction(JXTable table) {
        super("Export TXT");
        this.table = table;
    }

    public void actionPerformed(ActionEvent e) {
        File file = FileUtil.checkSaveFile(table.getTopLevelAncestor(), ".txt", FileUtil.TEXT_FILE_FILTER);
        if (file == null) {
            return;
        }
        try {
            new TabDelimitedTableWriter().write(file, table);
        } catch (IOException ex) {
            // actionPerformed cannot declare IOException, so a write failure is passed on wrapped
            // in the unchecked CompletionException.
            throw new CompletionException(ex);
        }
    }
}
