/*
 * Shows the aggregate region table in a sortable table view, with a bottom bar of cut-off fields
 * and a peaks-only check box bound to the display model, plus actions for export, annotations,
 * enrichment, participation and significance. A click in the region column maps the view row
 * through the TableSorter to a model row. A left click opens region details, and a right click
 * builds a popup to show, copy or query the region. Participation and p-value computation each run
 * as a BdSwingxWorker, with a compute step and a finishUp step. The participation frame is held in
 * a field and cleared when it closes, so only one exists at a time.
 */
package legacy.bd.nexus.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.ui.AbstractTableView;
import legacy.bd.ui.BdStatusBar;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.BlockingPane;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.ArrayRenderer;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.ui.table.ViewModifierPanel;

import org.jdesktop.swingx.JXFrame;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

/**
 * underlyingTableModel and aggrTableModel hold the same model passed to the private constructor.
 * The table shows it through a TableSorter, so view row indexes must go through modelIndex before
 * the model is read.
 */
public class AggregateTableView extends AbstractTableView {
	
	private final CGHDisplayModel displayModel;
	private AggregateTableModel underlyingTableModel;

	private Action viewAnnotAction;
	private Action enrichmentAction;
	private Action participationAction;
	
	private RegionDrillDown regionDrillDown;
	private RegionActionFactory showChromosome;
	/**
	 * The open participation window, or null when none is open. It is set in the worker's finishUp
	 * and cleared by the window's closing listener.
	 */
	private JXFrame participationFrame;

	private AggregateTableModel aggrTableModel;

	/**
	 * Uses the display model's own aggregate table model.
	 */
	public AggregateTableView(CGHDisplayModel model, RegionActionFactory showChromosomeInNexus) {
		this(model, model.getAggregateTableModel(), showChromosomeInNexus);
	}

	/**
	 * Takes the table model as a parameter so one instance can be wrapped in the TableSorter
	 * handed to super and also kept in the fields.
	 */
	private AggregateTableView(CGHDisplayModel model, AggregateTableModel tableModel, RegionActionFactory showChromosomeInNexus) {
		super(new TableSorter(tableModel));
		this.aggrTableModel = tableModel;
		showChromosome = showChromosomeInNexus;
		displayModel = model;
		this.underlyingTableModel = tableModel;
		// The highlighter is keyed by the model index of the first displayed column, so that
		// column's text is drawn blue.
		int decCol = table.getColumn(0).getModelIndex();
		ColorHighlighter colorHighlighter = new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(new int[] {decCol}), null, Color.BLUE);
		table.addHighlighter(colorHighlighter);
		regionDrillDown = new RegionDrillDown(model.organism());
		table.addMouseListener(new MouseAdapter() {
			public @Override void mouseClicked(MouseEvent evt) {
				displayRegionDetails(evt);
			}
		});
		table.setIntercellSpacing(new Dimension(5, 1));
		((TableSorter)table.getModel()).setColumnComparator(String[].class, TableSorter.STRING_ARRAY_COMPARATOR);
		table.setDefaultRenderer(String[].class, new ArrayRenderer(2));
		addBottomBarStuff();
	}

	/**
	 * The text fields and the check box share the display model's own models, so edits here change
	 * the display model directly, and getHeader reads the same values back.
	 */
	private void addBottomBarStuff() {
		DoubleTextField cf = new DoubleTextField(displayModel.percentageCutoffModel());
		cf.setMinimumSize(new Dimension(40, cf.getMinimumSize().height));
		cf.setPreferredSize(new Dimension(40, cf.getPreferredSize().height));

		final JCheckBox peaksOnlyCheck = new JCheckBox("Peaks only");
		peaksOnlyCheck.setBackground(Color.WHITE);
		peaksOnlyCheck.setModel(displayModel.aggregateInfo().state);

		DoubleTextField pcf = new DoubleTextField(displayModel.pvalueCutoffModel());
		pcf.setMinimumSize(new Dimension(60, pcf.getMinimumSize().height));
		pcf.setPreferredSize(new Dimension(60, pcf.getPreferredSize().height));

		JPanel bottomBarPanel = new JPanel();

		bottomBarPanel.add(new JLabel("P-Value cut-off "));
		bottomBarPanel.add(pcf);
		bottomBarPanel.add(new JLabel("    Aggregate % cut-off "));
		bottomBarPanel.add(cf);
		bottomBarPanel.add(new JLabel("    "));
		peaksOnlyCheck.setBackground(null);
		bottomBarPanel.add(peaksOnlyCheck);

		add(bottomBarPanel, BorderLayout.SOUTH);
	}

	/**
	 * The create helpers store viewAnnotAction, participationAction and enrichmentAction in fields
	 * that updateButtons uses. Without the enrichment capability, four actions are returned,
	 * without Enrichment and Modify View.
	 */
	protected Action[] createActions() {
		Action exportTxt = createExportTxtAction();
		Action signifAction = createSignifAction();
		createParticipationAction();
		createViewAnnotButton();
		createEnrichmentButton();
		Action modifyViewActon = new AbstractAction("Modify View") {

			@Override
			public void actionPerformed(ActionEvent e) {
				ViewModifierPanel.modifyView(aggrTableModel, table);
			}
		};
		return CapabilityManager.enableEnrichmentComp()?
				new Action[] {exportTxt, viewAnnotAction, participationAction, enrichmentAction, signifAction, modifyViewActon}:
				new Action[] {exportTxt, viewAnnotAction, participationAction, signifAction};
	}

	/**
	 * Annotations and enrichment work on the selected rows, so they are enabled only while at
	 * least one row is selected.
	 */
	protected void updateButtons(ListSelectionModel lsm) {
		viewAnnotAction.setEnabled(!lsm.isSelectionEmpty());
		enrichmentAction.setEnabled(!lsm.isSelectionEmpty());
	}

	/**
	 * Joins the filter settings with the platform line separator. With no p-values computed the
	 * header is just two lines, the percentage cut-off and the peaks-only flag; the p-value line
	 * is added once p-values exist.
	 */
	protected String getHeader() {
		StringBuffer header = new StringBuffer();
		String newline = System.getProperty("line.separator");
		header.append("Aggregate % cut off = ");
		header.append(displayModel.percentageCutoffModel().getValue());
		header.append(newline);
		header.append("Display peaks only = ");
		header.append(displayModel.aggregateInfo().state.isSelected());
		if (displayModel.getPValues() != null) {
			header.append(newline);
			header.append("Displaying only significant regions with p-value less than or equal to ");
			header.append(displayModel.pvalueCutoffModel().getValue());
		}

		return header.toString();
	}

	/**
	 * Reacts only to clicks in the region column, checked by model index so moved columns still
	 * match. A click below the last row gives -1 and is ignored; otherwise the row is selected and
	 * mapped to its model row.
	 */
	private void displayRegionDetails(MouseEvent evt) {
		int col = table.columnAtPoint(evt.getPoint());
		col = table.getColumnModel().getColumn(col).getModelIndex();
		if (col == AggregateTableModel.REGION_COL) {
			int row = table.rowAtPoint(evt.getPoint());
			if (row < 0 || row >= table.getRowCount())
				return;
			table.setRowSelectionInterval(row, row);
			int modelRow = ((TableSorter)table.getModel()).modelIndex(row);
			final ChromosomeRegion chrReg = underlyingTableModel.getRegion(modelRow);
			final boolean isGain = underlyingTableModel.isGain(modelRow);
			if (UIUtil.isRightClick(evt)) {
				JPopupMenu pm = new JPopupMenu();
				JMenu srItem = new JMenu("Show Region");
				pm.add(srItem);
				JMenuItem nItem = new JMenuItem(showChromosome.createAction(chrReg));
				srItem.add(nItem);
				// regionDrillDown adds its own entries to the Show Region submenu after the entry
				// from showChromosome.
				regionDrillDown.updateMenu(srItem, chrReg);
				JMenuItem copyItem = new JMenuItem(new AbstractAction("Copy") {
					public void actionPerformed(ActionEvent evt) {
						StringSelection ss = new StringSelection(chrReg.toString());
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
					}

				});
				pm.add(copyItem);
				// For example, region column name R and region text X give the title "Query
				// Results: R=X".
				String title = "Query Results: " + underlyingTableModel.getColumnName(AggregateTableModel.REGION_COL) + "=" + chrReg.toString();
				QueryWithinProjectMenuItem queryItem = new QueryWithinProjectMenuItem(chrReg, title, (Window)getTopLevelAncestor());
				pm.add(queryItem);
				// The database query item is added only with the database capability. Its keyword
				// is read from the event column of the same model row.
				if (CapabilityManager.isDB()) {
					String keyword = (String)underlyingTableModel.getValueAt(modelRow, AggregateTableModel.EVENT_COL);
					QueryDatabaseMenuItem dbQueryItem = new QueryDatabaseMenuItem(chrReg, keyword, isGain, title, (Window)getTopLevelAncestor()) {

						protected boolean ignoreRegionSettingFromQuery() {
							return true;
						}
					};
					pm.add(dbQueryItem);
				}
				pm.show(table, evt.getX(), evt.getY());
			} else {
				// A plain click opens the region details with that row's external p and q values.
				GeneRegionTabs.displayRegion((JFrame)getTopLevelAncestor(), chrReg, underlyingTableModel.externalPQValues(modelRow), displayModel.cghResults());
			}
		}
	}

	private Action createSignifAction() {
		return new AbstractAction("Significant Peaks") {

			public void actionPerformed(ActionEvent e) {
				computePValues();
			}
		};
	}

	private void createParticipationAction() {
		participationAction = new AbstractAction("Participation") {
			public void actionPerformed(ActionEvent e) {
				// If a participation window is already open, it is raised instead of building a
				// second one.
				if (participationFrame != null) {
					participationFrame.toFront();
					return;
				}
				BdSwingxWorker worker = new BdSwingxWorker() {
					AggregateParticipationTableView view;

					public Object compute(ProgressDone progress) {
						AggregateParticipationTableModel ptm = new AggregateParticipationTableModel(displayModel);
						// The view is built only when populate reports success.
						if (ptm.populate(progress)) {
							view = new AggregateParticipationTableView(ptm);
						}
						return null;
					}

					public void finishUp(boolean cancelled) {
						// The frame sits 20 pixels right and down from this view's window and is
						// 40 pixels smaller each way. A window at (100,50) sized 800x600 gives a
						// frame at (120,70) sized 760x560, inside its parent.
						if (!cancelled) {
							Window w = (Window)AggregateTableView.this.getTopLevelAncestor();
							participationFrame = new JXFrame("Aggregate Participation");
							participationFrame.getRootPaneExt().setStatusBar(new BdStatusBar());
							participationFrame.getContentPane().add(view);
							participationFrame.setGlassPane(new BlockingPane(participationFrame, false));
							participationFrame.getGlassPane().setVisible(true);
							participationFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
							participationFrame.setIconImage(ResourceLoader.loadImageAbsolute(AppInfo.smallIconUrl()));
							Point pos = w.getLocation();
							pos.x += 20;
							pos.y += 20;
							participationFrame.setLocation(pos);
							Dimension sz = w.getSize();
							sz.width -= 40;
							sz.height -= 40;
							participationFrame.setSize(sz);
							// Clearing the field on close lets the next click build a new frame;
							// the frame itself is disposed on close.
							participationFrame.addWindowListener(new WindowAdapter() {
								public void windowClosing(WindowEvent e) {
									participationFrame = null;
								}
							});									
							SwingUtilities.invokeLater(new Runnable() {

								public void run() {
									participationFrame.setVisible(true);
								}
							});

						}
					}
				};
				worker.start(true);
			}
		};
	}

	/**
	 * Stays disabled until updateButtons sees a selection.
	 */
	private void createEnrichmentButton() {
		enrichmentAction = new AbstractAction("Enrichment") {
			public void actionPerformed(ActionEvent e) {	
				ChromosomeRegion[] chrRegs = getSelectedRegions();
				SampleEnrichmentTab.showEnrichment((JFrame)getTopLevelAncestor(), displayModel, chrRegs);
			}
		};
		enrichmentAction.setEnabled(false);
	}

	private void createViewAnnotButton() {
		viewAnnotAction = new AbstractAction("View Annotations") {
			public void actionPerformed(ActionEvent e) {	
				ChromosomeRegion[] chrRegs = getSelectedRegions();
				GeneRegionTabs.displayRegion((JFrame)getTopLevelAncestor(), chrRegs, displayModel.cghResults());
			}
		};
		viewAnnotAction.setEnabled(false);
	}

	/**
	 * Maps each selected view row through the sorter to its model row and returns the regions in
	 * selection order. An empty selection gives an empty array.
	 */
	private ChromosomeRegion[] getSelectedRegions() {
		int [] selectedRows = table.getSelectedRows();
		AggregateTableModel underlyingModel = (AggregateTableModel)((TableSorter)table.getModel()).getTableModel();
		ChromosomeRegion[] chrRegs = new ChromosomeRegion[selectedRows.length];
		int i = 0;
		for (int row : selectedRows) {
			int modelRow = ((TableSorter)table.getModel()).modelIndex(row);
			chrRegs[i++] = underlyingModel.getRegion(modelRow);
		}
		return chrRegs;
	}

	/**
	 * The compute step sets progress text around the display model's p-value computation. finishUp
	 * calls bdGet, then forces the p-value cut-off model to broadcast even when its value is
	 * unchanged, so listeners refresh with the new p-values.
	 */
	private void computePValues() {
		BdSwingxWorker worker = new BdSwingxWorker() {

			public Object compute(ProgressDone progress) {
				progress.setText("Computing Significance ...");
				displayModel.computePValues(progress);
				progress.setText("");
				return null;
			}

			public void finishUp(boolean cancelled) {
				bdGet();
				displayModel.pvalueCutoffModel().forceChangeBroadcast();
			}
		};
		worker.start(true);
	}
}
