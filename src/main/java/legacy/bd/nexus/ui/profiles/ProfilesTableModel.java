/*
 * Serves the profiles table as a lazily rebuilt view over the gain and loss regions of interest,
 * keeping only those that pass two threshold models. Each read of the row count, column count or a
 * value runs validate. When the cached state is stale, validate rebuilds a
 * VerticalConcatTableModel from two filtered ROITableModel instances, moves the registered
 * listeners onto it and recomputes external p-values for the Region and Extended Region columns. A
 * change in either threshold model marks the cache stale and sends listeners a header-row event so
 * they re-read the table.
 */
package legacy.bd.nexus.ui.profiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.externaldata.ExternalData;
import legacy.bd.nexus.significance.Gistic;
import legacy.bd.ui.DoubleModel;
import legacy.bd.util.Pair;
import legacy.bd.util.VerticalConcatTableModel;

public class ProfilesTableModel
        implements ChangeListener, TableModel {
    /**
     * False until the first validate and again after each threshold change; while false, the next
     * data read rebuilds vTableModel and both p-value maps.
     */
    private boolean isValid;
    /**
     * External p-values for the Region column (colIndex 0), keyed by external data type, then by
     * region, then by a string key; only validate fills it.
     */
    private Map<String, Map<ChromosomeRegion, Map<String, Pair.Of<Double>>>> extPVals;
    /**
     * Same layout as extPVals, but computed from the Extended Region column (colIndex 1).
     */
    private Map<String, Map<ChromosomeRegion, Map<String, Pair.Of<Double>>>> extPValsForExtendedRegions;
    private VerticalConcatTableModel vTableModel;
    private List<Gistic.RegionOfInterest> gainRois;
    private List<Gistic.RegionOfInterest> lossRois;
    private DoubleModel qBoundThreshModel;
    private DoubleModel gSCoreThreshModel;
    /**
     * Listeners registered on this model; validate copies them onto each new vTableModel, and
     * broadcast notifies them directly.
     */
    private HashSet<TableModelListener> listeners = new HashSet<TableModelListener>();

    ProfilesTableModel(List<Gistic.RegionOfInterest> gainRois,
                       List<Gistic.RegionOfInterest> lossRois,
                       DoubleModel qBoundThreshModel,
                       DoubleModel gSCoreThreshModel) {
        this.gainRois = gainRois;
        this.lossRois = lossRois;
        this.qBoundThreshModel = qBoundThreshModel;
        // Every change to either threshold calls stateChanged, which is what makes the filtered
        // rows get recomputed.
        qBoundThreshModel.addChangeListener(this);
        this.gSCoreThreshModel = gSCoreThreshModel;
        gSCoreThreshModel.addChangeListener(this);
    }

    public Object getValueAt(int row, int col) {
        validate();
        return vTableModel.getValueAt(row, col);
    }

    /**
     * Does nothing while isValid is true. The p-value maps are computed after vTableModel is
     * replaced because setUpExternalInfo reads its regions from the new model.
     */
    private void validate() {
        if (isValid) {
            return;
        }
        // detach the listeners from the model that is about to be replaced
        if (vTableModel != null) {
            vTableModel.clearListeners();
        }
        vTableModel = new VerticalConcatTableModel(new ROITableModel("Gain", getFiltered(gainRois)),
                                                   new ROITableModel("Loss", getFiltered(lossRois)));
        // Listeners are copied onto the fresh model so events it fires reach them; the old model's
        // listeners were cleared above.
        for (TableModelListener l : listeners) {
            vTableModel.addTableModelListener(l);
        }

        extPVals = new HashMap<String, Map<ChromosomeRegion, Map<String, Pair.Of<Double>>>>();
        // Index 0 and 1 are the Region and Extended Region columns in the order ROITableModel adds
        // them; setUpExternalInfo casts their values to ChromosomeRegion.
        setUpExternalInfo(0, extPVals);
        extPValsForExtendedRegions = new HashMap<String, Map<ChromosomeRegion, Map<String, Pair.Of<Double>>>>();
        setUpExternalInfo(1, extPValsForExtendedRegions);
        // Set last, so an exception in the steps above leaves the model stale and the next read
        // retries the rebuild.
        isValid = true;

    }

    private void setUpExternalInfo(int colIndex,
                                   Map<String, Map<ChromosomeRegion, Map<String, Pair.Of<Double>>>> pvals) {
        // set up the external information
        ChromosomeRegion[] chrRegions = new ChromosomeRegion[vTableModel.getRowCount()];
        // Collects one region per row in row order, so chrRegions[i] belongs to row i of the
        // combined model.
        for (int i = 0; i < vTableModel.getRowCount(); i++) {
            chrRegions[i] = (ChromosomeRegion) vTableModel.getValueAt(i, colIndex);
        }
        // pvals for each type of external information
        ArrayList<ExternalData> externalDataTypes = new ArrayList<ExternalData>();
        // Reads the current project's external data and keeps only sources with at least one
        // selected item; a source with none gets no key in pvals.
        for (ExternalData ed : Project.currentProject().getExternalData()) {
            if (ed.selectedItems().getSize() > 0) {
                externalDataTypes.add(ed);
            }
        }
        for (ExternalData ed : externalDataTypes) {
            // computeActivePValues receives all regions at once; a later source with the same
            // getType value replaces the earlier entry in the map.
            pvals.put(ed.getType(), ed.computeActivePValues(chrRegions));
        }
    }

    /**
     * Dispatches on a model column index, not a view index: 0 uses the Region map and 1 uses the
     * Extended Region map.
     */
    public Map<String, Map<String, Pair.Of<Double>>> externalPQValues(int colIndex, ChromosomeRegion reg) {
        if (colIndex == 0) {
            return externalPQValues(reg, extPVals);
        } else if (colIndex == 1) {
            return externalPQValues(reg, extPValsForExtendedRegions);
        } else {
            throw new IllegalArgumentException("PQ Values cannot be displayed for column "
                                               + getColumnName(colIndex));
        }
    }

    /**
     * Picks the entry for reg from each external data type's map. A region missing from a type's
     * map yields a null value under that type's key, and with no selected external data the result
     * is empty.
     */
    private Map<String, Map<String, Pair.Of<Double>>> externalPQValues(ChromosomeRegion reg,
                                                                       Map<String, Map<ChromosomeRegion, Map<String, Pair.Of<Double>>>> pvals) {
        // result will be pvalues keyed by type of external information
        Map<String, Map<String, Pair.Of<Double>>> result = new HashMap<String, Map<String, Pair.Of<Double>>>();
        for (String s : pvals.keySet()) {
            result.put(s, pvals.get(s).get(reg));
        }
        return result;
    }

    public void stateChanged(ChangeEvent e) {
        // Only marks the cache stale; the rebuild waits until a listener reads the table after the
        // event.
        isValid = false;
        broadcast();
    }

    /**
     * Keeps a region when qvalue <= the Q-Bound threshold and gscore >= the G-Score threshold,
     * both bounds inclusive, and preserves input order. With thresholds 0.25 and 0.1, a region
     * with qvalue 0.25 and gscore 0.1 stays, while a qvalue of 0.3 or a gscore of 0.05 drops it.
     */
    private List<Gistic.RegionOfInterest> getFiltered(List<Gistic.RegionOfInterest> rois) {
        double qBoundThresh = qBoundThreshModel.getValue();
        double gScoreThresh = gSCoreThreshModel.getValue();
        List<Gistic.RegionOfInterest> result = new ArrayList<Gistic.RegionOfInterest>();
        for (Gistic.RegionOfInterest roi : rois) {
            if (roi.qvalue > qBoundThresh || roi.gscore < gScoreThresh) {
                continue;
            }
            result.add(roi);
        }
        return result;
    }

    public int getRowCount() {
        validate();
        return vTableModel.getRowCount();
    }

    public int getColumnCount() {
        validate();
        return vTableModel.getColumnCount();
    }

    /**
     * This method and the next three skip validate. They use whatever vTableModel the last read
     * built, so getRowCount, getColumnCount or getValueAt must have run first.
     */
    public String getColumnName(int columnIndex) {
        return vTableModel.getColumnName(columnIndex);
    }

    public Class<?> getColumnClass(int columnIndex) {
        return vTableModel.getColumnClass(columnIndex);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return vTableModel.isCellEditable(rowIndex, columnIndex);
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        vTableModel.setValueAt(aValue, rowIndex, columnIndex);
    }

    /**
     * Only the set is updated. The listener reaches vTableModel at the next rebuild, while
     * broadcast reaches it at once.
     */
    public void addTableModelListener(TableModelListener l) {
        listeners.add(l);
    }

    public void removeTableModelListener(TableModelListener l) {
        listeners.remove(l);
        // Also detaches the listener from the current vTableModel, which therefore must already
        // exist.
        vTableModel.removeTableModelListener(l);
    }

    private void broadcast() {
        // A HEADER_ROW event tells listeners the structure may have changed, so they re-read
        // counts and values, and that read triggers validate.
        TableModelEvent tme = new TableModelEvent(this, TableModelEvent.HEADER_ROW);
        for (TableModelListener listener : listeners) {
            listener.tableChanged(tme);
        }
    }
}
