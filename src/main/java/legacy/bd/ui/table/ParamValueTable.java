package legacy.bd.ui.table;

import javax.swing.JTable;

/**
 * Table of parameters: each value is drawn and edited by the kind of its cell (check box, choice,
 * number, text or file).
 */
public class ParamValueTable extends JTable {

    public ParamValueTable(ParamValuesTableModel model) {
        super(model);
        setDefaultRenderer(Object.class, TypedCells.createRenderer());
        // The default editor must be read before setDefaultEditor replaces it; it is then handed
        // to TypedCells.
        setDefaultEditor(Object.class, TypedCells.createEditor(getDefaultEditor(Object.class)));
        // A key typed on a cell passes focus to the cell's editor.
        setSurrendersFocusOnKeystroke(true);
        // At least 22 pixels, and never lower than the look and feel's own row height.
        setRowHeight(Math.max(getRowHeight(), 22));
    }
}
