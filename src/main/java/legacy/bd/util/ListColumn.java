package legacy.bd.util;

import java.util.List;

/**
 * A column whose value at a row is extracted from the list element at that row.
 */
public abstract class ListColumn<T> implements Column {

    private final String name;
    private final Class columnClass;
    private final List<T> entries;

    public ListColumn(String name, Class columnClass, List<T> entries) {
        this.name = name;
        this.columnClass = columnClass;
        // The list is held, not copied, so rows follow later changes to it.
        this.entries = entries;
    }

    protected abstract Object extract(T val);

    public String name() {
        return name;
    }

    public Class columnClass() {
        return columnClass;
    }

    public Object getValueAt(int ind) {
        // The row index goes straight to the list; rows past its end throw.
        return extract(entries.get(ind));
    }
}
