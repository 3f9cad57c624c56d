/*
 * Holds one parameter: its name, label, type and value, optional limits, a selection flag and a
 * changed mark. setValue is the path that checks input. It turns text into the declared type, then
 * tests the type, the interval and the allowed values. Only when all of these pass is the value
 * stored and the parameter marked changed.
 */
package legacy.bd.ui.table;

import java.io.File;

/**
 * A named, typed parameter value, optionally limited to an interval or to a set of values.
 */
public class ParamValue implements Cloneable {
    private String name;
    private String displayName;
    private String groupName;
    private Class type;
    private Object value;
    private Object[] restrictedValues;
    private Double min;
    private Double max;
    private Boolean selected;
    private boolean changed;

    ParamValue(String name, String displayName, Class type, Object value, String groupName) {
        this.name = name;
        this.displayName = displayName;
        this.type = type;
        this.value = value;
        this.groupName = groupName;
    }

    public String getName() {
        return name;
    }

    String getDisplayName() {
        // Example: display name Size in group Input shows as Input: Size.
        return groupName == null ? displayName : groupName + ": " + displayName;
    }

    Class getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Sets the value, converting text to the parameter's type; empty text of a type other than
     * String clears the value.
     *
     * @throws IllegalArgumentException when the value does not convert, lies outside the interval
     *             or is not one of the restricted values
     */
    void setValue(Object newValue) {
        if (newValue instanceof String && !String.class.equals(type)) {
            // When Integer.valueOf or Double.valueOf fails it throws NumberFormatException, which
            // is itself an IllegalArgumentException.
            newValue = convert((String) newValue);
        }
        if (newValue != null && !type.isInstance(newValue)) {
            throw new IllegalArgumentException(name + " takes " + type.getSimpleName() + " values");
        }
        if (newValue instanceof Number && min != null) {
            double d = ((Number) newValue).doubleValue();
            // Bounds are inclusive. Example: with interval [0, 10], text 12 for an Integer
            // parameter becomes 12 and is refused.
            if (d < min || d > max) {
                throw new IllegalArgumentException(name + " must lie between " + min + " and " + max);
            }
        }
        if (newValue != null && restrictedValues != null) {
            boolean allowed = false;
            for (Object rv : restrictedValues) {
                // Compared with equals, so the entries must not be null. A null new value skips
                // this test.
                allowed |= rv.equals(newValue);
            }
            if (!allowed) {
                throw new IllegalArgumentException(newValue + " is not a value of " + name);
            }
        }
        // Reached only after every check, so a refused value leaves the old one in place.
        value = newValue;
        changed = true;
    }

    private Object convert(String text) {
        // Tested before trimming, so blank text of a numeric type still goes to valueOf and fails
        // to parse.
        if (text.length() == 0) {
            return null;
        }
        if (Integer.class.equals(type)) {
            return Integer.valueOf(text.trim());
        } else if (Double.class.equals(type)) {
            return Double.valueOf(text.trim());
        } else if (Boolean.class.equals(type)) {
            return Boolean.valueOf(text.trim());
        } else if (File.class.equals(type)) {
            return new File(text);
        }
        // Other types keep the text, which setValue then refuses unless the type accepts a String.
        return text;
    }

    /**
     * Limits numeric values to [min, max].
     */
    public void setInterval(double min, double max) {
        this.min = min;
        this.max = max;
    }

    void setRestrictedValues(Object[] values) {
        restrictedValues = values;
    }

    Object[] getRestrictedValues() {
        return restrictedValues;
    }

    /**
     * Whether the parameter is switched on, or null when it cannot be switched.
     */
    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    boolean isChanged() {
        return changed;
    }

    void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    protected ParamValue clone() {
        try {
            // Object.clone copies the fields as they are, so the value object and the restricted
            // values array are shared with the copy.
            return (ParamValue) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ParamValue)) {
            return false;
        }
        ParamValue pv = (ParamValue) other;
        // Type, limits and the changed mark take no part. hashCode uses only name and value, which
        // equal objects share.
        return name.equals(pv.name) && (value == null ? pv.value == null : value.equals(pv.value))
            && (selected == null ? pv.selected == null : selected.equals(pv.selected));
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + (value == null ? 0 : value.hashCode());
    }
}
