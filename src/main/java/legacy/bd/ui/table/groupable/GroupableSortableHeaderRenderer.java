/*
 * Draws the header of a table backed by a MulticompareSortable and turns left clicks on it into
 * sort requests. The constructor takes over the header's default renderer, keeping the old one to
 * draw the base cell, and adds a mouse listener. When the table is a GroupableTable whose column
 * state has field headers, the cell becomes a panel with the title above and one label per field
 * below. Both the labels and the click hit-test split the column with fieldBounds. Directions come
 * from the model's SortingState, which gives the next direction and, with Ctrl, whether a key may
 * be added.
 */
package legacy.bd.ui.table.groupable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer of a GroupableTable. A column of MultifieldValue cells shows one header part
 * per field, laid out by the column's GroupUIState; clicking a part sorts by that field, other
 * columns sort by their whole value. A plain click sorts by that key alone, with Ctrl held the key
 * is added to the keys already sorted by.
 */
public class GroupableSortableHeaderRenderer implements TableCellRenderer {
    private JTableHeader header;
    private MulticompareSortable model;
    private TableCellRenderer renderer;

    public GroupableSortableHeaderRenderer(JTableHeader header, MulticompareSortable model) {
        this.header = header;
        this.model = model;
        // The previous renderer is kept before this one replaces it, so each cell is first drawn
        // as before and then decorated.
        this.renderer = header.getDefaultRenderer();
        header.setDefaultRenderer(this);
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    headerClicked(e);
                }
            }
        });
    }

    private void headerClicked(MouseEvent e) {
        int viewColumn = header.columnAtPoint(e.getPoint());
        if (viewColumn == -1) {
            return;
        }
        int column = header.getColumnModel().getColumn(viewColumn).getModelIndex();
        // Field -1 means the whole column value; it is used when the column has no GroupUIState.
        int field = -1;
        // The first-click direction depends on whether the column name is among the model's
        // descending columns; a field's own initDesc entry overrides it.
        boolean initDesc = model.getDescendingColumns().contains(model.getColumnName(column));
        MultifieldValue.GroupUIState uiState = uiState(viewColumn);
        if (uiState != null) {
            int x = e.getX() - header.getHeaderRect(viewColumn).x;
            int[] bounds = fieldBounds(uiState.widths, header.getColumnModel().getColumn(viewColumn).getWidth());
            // Clicks past every inner bound fall on the last field. Example: bounds {0, 30, 80,
            // 130} and x = 95 fail x < 30 and x < 80 but pass x < 130, giving field 2.
            field = bounds.length - 2;
            for (int i = 0; i < bounds.length - 1; i++) {
                if (x < bounds[i + 1]) {
                    field = i;
                    break;
                }
            }
            if (uiState.initDesc != null && field < uiState.initDesc.length) {
                initDesc = uiState.initDesc[field];
            }
        }
        SortingState state = model.getSortingState();
        int direction = state.nextState(state.getSortingDirection(column, field), initDesc);
        if (e.isControlDown()) {
            // With Ctrl the state decides whether this key may join the existing keys; if it may
            // not, the look and feel gives error feedback and the sorting is left unchanged.
            if (!state.canSort(column, direction, field)) {
                UIManager.getLookAndFeel().provideErrorFeedback(header);
                return;
            }
            model.sort(column, direction, field);
        } else {
            model.resort(column, direction, field);
        }
        // The data-changed event makes the table redraw every row, and the repaint updates the
        // header arrows.
        model.fireTableDataChanged();
        header.repaint();
    }

    private MultifieldValue.GroupUIState uiState(int viewColumn) {
        JTable table = header.getTable();
        if (table instanceof GroupableTable) {
            return ((GroupableTable) table).getUIState(viewColumn);
        }
        return null;
    }

    /**
     * The x offsets where the fields start, and the total width last. Widths above 1 are pixels,
     * the others fractions of the width the pixel widths leave.
     */
    private static int[] fieldBounds(float[] widths, int totalWidth) {
        // Example: widths {30, 0.5, 0.5} in a 130-pixel column give fixed 30, fractions 1 and rest
        // 100, so bounds {0, 30, 80, 130}. A width of exactly 1 counts as a fraction, and when the
        // pixel widths exceed the total, rest is 0 and the fraction fields get no width.
        float fixed = 0;
        float fractions = 0;
        for (float w : widths) {
            if (w > 1) {
                fixed += w;
            } else {
                fractions += w;
            }
        }
        float rest = Math.max(0, totalWidth - fixed);
        int[] bounds = new int[widths.length + 1];
        float x = 0;
        for (int i = 0; i < widths.length; i++) {
            bounds[i] = Math.round(x);
            x += widths[i] > 1 ? widths[i] : (fractions > 0 ? rest * widths[i] / fractions : 0);
        }
        // The last bound is set to the total width rather than the summed x, so rounding leaves no
        // gap at the right edge.
        bounds[widths.length] = totalWidth;
        return bounds;
    }

    private static Icon arrow(int direction) {
        // Direction 0 is unsorted, 1 ascending, and any other value gets the descending icon.
        if (direction == 0) {
            return null;
        }
        return UIManager.getIcon(direction == 1 ? "Table.ascendingSortIcon" : "Table.descendingSortIcon");
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
        Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Without a table there is no column model to map the view column, so the base cell is
        // returned unchanged.
        if (table == null) {
            return c;
        }
        int modelColumn = table.convertColumnIndexToModel(column);
        SortingState state = model.getSortingState();
        // The UI state is looked up by view column, while sorting directions are read by model
        // column.
        MultifieldValue.GroupUIState uiState = uiState(column);
        if (uiState == null || uiState.headers == null) {
            if (c instanceof JLabel) {
                ((JLabel) c).setHorizontalTextPosition(SwingConstants.LEFT);
                ((JLabel) c).setIcon(arrow(state.getSortingDirection(modelColumn, -1)));
            }
            return c;
        }
        // The column name above, one part per field below.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        if (c instanceof JComponent) {
            // The base cell's border is reused so a split header keeps the frame of a plain one.
            panel.setBorder(((JComponent) c).getBorder());
        }
        JLabel title = new JLabel(value == null ? "" : value.toString(), SwingConstants.CENTER);
        title.setFont(c.getFont());
        panel.add(title, BorderLayout.NORTH);
        JPanel fields = new JPanel(new GridBagLayout());
        fields.setOpaque(false);
        int[] bounds = fieldBounds(uiState.widths, table.getColumnModel().getColumn(column).getWidth());
        for (int i = 0; i < uiState.headers.length; i++) {
            JLabel label = new JLabel(uiState.headers[i], arrow(state.getSortingDirection(modelColumn, i)),
                SwingConstants.CENTER);
            label.setHorizontalTextPosition(SwingConstants.LEFT);
            label.setFont(c.getFont());
            if (uiState.headerTooltips != null && i < uiState.headerTooltips.length) {
                label.setToolTipText(uiState.headerTooltips[i]);
            }
            if (uiState.colors != null && i < uiState.colors.length && uiState.colors[i] != null) {
                label.setOpaque(true);
                label.setBackground(uiState.colors[i]);
            }
            if (i > 0) {
                label.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.GRAY));
            }
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = i;
            gc.fill = GridBagConstraints.BOTH;
            // Each label is weighted and sized by its pixel span from fieldBounds, at least 1, so
            // the grid divides the column in the same proportions the click handling uses.
            gc.weightx = Math.max(1, bounds[i + 1] - bounds[i]);
            label.setPreferredSize(new java.awt.Dimension(Math.max(1, bounds[i + 1] - bounds[i]),
                label.getPreferredSize().height));
            fields.add(label, gc);
        }
        panel.add(fields, BorderLayout.CENTER);
        return panel;
    }
}
