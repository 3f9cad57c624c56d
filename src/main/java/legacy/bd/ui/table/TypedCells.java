/*
 * Supplies a table cell renderer and editor that choose their widget from the runtime class of
 * each cell value. When the model is a ParamValuesTableModel with restricted values for a cell,
 * both show a combo box. Otherwise Booleans get a check box, and Files show their name and open
 * FileUtil.specifyFile when edited. Other values use a text field, right-aligned for Double and
 * Integer. The renderer reuses one combo box and one check box for every cell, while the editor
 * builds a new widget per edit and records which one is live so getCellEditorValue can read it
 * back.
 */
package legacy.bd.ui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import legacy.bd.ui.FileUtil;

public class TypedCells {

    /**
     * The same component paints every cell; doublesFormat, when non-null, is a String.format
     * pattern applied to Double values.
     */
    private static class ValueCellRenderer extends DefaultTableCellRenderer {
        String doublesFormat;

        public ValueCellRenderer() {
        }

        private ValueCellRenderer(String doublesFormat) {
            this.doublesFormat = doublesFormat;
        }

        /**
         * Runs after the table colours are set, so an editable cell's white background and grey
         * one-pixel border override them; read-only cells drop any border and cursor left over
         * from an editable cell painted earlier by this shared renderer.
         */
        void setupTextField(JTable table, int row, int column) {
            if (table.isCellEditable(row, column)) {
                setBackground(Color.white);
                setBorder(BorderFactory.createLineBorder(new Color(0.6f, 0.6f, 0.6f), 1));
                setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            } else {
                setCursor(null);
                setBorder(null);
            }
        }

        /**
         * Shared by every restricted-value cell: the model is emptied and refilled from
         * getRestrictedValues on each call, so the combo box only reflects the cell being painted.
         */
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
        JComboBox comboBox = new JComboBox(comboBoxModel);
        JCheckBox chkbx = new JCheckBox();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            isSelected = false;
            setHorizontalAlignment(SwingConstants.LEFT);
            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } else {
                setBackground(table.getBackground());
                setForeground(table.getForeground());
            }
            // A null value is shown as N/A and never reaches the type checks below, which need
            // value.getClass().
            if (value == null) {
                this.setText("N/A");
            } else {
                TableModel tm = table.getModel();
                if (tm instanceof ParamValuesTableModel) {
                    ParamValuesTableModel ptm = (ParamValuesTableModel)tm;
                    Object[] values = ptm.getRestrictedValues(row, column);
                    if (values != null) {
                        comboBoxModel.removeAllElements();
                        for (Object obj : values) {
                            comboBoxModel.addElement(obj);
                        }
                        // In view mode the combo box is disabled so it paints greyed out.
                        comboBox.setSelectedItem(value);
                        comboBox.setBackground(getBackground());
                        comboBox.setFont(getFont());
                        comboBox.setForeground(getForeground());
                        comboBox.setOpaque(true);
                        comboBox.setEnabled(!ptm.isViewMode());
                        return comboBox;
                    }
                }
                Class actType = value.getClass();
                // Classes are compared exactly, so subclasses fall through to the final branch and
                // show toString(). With a format such as %.2f, 3.14159 becomes 3.14, and Locale.US
                // keeps the decimal separator a dot.
                if (actType.equals(Double.class)) {
                    setHorizontalAlignment(SwingConstants.RIGHT);
                    if (doublesFormat != null) {
                        value = String.format(Locale.US, doublesFormat, value);
                    }
                    setupTextField(table, row, column);
                } else if (actType.equals(Integer.class)) {
                    setHorizontalAlignment(SwingConstants.RIGHT);
                    setupTextField(table, row, column);
                } else if (actType.equals(Boolean.class)) {
                    boolean enable = true;
                    if (tm instanceof ParamValuesTableModel) {
                        ParamValuesTableModel ptm = (ParamValuesTableModel)tm;
                        enable = !ptm.isViewMode();
                    }
                    chkbx.setBackground(table.getBackground());
                    chkbx.setSelected((Boolean)value);
                    chkbx.setEnabled(enable);
                    return chkbx;
                } else if (actType.equals(File.class)) {
                    // Only the file name is shown and the method returns at once, so File cells
                    // get no tooltip and skip setupTextField.
                    setText(((File)value).getName());
                    return this;
                } else {
                    setupTextField(table, row, column);
                }
                // Text and tooltip carry the same string, so a value cut off by a narrow column
                // can still be read on hover.
                String valString = value.toString();
                setText(valString);
                setToolTipText(valString);
            }
            return this;
        }
    }

    public static TableCellRenderer createRenderer() {
        return new ValueCellRenderer();
    }

    public static TableCellRenderer createRenderer(String doubleFormat) {
        return new ValueCellRenderer(doubleFormat);
    }


    /**
     * file, textField, checkBox and comboBox record which widget the current edit uses.
     * getCellEditorValue checks them in that order, so each branch of getTableCellEditorComponent
     * clears the fields ahead of its own.
     */
    private static class ValueCellEditor extends DefaultCellEditor {

        private JTextField textField;
        private JCheckBox checkBox;
        private JComboBox comboBox;
        private File file;
        TableCellEditor builtin;
        private boolean flAdded;

        public ValueCellEditor(TableCellEditor builtin, JTextField tf) {
            super(tf);
            // Editing starts on a single click instead of the two clicks DefaultCellEditor uses
            // for a text field.
            setClickCountToStart(1);
            this.builtin = builtin;
        }

        @Override
        public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, int row, int column) {
            TableModel tm = table.getModel();
            // Cleared on every edit because getCellEditorValue checks file first, so a file from
            // an earlier edit would otherwise leak into this one.
            file = null;
            Object[] values = null;
            if (tm instanceof ParamValuesTableModel) {
                values = ((ParamValuesTableModel)tm).getRestrictedValues(row, column);
            }
            if (values != null) {
                // a text field left over from an earlier edit must not shadow this value
                textField = null;
                checkBox = null;
                // A new combo box is built for each edit, and its selection is set before the
                // listener is attached so that setting it does not end the edit at once. Any later
                // item event, such as picking an entry, makes the table stop editing and read the
                // choice through getCellEditorValue.
                comboBox = new JComboBox(values);
                comboBox.setSelectedItem(value);
                comboBox.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent ie) {
                        table.editingStopped(new ChangeEvent(table));
                    }
                });
                return comboBox;
            }
            // Outside restricted values, value must be non-null, since its class picks the widget.
            Class type = value.getClass();
            if (type.equals(Boolean.class)) {
                textField = null;
                checkBox = new JCheckBox();
                checkBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                checkBox.setSelected((Boolean)value);
                return checkBox;
            }
            // builtin must return a JTextField. It is given the string form of the value, so text
            // edits always come back as String and the model must convert them.
            textField = (JTextField)builtin.getTableCellEditorComponent(table, value.toString(), isSelected, row, column);
            // flAdded keeps repeated edits from attaching the same listeners again when builtin
            // hands back the same field; the listeners end the edit on Enter or on focus loss.
            if (!flAdded) {
                textField.addFocusListener(new FocusAdapter() {

                    public void focusLost(FocusEvent e) {
                        // While a File edit is open, focus loss must not end it, since the new
                        // file is chosen later through FileUtil.specifyFile.
                        if (file == null) {
                            stopCellEditing();
                        }
                    }
                });
                textField.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        stopCellEditing();
                    }
                });
                flAdded = true;
            }
            // Deferred until the table has installed the returned component. The null check covers
            // a later edit that has switched to a check box or combo box before this runs.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (textField != null) {
                        textField.requestFocus();
                        textField.selectAll();
                    }
                }
            });

            if (type.equals(Double.class) || type.equals(Integer.class)) {
                textField.setHorizontalAlignment(SwingConstants.RIGHT);
            } else {
                textField.setHorizontalAlignment(SwingConstants.LEFT);
            }

            // isAssignableFrom also accepts File subclasses. The field shows the old value
            // read-only while FileUtil.specifyFile runs on a later event. A non-null result stops
            // the edit and is returned by getCellEditorValue; null cancels it and the cell keeps
            // its value.
            if (File.class.isAssignableFrom(type)) {
                file = (File)value;
                textField.setEditable(false);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        File newFile = FileUtil.specifyFile(table, file);
                        if (newFile != null) {
                            file = newFile;
                            fireEditingStopped();
                        } else {
                            fireEditingCanceled();
                        }
                    }
                });
            } else {
                textField.setText(value.toString());
                textField.setEditable(true);
            }
            return textField;
        }

        /**
         * file is checked first, so a chosen File wins over the text field that displayed it.
         * file, checkBox and comboBox are cleared once read, and if none of the four is set the
         * call throws IllegalStateException.
         */
        public Object getCellEditorValue() {
            if (file != null) {
                File result = file;
                file = null;
                return result;
            } else if (textField != null) {
                return textField.getText();
            } else if (checkBox != null) {
                Boolean val = checkBox.isSelected();
                checkBox = null;
                return val;
            } else if (comboBox != null) {
                Object obj = comboBox.getSelectedItem();
                comboBox = null;
                return obj;
            }
            throw new IllegalStateException();
        }

    }

    private static class FocusLossFinisher extends FocusAdapter {

        JTable theTable;
        int row;
        int column;

        public FocusLossFinisher(JTable table, int row, int column) {
            theTable = table;
            this.row = row;
            this.column = column;
        }

        @Override
        public void focusLost(FocusEvent e) {
            theTable.getCellEditor(row, column).stopCellEditing();
        }

    }

    /**
     * The new JTextField only satisfies DefaultCellEditor's constructor; the text fields actually
     * shown come from builtin.
     */
    public static TableCellEditor createEditor(TableCellEditor builtin) {
        return new ValueCellEditor(builtin, new JTextField());
    }

}
