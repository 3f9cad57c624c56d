package legacy.bd.ui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a String[] cell as its first few elements, comma-separated and followed by "..." when
 * there are more; the tool tip lists all of them.
 */
public class ArrayRenderer extends DefaultTableCellRenderer {
    private int shown;

    /**
     * @param shown how many elements the cell shows
     */
    public ArrayRenderer(int shown) {
        this.shown = shown;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
        String text = "";
        String tip = null;
        // Any object array is handled. Elements are appended as text, so a null element shows as
        // "null".
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            StringBuilder sb = new StringBuilder();
            StringBuilder all = new StringBuilder("<html>");
            for (int i = 0; i < values.length; i++) {
                if (i < shown) {
                    sb.append(i > 0 ? ", " : "").append(values[i]);
                }
                // The tip lists every element, one per line, as HTML.
                all.append(i > 0 ? "<br>" : "").append(values[i]);
            }
            if (values.length > shown) {
                sb.append(", ...");
            }
            text = sb.toString();
            // An empty array gives an empty cell and no tip.
            tip = values.length == 0 ? null : all.append("</html>").toString();
        } else if (value != null) {
            text = value.toString();
        }
        Component c = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        // Set on every call because the renderer is reused: a null tip clears one left from an
        // earlier cell.
        setToolTipText(tip);
        return c;
    }
}
