/*
 * Swing panel that lists database samples in a sortable SwingX table, lets the user flag samples,
 * download them into the open project (optionally then starting analysis) or email their IDs. A
 * DBSampleTablemodel holds the samples and their selection flags, a TableSorter wraps it and feeds
 * the JXTable, and a model listener refreshes the summary label and the action states after every
 * model change. CustomColumnControl adds checkboxes for project-info and factor columns and stores
 * project column visibility through BdPropertyManager under keys beginning "dbColVis". showDialog
 * hosts the panel in a modal BdDialog that saves that state when the user closes it.
 */
package legacy.bd.client.ui;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.protocol.SampleAndProjectListResponse;
import legacy.bd.nexcommon.ui.CommonUIConstants;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.NexusLongRunningOperations;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.ui.CGHTabbedView;
import legacy.bd.nexus.ui.loader.WorkspacePane;
import legacy.bd.ui.BdColumnControl;
import legacy.bd.ui.BdDialog;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.BlockingPane;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.EmailUtil;
import legacy.bd.ui.ScrollablePopup;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.ui.table.ToolTipCellRenderer;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.Comparators;
import legacy.bd.util.StringUtil;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

public class SampleTableView extends JXPanel
{
	/**
	 * Prefix for stored visibility keys; joined with ANY, VIS_PERSISTED or a column name, for
	 * example "dbColVis" + "Data Type" gives "dbColVisData Type".
	 */
	private final static String COL_VIS_PREFIX = "dbColVis";
	private final static String ANY = "anyColumns";
	private final static String DT_COL = "Data Type";
	/**
	 * Suffix of a flag key written as "true" once visibilities have been saved; until it exists
	 * visibilityOn treats every column as on.
	 */
	private final static String VIS_PERSISTED = "PERSISTED";
	
	private JXTable table;
	private DBSampleTablemodel tablemodel;
	private TableSorter sorter;
	private boolean showEmailButton;
	private DBProject project;
	private JLabel sumLbl;
	/**
	 * Whether any project column is visible; recomputed by customInit and visibilityChanged, set
	 * by the Show Project Info checkbox and written out by saveState.
	 */
	private boolean projColsVisible;
	/**
	 * Assigned only inside CustomColumnControl.userStateActions, yet initComponents and update
	 * dereference them, so that method must have run before they are used.
	 */
	private BdColumnControl.CheckedAction showFactorsAction, showProjectDataAction;
	private CustomColumnControl columnControl;
	/**
	 * Tag handed to each download; the tag prompt in download may replace it and the new value is
	 * kept for the next prompt.
	 */
	private String nexusDBTagValue;
	/**
	 * Set only by the response constructor; while true, customInit hides every project column.
	 */
	private boolean showFactors;

	/**
	 * Builds an empty table first and sets the tag afterwards, because the delegated constructor
	 * already ran initComponents.
	 */
	SampleTableView(String tag)
	{
		this(Collections.EMPTY_LIST);
		
		nexusDBTagValue = tag;
	}
	
	/**
	 * Uses no response, so showEmailButton, project and showFactors keep their defaults of false,
	 * null and false.
	 */
	private SampleTableView(List<DBSample> samples)
	{
		tablemodel = new DBSampleTablemodel(false);
		tablemodel.setSamples(samples);
		initComponents();
	}
	
	/**
	 * showFactors is set before initComponents so that customInit hides the project columns and
	 * the Show Factors checkbox starts checked.
	 */
	public SampleTableView(SampleAndProjectListResponse sap, boolean showEmailButton, 
		DBProject project, String tagValue)
	{
		tablemodel = new DBSampleTablemodel(true);
		tablemodel.setSamplesAndProjects(sap);
		this.showEmailButton = showEmailButton;
		this.project = project;
		showFactors = true;
		
		nexusDBTagValue = tagValue;
		initComponents();
	}
	
	public SampleTableView(SampleAndProjectListResponse sap, List<String> selectedSampleIds, 
		DBProject project, String tagValue)
	{
		this(sap, false, project, tagValue);
		
		// select the samples from the passed in list.
		// already did an initComponents above, so make these selections an then update the view
		boolean [] selInds = new boolean[tablemodel.getRowCount()];
		// The flags are indexed by model row, so the current sort order has no effect on which
		// samples get marked.
		for (String sampleId : selectedSampleIds) {
			selInds[tablemodel.getSampleIndex(sampleId)] = true;
		}
		tablemodel.setSelection(selInds);
		// Firing a data change runs the model listener, which updates the summary and enables
		// Download, Download & View and Email for the preselected samples.
		tablemodel.fireTableDataChanged();
	}
	
	public TableSorter getSorter()
	{
		return sorter;
	}
	
	private void initComponents()
	{
		// One filling column; the toolbar row keeps its preferred height, then a 10-pixel gap,
		// then the table row grows.
		setLayout(new MigLayout("fill", "[fill]", "[pref!]10[grow,fill]"));
		
		JPanel toolPanel = new JPanel();
		toolPanel.setLayout(new BoxLayout(toolPanel, BoxLayout.X_AXIS));
		
		ArrayList<AbstractAction> actions = new ArrayList(4);
		
		// Select and both download actions are placed on the toolbar only when the product code is
		// not "NS"; actions left off are still created and disabled below.
		if (!"NS".equals(AppInfo.productCode())) {
			actions.add(selectAction);
			actions.add(downloadAction);
			actions.add(downloadAndViewAction);
		}
		
		if (showEmailButton) {
			actions.add(emailAction);
		}
		
		JPanel buttonPanel = UIUtil.createActionPanel(actions.toArray(new AbstractAction[0]), false, 10);
		toolPanel.add(buttonPanel);
		
		// The summary label exists only outside "NS"; setStatus checks it for null for that
		// reason.
		if (!AppInfo.isProduct("NS")) {
			sumLbl = new JLabel();
			toolPanel.add(Box.createHorizontalGlue());
			toolPanel.add(sumLbl);
		}
		add(toolPanel, "growx, wrap");

		// All actions start disabled: the model listener enables the download and email actions
		// once at least one sample is flagged, and the row selection listener enables Select when
		// rows are highlighted.
		selectAction.setEnabled(false);
		downloadAction.setEnabled(false);
		downloadAndViewAction.setEnabled(false);
		emailAction.setEnabled(false);

		tablemodel.addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				updateSummary();
				downloadAction.setEnabled(tablemodel.selectedCount() > 0);
				downloadAndViewAction.setEnabled(tablemodel.selectedCount() > 0);
				emailAction.setEnabled(tablemodel.selectedCount() > 0);
			}
		});
		
		// Sorting is done by the TableSorter through header clicks, so JXTable's own sorting is
		// switched off below.
		sorter = new TableSorter(tablemodel);
		sorter.setColumnComparator(String.class, Comparators.ADAPTIVE_COMPARATOR);
		table = new JXTable(sorter);
		// Called only after the table exists because it looks columns up by name.
		activateToolTips();
		table.setColumnControlVisible(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.packAll();
		table.setSortable(false);
		sorter.setTableHeader(table.getTableHeader());
		table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				selectAction.setEnabled(table.getSelectedRowCount() > 0);
			}			
		});
		
		table.setColumnControlVisible(true);
		// The factor and project-info checkboxes come from this control, and the last lines of
		// this method rely on them.
		columnControl = new CustomColumnControl(table);
		table.setColumnControl(columnControl);
		
		// hide the copy gain/loss columns by default.
		TableColumnExt colExt = null;
		// These columns start hidden; names missing from the current model are skipped.
		String [] cols = new String[]{"One copy gain", "One copy loss", "Two or more copy gain", "Two copy loss"};
		for (String col : cols) {
			colExt = table.getColumnExt(col);
			if (colExt != null) {
				colExt.setVisible(false);
			}
		}

		add(new JScrollPane(table), "growx");
		
		showProjectDataAction.setSelected(projColsVisible);
		// The project checkbox is disabled when the model has no project columns.
		showProjectDataAction.setEnabled(tablemodel.projectColumns().length > 0);
		showFactorsAction.setSelected(showFactors);
	}
	
	@Override
	public void doLayout()
	{
		// Runs before the normal layout so column widths are settled before the scroll pane is
		// laid out.
		rescaleColumns();
		super.doLayout();
	}
	
	private void rescaleColumns()
	{
		Container viewport = table.getParent();
		int vpWidth = viewport.getWidth();
		// A zero viewport width means the panel has not been sized yet, so the layout is retried
		// after the current event, repeating on each pass until a width appears.
		if (vpWidth == 0) {
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					doLayout();
				}
			});
		} else if (table.getColumnModel().getTotalColumnWidth() < vpWidth) {

			table.setHorizontalScrollEnabled(false);
			table.packAll();
			table.setHorizontalScrollEnabled(true);
		}
	}
	
	private void updateSummary()
	{
		// Shows view rows against flagged samples, for example "Samples :12 / Selected: 3", and
		// clears the label for an empty table.
		if (table.getRowCount() > 0) {
			StringBuilder sbld = new StringBuilder("Samples :");
			sbld.append(table.getRowCount()).append(" / Selected: ").append(tablemodel.selectedCount());
			setStatus(sbld.toString());
		} else {
			setStatus("");
		}
	}
	
	public void setStatus(String status)
	{
		if (sumLbl != null) {
			sumLbl.setText(status);
		}
	}
	
	/**
	 * Allows for setting the tag value post construction.
	 */
	void setNexusDBTag(String value)
	{
		nexusDBTagValue = value;
	}
	
	/**
	 * Replaces the data, then reapplies the tooltip renderers to the description and keyword
	 * columns of the new column set.
	 */
	public void update(SampleAndProjectListResponse response)
	{
		tablemodel.setSamplesAndProjects(response);
		activateToolTips();
		
		// update the factors, project and all custom columns
		showFactorsAction.selectionChanged(false);
		columnControl.customInit();
		
		showProjectDataAction.setSelected(projColsVisible);
		showProjectDataAction.setEnabled(tablemodel.projectColumns().length > 0);
	}
	
	public void saveState()
	{
		// Per-column visibilities are written only while project columns are visible, so hiding
		// them through the checkbox keeps the earlier per-column choices; the any-visible flag is
		// always written.
		if (projColsVisible) {
			saveColumnVisibilities();
		}
		
		BdPropertyManager.put(CommonUIConstants.UI_SETTINGS_FILE, 
			COL_VIS_PREFIX + ANY, Boolean.toString(projColsVisible));
	}
	
	private void activateToolTips()
	{
		// One renderer with a word count of 10 is shared by the description and keyword columns,
		// each set only if present.
		ToolTipCellRenderer ttRnd = new ToolTipCellRenderer();
		ttRnd.setWordCount(10);
		TableColumn descCol = table.getColumnExt("P.Description");
		TableColumn kwdsCol = table.getColumnExt("P.Keywords");
		if (descCol != null) {
			descCol.setCellRenderer(ttRnd);
		}
		if (kwdsCol != null) {
			kwdsCol.setCellRenderer(ttRnd);
		}
	}
	
	private AbstractAction downloadAction = new AbstractAction("Download")
	{
		public void actionPerformed(ActionEvent ae)
		{				
			// Keeps the dialogs open and shows a completion message when done.
			download(false);
		}	
	};
	private AbstractAction downloadAndViewAction = new AbstractAction("Download & View")
	{
		public void actionPerformed(ActionEvent ae)
		{	
			// save the state of the current results view
			CGHTabbedView resView = WorkspacePane.instance().resultsTabs();
			if (resView != null) {
				resView.saveViewState();
			}
			
			download(true);
		}	
	};

	private void download(final boolean invalidateResults)
	{
		// Refuses to start without an open project, and, when this view belongs to a project, when
		// the organism species or build differs, compared ignoring case.
		if (Project.currentProject() == null) {
			SwingxUIClient.getInstance().displayMessage(getTopLevelAncestor(), 
				"You must have a project open to download samples.", "Message");
			return;
		}
		
		if (project != null) {
			// check organism compatibility
			Organism org = Project.currentProject().getOrganism();
			if (!project.organism.species().equalsIgnoreCase(org.species())) {
				SwingxUIClient.getInstance().displayMessage(getTopLevelAncestor(), 
					"Organism of sample(s) selected for download does not\n" +
					"match the organism of the currently open project.", "Message");
				return;
			}
			if (!project.organism.build().equalsIgnoreCase(org.build())) {
				SwingxUIClient.getInstance().displayMessage(getTopLevelAncestor(), 
					"Organism build of sample(s) selected for download does not\n" +
					"match the organism build of the currently open project.", "Message");
				return;
			}
		}
		
		// Captured as final locals before any dialog is disposed, so the worker downloads a fixed
		// list.
		final List<String> samples = tablemodel.selectedSampleIds();
		final List<String> owners = tablemodel.selectedSampleOwners();
		nexusDBTagValue = TagPanel.getTag((Window)getTopLevelAncestor(), nexusDBTagValue);
		
		getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// A listening glass pane and DO_NOTHING_ON_CLOSE keep the dialog from being used or closed
		// during the download; restoreUI undoes both on success or failure.
		if (getTopLevelAncestor() instanceof BdDialog) {
			BdDialog dlg = (BdDialog)getTopLevelAncestor();
			((BlockingPane)dlg.getGlassPane()).listen(null);
			dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		}
		
		// Casts the top-level ancestor to JDialog, so this path expects the panel to sit in a
		// dialog; it disposes that dialog and a parent dialog if there is one.
		if (invalidateResults) {
			// close this dialog and its parent dialog
			JDialog selfDialog = (JDialog)getTopLevelAncestor();
			Container parent = selfDialog.getParent();
			selfDialog.dispose();
			if (parent instanceof JDialog) {
				((JDialog)parent).dispose();
			}
		}

		BdSwingxWorker worker = new BdSwingxWorker(true)
		{
			protected Object compute(ProgressDone progress)
			{
				NexusCore.current().downloadSamples(samples, owners, progress, 
					invalidateResults, nexusDBTagValue);
				return null;
			}

			protected void failed()
			{
				restoreUI();
			}
			
			// Runs with or without cancellation; it re-enables the download actions from the
			// current flags, then either reports completion or starts analysis.
			protected void finishUp(boolean cancelled)
			{

				restoreUI();
				
				downloadAction.setEnabled(tablemodel.selectedCount() > 0);
				downloadAndViewAction.setEnabled(tablemodel.selectedCount() > 0);

				if (!invalidateResults) {
					SwingxUIClient.getInstance().displayMessage("Download complete.", "Sample Download");
				} else {
					NexusLongRunningOperations.performAnalysis();
				}				
			}
			
			private void restoreUI()
			{
				getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
				if (getTopLevelAncestor() instanceof BdDialog) {
					BdDialog dlg = (BdDialog)getTopLevelAncestor();
					((BlockingPane)dlg.getGlassPane()).disconnect();
					dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				}
			}
		};

		worker.start(true);
	}

	private AbstractAction selectAction = new AbstractAction("Select")
	{
		public void actionPerformed(ActionEvent ae)
		{
			// Highlighted view rows are mapped to model rows through the sorter, for example view
			// row 0 showing model row 5 flags index 5; unhighlighted rows are unflagged, so the
			// whole selection is replaced.
			int [] selRows = table.getSelectedRows();
			boolean [] selection = new boolean[table.getRowCount()];
			for (int i = 0; i < selRows.length; i++) {
				selection[((TableSorter)table.getModel()).modelIndex(selRows[i])] = true;
			}
			tablemodel.setSelection(selection);
		}
	};

	private AbstractAction emailAction = new AbstractAction("Email")
	{
		public void actionPerformed(ActionEvent evt)
		{
			// Builds a message listing the flagged sample IDs one per line using the platform line
			// separator, then opens the default mail client from the enclosing dialog.
			String _NL_ = System.getProperty("line.separator");
			String messageBody = StringUtil.separate(tablemodel.selectedSampleIds(), _NL_);
			String finalBody = "You can retrieve and view the following sample(s)" +
					" from Nexus DB:" + _NL_ + _NL_ + messageBody + _NL_ + _NL_ + _NL_ +
					"You can get Nexus Copy Number Reader from Acme Genomics Inc (www.acmegenomics.example)";
			
			EmailUtil.launchDefaultEmailClient(
				(JDialog)getTopLevelAncestor(),
				"Samples in Nexus DB ready for review",
				finalBody
			);
		}
	};
	
	/**
	 * Adds the two checkboxes and a Factor Visibility action to the table's column control, and
	 * moves factor columns out of the standard column list into a popup.
	 */
	private class CustomColumnControl extends BdColumnControl
	{	
		/**
		 * Filled by getColumnVisibilityActions; null until then, and the popup action does nothing
		 * while it is null or empty.
		 */
		private List<ColumnVisibilityAction> factorVisibilities;
		
		public CustomColumnControl(JXTable table)
		{
			super(table);
		}
		
		@Override
		protected java.util.List<CheckedAction> userStateActions() 
		{
			// create 2 checkboxes
			List<CheckedAction> checks = new ArrayList(2);
			showProjectDataAction = new CheckedAction("Show Project Info")
			{
				public void selectionChanged(boolean selected)
				{
					projColsVisible = selected;
					for (String col : tablemodel.projectColumns()) {
						setColumnVisible(col, selected);
					}
							
					// the data type column follows its saved visibility
					setColumnVisible(DT_COL, visibilityOn(DT_COL));
									
					// update the column control
					updateFromColumnModelChange(table.getColumnModel());
				}
			};
			// Hiding all project columns first lets customInit then show only those whose saved
			// visibility is on.
			showProjectDataAction.selectionChanged(false);
			customInit();
			checks.add(showProjectDataAction);
			
			showFactorsAction = new CheckedAction("Show Factors")
			{
				public void selectionChanged(boolean selected)
				{	
					for (String col : tablemodel.factorNames()) {
						setColumnVisible(col, selected);
					}	
					
					// update the column control
					updateFromColumnModelChange(table.getColumnModel());
				}
			};
			
			checks.add(showFactorsAction);
			return checks;
		}
		
		/**
		 * Each project column is shown only when showFactors is false and its stored visibility is
		 * on; with no saved settings and showFactors false all of them show and projColsVisible
		 * becomes true.
		 */
		void customInit()
		{
			TableColumnExt colExt = null;
			for (String col : tablemodel.projectColumns()) {
				colExt = table.getColumnExt(col);
				if (colExt != null) {
					colExt.setVisible(!showFactors 
							&& visibilityOn(col));
				}
			}
					
			projColsVisible = isAnyColumnVisible(tablemodel.projectColumns());
			updateFromColumnModelChange(table.getColumnModel());
		}
				
		/**
		 * Runs after the user toggles a single column; both checkboxes are resynced from the real
		 * visibility and project column settings are saved on every toggle.
		 */
		@Override
		protected void visibilityChanged(TableColumn col)
		{
			boolean anyFactorColVisible = isAnyColumnVisible(tablemodel.factorNames());
			showFactorsAction.setSelected(anyFactorColVisible);
							
			projColsVisible = isAnyColumnVisible(tablemodel.projectColumns());
			showProjectDataAction.setSelected(projColsVisible);
			
			// persist the current column visibilities
			saveColumnVisibilities();
		}
		
		@Override
		protected List<ColumnVisibilityAction> getColumnVisibilityActions() 
		{
			List<ColumnVisibilityAction> orig = super.getColumnVisibilityActions();
			// When the list is shorter than the model's column count it is returned as is and
			// factorVisibilities keeps its earlier contents.
			if (orig.size() < tablemodel.getColumnCount()) {
				return orig;
			}
			
			// Otherwise actions named after a factor go to a fresh factorVisibilities and the rest
			// are returned, for example 20 columns with 5 factors leaves 15 in the menu.
			List<String> fNames = Arrays.asList(tablemodel.factorNames());
			factorVisibilities = new ArrayList(fNames.size());
			List<ColumnVisibilityAction> returned = new ArrayList(orig.size() - fNames.size());
			for (ColumnVisibilityAction action : orig) {
				if (fNames.contains(action.getName())) {
					factorVisibilities.add(action);
				} else {
					returned.add(action);
				}
			}
			return returned;
		}
		
		/**
		 * The popup shows one sortable checkbox per factor column starting from its current state;
		 * only a confirmed close applies the choices and resyncs Show Factors, while cancelling
		 * leaves columns as they were.
		 */
		protected List<Action> userStatelessActions() 
		{
			ArrayList<Action> actions = new ArrayList(1);
			Action factorVisAction = new AbstractAction("Factor Visibility")
			{
				public void actionPerformed(ActionEvent e)
				{
					if (factorVisibilities == null || factorVisibilities.isEmpty()) {
						return;
					}
					
					final ArrayList<VisibilityWrapper> wrappers = 
						new ArrayList(factorVisibilities.size());
					ScrollablePopup popup = new ScrollablePopup()
						{
							public void closed(boolean done)
							{
								if (done) {
									for (VisibilityWrapper wrapper : wrappers) {
										wrapper.setSelected(isScrollableItemSelected(wrapper));
									}
									
									boolean anyFactorColVisible = isAnyColumnVisible(tablemodel.factorNames());
									showFactorsAction.setSelected(anyFactorColVisible);
								}
								super.closed(done);
							}
						};
					popup.setSortable(true);
					
					VisibilityWrapper wrapper;
					for (ColumnVisibilityAction action : factorVisibilities) {
						wrapper = new VisibilityWrapper(action);
						popup.addScrollableItem(wrapper, action.isSelected());
						wrappers.add(wrapper);
					}
					
					popup.showSelection(columnControl, "Factor Visibility");			
				}
			};
			actions.add(factorVisAction);
			return actions;
		}
	}
	
	/**
	 * Stops at the first visible column; names absent from the table are ignored and an empty
	 * array gives false.
	 */
	private boolean isAnyColumnVisible(String [] colNames)
	{
		boolean anyVisible = false;
		TableColumnExt colExt = null;
		for (String col : colNames) {
			colExt = table.getColumnExt(col);
			if (colExt != null && colExt.isVisible()) {
				anyVisible = true;
				break;
			}
		}		
		return anyVisible;
	}
	
	/**
	 * Before the VIS_PERSISTED flag is saved every column counts as visible; afterwards the stored
	 * boolean for that column decides.
	 */
	private boolean visibilityOn(String column)
	{
		// if any prior settings exist, use them; default is all on
		if (BdPropertyManager.getBoolean(
			CommonUIConstants.UI_SETTINGS_FILE, COL_VIS_PREFIX + VIS_PERSISTED))
		{
			return BdPropertyManager.getBoolean(
				CommonUIConstants.UI_SETTINGS_FILE, COL_VIS_PREFIX + column);
		} else {
			return true;
		}
	}
	
	/**
	 * Writes every project column plus the data type column, then sets the flag that makes
	 * visibilityOn read stored values; columns absent from the table are not written.
	 */
	private void saveColumnVisibilities()
	{
		for (String col : tablemodel.projectColumns()) {
			saveColumnVisibility(col);
		}
		saveColumnVisibility(DT_COL);
		BdPropertyManager.put(CommonUIConstants.UI_SETTINGS_FILE, 
			COL_VIS_PREFIX + VIS_PERSISTED, "true");
	}
	
	private void saveColumnVisibility(String col)
	{
		TableColumnExt colExt = table.getColumnExt(col);
		if (colExt != null) {
			BdPropertyManager.put(CommonUIConstants.UI_SETTINGS_FILE, 
				COL_VIS_PREFIX + col, Boolean.toString(colExt.isVisible()));
		}
	}
	
	private void setColumnVisible(String col, boolean value)
	{
		TableColumnExt colExt = table.getColumnExt(col);
		if (colExt != null) {
			colExt.setVisible(value);
		}
	}
	
	/**
	 * Modal, so setVisible blocks until the dialog closes; saveState runs only from windowClosing,
	 * which a dispose from the download path does not trigger.
	 */
	private void showDialog(String title, BdDialog dialog)
	{
		dialog.setTitle(title);
		dialog.getContentPane().add(this);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.80, 0.45));
		dialog.setLocation(DialogUtil.getCenteredDialogLocation(dialog));
		dialog.setModal(true);
		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
				saveState();
			}
		});
		dialog.setVisible(true);
	}
	
	/**
	 * Hosts the panel in a new BdDialog owned by the given dialog.
	 */
	public void showDialog(String title, Dialog parent)
	{
		showDialog(title, new BdDialog(parent));
	}
	
	/**
	 * Hosts the panel in a new BdDialog owned by the given frame.
	 */
	public void showDialog(String title, JFrame frame)
	{
		showDialog(title, new BdDialog(frame));
	}
}
