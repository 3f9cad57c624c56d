/*
 * Backs a Swing table of one project's samples, one row per sample. Columns 0 to 15 are fixed:
 * selection checkbox, name, data type, status, quality, copy-number counts, manual-edit flag, LOH,
 * discarded percentage and ASCAT values. Two submission columns, owner and database id, follow
 * when the project is submitted, and one column per project factor comes last. updateState reloads
 * the samples, recomputes the submitted and manually-altered flags, rebuilds the selection map and
 * then reloads the factor names, which fires a structure change. Every change event runs through
 * EventQ.runAndWait and is then passed to the registered ProjectListeners with a
 * results-invalidated flag.
 */
package legacy.bd.nexus.ui.loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.AbstractSample;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.FilterOptions;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.EventQ;
import legacy.bd.util.Fun;

public class ProjectTableModel extends AbstractTableModel {
    public final static String PROCD = "Processed";
    public final static String UNPROCD = "Unprocessed";
    public static final String SN_HEADER = "Sample";
    public final static String DT_HEADER = "Data Type";
    public static final String STATUS_HEADER = "Status";

    /**
     * Column 0 (selection checkbox) and column 2 (data type) have no constants and are matched by
     * literal index in the switches below.
     */
    public final static int SAMPLE_COL = 1;
    public final static int STATUS_COL = 3;
    public final static int QC_COLUMN = 4;
    public final static int ONE_GAIN_COL = 5;
    public final static int TWO_GAINS_COL = 6;
    public final static int ONE_LOSS_COL = 7;
    public final static int TWO_LOSS_COL = 8;
    public final static int TOTAL_ABERRATION_COL = 9;
    public final static int DIRTY_CALLS_COL = 10;
    public final static int LOH_COL = 11;
    public final static int PCT_LOH_COL =12;
    public final static int INPUT_QUAL_COLUMN = 13;
    public final static int ASCAT_PLOIDY_COLUMN = 14;
    public final static int PCT_ASCAT_CONTAMINATION_COLUMN = 15;

    /**
     * Evaluates to 16. On a submitted project, 16 and 17 hold Owner and Database Sample Id and
     * factors start at 18; otherwise factors start at 16.
     */
    public final static int FACTOR_START = PCT_ASCAT_CONTAMINATION_COLUMN + 1;

    /**
     * Holds the state last applied by toggleSelection. It starts false, so the first toggle
     * selects every sample.
     */
    private boolean selHeader;

    /**
     * True when at least one sample has a non-null owner. It adds the two submission columns and
     * shifts factor indexes by two.
     */
    private boolean isProjectSubmitted;
    private boolean manuallyAltered;
    private Project project;
    private ArrayList<String> factorNames;
    private List<Sample> samples;
    /**
     * Selection keyed by sample name rather than row, so a rename in setValueAt must move the
     * entry to the new name.
     */
    private Map<String, Boolean> selected;

    public void toggleSelection() {
        selHeader = !selHeader;
        setAllSelected(selHeader);
    }

    /**
     * Optional reordering applied only to the list built by getSelectedSamples and to the methods
     * that use it.
     */
    private Fun<List<Sample>,List<Sample>> ordering;
    private HashSet<ProjectListener> listeners = new HashSet<ProjectListener>();

    public ProjectTableModel(Project proj) {
        project = proj;
        selected = new HashMap<String, Boolean>();
        // Runs with invalidateResults true, so samples with no earlier entry start selected. It
        // also fills factorNames before any column query can read it.
        updateState(true);
    }

    public void addProjectListener(ProjectListener listener) {
        listeners.add(listener);
    }

    public boolean hasManuallyAltered(){
        return manuallyAltered;
    }

    /**
     * invalidateResults has two jobs. It is the default selection for samples with no earlier
     * entry, and it is the flag broadcast to listeners once factor names are reloaded.
     */
    public void updateState(boolean invalidateResults){
        isProjectSubmitted = false;
        samples = project.getSamples();
        for (Sample sample : samples) {
            isProjectSubmitted |= (sample.extraInfo().getOwner() != null);
        }
        String[] savedSampleSelection =
                NexusCore.current().getUIState().getSampleTableState().getSampleSelection();
        manuallyAltered = false;
        for(Sample sample : samples){
            manuallyAltered = manuallyAltered || sample.extraInfo().isCallsModified();
        }

        // A non-empty saved selection wins. Every current sample is set false, then each saved
        // name is set true, even a name that matches no current sample. The map is not cleared, so
        // entries for names no longer in the project stay.
        if (savedSampleSelection != null && savedSampleSelection.length > 0){
            for (Sample sample : samples) {
                selected.put(sample.name(), Boolean.FALSE);
            }
            for (String sn : savedSampleSelection) {
                selected.put(sn, Boolean.TRUE);
            }


        }else {
            // Without a saved selection, the map is rebuilt from the current samples only, keeping
            // their old values. For example, a sample added since the last call with
            // invalidateResults false starts unselected.
            Map<String,Boolean>oldSelected = selected;
            selected = new HashMap<String,Boolean>();
            for (Sample sample : samples) {
                Boolean sel = oldSelected.get(sample.name());
                if (sel != null) {
                    selected.put(sample.name(), sel.booleanValue());
                } else {
                    selected.put(sample.name(), invalidateResults);
                }
            }
        }

        // Runs last so the structure-change event fires after the flags, samples and selection are
        // already current.
        updateFactorNames(invalidateResults);
    }

    public boolean isProjectSubmitted(){
        return isProjectSubmitted;
    }

    public List<String> getFactorNames(){
        return factorNames;
    }

    /**
     * Fires the structure change and then notifies listeners, both inside one runAndWait call.
     */
    public void fireTableStructureChanged(final boolean resultsInvalidated) {
        EventQ.runAndWait(
            new Runnable() {
                public void run() {
                    fireTableStructureChanged();
                    broadcast(resultsInvalidated);
                }
            }
        );
    }

    @Override
    public void fireTableStructureChanged() {
        EventQ.runAndWait(
                new Runnable() {
                    public void run() {
                      System.err.println("Firing Change event"+getRowCount());
                      System.err.flush();
                      ProjectTableModel.super.fireTableStructureChanged();
                    }
                }
            );
    }

    private void broadcast(boolean resultsInvalidated) {
        for(ProjectListener listener : listeners) {
            listener.projectChanged(resultsInvalidated);
        }
    }

    /**
     * The no-argument form always reports results as invalidated. So a checkbox click, a rename
     * and a factor edit in setValueAt all broadcast true.
     */
    @Override
    public void fireTableDataChanged() {
        fireTableDataChanged(true);
    }
    public void fireTableDataChanged(final boolean resultsInvalidated) {
        EventQ.runAndWait(
            new Runnable() {
                public void run() {
                    ProjectTableModel.super.fireTableDataChanged();
                    broadcast(resultsInvalidated);
                }
            }
        );
    }
    /**
     * Counts rows from the project's current samples, while getValueAt indexes the list cached by
     * the last updateState.
     */
    public int getRowCount() {
        return project.getSamples().size();
    }

    /**
     * For example, a submitted project with 3 factors gives 16 + 2 + 3 = 21 columns.
     */
    public int getColumnCount() {
        return FACTOR_START +
                (isProjectSubmitted ? 2 : 0) +
                factorNames.size();
    }

    /**
     * Returns "*" when the filter options filter that column's call category, "" for the project's
     * alias column, and null for no suffix.
     */
    public String getColumnNameSuffix(int columnIndex) {
        FilterOptions filtOpts = OptionsData.getInstance().getFilterOptions();
        switch(columnIndex) {
            case ONE_GAIN_COL:
            case TWO_GAINS_COL:
                return filtOpts.areGainsFiltered() ? "*" : null;
            case ONE_LOSS_COL:
            case TWO_LOSS_COL:
                return filtOpts.areLossesFiltered() ? "*" : null;
            case TOTAL_ABERRATION_COL:
                return filtOpts.areTotalAbberationsFiltered() ? "*" : null;
            case LOH_COL:
            case PCT_LOH_COL:
                return filtOpts.areLohCallsFiltered() ? "*" : null;
            default:
                // Falls back to getColumnName, so an index beyond the last factor column fails
                // there in factorNames.get.
                String colName = getColumnName(columnIndex);
                if(colName.equals(project.getAliasColumn())) {
                    return "";
                }
                return null;
        }
    }

    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "";
            case SAMPLE_COL:
                return SN_HEADER;
            case 2:
                return DT_HEADER;
            case STATUS_COL:
                return STATUS_HEADER;
            case QC_COLUMN:
                return "Quality";
            case ONE_GAIN_COL:
                return "One copy gain";
            case TWO_GAINS_COL:
                return "Two or more copy gain";
            case ONE_LOSS_COL:
                return "One copy loss";
            case TWO_LOSS_COL:
                return "Two copy loss";
            case TOTAL_ABERRATION_COL:
                return "Total CN aberrations";
            case DIRTY_CALLS_COL:
                return "Manually Altered";
            case LOH_COL:
                return "LOH";
            case PCT_LOH_COL:
                return "% LOH";
            case INPUT_QUAL_COLUMN:
                return "Discarded %";
            case ASCAT_PLOIDY_COLUMN:
                return "Ploidy";
            case PCT_ASCAT_CONTAMINATION_COLUMN:
                return "Contamination %";
        }
        // For example, on a submitted project index 18 becomes 16 after subtracting 2, and maps to
        // factorNames.get(0).
        if (isProjectSubmitted) {
            if (columnIndex == FACTOR_START) {
                return "Owner";
            }
            if (columnIndex == FACTOR_START + 1) {
                return "Database Sample Id";
            }
            columnIndex -= 2;
        }
        return factorNames.get(columnIndex - FACTOR_START);
    }

    /**
     * Column 0 reports Boolean, so the table shows a checkbox there. The count columns report
     * Integer, and quality, % LOH, discarded, ploidy and contamination report Float.
     */
    public Class<?> getColumnClass(int ind) {
        switch (ind) {
            case 0:
                return Boolean.class;
            case QC_COLUMN:
            case PCT_LOH_COL:
                return Float.class;
            case ONE_GAIN_COL:
            case TWO_GAINS_COL:
            case ONE_LOSS_COL:
            case TWO_LOSS_COL:
            case TOTAL_ABERRATION_COL:
            case LOH_COL:
                return Integer.class;
            case DIRTY_CALLS_COL:
                return String.class;
            case INPUT_QUAL_COLUMN:
            case PCT_ASCAT_CONTAMINATION_COLUMN:
            case ASCAT_PLOIDY_COLUMN:
                return Float.class;
        }
        return String.class;
    }

    /**
     * Users without writer capability may only toggle selection. Writers may also rename samples
     * in column 1 and edit factor cells, except cells whose value getHtmlLink treats as a link.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (!CapabilityManager.isWriter()) {
            return columnIndex == 0;
        }
        return columnIndex == 0 ||
                columnIndex == 1 || (factorNames.contains(getColumnName(columnIndex))
                 && getHtmlLink(rowIndex, columnIndex) == null);
    }

    public String getHtmlLink(int row, int column) {
        if (getAdjustedColumnIndex(column) >= FACTOR_START && getAdjustedColumnIndex(column) < FACTOR_START + factorNames.size()) {
            Object val = getValueAt(row, column);
            if (val != null && val instanceof String) {
                String stringVal = (String) val;
                String lowerCaseValue = stringVal.toLowerCase();
                if (lowerCaseValue.startsWith("http://") || lowerCaseValue.startsWith("https://") || lowerCaseValue.startsWith("www.")) {
                    return stringVal;
                }
            }
        }
        return null;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        Sample sample = samples.get(rowIndex);
        switch (columnIndex) {
            case 0:
                // Returns null when the map has no entry for the sample's name.
                return selected.get(sample.name());
            case SAMPLE_COL:
                return sample.name();
            case 2:
                return sample.processingType();
            case STATUS_COL:
                return sample.isProcessed() ? PROCD : UNPROCD;
            case QC_COLUMN:
                return sample.extraInfo().getQuality();
            case ONE_GAIN_COL:
                return sample.extraInfo().getOneGain();
            case TWO_GAINS_COL:
                return sample.extraInfo().getTwoMoreGains();
            case ONE_LOSS_COL:
                return sample.extraInfo().getOneLoss();
            case TWO_LOSS_COL:
                return sample.extraInfo().getTwoMoreLosses();
            case TOTAL_ABERRATION_COL:
                return sample.extraInfo().getTotalAberration();
            case DIRTY_CALLS_COL:
                // "YES" appears only when calls were modified and the sample is processed;
                // otherwise the cell is empty.
                return sample.extraInfo().isCallsModified() && sample.isProcessed()? "YES" : "";
            case LOH_COL:
                return sample.extraInfo().getLoh();
            case PCT_LOH_COL:
                return sample.extraInfo().getPctLoh();
            case INPUT_QUAL_COLUMN:
                return sample.extraInfo().getCombinedDiscardedPercent();
            case ASCAT_PLOIDY_COLUMN:
                return sample.extraInfo().getAscatPolidy();
            case PCT_ASCAT_CONTAMINATION_COLUMN:
                return sample.extraInfo().getPctAscatContaamination();
        }

        // Same index shift as in getColumnName: on a submitted project the two submission columns
        // are read from the sample's extra info before factor indexes are reduced by two.
        if (isProjectSubmitted) {
            if (columnIndex == FACTOR_START) {
                return sample.extraInfo().getOwner();
            }
            if (columnIndex == FACTOR_START + 1) {
                return sample.extraInfo().getDBId();
            }
            columnIndex -= 2;
        }

        if (columnIndex < factorNames.size() + FACTOR_START) {
            return getFactorValue(factorNames.get(columnIndex - FACTOR_START), sample);
        }

        // Reached only when the index lies past the last factor column.
        throw new IllegalStateException();
    }

    private Object getFactorValue(String factorName, Sample sample) {
        Class dataType = project.getFactorDataType(factorName);
        String value = sample.factors().get(factorName);

        // A missing factor and the literal text "null" both show as an empty cell.
        if ( value == null) {
            return value;
        }
        if ("null".equals(value)){
            return null;
        }

        return convertFactorValue(value, dataType);
    }

    /**
     * An empty string gives null. Integer and Double parsing throws NumberFormatException on text
     * that is not a number. Boolean.valueOf gives false for anything other than "true" in any
     * letter case. Any other data type returns the raw string.
     */
    private Object convertFactorValue(String value, Class dataType){

        if(value == null || "".equals(value)) {
            return null;
        }

        if (Integer.class.equals(dataType)) {
            return Integer.valueOf(value);
        }
        if (Double.class.equals(dataType)) {
            return Double.valueOf(value);
        }
        if (Boolean.class.equals(dataType)) {
            return Boolean.valueOf(value);
        }

        return value;
    }

    public void setValueAt(
        Object aValue,
        int rowIndex,
        int columnIndex) {
        // The value is stored as the selection for that row's sample name. A data-change event
        // follows, so listeners hear of every checkbox click.
        if (columnIndex == 0) {
            selected.put(samples.get(rowIndex).name(), (Boolean) aValue);
            fireTableDataChanged();
        } else if (columnIndex == SAMPLE_COL) {
            // Blank or null names are ignored, and so is renaming a sample to its current name.
            if(aValue == null || "".equals(aValue.toString().trim())){
                return;
            }

            Sample sample = samples.get(rowIndex);
            String oldName = new String(sample.name());
            if (oldName.equals(aValue.toString())) {
                return;
            }
            sample.rename(aValue.toString());
            // The new key is written before the old one is removed. The earlier equality check
            // guarantees the two keys differ.
            selected.put(sample.name(), selected.get(oldName));
            selected.remove(oldName);
            fireTableDataChanged();
        } else if (getAdjustedColumnIndex(columnIndex) < factorNames.size() + FACTOR_START) {
            Sample sample = samples.get(rowIndex);
            String colName = getColumnName(columnIndex);
            String oldValue = sample.factors().get(colName);
            // Values are compared both as objects and as strings, so an Integer 5 typed over the
            // stored "5" counts as unchanged and nothing is saved.
            if ((oldValue == null && aValue == null ) ||
                (oldValue != null && oldValue.equals(aValue)) ||
                (aValue != null && aValue.toString().equals(oldValue))) {
                return;
            }
            // Null is stored as an empty string, which convertFactorValue later reads back as
            // null.
            sample.factors().put(colName, aValue != null ? aValue.toString(): "");
            // The order is fixed: persist the descriptor, re-test gender and diploid-region info,
            // let the data core adjust the factor's data type, and only then notify the table and
            // listeners.
            sample.saveSampleDescriptor("ProjectTableModel - setValueAt");
            sample.testGenderInfoChanged();
            sample.testDiploidRegionChanged();
          NexusCore.current().data().adjustFactorDataType(colName);
            fireTableDataChanged();
        } else {
            throw new IllegalStateException(
                "Column index " +
                    columnIndex +
                    " does not exist for the table.");
        }
    }

    /**
     * Removes the two submission columns so that factor indexes line up with FACTOR_START.
     */
    private int getAdjustedColumnIndex(int columnIndex) {
        if (isProjectSubmitted) {
            return columnIndex - 2;
        }
        return columnIndex;
    }

    public List<Sample> allSamples() {
        return samples;
    }

    /**
     * Samples come in project order, unless an ordering function has been set, in which case its
     * output is returned.
     */
    public List<Sample> getSelectedSamples() {
        ArrayList<Sample> result = new ArrayList<Sample>();
        for(Sample sample : samples) {
            Boolean sel = selected.get(sample.name());
            // Samples with no selection entry count as unselected.
            if (sel != null && sel) {
                result.add(sample);
            }
        }
        if(ordering != null) {
            return ordering.eval(result);
        }
        return result;
    }

        public List<AbstractSample> getSelectedAbstractSamples() {
        ArrayList<AbstractSample> result = new ArrayList<AbstractSample>();
        for(Sample sample : samples) {
            if (selected.get(sample.name()).booleanValue()) {
                result.add(sample);
            }
        }
        return result;
    }

    /**
     * Fires one data-change event, which broadcasts results as invalidated.
     */
    public void setAllSelected(boolean value) {
        for(Sample sample : samples) {
            selected.put(sample.name(), new Boolean(value));
        }
        fireTableDataChanged();
    }

    public void setSelected(List<String> sampleNames) {
        for(Sample sample : samples) {
            // Sets each sample true when its name appears in sampleNames and false otherwise.
            // Names not in the project are ignored.
            selected.put(sample.name(), sampleNames.indexOf(sample.name()) >= 0);
        }
        fireTableDataChanged();
    }

    /**
     * The result follows the order of orderedNames, not project order, and unselected names are
     * skipped.
     */
    public  List<Sample> getSelectedOf(List<String> orderedNames){
           ArrayList<Sample> result = new ArrayList<Sample>(orderedNames.size());
          for (String name : orderedNames) {
            // Name must be part of selected map.
            if(selected.get(name)) {
              result.add(sampleWithName(name));
            }
           }
        return result;

    }

    /**
     * Linear search by name that throws IllegalArgumentException carrying the name when no sample
     * matches.
     */
    private Sample sampleWithName(String name){

      for(Sample s: samples){
          if(s.name().equals(name)) {
            return s;
          }
      }
      throw new IllegalArgumentException(name);

    }

    public Project getProject() {
        return project;
    }

    public Sample getSampleAt(int rowIndex) {
        return samples.get(rowIndex);
    }

    public boolean isColumnFactor(int columnIndex) {
        return factorNames.contains(getColumnName(columnIndex));
    }

    /**
     * Checks every header, including the submission and factor columns.
     */
    public boolean hasColumnNamed(String header) {
        for (int i = 0; i < getColumnCount(); i++) {
            if (getColumnName(i).equals(header)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Lists the fixed headers and both submission headers. The blank checkbox header, "Data Type",
     * "Manually Altered" and "Discarded %" are not included.
     */
    public static String [] reservedColumnNames() {
                return new String[]{
                "Sample",
                "Status",
                "Quality",
                "One copy gain",
                "Two or more copy gain",
                "One copy loss",
                "Two copy loss",
                "Total CN aberrations",
                "LOH",
                "% LOH",
                "Owner",
                "Database Sample Id",
                "Ploidy",
                "Contamination %"};
    }

    /**
     * False for an empty selection; otherwise true only when every selected sample is processed.
     */
    public boolean selectedSamplesProcessed() {
        List<Sample> sList = getSelectedSamples();
        if (sList.isEmpty()) {
            return false;
        }
        for(Sample s : sList) {
            if (!s.isProcessed()) {
                return false;
            }
        }
        return true;
    }

    public List<String> selectedSampleNames() {
        List<Sample> ss = getSelectedSamples();
        List<String> result = new ArrayList<String>();
        for(Sample s: ss) {
            result.add(s.name());
        }
        return result;
    }

    public void setOrdering(Fun<List<Sample>, List<Sample>> orderingFun) {
        ordering = orderingFun;    
    }

    public void updateFactorNames() {
       updateFactorNames(true); 
    }

    /**
     * Copies the project's factor names so later changes to the project's list do not change the
     * columns until this runs again. It then fires a structure change.
     */
    public void updateFactorNames(boolean invalidateResults) {
        factorNames = new ArrayList<String>(project.getFactorNames());
        fireTableStructureChanged(invalidateResults);
    }

    /**
     * The factor's existence is checked before queuing and again when the runnable runs, and the
     * column is made visible only if both checks pass.
     */
    public void makeNewColumnVisible(final String factorName) {
         if(project.getFactorNames().contains(factorName)) {
                EventQ.runAndWait(
                new Runnable() {
                    public void run() {
                          if(project.getFactorNames().contains(factorName)) {
                                NexusCore.current().getUIState().getSampleTableState().addVisibleColumn(factorName);
                        }

                    }
                });
            }
    }
}
