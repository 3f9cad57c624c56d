package legacy.bd.nexus.solo;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.SingleSampleDrillDownModel;
import legacy.bd.nexus.options.FilterOptions;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.sampledrilldown.SampleCallModel;
import legacy.bd.nexus.ui.sampledrilldown.SampleDrillDownLoader;
import legacy.bd.nexus.ui.sampledrilldown.SingleSampleDrillDownPanel;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.ColumnVisibilityModel;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.FailureAccumulator;
import legacy.bd.util.Pair;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Class for displaying data set as a table and performing some basic operations. <br>
 * This is one of the components presented on the {@link SoloPanel}.
 */
public class DataSetPanel extends JPanel {
	private Project project;
	private Sample sample;
	private JXTable table;
	private SampleInfoPanel infoPanel;
	private boolean rescaled;
	private SingleSampleTableView sampleTableView;
	SingleSampleDrillDownPanel ddPanel;
	private JSplitPane splitPane;

	/**
	 * Constructs a panel for a project and the sample named after the project. <br>
	 * Explicitly allows specifying whether there should be "Add Replicate" button or not.
	 */
	public DataSetPanel(Project project, boolean showAddReplicateButton) {
		// Uses the sample whose name equals the project name; the project must hold such a sample.
		this(project, project.getSample(project.getName()), showAddReplicateButton);
	}

	/**
	 * Constructs a panel for a project and a sample.
	 */
	public DataSetPanel(Project project, Sample sample, boolean showAddReplicateButton) {
		this.project = project;
		this.sample = sample;
		initComponents(showAddReplicateButton);
	}

	private void initComponents(boolean showAddReplicateButton) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Create "Add Replicate" button.
		JButton addReplicateButton = new JButton(new AbstractAction("Add Replicate") {
			public void actionPerformed(ActionEvent evt) {
				addReplicate();
			}
		});
		addReplicateButton.setVisible(showAddReplicateButton);

		// Create "View" button.
		JButton viewButton = new JButton(new AbstractAction("View") {
			public void actionPerformed(ActionEvent evt) {
				performView();
			}
		});

		// Create "Reset" button.
		JButton resetButton = new JButton(new AbstractAction("Reset") {
			public void actionPerformed(ActionEvent evt) {
				// Only processed samples ask for confirmation, since resetting an unprocessed one
				// loses nothing.
				if (sample.isProcessed()) {
					if (!UIClient.getInstance().displayYesNoChoice("Confirm", "Are you sure you want to reset?")) {
						return;
					}
				}
				performReset();
			}
		});

		// Create "Add Factor" button.
		JButton addFactorButton = new JButton(new AbstractAction("Add Factor") {
			public void actionPerformed(ActionEvent evt) {
				addFactor();
			}
		});

		// Create and add button panel.
		if (!SoloFrame.isReader) {
			add(UIUtil.createButtonPanel(new JButton[] { addReplicateButton, viewButton, resetButton, addFactorButton }, false, 5));
		} else {
			add(UIUtil.createButtonPanel(new JButton[] { viewButton }, false, 5));
		}
		add(Box.createVerticalStrut(5));
		// Create and add a box with split pane to hold a splitter and tables.
		Box hbox = Box.createHorizontalBox();
		splitPane = new JSplitPane();
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerSize(3);
		// Add table for this sample on top of splitter.
		JScrollPane tablePane = getTableView();
		// Sizes the table to its rows plus two extra row heights, e.g. 20px rows and 3 rows give
		// 100px.
		int height = table.getRowHeight() * (table.getRowCount() + 2);
		tablePane.setPreferredSize(new Dimension(100, height));
		tablePane.setMinimumSize(new Dimension(100, height));
		splitPane.setTopComponent(tablePane);
		// Add information panel at the bottom of splitter.
		infoPanel = new SampleInfoPanel(SwingxUIClient.getFrame(), sample, !SoloFrame.isReader, null);
		splitPane.setBottomComponent(new JScrollPane(infoPanel));
		hbox.add(splitPane);
		add(hbox);
	}

	/**
	 * Rescales the columns before laying out, until that has succeeded once.
	 */
	@Override
	public void doLayout() {
		// Rescaling repeats on every layout until it succeeds once, then this is skipped.
		if (!rescaled) {
			rescaleColumns();
		}
		super.doLayout();
	}

	/**
	 * Displays result for the current sample.
	 */
	public void viewResults() {
		viewResults(sample);
	}

	// Rescales the first and last columns relative to the viewport width.
	private void rescaleColumns() {
		Container viewport = table.getParent();
		int vpWidth = viewport.getWidth();
		// The viewport has no width before it is realized, so the layout is retried on a later
		// event dispatch pass.
		if (vpWidth == 0) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					doLayout();
				}
			});
		} else {
			// Columns are adjusted only when they already fit the viewport; otherwise rescaled
			// stays false and the next layout tries again.
			if (table.getColumnModel().getTotalColumnWidth() <= vpWidth) {
				// First and last columns get 8-12% of the viewport, e.g. 1000px gives min 80,
				// preferred 100, max 120.
				int pref = (int) (vpWidth * 0.10);
				int max = (int) (vpWidth * 0.12);
				int min = (int) (vpWidth * 0.08);
				int[] colInds = { 0, table.getColumnCount() - 1 };
				TableColumnExt col = null;
				for (int i = 0; i < colInds.length; ++i) {
					col = table.getColumnExt(colInds[i]);
					col.setMinWidth(min);
					col.setMaxWidth(max);
					col.setPreferredWidth(pref);
				}
				rescaled = true;
			}
		}
	}

	private JScrollPane getTableView() {
		sampleTableView = new SingleSampleTableView(sample, !SoloFrame.isReader);
		sampleTableView.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Any change to the sample table makes shown results stale, so the result tabs are
				// closed.
				SoloPanel.currentInstance().closeResultsTabs();
				updateStatusField();
			}
		});
		table = sampleTableView.getTable();
		NexusCore.current().getUIState().getSampleTableState().setTable(table);
		return sampleTableView.getTableView();
	}

	private void performView() {
		List<Sample> samples = new ArrayList<Sample>();
		samples.add(sample);
		// The callback runs off the event thread, so displaying results is handed back to Swing.
		NexusCore.current().processSamples(samples, new Runnable() {
			public void run() {
				FailureAccumulator.getInstance().setShowFailures(true);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						viewResults(sample);
					}
				});
			}
		});
	}

	/**
	 * Displays the results table for a given sample.
	 */
	public void viewResults(Sample sample) {
		BdSwingxWorker worker = new BdSwingxWorker() {
			public SingleSampleDrillDownModel compute(ProgressDone progress) {
				SampleDrillDownLoader loader = new SampleDrillDownLoader();
				try {
					SingleSampleDrillDownModel model = loader.load(project.getOrganism(), sample);
					// The calls table model is built only when the loaded model has calls.
					if (model.calls != null) {
						SampleCallModel callsTableModel = new SampleCallModel(model);
						ColumnVisibilityModel visModel = new ColumnVisibilityModel("show-", NexusCore.current().getUIState().getProperties());
						callsTableModel.setVisibilityModel(visModel);
						callsTableModel.fillOptionalColumns();
						callsTableModel.switchState();
						model.setCallsTableModel(callsTableModel);
					}
					return model;
				} catch (IOException ioe) {
					// Wraps the checked IOException so it can pass out of compute.
					throw new CompletionException(ioe);
				}
			}

			public void finishUp(boolean cancelled) {
				SingleSampleDrillDownModel model = (SingleSampleDrillDownModel) bdGet();
				ddPanel = new SingleSampleDrillDownPanel(SwingxUIClient.getFrame(), model, false, null, Double.NaN, Double.NaN) {
					// Make "Chromosome" the selected tab.
					protected void selectChromosomeTab() {
						SoloPanel.currentInstance().setSelectedIndex("Chromosome");
					}

					public void reload(boolean gotoLoc, String chromName, double low, double high) throws IOException, DataCheckException {
						// Remembers the selected tab by title, because reloading rebuilds the tabs
						// and indexes may change.
						int selIndex = SoloPanel.currentInstance().getSelectedIndex();
						String selCompName = null;
						if (selIndex != -1) {
							selCompName = SoloPanel.currentInstance().getTitleAt(selIndex);
						}
						super.reload(gotoLoc, chromName, low, high);
						DataSetPanel.this.updateExtraInfo();
						DataSetPanel.this.addResultsTabs(this);
						if (selCompName != null) {
							SoloPanel.currentInstance().setSelectedIndex(SoloPanel.currentInstance().indexOfTab(selCompName));
						}
					}
				};
				// Change text in status field.
				updateStatusField();
				updateExtraInfo();
				addResultsTabs(ddPanel);
			}
		};
		worker.start(true);
	}

	private void addResultsTabs(SingleSampleDrillDownPanel panel) {
		JTabbedPane tabbedPane = panel.getTabbedPane();
		// Remove information tab.
		int index = tabbedPane.indexOfTab("Sample Info");
		if (index >= 0) {
			tabbedPane.remove(index);
		}

		// Copy it to the main tabbed pane.
		SoloPanel.currentInstance().addResutltsTabs(tabbedPane);
	}

	private void addFactor() {
		AddFactorDialog dialog = new AddFactorDialog(SwingxUIClient.getFrame());
		Pair<String, String> factor = dialog.getNewFactor();
		if (factor == null) {
			return;
		}
		// The factor is saved to the descriptor before the info panel is updated, so the panel
		// reflects stored data.
		sample.setFactorValue(factor.first, factor.second);
		sample.saveSampleDescriptor("Add Factor");
		infoPanel.addFactor(factor.first, factor.second);
		infoPanel.validate();
	}

	// Resets the analysis of the sample.
	private void performReset() {
		sample.resetAnalysis();
		SoloPanel.currentInstance().closeResultsTabs();
		updateStatusField();
		updateExtraInfo();
	}

	// Changes text in status field.
	private void updateStatusField() {
		infoPanel.updateStatusField();
	}
	
	// Rebuilds the sample information panel with the current filter options.
	public void updateExtraInfo() {
		FilterOptions filtOpt = OptionsData.getInstance().getFilterOptions();
		// Replaces the info panel with a new one; earlier references to the old panel become
		// stale.
		infoPanel = new SampleInfoPanel(SwingxUIClient.getFrame(), sample, !SoloFrame.isReader, filtOpt);
		splitPane.setBottomComponent(new JScrollPane(infoPanel));
	}

	private void addReplicate() {
		sampleTableView.addReplicate();
		updateStatusField();
		// Moves the divider so the grown table, plus two rows of margin, stays fully visible.
		int height = table.getRowHeight() * (table.getRowCount() + 2);
		splitPane.setDividerLocation(height);
	}

	/**
	 * Stores sample table settings.
	 */
	public void storeProjectUIState() {
		// Project may be null, in which case nothing is stored.
		if (project != null) {
			NexusCore.current().getUIState().store(project);
		}
	}
}
