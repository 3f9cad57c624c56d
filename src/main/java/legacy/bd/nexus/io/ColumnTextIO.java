/*
 * Reads tab-separated key/value files as rows of column-to-value maps, and writes such rows back
 * out as tab-separated columns. On load, the rows from TabbedKeyValueStream go through a
 * MappingIterable with the caller's converter. They can then be thinned by an optional Filter and
 * collected into a ValuedRegionList. On save, objects are first turned into row maps by a
 * Columnizer, which also supplies the column names. IOExceptions from writing are rethrown as the
 * unchecked CompletionException.
 */
package legacy.bd.nexus.io;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.io.Columnizer;
import legacy.bd.io.TabbedIO;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Filter;
import legacy.bd.util.Fun;
import legacy.bd.util.MappingIterable;

public class ColumnTextIO {

    /**
     * A null filter keeps every converted region; otherwise only regions for which the filter
     * returns true reach the list.
     */
    public static <T> ValuedRegionList<T> loadFiltered(File file, Fun<Map<String,String>,ValuedRegion<T>> converter, Fun<ValuedRegion<T>,Boolean>
            filter) {
        Iterable<ValuedRegion<T>> iter = MappingIterable.create(load(file), converter);
        if (filter != null) {
            iter = Filter.createFilter(iter, filter);
        }
        return ValuedRegionLists.create(iter);
    }

    /**
     * Same pipeline as the overload above, except that the organism info is passed through when
     * the list is built.
     */
    public static <T> ValuedRegionList<T> loadFiltered(File file, Fun<Map<String,String>,ValuedRegion<T>> converter, Fun<ValuedRegion<T>,Boolean>
                                                                   filter, OrganismInfo organismInfo) {
        Iterable<ValuedRegion<T>> iter = MappingIterable.create(load(file), converter);
        if (filter != null) {
            iter = Filter.createFilter(iter, filter);
        }
        return ValuedRegionLists.create(iter, organismInfo);
    }

    public static Iterable<Map<String, String>> load(File f) {
        // A missing file gives null rather than an exception, so callers must check for null
        // before iterating.
        if (!f.exists()) {
            return null;
        }
        return new TabbedKeyValueStream(f);
    }

    public static Map<String, String> loadMap(File f) {
        Iterable<Map<String, String>> entries = load(f);
        if (entries == null) {
            return null;
        }
        // Only the first row is returned, so this suits files that hold a single header line and a
        // single data row.
        return entries.iterator().next();
    }

    public static <T> void save(File f, Iterable<T> values, Columnizer<T> converter) {
        // The Columnizer serves twice: it converts each value into a row map, and it supplies the
        // column order for the header.
        save(f, MappingIterable.create(values, converter), converter.columns());
    }

    public static void save(File f, Iterable<Map<String,String>> values, String[] columns) {
        try {
            TabbedIO.save(f, values, columns);
        } catch (IOException ioe) {
            // Wrapping the IOException lets callers of save avoid declaring checked exceptions.
            throw new CompletionException(ioe);
        }
    }

    /**
     * A single map with columns and values
     */
    public static void saveMap(File f, Map<String,String> values) {
        // Column order follows the map's key iteration order, so a LinkedHashMap keeps columns in
        // insertion order.
        String[] headers = values.keySet().toArray(new String[0]);
        save(f, Collections.singletonList(values), headers);
    }

}
