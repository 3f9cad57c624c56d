package legacy.bd.ui.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The parameters of a processing step or operation, in the order added, as a two column table
 * (name, value) that edits the values unless it is in view mode.
 */
public class ParamValues extends AbstractTableModel implements ParamValuesTableModel, Cloneable {
    private static final String[] COLUMNS = { "Parameter", "Value" };

    /**
     * The order of addition is the row order of the table.
     */
    private ArrayList<ParamValue> values = new ArrayList<ParamValue>();
    private boolean viewMode;

    public ParamValues() {
    }

    // Definition

    public ParamValue addParamValue(String name, Object value) {
        return addParamValue(name, name, value, null);
    }

    /**
     * Adds the parameter, typed by its value; a parameter of the same name is replaced in place.
     */
    public ParamValue addParamValue(String name, String displayName, Object value, String groupName) {
        // The type is taken from the value's class, so value must not be null. A value of 5 makes
        // an Integer parameter, and "5.5" is later refused.
        return add(new ParamValue(name, displayName, value.getClass(), value, groupName));
    }

    /**
     * Adds a parameter of the given type that has no value yet.
     */
    public void addParam(String name, Class type) {
        // With no value to take it from, the type must be given.
        add(new ParamValue(name, name, type, null, null));
    }

    /**
     * Adds a parameter that takes only one of the given values.
     */
    public void addRestrictedParam(String name, String[] allowed, String value) {
        // The value is not checked against allowed here, because the constructor bypasses
        // setValue.
        ParamValue pv = new ParamValue(name, name, String.class, value, null);
        pv.setRestrictedValues(allowed);
        add(pv);
    }

    private ParamValue add(ParamValue pv) {
        int index = indexOf(pv.getName());
        if (index >= 0) {
            // Replacing keeps the row position. The old parameter's value, interval and marks are
            // dropped.
            values.set(index, pv);
        } else {
            values.add(pv);
        }
        return pv;
    }

    public void removeParam(String name) {
        int index = indexOf(name);
        if (index >= 0) {
            values.remove(index);
        }
    }

    private int indexOf(String name) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    // Access

    public boolean paramExists(String name) {
        return indexOf(name) >= 0;
    }

    /**
     * @throws IllegalArgumentException when there is no such parameter
     */
    public ParamValue getByName(String name) {
        int index = indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("No parameter " + name);
        }
        return values.get(index);
    }

    public int getPVCount() {
        return values.size();
    }

    public ParamValue getAt(int index) {
        return values.get(index);
    }

    public String[] getParamNames() {
        String[] names = new String[values.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = values.get(i).getName();
        }
        return names;
    }

    public Object getValue(String name) {
        // Unlike getByName, a missing parameter gives null instead of throwing.
        if (!paramExists(name)) return null;
        return getByName(name).getValue();
    }

    /**
     * Sets the value, text being converted to the parameter's type.
     */
    public void setValue(String name, Object value) {
        getByName(name).setValue(value);
    }

    public String getStringValue(String name) {
        Object value = getValue(name);
        return value == null ? null : value.toString();
    }

    public boolean getBooleanValue(String name) {
        // A missing or unset parameter makes the unboxing throw NullPointerException.
        return (Boolean) getValue(name);
    }

    public int getIntValue(String name) {
        // Any Number is accepted and truncated, so a Double of 2.7 gives 2.
        return ((Number) getValue(name)).intValue();
    }

    public double getDoubleValue(String name) {
        return ((Number) getValue(name)).doubleValue();
    }

    public Class getTypeOf(String name) {
        return getByName(name).getType();
    }

    public Boolean isSelected(String name) {
        return getByName(name).isSelected();
    }

    public Object[] getRestirctedValues(String name) {
        return getByName(name).getRestrictedValues();
    }

    /**
     * Empties every value; the parameters stay.
     */
    public void clearValues() {
        for (ParamValue pv : values) {
            // Null passes every check, so this never throws. It also marks every parameter
            // changed.
            pv.setValue(null);
        }
        fireTableDataChanged();
    }

    /**
     * Marks every parameter unchanged, so that getUnchangedParamNames later lists those not set
     * since.
     */
    public void clearChangeStates() {
        for (ParamValue pv : values) {
            // No table event is fired; only the change marks differ.
            pv.setChanged(false);
        }
    }

    public String[] getUnchangedParamNames() {
        List<String> names = new ArrayList<String>();
        for (ParamValue pv : values) {
            if (!pv.isChanged()) {
                names.add(pv.getName());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    // Table

    public boolean isViewMode() {
        return viewMode;
    }

    public void setViewMode(boolean viewMode) {
        this.viewMode = viewMode;
    }

    public int getRowCount() {
        return values.size();
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    public Object getValueAt(int row, int column) {
        ParamValue pv = values.get(row);
        return column == 0 ? pv.getDisplayName() : pv.getValue();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // The name column is never editable, and in view mode neither is the value.
        return column == 1 && !viewMode;
    }

    /**
     * Input that does not fit the parameter is refused with a beep and leaves the value as it was.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        // Writes to the name column are dropped silently.
        if (column != 1) {
            return;
        }
        try {
            values.get(row).setValue(value);
        } catch (IllegalArgumentException e) {
            // Text that does not parse throws NumberFormatException, which this catch covers as an
            // IllegalArgumentException.
            java.awt.Toolkit.getDefaultToolkit().beep();
        }
        // Fired even after a refusal, so the cell shows the value that was kept.
        fireTableCellUpdated(row, column);
    }

    public Object[] getRestrictedValues(int row, int column) {
        return column == 1 ? values.get(row).getRestrictedValues() : null;
    }

    // Object

    /**
     * A copy whose parameters can be edited apart from these; listeners are not copied.
     */
    @Override
    public Object clone() {
        ParamValues copy = new ParamValues();
        for (ParamValue pv : values) {
            // Each parameter is cloned, so setting a value on the copy leaves this one alone.
            // Restricted value arrays are still shared.
            copy.values.add(pv.clone());
        }
        copy.viewMode = viewMode;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        // Parameters are compared in order; view mode plays no part.
        return other instanceof ParamValues && values.equals(((ParamValues) other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
