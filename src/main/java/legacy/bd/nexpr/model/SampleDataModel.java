package legacy.bd.nexpr.model;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.io.DataMatrixInputStream;
import legacy.bd.io.DataMatrixOutputStream;
import legacy.bd.io.HierarchicalSettings;
import legacy.bd.io.TabbedHeaderOutputStream;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.math.MeanVar;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.DefaultDataMatrix;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.settings.ProbeFilterSettings;
import legacy.bd.ui.ColorScheme;
import legacy.bd.util.ChangeNotifier;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;
import legacy.bd.util.Triple;

/**
 * Data structure for sample and factor data.
 * The data base is organized in sample columns and probe rows.
 */
public class SampleDataModel implements ChangeNotifier {
    /** names of factors */
    private List<String> factors;
    /** for each loaded sample we have a sample instance */
    private List<Sample> processedSamples;
    /** for each sample we have a map for each factor to its value */
    private Map<String, Map<String, String>> factorValues;
    /** holds sample names and whether or not it is selected (active) */
    private Map<String, Boolean> selected;
    /** data base with no sample filtering */
    private DataMatrix<String, Sample> baseData;
    private List<ChangeListener> changeListeners;
    private boolean sampleSelectionChanged;
    private List<Sample> orderedSamples;
    private ChangeListener sortOrderChangeListener;
    /** main folder for nexpr project */
    private File parentDir;
    private SampleTableModel tableModel;
    /** mapping from factor values onto colors */
    private LocalColorScheme colorScheme;

    public static SampleDataModel currentInstance() {
        return NexprProject.currentProject().getSampleDataModel();
    }

    /** Initializes the model from the files in the given project folder.
     *
     */
    public SampleDataModel(File file) {
        this.parentDir = file;
        this.factors = new ArrayList<>();
        this.processedSamples = new ArrayList<>();
        this.orderedSamples = new ArrayList<>();
        this.factorValues = new HashMap<>();
        this.selected = new HashMap<>();
        this.tableModel = new SampleTableModel(this);
        loadProcessedSamples();
        if (factorsFile().exists()) {
            loadFactors(factorsFile());
        }
        this.colorScheme = new LocalColorScheme();
        this.changeListeners = new ArrayList<>();
        // Receives the view's row order as an int[] event source; each entry is a row index into
        // processedSamples, so orderedSamples follows the table sort. Events with any other source
        // are ignored.
        this.sortOrderChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                Object src = evt.getSource();
                if (src instanceof int[]) {
                    orderedSamples.clear();
                    int[] rows = (int[]) src;
                    for (int row : rows) {
                        Sample sample = tableModel.getSample(row);
                        orderedSamples.add(sample);
                    }
                    // Listeners get only selected samples, in the new order; fireModelChanged
                    // loads the values through getBaseData if they are not loaded yet.
                    fireModelChanged();
                }
            }
        };
    }

    public List<String> getSampleNames() {
        List<String> result = new ArrayList<>(orderedSamples.size());
        for (Sample s : orderedSamples) {
            result.add(s.name());
        }
        return result;
    }


    public ChangeListener getSortOrderChangeListener() {
        return sortOrderChangeListener;
    }

    /**
     * Updates the data model based on the results file in the output folder.
     * This assumes that all processing has been performed and the sample values
     * are available in the results file.
     */
    public void loadProcessedSamples() {
        processedSamples.clear();
        orderedSamples.clear();
        // With no results file both sample lists stay empty and the table still gets a
        // data-changed event, so it shows zero rows.
        if (resultsFile().exists()) {
            // Row keys of the results file are read against the project's annotation keys.
            Set<String> names = NexprProject.currentProject().annotations().allKeys();
            DataMatrixInputStream r = new DataMatrixInputStream(resultsFile(), names);
            for (String name : r.columnNames()) {
                Sample smp = new Sample(this, name);
                processedSamples.add(smp);
                orderedSamples.add(smp);
            }
            r.close();
        }
        tableModel.fireTableDataChanged();
    }

    /** Filters the values of the results file based on the current project's
     * probe filter settings and writes them to the filtered results file.
     *
     * @throws IOException if reading or writing fails
     */
    public void filterSampleValues() throws IOException {
        ProbeFilterSettings filterSettings = NexprProject.currentProject().settings().probeFilterSettings();
        boolean filterLowVarProbes = filterSettings.filterProbes();
        boolean filterLowIntProbes = filterSettings.filterLowIntensityProbes();
        // With both filters off no filtered file is written, and an existing filtered file is
        // removed, so getBaseData reads the unfiltered results.
        if (!filterLowVarProbes && !filterLowIntProbes) {
            //do nothing else if filter settings are inactive
            if (filteredResultsFile().exists()) {
                filteredResultsFile().delete();
            }
            return;
        }
        Triple<List<String>, List<String>, double[][]> data;
        DataMatrixOutputStream outStream = null;
        try {
            data = NexprProject.readAll(resultsFile());
            outStream = new DataMatrixOutputStream(filteredResultsFile(), data.second);
            double filterProbeVariance = filterSettings.getFilterProbeVariance();
            double probeIntensity = filterSettings.getLowIntensityProbeVal();
            double samplePrcnt = filterSettings.getSamplePercentage();
            // Starts at -1 because it is incremented before any continue, so it stays the row
            // index of vals even for skipped probes.
            int i = -1;
            //first filter out all probes that do not show
            //a given minimum variance
            List<String> resultProbes = new ArrayList<>();
            List<double[]> resultValues = new ArrayList<>();
            for (double[] vals : data.third) {
                i++;
                MeanVar mv;
                if (filterLowVarProbes) {
                    // Probes whose variance is below the threshold are dropped; with equal
                    // variance the probe is kept.
                    if ((mv = new MeanVar(vals)).var < filterProbeVariance) {
                        continue;
                    }
                }
                if (filterLowIntProbes) {
                    //count number of samples that are missing or below filter intensity val
                    double count = 0;
                    for (int j = 0; j < vals.length; j++) {
                        // NaN counts as failing, because a NaN comparison with < is always false
                        // and would otherwise pass.
                        if (Double.isNaN(vals[j]) || vals[j] < probeIntensity) {
                            count += 1;
                        }
                    }
                    // A probe is dropped when the failing share reaches the percentage. Example: 3
                    // of 10 samples failing gives 30, so 30 drops it and 31 keeps it.
                    if (count * 100.0 / vals.length >= samplePrcnt) {
                        continue;
                    }
                }
                resultProbes.add(data.first.get(i));
                resultValues.add(data.third[i]);
                outStream.write(data.first.get(i), data.third[i]);
            }
        } // close resources
        finally {
            if (outStream != null) {
                outStream.close();
            }
        }
    }

    /** Calls {@link #filterSampleValues()} and reloads {@link #baseData} */
    public void filterAndReload() {
        try {
            filterSampleValues();
            // Clearing the cache forces getBaseData to reload, which now prefers the filtered
            // file.
            this.baseData = null;
            getBaseData();
        } catch (IOException ioe) {
            // IOException is rethrown unchecked so callers need no throws clause.
            throw new CompletionException(ioe);
        }
    }

    /**
     * Adds a factor with given sample values.
     *
     * @param factor        name of the factor
     * @param sampleValues  map from sample names to values
     */
    public void addFactorAndValues(String factor, Map<String, String> sampleValues) {
        // Duplicate names are ignored, so an existing factor keeps its values.
        if (factors.contains(factor)) {
            return;
        }
        factors.add(factor);
        // Only samples that already have a value map are filled; later maps made by createOrGet
        // start the factor as "".
        for (String sample : factorValues.keySet()) {
            String v = sampleValues.get(sample);
            if (v == null) {
                v = "";
            }
            factorValues.get(sample).put(factor, v);
        }
        tableModel.fireTableStructureChanged();
    }

    /**
     * Adds a new factor with no values.
     *
     * @param factor    the name of the factor to add
     */
    @SuppressWarnings("unchecked")
    public void addFactor(String factor) {
        addFactorAndValues(factor, Collections.EMPTY_MAP);
    }

    /**
     * Removes a given factor and all values associated with it.
     *
     * @param factorName    the name of the factor to remove
     */
    public void removeFactor(String factorName) {
        factors.remove(factorName);
        for (Map<String, String> m : factorValues.values()) {
            m.remove(factorName);
        }
        tableModel.fireTableStructureChanged();
    }

    /**
     * Renames a given factor.
     *
     * @param oldName   the existing name of the factor
     * @param newName   the new name of the factor
     */
    public void renameFactor(String oldName, String newName) {
        int ind = factors.indexOf(oldName);
        // indexOf returns -1 for an unknown name, and remove(-1) then throws
        // IndexOutOfBoundsException.
        factors.remove(ind);
        factors.add(ind, newName);
        for (Map<String, String> m : factorValues.values()) {
            String val = m.get(oldName);
            if (val != null) {
                m.remove(oldName);
                m.put(newName, val);
            }
        }
        // Row -1 is the header row; factor columns begin at table column 2.
        tableModel.fireTableCellUpdated(-1, ind + 2);
    }

    /** @return    true if a given factor name is present in this model */
    public boolean hasFactor(String factor) {
        return factors.contains(factor);
    }

    public int getFactorCount() {
        return factors.size();
    }

    /** @return the factor name at given index */
    public String getFactorAt(int index) {
        return factors.get(index);
    }

    public int getProcessedSampleCount() {
        return processedSamples.size();
    }

    /** @return the processed sample at the given index */
    public Sample getProcessedSampleAt(int index) {
        return processedSamples.get(index);
    }

    public Sample getSample(String sampleName) {
        return new Sample(this, sampleName);
    }

    /**
     * This method should be invoked when changes are made to
     * the factor values so that files can be re-written.
     */
    public void save() {
        saveFactors();
        colorScheme.save();
    }

    /** saves the factors to the factors file */
    private void saveFactors() {
        TabbedHeaderOutputStream outStream = new TabbedHeaderOutputStream(factorsFile());
        String[] header = new String[factors.size() + 1];
        int i = 0;
        // This header must match the column loadFactors looks for, or the saved file cannot be
        // loaded again.
        header[i++] = "Sample";  //TODO: does this have to be exactly the same everywhere??
        for (String factor : factors) {
            header[i++] = factor;
        }
        outStream.writeHeader(header);
        String[] values = new String[factors.size() + 1];
        // Rows are written in HashMap key order, so the sample row order in the file is not fixed.
        for (String sampleName : factorValues.keySet()) {
            i = 0;
            values[i++] = sampleName;
            for (String factor : factors) {
                String fv = getFactorValue(sampleName, factor);
                values[i++] = fv != null ? fv : "";
            }
            outStream.writeLine(values);
        }
        outStream.close();
    }

    public void resetSamples() {
        baseData = null;
        if (resultsFile().exists()) {
            resultsFile().delete();
        }
        if (filteredResultsFile().exists()) {
            filteredResultsFile().delete();
        }
        processedSamples.clear();
        orderedSamples.clear();
        // Change listeners are dropped together with the samples, so views must register again.
        removeChangeListeners();
        tableModel.fireTableDataChanged();
    }

    /**
     * Gets a list of processed samples in the order of the given sample names.
     *
     * @param names names
     * @return a list of samples
     */
    public List<Sample> getProcessedSamples(List<String> names) {
        HashMap<String, Sample> nameMap = new HashMap<String, Sample>();
        for (Sample s : processedSamples) {
            nameMap.put(s.name(), s);
        }
        List<Sample> result = new ArrayList<Sample>();
        for (String name : names) {
            // Names with no processed sample add null at that position, so the result has the same
            // length and order as names.
            result.add(nameMap.get(name));
        }
        return result;
    }

    /** @return true if the results file exists */
    public boolean allProcessed() {
        File resultFile = resultsFile();
        return resultFile.exists();
    }

    /**
     * @return the file where raw results are stored.
     */
    public File resultsFile() {
        return new File(parentDir, "sampleValues.bdd");
    }

    /**
     * @return the file containing the factors and their values
     */
    private File factorsFile() {
        return new File(parentDir, "sampleFactors.txt");
    }

    private File colorSchemeFile() {
        // The prefs folder is created when needed; nested missing folders are not created because
        // mkdir is used.
        File dir = new File(parentDir, "prefs");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return new File(dir, "factorColors.txt");

    }

    /**
     * @return the file containing the filtered results
     */
    public File filteredResultsFile() {
        return new File(parentDir, "filteredSampleValues.bdd");
    }

    /**
     * Creates a data matrix that holds selected samples as columns.
     *
     * @return data matrix
     */
    @SuppressWarnings("unchecked")
    public DataMatrix<String, Sample> createSampleResultsData() {
        return createSampleResultsData(getSelectedSamples());
    }

    /** @return a data matrix whose columns correspond to the samples in the given list */
    public DataMatrix<String, Sample> createSampleResultsData(List<Sample> samples) {
        // Throws NullPointerException when neither results file exists, since getBaseData then
        // returns null.
        return getBaseData().columns(samples);
    }

    /** loads data from disk and keeps it
     *
     * @return the data base from data stored in {@link #filteredResultsFile()},
     *          or in {@link #resultsFile()} if there is no filtered file
     */
    private DataMatrix<String, Sample> getBaseData() {
        // The loaded matrix is cached until resetSamples or filterAndReload sets it to null.
        if (baseData == null) {
            File f = null;
            if (filteredResultsFile().exists()) {
                f = filteredResultsFile();
            } else if (resultsFile().exists()) {
                f = resultsFile();
            }
            if (f != null) {
                this.baseData = loadBaseData(f);
            }
        }
        return baseData;
    }

    public static void clear() {
        //TODO: remove me
    }

    private DataMatrix<String, Sample> loadBaseData(File f) {

        Triple<List<String>, List<String>, double[][]> data = NexprProject.readAll(f);
        List<Sample> samples = new ArrayList<Sample>(data.second.size());
        for (String s : data.second) {
            samples.add(new Sample(this, s));
        }
        return new DefaultDataMatrix<String, Sample>(data.first, samples, data.third);
    }

    /**
     * Loads the given factors file into the data model.
     * The sample identifier column is named "Sample" or "Sample Name".
     * Rows whose identifier doesn't match a processed sample are ignored.
     *
     * @param   file    file to load
     * @throws CompletionException      if the file has no sample identifier column
     */
    public void loadFactors(File file) {
        TabbedKeyValueStream stream = null;
        try {
            stream = new TabbedKeyValueStream(file);
            String snHeader = "Sample";
            if (!stream.keys().contains(snHeader)) {
                // "Sample Name" is only used as the key column if it is not already a factor;
                // otherwise the file is rejected.
                if (!factors.contains("Sample Name") && stream.keys().contains("Sample Name")) {
                    snHeader = "Sample Name";
                } else {
                    throw new CompletionException("File " + file.getPath() + " doesn't contain a column named " + snHeader);
                }
            }
            // Every other non-empty header becomes a factor, even when no row matches a sample.
            for (String key : stream.keys()) {
                if (key != null && !"".equals(key) && !snHeader.equals(key)) {
                    addFactor(key);
                }
            }
            Iterator<Map<String, String>> iter = stream.iterator();
            while (iter.hasNext()) {
                Map<String, String> map = iter.next();
                String sampleName = map.get(snHeader);
                if (sampleName != null && !"".equals(sampleName)) {
                    // This matches by sample equality, which relies on Sample equality, so rows
                    // for unprocessed samples are skipped.
                    if (processedSamples.contains(new Sample(this, sampleName))) {
                        Map<String, String> sampleFactorValues = Maps.createOrGetMap(factorValues, sampleName);
                        for (int i = 0; i < getFactorCount(); i++) {
                            String factor = getFactorAt(i);
                            String val = map.get(factor);
                            if (val != null) {
                                // Values are trimmed; cells missing from a row leave the stored
                                // value unchanged.
                                sampleFactorValues.put(factor, val.trim());
                            }
                        }
                    }
                }
            }
            tableModel.fireTableStructureChanged();
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * A new map gets "" for every known factor, so getFactorValue returns null only for an unknown
     * factor.
     */
    private Map<String, String> createOrGet(String name) {
        Map<String, String> m = factorValues.get(name);
        if (m == null) {
            m = new HashMap<String, String>();
            for (String f : factors) {
                m.put(f, "");
            }
            factorValues.put(name, m);
        }
        return m;
    }

    /**
     * @return the value stored for the given sample and factor,
     *          or null if there is none.
     */
    public String getFactorValue(String sample, String factor) {
        // This is a read, but it also adds an entry for sample names it has not seen before.
        return createOrGet(sample).get(factor);
    }

    void setFactorValue(String sample, String factor, String value) {
        createOrGet(sample).put(factor, value);
    }

    /** Sets the given value to the given sample for the given factor.
    If the factor currently does not exist it is added.
    *
     * @param   sample  sample name
     * @param   factor  factor name
     * @param   value   the value to set
     */
    public void addFactorAndValue(String sample, String factor, String value) {
        addFactor(factor);
        setFactorValue(sample, factor, value);
    }

    /** @return the map of factor values for a given sample */
    public Map<String, String> factors(String sample) {
        return createOrGet(sample);
    }

    /** @return {@code true} if the given sample name is selected */
    boolean isSelected(String sample) {
        Boolean b = selected.get(sample);
        // Samples with no stored state count as selected, so all are active by default.
        if (b == null) {
            return true;
        }
        return b;
    }

    /** Sets the selection state of a sample in the model */
    void setSelected(String sample, boolean sel) {
        selected.put(sample, sel);
        sampleSelectionChanged = true;
    }

    /** unselects all samples in this model */
    @SuppressWarnings("unchecked")
    void unSelectAll() {
        for (Sample sample : processedSamples) {
            selected.put(sample.name(), false);
        }
        sampleSelectionChanged = true;
    }

    public List<Sample> getSelectedSamples() {
        List<Sample> selectedSamples = new ArrayList<Sample>();
        for (Sample sample : processedSamples) {
            if (sample.isSelected()) {
                selectedSamples.add(sample);
            }
        }
        return selectedSamples;
    }

    public SampleTableModel tableModel() {
        return tableModel;
    }

    /**
     * Fetches the color scheme associated with this model
     * @return { model's color scheme}
     */
    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    private Set<String> getFactorValues(String factor) {
        Set<String> result = new HashSet<String>();
        for (Map<String, String> fv : factorValues.values()) {
            String val = fv.get(factor);
            // Empty values are left out so they never get a color; getColor shows them as white.
            if (val != null && !val.equals("")) {
                result.add(val);
            }
        }
        return result;
    }

    /**
     * For a given factor sets the value to color mappings.
     *
     * @param factor    name of factor
     * @param colors    mapping from factor value to color
     */
    public void setFactorColors(String factor, Map<String, Color> colors) {
        colorScheme.colors.put(factor, colors);
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        this.changeListeners.add(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        this.changeListeners.remove(listener);
    }

    private void removeChangeListeners() {
        changeListeners.clear();
    }

    public void fireModelChanged() {
        List<Sample> selectedOrderedSamples = new ArrayList<Sample>();
        for (Sample sample : orderedSamples) {
            if (sample.isSelected()) {
                selectedOrderedSamples.add(sample);
            }
        }
        for (ChangeListener listener : changeListeners) {
            // Every listener gets a new event holding a fresh column view.
            listener.stateChanged(new ChangeEvent(getBaseData().columns(selectedOrderedSamples)));
        }
        sampleSelectionChanged = false;
    }

    public boolean sampleSelectionChanged() {
        return sampleSelectionChanged;
    }

    public Map<String, Map<String, Color>> factorColors() {
        //initialize colors
        for (String factorName : factors) {
            Set<String> factorVals = getFactorValues(factorName);
            for (String factorVal : factorVals) {
                // Asking for each color fills in missing entries, so the returned map covers all
                // current values.
                colorScheme.getColor(factorName, factorVal);
            }
        }
        return colorScheme.colors;
    }

    public boolean isFactor(String name) {
        return factors.indexOf(name) >= 0;
    }

    private class LocalColorScheme implements ColorScheme {
        Map<String, Map<String, Color>> colors;

        public LocalColorScheme() {
            File f = colorSchemeFile();
            if (f.exists()) {
                colors = convertToColor(Maps.plainMap(HierarchicalSettings.loadFile(f)));
            } else {
                colors = new HashMap<String, Map<String, Color>>();
            }
        }

        @Override
        public Color getColor(String key, String value) {
            if (value == null || value.equals("")) {
                return Color.WHITE;
            }
            Map<String, Color> c = colors.get(key);
            if (c == null) {
                // The first request for a factor spreads the hues evenly over all known values;
                // values seen later get a random color.
                c = createColors(getFactorValues(key));
                colors.put(key, c);
            }
            Color result = c.get(value);
            if (result == null) {
                // The saturation is drawn in the range 0.5 to 1 and the brightness is always 1.
                result = Color.getHSBColor((float) Math.random(),
                        (float) (0.5 + Math.random() / 2.0), 1f);
                c.put(value, result);
            }
            return result;
        }

        private Map<String, Color> createColors(Set<String> values) {
            List<String> entries = new ArrayList<String>(values);
            Collections.sort(entries);
            Map<String, Color> result = new HashMap<String, Color>();
            float hue;
            // A random base hue moves the whole palette. Example: with 4 values the hues are base,
            // base+0.25, base+0.5 and base+0.75; getHSBColor wraps values above 1.
            float base = (float) Math.random();
            for (int i = 0; i < entries.size(); i++) {
                hue = base + (float) i / (float) entries.size();
                result.put(entries.get(i), Color.getHSBColor(hue, 1f, 1f));
            }
            return result;
        }

        private void save() {
            HierarchicalSettings.saveFile(colorSchemeFile(), convertToInt());
        }

        private Map<String, Map<String, Integer>> convertToInt() {
            Map<String, Map<String, Integer>> result = new HashMap<String, Map<String, Integer>>();
            for (String factor : colors.keySet()) {
                Map<String, Color> factMap = colors.get(factor);
                Map<String, Integer> mapping = new HashMap<String, Integer>();
                for (String fv : factMap.keySet()) {
                    // Colors are stored as packed RGB ints; new Color(int) reads them back with
                    // alpha forced to opaque.
                    mapping.put(fv, factMap.get(fv).getRGB());
                }
                result.put(factor, mapping);
            }
            return result;
        }

        private Map<String, Map<String, Color>> convertToColor(Map<String, Map<String, Integer>> intMap) {
            Map<String, Map<String, Color>> result = new HashMap<String, Map<String, Color>>();
            for (String factor : intMap.keySet()) {
                Map<String, Integer> factMap = intMap.get(factor);
                Map<String, Color> mapping = new HashMap<String, Color>();
                for (String fv : factMap.keySet()) {
                    mapping.put(fv, new Color(factMap.get(fv)));
                }
                result.put(factor, mapping);
            }
            return result;
        }
    }
}
