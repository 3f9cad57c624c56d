package legacy.bd.ui.table;

import java.awt.event.ActionEvent;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

/**
 * Asks for a column and a text, then shows only the rows whose value in that column contains the
 * text (ignoring case); an empty text shows all rows again. canceled tells whether the user
 * dismissed the question.
 */
public class FilterTableAction extends AbstractAction {
    private JXTable table;
    /**
     * Kept across runs, so the dialog opens with the text entered last time.
     */
    private JTextField valueField = new JTextField(20);
    protected boolean canceled;

    public FilterTableAction(String name, JXTable table) {
        super(name);
        this.table = table;
    }

    /**
     * The names of the columns that can be filtered on; all columns of the table's model.
     */
    public String[] getColumns() {
        TableModel model = table.getModel();
        String[] names = new String[model.getColumnCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = model.getColumnName(i);
        }
        return names;
    }

    public void actionPerformed(ActionEvent evt) {
        JComboBox columnBox = new JComboBox(getColumns());
        JPanel panel = new JPanel(new MigLayout());
        panel.add(new JLabel("Column"));
        panel.add(columnBox, "growx, wrap");
        panel.add(new JLabel("Contains"));
        panel.add(valueField, "growx, wrap");
        panel.add(new JLabel("Leave the text empty to show all rows."), "span");
        int answer = JOptionPane.showConfirmDialog(table.getTopLevelAncestor(), panel,
            (String) getValue(NAME), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Closing the dialog also counts as canceled, and the table's filter is then left as it
        // was.
        canceled = answer != JOptionPane.OK_OPTION;
        if (canceled) {
            return;
        }
        // Trimmed, so text made only of blanks shows all rows again.
        String text = valueField.getText().trim();
        // Found by name. If two columns share a name, the first one is used.
        int column = findColumn((String) columnBox.getSelectedItem());
        // A table sorted by its TableSorter has a row sorter of its own only while filtered.
        if (text.length() == 0 || column < 0) {
            table.setAutoCreateRowSorter(false);
            table.setRowSorter(null);
        } else {
            // Turning auto-creation on installs a fresh row sorter, which the filter below is set
            // on.
            table.setAutoCreateRowSorter(true);
            // Pattern.quote makes regex characters match literally and (?i) ignores case. The
            // filter matches anywhere in the value, so "a.b" finds "xA.By" but not "axb".
            table.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(text), column));
        }
    }

    private int findColumn(String name) {
        TableModel model = table.getModel();
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (model.getColumnName(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
