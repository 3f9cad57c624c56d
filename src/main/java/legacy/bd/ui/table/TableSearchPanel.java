/*
 * Holds the searchable column names in columnsModel, the terms in termsField and the outcome in
 * resultLabel. The Select and Add buttons, and Enter in the terms field, all run search. search
 * splits the terms, finds the chosen column by name in the model, then walks every model row.
 * Matching rows get TRUE in column 0 and are selected in the table. With Select and no batch, the
 * other rows get FALSE. The table's selection is cleared first and changed within one adjusting
 * span.
 */
package legacy.bd.ui.table;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

/**
 * Search bar over a table whose column 0 holds the Boolean selection of each row. The user names
 * a column and types one or more terms (separated by commas, semicolons or white space); rows
 * whose value in that column has a term as one of its parts (ignoring case) are found. "Select"
 * makes them the selection, "Add" adds them to it; both highlight the rows found in the table.
 * When the model takes batches, the selection is changed as one batch.
 */
public class TableSearchPanel extends JPanel {
    /**
     * Runs of commas, semicolons and white space, so the text a, b;c gives the terms a, b and c.
     */
    private static final String SEPARATORS = "[,;\\s]+";

    private TableModel model;
    private JXTable table;
    private DefaultComboBoxModel columnsModel = new DefaultComboBoxModel();
    private JTextField termsField = new JTextField(30);
    private JLabel resultLabel = new JLabel();

    public TableSearchPanel(TableModel model, JXTable table, String[] columns) {
        this(model, table, columns, null);
    }

    public TableSearchPanel(TableModel model, JXTable table, String[] columns, String defaultColumn) {
        super(new FlowLayout(FlowLayout.LEFT));
        this.model = model;
        this.table = table;
        setColumns(columns, defaultColumn);
        add(new JLabel("Search"));
        add(new JComboBox(columnsModel));
        add(new JLabel("for"));
        add(termsField);
        add(new JButton(new AbstractAction("Select") {
            public void actionPerformed(ActionEvent e) {
                search(true);
            }
        }));
        add(new JButton(new AbstractAction("Add") {
            public void actionPerformed(ActionEvent e) {
                search(false);
            }
        }));
        add(resultLabel);
        termsField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                search(true);
            }
        });
    }

    /**
     * Sets the columns that can be searched, choosing defaultColumn (or the first) for now.
     */
    public void setColumns(String[] columns, String defaultColumn) {
        Object current = columnsModel.getSelectedItem();
        columnsModel.removeAllElements();
        for (String column : columns) {
            columnsModel.addElement(column);
        }
        // When neither the default nor the previous choice is among the new names, the combo model
        // keeps the first name added as the selection.
        if (defaultColumn != null && columnsModel.getIndexOf(defaultColumn) >= 0) {
            columnsModel.setSelectedItem(defaultColumn);
        } else if (current != null && columnsModel.getIndexOf(current) >= 0) {
            columnsModel.setSelectedItem(current);
        }
    }

    private void search(boolean newSelection) {
        Set<String> terms = new HashSet<String>();
        // Empty text splits into one empty string, which is dropped below, so it yields no terms
        // and the label is just cleared.
        for (String term : termsField.getText().trim().split(SEPARATORS)) {
            if (term.length() > 0) {
                terms.add(term.toLowerCase());
            }
        }
        // Looked up by name in the model, not the table, so the index is a model column index.
        int column = findColumn((String) columnsModel.getSelectedItem());
        if (terms.isEmpty() || column < 0) {
            resultLabel.setText("");
            return;
        }
        BatchUpdateableModel batch = model instanceof BatchUpdateableModel ? (BatchUpdateableModel) model : null;
        if (batch != null) {
            // With a batch, the model is told up front whether this replaces the selection, and
            // rows that do not match are not set to FALSE here.
            batch.startBatch(newSelection);
        }
        int found = 0;
        ListSelectionModel selection = table.getSelectionModel();
        selection.setValueIsAdjusting(true);
        selection.clearSelection();
        int firstViewRow = -1;
        for (int row = 0; row < model.getRowCount(); row++) {
            boolean matches = matches(model.getValueAt(row, column), terms);
            if (matches) {
                found++;
                // -1 when the table hides the row. Such a row is still counted and marked, just
                // not highlighted.
                int viewRow = table.convertRowIndexToView(row);
                if (viewRow >= 0) {
                    selection.addSelectionInterval(viewRow, viewRow);
                    // Rows are walked in model order, so the smallest view row is kept to scroll
                    // to the topmost hit.
                    if (firstViewRow < 0 || viewRow < firstViewRow) {
                        firstViewRow = viewRow;
                    }
                }
            }
            if (matches) {
                model.setValueAt(Boolean.TRUE, row, 0);
            } else if (newSelection && batch == null) {
                model.setValueAt(Boolean.FALSE, row, 0);
            }
        }
        selection.setValueIsAdjusting(false);
        if (batch != null) {
            batch.completeBatch();
        }
        if (firstViewRow >= 0) {
            table.scrollRowToVisible(firstViewRow);
        }
        resultLabel.setText(found == 1 ? "1 row found" : found + " rows found");
    }

    private static boolean matches(Object value, Set<String> terms) {
        if (value == null) {
            return false;
        }
        // Example: an array of A and B prints as [A, B], which splits into an empty part, a and b.
        // The empty part never matches, since terms are never empty.
        String text = value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value.toString();
        // Whole parts are compared, so the term ab does not find abc.
        for (String part : text.toLowerCase().split("[,;\\s/\\[\\]|]+")) {
            if (terms.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private int findColumn(String name) {
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (name.equals(model.getColumnName(i))) {
                return i;
            }
        }
        return -1;
    }
}
