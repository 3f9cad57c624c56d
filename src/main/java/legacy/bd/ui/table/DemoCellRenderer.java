package legacy.bd.ui.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for columns whose values a demo version does not show: every cell reads "Demo".
 */
public class DemoCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
        // The cell's own value is never shown.
        Component c = super.getTableCellRendererComponent(table, "Demo", isSelected, hasFocus, row, column);
        // Selected cells keep the selection colours; only unselected ones turn gray.
        if (!isSelected) {
            c.setForeground(Color.GRAY);
        }
        setToolTipText("Not available in the demo version");
        return c;
    }
}
