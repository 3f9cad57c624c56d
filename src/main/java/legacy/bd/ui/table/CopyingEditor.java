package legacy.bd.ui.table;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Cell editor that shows the text of the cell in a read-only field, so it can be selected and
 * copied; the value itself is never changed.
 */
public class CopyingEditor extends DefaultCellEditor {
    private Object value;

    public CopyingEditor() {
        // The field is made read-only, so text can be selected and copied but not typed.
        super(new JTextField());
        ((JTextField) getComponent()).setEditable(false);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
        int row, int column) {
        this.value = value;
        JTextField field = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
        // Selects everything so that a single copy takes the whole cell.
        field.selectAll();
        return field;
    }

    @Override
    public Object getCellEditorValue() {
        // Returns the value the edit started with, so ending the edit writes back what was already
        // there.
        return value;
    }
}
