package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SingleSelectionModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexus.data.SingleSampleDrillDownModel;
import legacy.bd.nexus.ui.MarkModel;
import legacy.bd.nexus.ui.MarkTool;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.ui.DoubleModel;

/**
 * ChromosomeAndResultsPanel provides a view of calls for a sample: a chromosome
 * scatter plot panel above a table of calls, split by a divider.
 * Filters may be applied to the calls, resulting in a selection.
 *
 */
public class ChromosomeAndResultsPanel extends JPanel {

	/**
	 * The divider cannot be positioned until the panel is shown, so a listener applies it on the
	 * first componentShown event only.
	 */
	public ChromosomeAndResultsPanel(Frame frame, SingleSampleDrillDownModel model, Action filterAction, MarkModel mm) {
		this.frame = frame;
		this.model = model;

		this.markTool = new MarkTool(mm);

		initComponents(filterAction);

		// Setting the split pane location listener here because we don't have
		// access to the division location right away.
		addComponentListener( new ComponentListener() {
			public void componentResized(ComponentEvent e) {}
			public void componentMoved(ComponentEvent e) {}
			public void componentShown(ComponentEvent e) {
				if(!alreadyDisplayed) {
					// tableViewPercentage is the share of the height given to the table. For
					// example, 30 puts the divider at 0.7, leaving 70% for the plot above it.
					splitPane.setDividerLocation((100 - DisplayOptions.getInstance().tableViewPercentage()) / 100.0);
					alreadyDisplayed = true;
				}
			}
			public void componentHidden(ComponentEvent e) {}
		});

	}

	/** Keeps track of the chromosome number that is being displayed. */
	private SingleSelectionModel chromosomeSelection;

	private ChromosomeScatterPlotPanel chrScatterPlotPanel;
	private SingleSampleCallsPanel singleSampleCallsPanel;
	private Frame        frame;
	private SingleSampleDrillDownModel model;

	private MarkTool markTool;

	/** Keeps a reference to the split pane so we can set the divider location later on. */
	private JSplitPane splitPane;

	private boolean alreadyDisplayed;

	// called from above constructor to initialize form components
	private void initComponents(Action filterAction) {

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		// A selection made in the table is sent first to the scatter plot and then to this panel's
		// own applySelection hook.
		singleSampleCallsPanel =
			new SingleSampleCallsPanel(frame, model) {
				@Override
				public void applySelection(ValuedGenome<Integer> cnCalls, ValuedGenome<Integer> zCalls) {
					chrScatterPlotPanel.applySelection(cnCalls, zCalls);
					ChromosomeAndResultsPanel.this.applySelection(cnCalls, zCalls);
				}

				@Override
				public void reload() {
					ChromosomeAndResultsPanel.this.reload();
				}
			};

		// Sorting is set before the scatter plot is built, which is the first point where the
		// calls panel is connected to it.
		singleSampleCallsPanel.setSort(1, 1);

		// These are obtained from the display options singleton.
		DoubleModel minModel = DisplayOptions.getInstance().getScatterMinYModel();
		DoubleModel maxModel = DisplayOptions.getInstance().getScatterMaxYModel();
		DoubleModel bAllHeight = DisplayOptions.getInstance().getBallPlotPercentModel();

		chromosomeSelection = new DefaultSingleSelectionModel();
		chromosomeSelection.setSelectedIndex( 0 );
		// The scatter plot shares chromosomeSelection, so setSelectedChrIndex here also changes
		// the chromosome that the plot shows.
		chrScatterPlotPanel = new ChromosomeScatterPlotPanel(frame, model, chromosomeSelection,
				                          minModel, maxModel, bAllHeight, CapabilityManager.isDB(), singleSampleCallsPanel, filterAction, markTool) {

			@Override
			public void reload() {
				ChromosomeAndResultsPanel.this.reload();
			}
		};

		// The two panels refer to each other, so the calls panel can only be connected after the
		// plot has been constructed.
		singleSampleCallsPanel.setChromosomeScatterPlotPanel(chrScatterPlotPanel);

		splitPane.setLeftComponent(chrScatterPlotPanel);
		splitPane.setRightComponent(singleSampleCallsPanel);

		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(10);

		add(splitPane);

	}

	/**
	 * Called when a new selection of calls is applied. Subclasses react to these calls.
	 */
	public void applySelection(ValuedGenome<Integer> cnCalls, ValuedGenome<Integer> zCalls) {
		// Subclasses react.
	}

	/**
	 * Reloads the currently displayed chromosome region.
	 */
	public void reload() {
		// Reloads using the region the plot currently shows. The two-argument reload does nothing
		// until a subclass overrides it.
		ChromosomeRegion chrRegion = getChromosomeRegion();
		String chromName = chrRegion.chromName();
		double low = chrRegion.start();
		double high = chrRegion.end();

		reload(chromName, low, high);

	}

	/**
	 * Subclasses override this to reload the region
	 * defined by chromName, low and high.
	 * @param chromName Chromosome name for the region we want to display.
	 * @param low The lowest base pair value we want to display (begins at).
	 * @param high The highest base pair value we want to display (ends at).
	 */
	public void reload(String chromName, double low, double high) {
	}

	/**
	 *
	 * @param chromNumberIndex Index of the chromosome to select.
	 * @param low The lowest base pair value we want to display (begins at).
	 * @param high The highest base pair value we want to display (ends at).
	 */
	public void setSelectedRegion(int chromNumberIndex, double low, double high ) {
		// The chromosome is selected before the bounds are set, so the x bounds apply to the newly
		// selected chromosome.
		chromosomeSelection.setSelectedIndex(chromNumberIndex);
		chrScatterPlotPanel.setXBounds(low, high);
	}


	public void setSelectedChrIndex(int chrIndex) {
		chromosomeSelection.setSelectedIndex(chrIndex);
	}
	public void setChromosomeRegion(ChromosomeRegion chrRegion) {
		chrScatterPlotPanel.setChromosomeRegion(chrRegion);
	}
	public int getSelectedChrIndex() {
		return chromosomeSelection.getSelectedIndex();
	}

	public void saveNotes() {
		singleSampleCallsPanel.saveNotes();
	}

	public ChromosomeRegion getChromosomeRegion() {
		return chrScatterPlotPanel.getChromosomeRegion();
	}

}
