/*
 * Installs itself as the header's default renderer, wrapping the one it replaces, and as the
 * model's sort listener. It also adds a click handler to the header. A left click maps the column
 * to its model index, picks the next direction in the cycle and asks the model to sort. It then
 * records the direction the model returns. Rendering reads the recorded column and direction to
 * put a sort icon on that column's label.
 */
package legacy.bd.ui.table;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer for a Sortable model: a click on a column header asks the model to sort by it,
 * cycling ascending, descending and unsorted, and the header shows the order in force.
 */
public class SortableHeaderRenderer implements TableCellRenderer, Sortable.SortListener {
    private JTableHeader header;
    private Sortable model;
    private TableCellRenderer renderer;
    /**
     * Model index of the sorted column, or -1 when no column is sorted.
     */
    private int sortedColumn = -1;
    private int direction;

    public SortableHeaderRenderer(JTableHeader header, Sortable model) {
        this.header = header;
        this.model = model;
        this.renderer = header.getDefaultRenderer();
        header.setDefaultRenderer(this);
        model.setSortListener(this);
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                int viewColumn = SortableHeaderRenderer.this.header.columnAtPoint(e.getPoint());
                if (viewColumn == -1) {
                    return;
                }
                int column = SortableHeaderRenderer.this.header.getColumnModel()
                    .getColumn(viewColumn).getModelIndex();
                // Example: a click on the column sorted ascending gives current 1 and next -1. A
                // click on any other column starts at ascending.
                int current = column == sortedColumn ? direction : 0;
                int next = current == 0 ? 1 : current == 1 ? -1 : 0;
                // The direction the model returns is recorded, not the one requested.
                setOrder(column, SortableHeaderRenderer.this.model.sort(column, next));
                JTable table = SortableHeaderRenderer.this.header.getTable();
                if (table != null) {
                    table.revalidate();
                    table.repaint();
                }
            }
        });
    }

    public void setOrder(int column, int direction) {
        // Direction 0 clears the column, so no header gets an icon.
        this.sortedColumn = direction == 0 ? -1 : column;
        this.direction = direction;
        header.repaint();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
        Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus,
            row, column);
        if (c instanceof JLabel) {
            JLabel label = (JLabel) c;
            int modelColumn = table == null ? column : table.convertColumnIndexToModel(column);
            // Puts the text to the left of the icon.
            label.setHorizontalTextPosition(JLabel.LEFT);
            if (modelColumn == sortedColumn) {
                label.setIcon(UIManager.getIcon(direction == 1 ? "Table.ascendingSortIcon"
                    : "Table.descendingSortIcon"));
            } else {
                // The wrapped renderer may hand back the same label for every header, so an icon
                // left from another column must be cleared.
                label.setIcon(null);
            }
        }
        return c;
    }
}
