/*
 * Collects a reference name, whether it is a probe or a symbol, and a metric in a modal dialog,
 * then turns them into a computed column of distances. The Ok action resolves the reference to row
 * indices of a freshly built sample results matrix and closes the dialog only when at least one
 * row is found. That matrix and those rows stay in fields for calculate. getActionFor drives the
 * whole sequence: it presets the reference, shows the dialog and blocks until it closes, checks
 * valid, then runs calculate in a background worker, which adds the column to the current project.
 */
package legacy.bd.nexpr.ui.results.computedcolumns;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import legacy.bd.framework.ProgressDone;
import legacy.bd.math.clustering.Euclidean2Metric;
import legacy.bd.math.clustering.Metric;
import legacy.bd.math.clustering.PearsonMetric;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.DoubleDataVector;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.Misc;

import net.miginfocom.swing.MigLayout;

/**
 * Asks for a reference probe or gene symbol and a metric, then computes the distance of every
 * probe's values over the selected samples to the reference's values, as a computed column.
 */
public class ProbeDistancesDialog extends JDialog {

	/**
	 * The metric box lists these names in the same order, so its selected index picks the metric
	 * from this array.
	 */
	private static final Metric[] METRICS = { new PearsonMetric(), new Euclidean2Metric() };

	private JTextField referenceField = new JTextField(20);
	private JRadioButton probeButton = new JRadioButton("Probe");
	/**
	 * The label is decided when the dialog is built, from the current project's type.
	 */
	private JRadioButton symbolButton = new JRadioButton(symbolKind());
	private JComboBox metricBox = new JComboBox(new String[] { METRICS[0].name(), METRICS[1].name() });
	private boolean accepted;
	/**
	 * Built by findReference on each Ok and read by calculate; referenceRows index into this
	 * matrix.
	 */
	private DataMatrix<String, Sample> data;
	private int[] referenceRows;

	public ProbeDistancesDialog(Frame owner) {
		super(owner, "Calculate Probe Distances", true);
		initComponents();
	}

	public ProbeDistancesDialog(Dialog owner) {
		super(owner, "Calculate Probe Distances", true);
		initComponents();
	}

	/**
	 * The annotation kind serves both as the radio button label and as the key when mapping
	 * symbols to probes, so a miRNA project looks up miRNA names.
	 */
	private static String symbolKind() {
		return "miRNA".equals(NexprProject.currentProject().getProjectType()) ? "miRNA" : "Gene Symbol";
	}

	private void initComponents() {
		JPanel p = new JPanel(new MigLayout("", "[][grow]", ""));
		ButtonGroup group = new ButtonGroup();
		group.add(probeButton);
		group.add(symbolButton);
		probeButton.setSelected(true);
		p.add(new JLabel("Reference"));
		p.add(referenceField, "growx, wrap");
		p.add(new JLabel(""));
		p.add(probeButton, "split 2");
		p.add(symbolButton, "wrap");
		p.add(new JLabel("Metric"));
		p.add(metricBox, "wrap");
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(UIUtil.createActionPanel(new Action[] {
			new AbstractAction("Ok") {
				public void actionPerformed(ActionEvent e) {
					// A blank or unknown reference keeps the dialog open, so accepted is set only
					// after rows were found.
					if (findReference()) {
						accepted = true;
						dispose();
					}
				}
			},
			new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			} }, true, 5), BorderLayout.SOUTH);
	}

	/**
	 * Fills the dialog in before it is shown, as getActionFor does, so the user only has to
	 * confirm.
	 */
	private void setReference(boolean symbol, String name) {
		referenceField.setText(name);
		symbolButton.setSelected(symbol);
		probeButton.setSelected(!symbol);
	}

	/**
	 * Shows the dialog and returns once it is closed.
	 */
	public void makeVisible() {
		// Reset so that an earlier Ok does not count. Since the dialog is modal, setVisible blocks
		// until Ok or Cancel disposes it, and valid can be checked right after this returns.
		accepted = false;
		pack();
		setLocation(DialogUtil.getCenteredDialogLocation(this));
		setVisible(true);
	}

	/**
	 * True when the dialog was accepted with a reference found in the data.
	 */
	public boolean valid() {
		return accepted && referenceRows != null && referenceRows.length > 0;
	}

	/**
	 * Looks up the rows of the reference over the selected samples; tells the user when none is
	 * found.
	 */
	private boolean findReference() {
		String name = referenceField.getText().trim();
		if (name.length() == 0) return false;
		// Rebuilt on every Ok, so the row lookups below and the later calculate work on the same
		// matrix.
		data = NexprProject.currentProject().getSampleDataModel().createSampleResultsData();
		List<String> probes = new ArrayList<String>();
		// A symbol may map to several probes, and all of them become reference rows; an unknown
		// symbol leaves the list empty and ends in the message below.
		if (symbolButton.isSelected()) {
			Map<String, List<String>> symbolToProbes =
					NexprProject.currentProject().annotations().kindToProbesMap(symbolKind());
			List<String> forSymbol = symbolToProbes.get(name);
			if (forSymbol != null) probes.addAll(forSymbol);
		} else {
			probes.add(name);
		}
		List<Integer> rows = new ArrayList<Integer>();
		List<String> headers = data.rowHeaders();
		// Probes that are not among the matrix rows are skipped silently; the user is told only
		// when none remains.
		for (String probe : probes) {
			int ind = headers.indexOf(probe);
			if (ind >= 0) rows.add(ind);
		}
		if (rows.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No values found for " + name + ".");
			return false;
		}
		referenceRows = new int[rows.size()];
		for (int i = 0; i < referenceRows.length; i++) {
			referenceRows[i] = rows.get(i);
		}
		return true;
	}

	/**
	 * Computes the column and adds it to the project; may run off the event thread.
	 */
	public void calculate() {
		// Needs a successful findReference first, because data and referenceRows come from it.
		Metric metric = METRICS[metricBox.getSelectedIndex()];
		int cols = data.cols();
		// A symbol with several probes is represented by the mean of their finite values.
		double[] ref = new double[cols];
		for (int c = 0; c < cols; c++) {
			double total = 0;
			int count = 0;
			for (int r : referenceRows) {
				double v = data.value(r, c);
				if (Misc.isFinite(v)) {
					total += v;
					count++;
				}
			}
			// Example: reference values 2.0, NaN and 4.0 in one column give (2 + 4) / 2 = 3.0; a
			// column with no finite value becomes NaN.
			ref[c] = count == 0 ? Double.NaN : total / count;
		}
		DoubleDataVector<Sample> refVector = new DoubleDataVector<Sample>(ref, data.colHeaders());
		int rows = data.rows();
		double[] dist = new double[rows];
		for (int r = 0; r < rows; r++) {
			// Every row, the reference probes included, gets its distance to the averaged
			// reference vector in row order, so dist lines up with data.rowHeaders().
			dist[r] = metric.distance(refVector, data.row(r));
		}
		// The sample count recorded is the number of matrix columns that were used.
		DistanceDescriptor desc = new DistanceDescriptor(referenceField.getText().trim(),
				symbolButton.isSelected() ? symbolKind() : "Probe", metric.name(), cols);
		NexprProject.currentProject().computedColumns().addColumn(new ComputedColumn(desc, data.rowHeaders(), dist));
	}

	/**
	 * An action that opens the dialog for the given probe or symbol and computes the column in
	 * the background when it is accepted.
	 */
	public static Action getActionFor(final boolean symbol, final String name) {
		return new AbstractAction("Calc Distances") {
			public void actionPerformed(ActionEvent e) {
				// The dialog is owned by the active window when that window is a dialog or a
				// frame; otherwise it gets no owner.
				Window wnd = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
				final ProbeDistancesDialog dlg = wnd instanceof Dialog ? new ProbeDistancesDialog((Dialog) wnd)
						: new ProbeDistancesDialog((Frame) (wnd instanceof Frame ? wnd : null));
				dlg.setReference(symbol, name);
				dlg.makeVisible();
				if (!dlg.valid()) return;
				// Only the distance computation runs in the worker; finishUp has nothing to do
				// because calculate adds the column itself.
				BdSwingxWorker<Object, Object> worker = new BdSwingxWorker<Object, Object>(false) {
					protected Object compute(ProgressDone progress) {
						progress.setText("Calculating distances");
						dlg.calculate();
						return Boolean.TRUE;
					}

					protected void finishUp(boolean cancelled) {
					}
				};
				worker.start(false);
			}
		};
	}

	/**
	 * Distance of each probe to a reference probe or symbol under a metric.
	 */
	private static class DistanceDescriptor extends ComputedColumnDescriptor {
		private static final long serialVersionUID = 1L;
		/**
		 * These fields label the column: getFullName uses the reference and the metric, and
		 * details adds the kind and the sample count.
		 */
		private final String reference;
		private final String kind;
		private final String metric;
		private final int sampleCount;

		DistanceDescriptor(String ref, String refKind, String metricName, int samples) {
			reference = ref;
			kind = refKind;
			metric = metricName;
			sampleCount = samples;
		}

		@Override
		public String getFullName() {
			return "Dist. to " + reference + " (" + metric + ")";
		}

		@Override
		protected String[] details() {
			return new String[] { "Reference " + kind + ": " + reference, "Metric: " + metric,
					"Samples: " + sampleCount };
		}
	}
}
