package legacy.bd.nexpr.ui.results;

import legacy.bd.math.datamatrix.DataMatrix;

/**
 * Receives the data of the probes chosen for a heat map and shows it.
 */
public interface HeatMapChangeProcessor<R, C> {
    /**
     * This is called with the matrix of the chosen probes to show.
     */
    void updateHeatMap(DataMatrix<R, C> dm);
}
