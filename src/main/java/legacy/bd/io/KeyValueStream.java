package legacy.bd.io;

import java.util.Map;
import java.util.Set;

/**
 * Iterated mapped key value pairs
 */
public interface KeyValueStream extends Iterable<Map<String,String>>,AutoCloseable{

    /**
     * The keys of the keyvalues returned by {@link #iterator()}
     */
    public Set<String> keys();

    /**
     * Narrowed from AutoCloseable so that close declares no checked exception.
     */
    @Override
    public void close();

    /**
     * Describes the content of the stream
     */
    public String getSource();

    /**
     * A description of the location in the file which can be used to isolate samples which fail
     * During import
     */
    public String getPosition();

    /**
     * Fraction of the stream consumed, passed straight to Progress.setProgress by the splitter.
     */
    public double getProgress();
}
