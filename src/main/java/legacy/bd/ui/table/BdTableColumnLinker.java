package legacy.bd.ui.table;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Makes the cells of one model column of a table work as links: the hand cursor shows over them,
 * and a click on one calls rowClicked with the view row.
 */
public abstract class BdTableColumnLinker {
    private JTable table;
    private int column;

    public BdTableColumnLinker(JTable table, int column) {
        this.table = table;
        this.column = column;
        MouseAdapter listener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = linkRowAt(e);
                if (row >= 0) {
                    rowClicked(row, e);
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // A null cursor makes the table take its parent's cursor again.
                BdTableColumnLinker.this.table.setCursor(linkRowAt(e) >= 0
                    ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
            }
        };
        // One adapter serves both clicks and motion.
        table.addMouseListener(listener);
        table.addMouseMotionListener(listener);
    }

    private int linkRowAt(MouseEvent e) {
        int viewColumn = table.columnAtPoint(e.getPoint());
        int row = table.rowAtPoint(e.getPoint());
        // column is a model index, so the test still holds when columns are reordered. A point
        // outside every cell gives -1.
        if (viewColumn < 0 || row < 0 || table.convertColumnIndexToModel(viewColumn) != column) {
            return -1;
        }
        // This is a view row; a sorted table needs convertRowIndexToModel before it is used on the
        // model.
        return row;
    }

    /**
     * Called for a click on a link cell, with its view row.
     */
    protected abstract void rowClicked(int row, MouseEvent evt);
}
