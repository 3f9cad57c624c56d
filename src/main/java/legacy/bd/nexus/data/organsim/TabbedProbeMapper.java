/*
 * Loads a tab-separated probe mapping on demand into maps from probe name to region, to color and
 * to search value. Getters call loadIfNeeded, which reads the whole file once with a default
 * AbsorbingProgressDone; loadAndProcess can also be called directly with a progress that can be
 * cancelled. The genome-ordered view is built from the mapping on first request and is dropped
 * whenever the file is reloaded or cleared. isLoaded compares the file's modification time with
 * the time recorded at load, so callers can tell when a changed file needs reloading.
 */
package legacy.bd.nexus.data.organsim;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.Progress;
import legacy.bd.nexcommon.io.SkippingKeyValueStream;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;

/**
 * A probe mapping read from a tab-separated file: the probe name column and either a full
 * location column ("chr5:4321-5678") or chromosome, start and end columns. The header starts at
 * the given line, or at the first line starting with the given text. Optional columns give a
 * color for each probe and the value to search for it by.
 */
public class TabbedProbeMapper implements ProbeMapperWithSearch {
    private final String path;
    private final String probeCol;
    private final String fullLocationCol;
    private final String chromCol, startCol, endCol;
    private final String headerStart;
    private final String colorCol;
    private final String group;
    /**
     * Set through setSearchParams. Only a field set before loading is read, since loadAndProcess
     * checks it once against the header.
     */
    private String searchUrl;
    private String searchField;

    /**
     * Null until loaded and again after clear; colors and searchValues are filled and reset
     * together with it.
     */
    private Map<String, ChromosomeRegion> mapping;
    private Map<String, Color> colors;
    private Map<String, String> searchValues;
    private ValuedGenome<String> ordered;
    /**
     * The file's modification time at the last load, compared by isLoaded.
     */
    private long loadedModified;
    /**
     * Only callers set and clear this flag; loading neither reads nor changes it, clear keeps it,
     * and reset drops it.
     */
    private boolean empty;

    public TabbedProbeMapper(String path, String probe, String fullLocation, String headerStart,
                             String color, String group) throws DataCheckException {
        this(path, probe, fullLocation, null, null, null, headerStart, color, group);
    }

    public TabbedProbeMapper(String path, String probe, String chromosome, String start, String end,
                             String headerStart, String color, String group) throws DataCheckException {
        this(path, probe, null, chromosome, start, end, headerStart, color, group);
    }

    private TabbedProbeMapper(String path, String probe, String fullLocation, String chromosome, String start,
                              String end, String headerStart, String color, String group) throws DataCheckException {
        if (isBlank(probe)) {
            throw new DataCheckException("No probe column named for " + path);
        }
        // Either the full location column or all three of chromosome, start and end must be named;
        // when both are given, region uses the full location column.
        if (isBlank(fullLocation) && (isBlank(chromosome) || isBlank(start) || isBlank(end))) {
            throw new DataCheckException("No location columns named for " + path);
        }
        this.path = path;
        this.probeCol = probe;
        this.fullLocationCol = fullLocation;
        this.chromCol = chromosome;
        this.startCol = start;
        this.endCol = end;
        this.headerStart = headerStart;
        this.colorCol = color;
        this.group = group;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public void setSearchParams(String url, String field) {
        searchUrl = url;
        searchField = field;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public String getSearchField() {
        return searchField;
    }

    /**
     * Probe name to its value in the search field column; empty without such a column.
     */
    public Map<String, String> getProbeSearchFieldMap() {
        loadIfNeeded();
        return searchValues;
    }

    public Map<String, ChromosomeRegion> getMapping() {
        loadIfNeeded();
        return mapping;
    }

    /**
     * The probe names placed on their regions, in genome order.
     */
    public ValuedGenome<String> orderedRegionsToProbe() {
        loadIfNeeded();
        // Built once from the current mapping and reused until a reload or clear sets it back to
        // null.
        if (ordered == null) {
            ValuedRegionListBuilder<String> builder = ValuedRegionLists.create();
            for (Map.Entry<String, ChromosomeRegion> e : mapping.entrySet()) {
                builder.add(ValuedRegions.create(e.getValue(), e.getKey()));
            }
            ordered = new ValuedGenome<String>(builder.extract());
        }
        return ordered;
    }

    public String path() {
        return path;
    }

    public long fileSize() {
        // 0 when the file is missing, as File.length gives.
        return new File(path).length();
    }

    private void loadIfNeeded() {
        if (mapping == null) {
            loadAndProcess(new AbsorbingProgressDone());
        }
    }

    /**
     * Returns false, leaving nothing loaded, when the progress is cancelled.
     */
    public boolean loadAndProcess(Progress progr) {
        File file = new File(path);
        SkippingKeyValueStream stream = new SkippingKeyValueStream(file, headerStart);
        try {
            Set<String> keys = stream.keys();
            // Optional columns are used only when they are named and present in the header, so a
            // missing optional column is no error, while a missing required one throws below.
            boolean hasSearch = !isBlank(searchField) && keys.contains(searchField);
            boolean hasColor = hasColor() && keys.contains(colorCol);
            for (String col : isBlank(fullLocationCol) ? new String[]{probeCol, chromCol, startCol, endCol}
                                                      : new String[]{probeCol, fullLocationCol}) {
                if (!keys.contains(col)) {
                    throw new CompletionException("Probe mapping file " + path + "\nhas no column " + col + ".");
                }
            }
            // Results go into local maps and replace the fields only after the last row, so a
            // cancel or an exception keeps whatever was loaded before.
            Map<String, ChromosomeRegion> result = new HashMap<String, ChromosomeRegion>();
            Map<String, Color> resultColors = new HashMap<String, Color>();
            Map<String, String> resultSearch = new HashMap<String, String>();
            int count = 0;
            for (Map<String, String> row : stream) {
                String name = row.get(probeCol).trim();
                ChromosomeRegion region = region(row);
                // Rows with a blank probe name or an unusable location are skipped. A repeated
                // probe name replaces the earlier region and search value, but an earlier color
                // stays when the later row's color is unreadable.
                if (name.length() == 0 || region == null) {
                    continue;
                }
                result.put(name, region);
                if (hasColor) {
                    Color c = color(row.get(colorCol));
                    if (c != null) {
                        resultColors.put(name, c);
                    }
                }
                if (hasSearch) {
                    resultSearch.put(name, row.get(searchField));
                }
                // Only kept rows are counted, and cancellation and progress are checked at every
                // thousandth one; for example, a file with 2500 kept rows is checked after rows
                // 1000 and 2000.
                if (++count % 1000 == 0) {
                    if (progr.isCancelled()) {
                        return false;
                    }
                    progr.setProgress(stream.getProgress());
                }
            }
            mapping = result;
            colors = resultColors;
            searchValues = resultSearch;
            ordered = null;
            loadedModified = file.lastModified();
            progr.setProgress(1.0);
            return true;
        } finally {
            // Closes the stream on every exit: success, cancel or exception.
            stream.close();
        }
    }

    private ChromosomeRegion region(Map<String, String> row) {
        if (!isBlank(fullLocationCol)) {
            // A full location string such as "chr5:4321-5678" is handed to ChromosomeRegion.create
            // unchanged.
            return ChromosomeRegion.create(row.get(fullLocationCol));
        }
        String chrom = row.get(chromCol).trim();
        // A bare chromosome such as "5" becomes "chr5"; names that already start with chr are
        // kept.
        if (!chrom.startsWith("chr")) {
            chrom = "chr" + chrom;
        }
        try {
            // Commas are removed first, so "1,234" parses as 1234. A number that does not parse,
            // or a region the factory rejects, makes the row unusable.
            double start = Double.parseDouble(row.get(startCol).replace(",", "").trim());
            double end = Double.parseDouble(row.get(endCol).replace(",", "").trim());
            return ChromosomeRegion.create(chrom, start, end);
        } catch (NumberFormatException nfe) {
            return null;
        } catch (DataCheckException dce) {
            return null;
        }
    }

    /**
     * Colors are written as "r,g,b" or as a number such as "#FF0000"; others are ignored.
     */
    private static Color color(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        try {
            String[] rgb = s.split(",");
            // Three parts are read as red, green and blue, so "255,0,0" gives red. Values outside
            // 0 to 255 make the Color constructor throw IllegalArgumentException, and the result
            // is then null.
            if (rgb.length == 3) {
                return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
            }
            // Any other text goes to Color.decode, which also accepts numbers with a "0x" prefix
            // and plain decimal numbers.
            return Color.decode(s);
        } catch (NumberFormatException nfe) {
            return null;
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }

    /**
     * With refresh, a mapping whose file changed since it was loaded no longer counts as loaded.
     */
    public boolean isLoaded(boolean refresh) {
        if (mapping == null) {
            return false;
        }
        // Without refresh, any loaded mapping counts. With refresh, a file changed or removed
        // since loading has a different modification time, and the result is false.
        return !refresh || new File(path).lastModified() == loadedModified;
    }

    public boolean fileExists() {
        return new File(path).exists();
    }

    public void setEmpty() {
        empty = true;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void clear() {
        // Drops the loaded data so that the next getter reloads the file; the empty flag is left
        // alone.
        mapping = null;
        colors = null;
        searchValues = null;
        ordered = null;
    }

    public void reset() {
        empty = false;
        clear();
    }

    public boolean hasColor() {
        return !isBlank(colorCol);
    }

    /**
     * Probes without a color of their own are drawn gray.
     */
    public Color getColor(String probeName) {
        loadIfNeeded();
        // Without a color column the map is empty, so every probe is drawn gray.
        Color c = colors.get(probeName);
        return c == null ? Color.GRAY : c;
    }

    public String getGroup() {
        return group;
    }
}
