/*
 * Heat map whose cells aggregate a probe-by-sample matrix over factor groups. Each row is a group
 * of row items from the row factor manager's partition, each column a group of samples, and each
 * cell the mean of the finite matrix values in that block. Headers are the managers' sorted keys,
 * read on every call, while header-to-index maps built once from the matrix locate each item's
 * matrix row or column. The color map is fitted to the mean and standard deviation of all cells
 * and rebuilt, with listeners notified, whenever either manager changes or update supplies a new
 * matrix.
 */
package legacy.bd.nexpr.ui.results;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.math.MeanVar;
import legacy.bd.math.datamatrix.AbstractTransformDataMatrix;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.DefaultDataMatrix;
import legacy.bd.nexcommon.FactorManager;
import legacy.bd.nexcommon.Factored;
import legacy.bd.nexcommon.MapFactored;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.ui.HeatMap;
import legacy.bd.ui.UpDownColorMap;
import legacy.bd.ui.WeakChangeListener;
import legacy.bd.util.ChangeNotifier;
import legacy.bd.util.Maps;
import legacy.bd.util.Misc;

public class RowAndColumnFactorAggregateHeatMap implements HeatMap<MapFactored, MapFactored>, ChangeNotifier {
    private DataMatrix<Factored, Sample> results;
    private FactorManager<Factored> rowFactorManager;
    private FactorManager<Sample> columnFactorManager;
    private Map<Factored, Integer> rowInds;
    private Map<Sample, Integer> columnInds;
    private Set<ChangeListener> listeners = new HashSet<ChangeListener>();
    private UpDownColorMap colorMap;

    /**
     * Shared by both managers: refits the color map with the current low and high colors, then
     * notifies this map's own listeners.
     */
    private final ChangeListener changeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            updateColorMap(colorMap.getLowColor(), colorMap.getHighColor());
            broadcast();
        }
    };

    /**
     * DataMatrix must have the same row and column headers (but order can be different) as the row and column FactorManager
     */
    public RowAndColumnFactorAggregateHeatMap(DataMatrix<Factored, Sample> data, FactorManager<Factored> rfm,
            FactorManager<Sample> cfm, UpDownColorMap cm) {
        results = data;
        rowFactorManager = rfm;
        columnFactorManager = cfm;
        colorMap = cm;

        // Built from the constructor matrix only; update keeps these maps, so a later matrix must
        // have the same headers at the same positions.
        rowInds = Maps.indexMap(data.rowHeaders());
        columnInds = Maps.indexMap(data.colHeaders());

        new WeakChangeListener(changeListener);
        rowFactorManager.addChangeListener(new WeakChangeListener(changeListener));
        columnFactorManager.addChangeListener(new WeakChangeListener(changeListener));
        // Fits the initial color map before any cell is painted.
        updateColorMap(colorMap.getLowColor(), colorMap.getHighColor());
    }

    private void broadcast() {
        ChangeEvent e = new ChangeEvent(this);
        // Listeners sit in a HashSet, so a listener added twice is called once and call order is
        // unspecified.
        for (ChangeListener cl : listeners) {
            cl.stateChanged(e);
        }
    }

    @Override
    public int rows() {
        // Row and column counts follow the manager's current keys, so the grid shape changes when
        // factors change.
        return rowFactorManager.sortedKeys().size();
    }

    @Override
    public int columns() {
        return columnFactorManager.sortedKeys().size();
    }

    @Override
    public MapFactored row(int i) {
        return rowFactorManager.sortedKeys().get(i);
    }

    @Override
    public MapFactored column(int i) {
        return columnFactorManager.sortedKeys().get(i);
    }

    @Override
    public List<MapFactored> rowHeaders() {
        return rowFactorManager.sortedKeys();
    }

    @Override
    public List<MapFactored> columnHeaders() {
        return columnFactorManager.sortedKeys();
    }

    @Override
    public Color getColor(int row, int col) {
        return colorMap.getColor(getValue(row, col));
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
        listeners.add(cl);
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
        listeners.remove(cl);
    }

    @Override
    public double getValue(int row, int col) {
        MapFactored rowKey = rowFactorManager.sortedKeys().get(row);
        Set<Factored> probes = rowFactorManager.partition().get(rowKey);
        MapFactored colKey = columnFactorManager.sortedKeys().get(col);
        Set<Sample> samples = columnFactorManager.partition().get(colKey);
        // Non-finite values are skipped: a block holding 1, 3 and NaN gives total 4, count 2, mean
        // 2.0; a block with no finite value gives 0/0, which is NaN.
        int count = 0;
        double total = 0;
        for (Factored pr : probes) {
            // Unboxing fails if a partition member has no entry in the index map, so every grouped
            // item must appear in the matrix headers.
            int rowInd = rowInds.get(pr);
            for (Factored smp : samples) {
                int colInd = columnInds.get(smp);
                double v = results.value(rowInd, colInd);
                if (Misc.isFinite(v)) {
                    total += v;
                    ++count;
                }
            }
        }
        return total / count;
    }

    /**
     * Swaps in new data and colors, then refits the color map and notifies listeners.
     */
    public void update(DataMatrix<Factored, Sample> matrix, Color lowColor, Color highColor) {
        results = matrix;
        updateColorMap(lowColor, highColor);
        broadcast();
    }

    private void updateColorMap(Color lowColor, Color highColor) {
        // Computes every cell once so the color map fits the current distribution of block means.
        double[][] vals = new double[rows()][columns()];
        for (int col = 0, colCnt = columns(); col < colCnt; ++col) {
            for (int row = 0; row < rows(); ++row) {
                vals[row][col] = getValue(row, col);
            }
        }
        DefaultDataMatrix<MapFactored, MapFactored> tempMatrix = new DefaultDataMatrix<MapFactored, MapFactored>(rowHeaders(),
                columnHeaders(), vals);
        MeanVar mv = new MeanVar(tempMatrix);
        // Uses the given colors plus black and white, with the cell mean and the standard
        // deviation (square root of the variance, e.g. 0.04 gives 0.2) as parameters.
        colorMap = new UpDownColorMap(lowColor, Color.BLACK, highColor, Color.WHITE, mv.mean, Math.sqrt(mv.var), 2);

    }

    @Override
    public String getToolTip(int row, int col) {
        // For transform matrices the tooltip shows the untransformed block mean, while the cell
        // color still comes from the transformed value.
        double value = results instanceof AbstractTransformDataMatrix ? getOriginalValue(row, col) : getValue(row,
                col);
        
        return "<html> " + column(col) + " <br> " + row(row) + " <br> " + value + " </html>";
    }

    /**
     * Same aggregation as getValue but over underlying values, including NaN for a block with no
     * finite value.
     */
    private double getOriginalValue(int row, int col) {
        MapFactored rowKey = rowFactorManager.sortedKeys().get(row);
        Set<Factored> probes = rowFactorManager.partition().get(rowKey);
        MapFactored colKey = columnFactorManager.sortedKeys().get(col);
        Set<Sample> samples = columnFactorManager.partition().get(colKey);
        int count = 0;
        double total = 0;
        for (Factored pr : probes) {
            int rowInd = rowInds.get(pr);
            for (Factored smp : samples) {
                int colInd = columnInds.get(smp);
                // tricky cast
                double v = ((AbstractTransformDataMatrix) results).getUnderlyingValue(rowInd, colInd);
                if (Misc.isFinite(v)) {
                    total += v;
                    ++count;
                }
            }
        }
        return total / count;
    }

}
