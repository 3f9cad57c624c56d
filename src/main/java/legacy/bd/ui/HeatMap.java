package legacy.bd.ui;

import java.awt.Color;
import java.util.List;

import javax.swing.event.ChangeListener;

/**
 * A grid of colored cells with a header object for each row and column; listeners hear when the
 * cells change.
 *
 * @param <R> the row headers
 * @param <C> the column headers
 */
public interface HeatMap<R, C> {
    int rows();

    int columns();

    R row(int i);

    C column(int i);

    List<R> rowHeaders();

    List<C> columnHeaders();

    /**
     * Cells are addressed by row index first, then column index.
     */
    double getValue(int row, int col);

    Color getColor(int row, int col);

    String getToolTip(int row, int col);

    /**
     * Listeners are told when the cells change, as the interface description says.
     */
    void addChangeListener(ChangeListener cl);

    void removeChangeListener(ChangeListener cl);
}
