/*
 * Every row index, with no range check, is answered with the one value given at construction.
 */
package legacy.bd.util;

/**
 * A column with the same value in every row.
 */
public class ConstantColumn implements Column {

    private final String name;
    private final Object value;

    public ConstantColumn(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String name() {
        return name;
    }

    public Class columnClass() {
        // A null value reports Object as its class.
        return value == null ? Object.class : value.getClass();
    }

    public Object getValueAt(int ind) {
        return value;
    }
}
