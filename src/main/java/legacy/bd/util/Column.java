package legacy.bd.util;

/**
 * An abstract column of data
 */

public interface Column {

    String name();

    Class columnClass();

    /**
     * Values are looked up by row index within this column.
     */
    Object getValueAt(int ind);

    
}
