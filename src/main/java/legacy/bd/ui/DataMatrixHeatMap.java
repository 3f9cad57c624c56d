/*
 * Adapts a DataMatrix to the HeatMap interface. Sizes, headers and values are read from the matrix
 * on each call, and each color comes from passing the cell value through the color map.
 */
package legacy.bd.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeListener;

import legacy.bd.math.datamatrix.DataMatrix;

/**
 * Heat map of the values of a data matrix, colored by a color map. The matrix does not change, so
 * listeners are kept but never told of a change.
 */
public class DataMatrixHeatMap<R, C> implements HeatMap<R, C> {
    private DataMatrix<R, C> data;
    private ColorMap colorMap;
    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public DataMatrixHeatMap(DataMatrix<R, C> data, ColorMap colorMap) {
        this.data = data;
        this.colorMap = colorMap;
    }

    public int rows() {
        return data.rows();
    }

    public int columns() {
        return data.cols();
    }

    public R row(int i) {
        return data.rowHeaders().get(i);
    }

    public C column(int i) {
        return data.colHeaders().get(i);
    }

    public List<R> rowHeaders() {
        return data.rowHeaders();
    }

    public List<C> columnHeaders() {
        return data.colHeaders();
    }

    /**
     * Row and column indices go to the matrix unchanged, so they follow its own order and range.
     */
    public double getValue(int row, int col) {
        return data.value(row, col);
    }

    public Color getColor(int row, int col) {
        return colorMap.getColor(data.value(row, col));
    }

    /**
     * Shows row header, column header and value, e.g. "r1, c2: 1.5".
     */
    public String getToolTip(int row, int col) {
        return row(row) + ", " + column(col) + ": " + data.value(row, col);
    }

    public void addChangeListener(ChangeListener cl) {
        listeners.add(cl);
    }

    public void removeChangeListener(ChangeListener cl) {
        listeners.remove(cl);
    }
}
