/*
 * Shows a heat map whose rows are the rows of a sample data matrix and whose columns are the
 * sample groups in the factor manager's partition, in sortedKeys order. Each cell is the mean of
 * the finite matrix values over that group's samples. The colour map is rebuilt from the mean and
 * standard deviation of every cell at construction, on update and whenever the factor manager
 * changes, and registered listeners are then told. sampleInds gives each sample's column in the
 * matrix and is built once in the constructor.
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

public class ColumnFactorAggregateHeatMap implements HeatMap<Factored, MapFactored>, ChangeNotifier {

	private DataMatrix<Factored, Sample> results;
	private FactorManager<Sample> factorManager;
	private Map<Sample, Integer> sampleInds;

	private Set<ChangeListener> listeners = new HashSet<ChangeListener>();

	private UpDownColorMap colorMap;

	/**
	 * Kept in a final field because only a WeakChangeListener wrapper of it is handed to the
	 * factor manager. It reads the low and high colours from the current map before updateColorMap
	 * replaces that map.
	 */
	private final ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateColorMap(colorMap.getLowColor(), colorMap.getHighColor());
			broadcast();
		}
	};

	public ColumnFactorAggregateHeatMap(DataMatrix<Factored, Sample> data, FactorManager<Sample> fm,
			UpDownColorMap cm) {
		this.results = data;
		this.factorManager = fm;
		this.colorMap = cm;
		// getValue uses these entries as column indices into results.
		this.sampleInds = Maps.indexMap(data.colHeaders());

		this.factorManager.addChangeListener(new WeakChangeListener(changeListener));
		// Must run after the fields above are set, since it reads results, factorManager and
		// colorMap.
		updateColorMap(colorMap.getLowColor(), colorMap.getHighColor());
	}

	private void broadcast() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener cl : this.listeners) {
			cl.stateChanged(e);
		}
	}

	public MapFactored column(int i) {
		return factorManager.sortedKeys().get(i);
	}

	public Factored row(int i) {
		return results.rowHeaders().get(i);
	}

	public int rows() {
		return results.rows();
	}

	public int columns() {
		return factorManager.sortedKeys().size();
	}

	public Color getColor(int row, int col) {
		return colorMap.getColor(getValue(row, col));
	}

	/**
	 * Averages only finite values. Example: a group with values 1.0, NaN and 3.0 gives total 4.0
	 * and count 2, so 2.0. With no finite value this is 0.0/0, which is NaN. Every sample in the
	 * partition must be in sampleInds, or unboxing the missing index throws NullPointerException.
	 */
	public double getValue(int row, int col) {

		MapFactored key = factorManager.sortedKeys().get(col);
		Set<Sample> samples = factorManager.partition().get(key);

		int count = 0;
		double total = 0;

		for (Sample s : samples) {
			int ind = sampleInds.get(s);
			double v = results.value(row, ind);
			if (Misc.isFinite(v)) {
				total += v;
				++count;
			}
		}

		return total / count;
	}

	public void addChangeListener(ChangeListener cl) {
		listeners.add(cl);
	}

	public void removeChangeListener(ChangeListener cl) {
		listeners.remove(cl);
	}

	public List<MapFactored> columnHeaders() {
		return factorManager.sortedKeys();
	}

	public List<Factored> rowHeaders() {
		return results.rowHeaders();
	}

	public void update(DataMatrix<Factored, Sample> matrix, Color lowColor, Color highColor) {
		this.results = matrix;
		updateColorMap(lowColor, highColor);
		broadcast();
	}

	/**
	 * Evaluates every cell through getValue, then hands the grid to MeanVar. The new map is
	 * centred on the mean and uses the square root of the variance, so these colours follow the
	 * spread of the current data.
	 */
	private void updateColorMap(Color lowColor, Color highColor) {
		double[][] vals = new double[rows()][columns()];

		int rowCnt = rows();
		for (int row = 0; row < rowCnt; ++row) {
			for (int col = 0; col < columns(); ++col) {
				vals[row][col] = getValue(row, col);
			}
		}

		DefaultDataMatrix<Factored, MapFactored> tempMatrix = new DefaultDataMatrix<Factored, MapFactored>(
				results.rowHeaders(), columnHeaders(), vals);

		MeanVar mv = new MeanVar(tempMatrix);

		this.colorMap = new UpDownColorMap(lowColor, Color.BLACK, highColor, Color.WHITE, mv.mean, Math.sqrt(mv.var),
				2.);
	}

	/**
	 * For a transformed matrix the tooltip shows the mean of the untransformed values, while the
	 * cell colour still comes from the transformed ones. Column, row and value appear on separate
	 * HTML lines.
	 */
	public String getToolTip(int row, int col) {
		double value;
		if (results instanceof AbstractTransformDataMatrix) {
			value = getOriginalValue(row, col);
		} else {
			value = getValue(row, col);
		}
		return "<html> " + column(col) + " <br> " + row(row) + " <br> " + value + " </html>";
	}

	/**
	 * Same averaging as getValue, read through getUnderlyingValue. Only getToolTip calls it, after
	 * its instanceof check.
	 */
	private double getOriginalValue(int row, int col) {

		MapFactored key = factorManager.sortedKeys().get(col);
		Set<Sample> samples = factorManager.partition().get(key);

		int count = 0;
		double total = 0;

		for (Sample s : samples) {
			int ind = sampleInds.get(s);
			double v = ((AbstractTransformDataMatrix) results).getUnderlyingValue(row, ind);
			if (Misc.isFinite(v)) {
				total += v;
				++count;
			}
		}

		return total / count;

	}
}
