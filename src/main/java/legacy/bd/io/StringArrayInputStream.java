package legacy.bd.io;

import java.util.Iterator;
import java.util.List;

/**
 * An interface for iterating arrays of strings
 */
public interface StringArrayInputStream extends Iterator<String[]> {
    /**
     * List the column names of the input stream and lets the implementation report
     * if any necessary column might be missing
     * @param columns
     * @return A list of warnings with missing columns. Null or empty if everything is ok
     */
    public List<String> setColumnMapping(String[] columns);

    public boolean hasColumn(String column);
    
    public void close();
}
