/*
 * Shows a comparison result set as a sortable Swing table, with a row of action buttons, a search
 * panel, an annotation panel under a vertical split, and a panel of threshold settings.
 * DirectComparisonResultsTableModel holds the data. GroupableWrapperSorter sits between that model
 * and the GroupableTable, so every view row must pass through sorter.modelIndex before it reaches
 * the model or the annotation panel. Column visibility is stored in the
 * ResultsTableColumnSelection singleton and mirrored into the annotation panel. Exports,
 * enrichment, the show-all switch and applying new thresholds run in BdSwingxWorker tasks,
 * bracketed by the subclass's animate. The constructor builds the model, then the table, then
 * everything else, because each step reads what the previous one created.
 */
package legacy.bd.nexpr.ui.results;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.SwallowException;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.io.Directory;
import legacy.bd.io.TabbedHeaderOutputStream;
import legacy.bd.nexcommon.annotations.AnnotationMap;
import legacy.bd.nexcommon.annotations.OntologyValueMaps;
import legacy.bd.nexcommon.ui.SymbolDrillDown;
import legacy.bd.nexpr.ExpArrayType;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.data.ComparisonParameters;
import legacy.bd.nexpr.data.ComparisonResultSet;
import legacy.bd.nexpr.model.MIRnaGSMap;
import legacy.bd.nexpr.settings.ComparisonSettings;
import legacy.bd.nexpr.ui.results.computedcolumns.ProbeDistancesDialog;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.ui.BdColumnControl;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.CancelledException;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.IntModel;
import legacy.bd.ui.IntTextField;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSearchPanel;
import legacy.bd.ui.table.ToolTipCellRenderer;
import legacy.bd.ui.table.groupable.GroupableTable;
import legacy.bd.ui.table.groupable.GroupableWrapperSorter;
import legacy.bd.ui.table.groupable.MultifieldValue;
import legacy.bd.ui.util.JXUtil;
import legacy.bd.util.BdPropertyManager;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Displays a formatted table of comparison data.
 */
public abstract class ResultsTablePane extends JPanel
	implements ListSelectionListener {
	/**
	 * Annotation names that getOrderedAnnotations places right after the symbol column, in the
	 * order GT, BP, CC, MF.
	 */
	private static final String BP = "Biological Process";
	private static final String CC = "Cellular Component";
	private static final String MF = "Molecular Function";
	private static final String GT = "Gene Title";

	private GroupableTable table;
	/**
	 * Maps view rows to model rows; every index taken from the table must be converted here before
	 * it is given to dcrtm or annotPanel.
	 */
	GroupableWrapperSorter sorter;
	/**
	 * Set after the first doLayout, so columns are rescaled only once and later layouts keep the
	 * user's widths.
	 */
	private boolean scaled;
	private Action expText, expNxCGHAction, enrichmentAction, probeDistAction, searchAction, selectAction;
	private JComponent buttonPanel;
	private AnnotationPanel annotPanel;
	private JSplitPane split;
	private JScrollPane scrollPane;
	private IdAnnotationLinks idLinks;
	private AnnotationMap annotations;
	private DirectComparisonResultsTableModel dcrtm;
	/**
	 * The same object is the default UI state of every ComparisonValue column, so updating it in
	 * place after Apply changes all those columns together.
	 */
	private MultifieldValue.GroupUIState compValueUIState;
	private TableSearchPanel searchPanel;
	private ComparisonSettingPanel comparisonSettingPanel;
	ComparisonResultSet compResSet;
	/**
	 * True only when the set has fewer than 1,500,000 probes and enrichment options were
	 * requested; it gates the Enrichment action.
	 */
	private boolean enrichment;
	/**
	 * Kept so createOther can copy it into the settings panel after the constructor has stored it.
	 */
	private ComparisonParameters initialParams;

	/**
	 * Create results table.
	 * Null indicates all probes.
	 */
	public ResultsTablePane(ComparisonResultSet compRes) {
		this(compRes, null);
	}

	/**
	 * Shows enrichment options and starts from a default ComparisonParameters.
	 */
	public ResultsTablePane(ComparisonResultSet compRes, Set<String> displayProbeSet) {
		this(compRes, displayProbeSet, true, new ComparisonParameters());
	}

	public ResultsTablePane(ComparisonResultSet compRes, Set<String> displayProbeSet, boolean showEnrichmentOptions,
							ComparisonParameters compParams) {

		compResSet = compRes;

		// Use a simple single column flow layout.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Create visuals.
		dcrtm = new DirectComparisonResultsTableModel(compRes, displayProbeSet, compParams);
		// Must follow the model's creation, because the sorter wraps dcrtm; createTable also calls
		// removeAll, so anything added to the pane before this point would be dropped.
		createTable(compRes);

		// For example, 2,000,000 probes give false, which removes the Enrichment button and the
		// Show All Probes checkbox from the button row.
		enrichment = compRes.probeCount() < 1500000 && showEnrichmentOptions;

		// Must be assigned before createOther, which copies these parameters into the settings
		// panel.
		initialParams = compParams;
		createOther(enrichment);
	}

	/**
	 * Create the table.
	 */
	private void createTable(ComparisonResultSet compRes) {

		// The annotations and ID links come from the current project, and createOther and
		// setTableColumnSelection rely on both.
		annotations = NexprProject.currentProject().annotations();
		idLinks = new IdAnnotationLinks(NexprProject.currentProject().idBases());

		// Remove any existing.
		removeAll();

		// Create the table.
		sorter = new GroupableWrapperSorter(dcrtm);
		// Gives the groupable table a per-class UI state for multi-field cells: comparison values
		// take the state preferred for the result set's correction type, and indicator cells take
		// the model's state.
		Map<Class, MultifieldValue.GroupUIState> defaultColumnStates = new HashMap<Class, MultifieldValue.GroupUIState>();
		compValueUIState = ComparisonValue.getPreferredUIState(compRes.getCorrectionType());
		defaultColumnStates.put(ComparisonValue.class, compValueUIState);
		defaultColumnStates.put(ColoredProbesetIndicator.class, dcrtm.getIndicatorUIState());
		// When the model's structure changes, the columns are rebuilt, so equal field widths from
		// column 2 onward and the saved column visibility are applied again. The table != null
		// check covers events fired while the superclass constructor is still running, before this
		// field has been assigned.
		table = new GroupableTable(sorter, defaultColumnStates) {
			@Override
			public void tableChanged(TableModelEvent e) {
				super.tableChanged(e);
				// Widths are set only when the model has more than two columns; the first two hold
				// the Boolean check flag and the probe, as getSelectedProbeIndexes and
				// performEnrichment read them.
				if (table != null && isStructureChanged(e)
						&& dcrtm.getColumnCount() > 2) {

					setEqualFieldWidths(2, 16, 30);
					// Set column selection based on saved settings.
					setTableColumnSelection();
				}
			}
		};
		table.setHorizontalScrollEnabled(true);
		table.setDefaultRenderer(ComparisonValue.class, new ComparisonCellRenderer());
		table.setDefaultRenderer(ColoredProbesetIndicator.class, new ColoredIndicatorRenderer());
		// Doubles use the pattern "0.0000E0", so 0.000123 is shown as 1.2300E-4.
		table.setDefaultRenderer(Double.class, JXUtil.getDoubleRenderer("0.0000E0"));
		if (dcrtm.getColumnCount() > 2) {
			table.setEqualFieldWidths(2, 16, 30);
		}
		// Row selection drives valueChanged, which updates the annotation panel and the Enrichment
		// action.
		table.getSelectionModel().addListSelectionListener(this);
		table.setColumnControlVisible(true);
		scrollPane = new JScrollPane(table);

		//Set renderer to display tooltips
		ToolTipCellRenderer cellRenderer = new ToolTipCellRenderer();

		// Only String columns get the tooltip renderer, so their long text can be read on hover.
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (table.getColumnClass(i) == String.class) {
				TableColumnExt tc = table.getColumnExt(i);
				tc.setCellRenderer(cellRenderer);
			}
		}
	}


	/**
	 * Adds the remaining parts top to bottom: glue, the button row, the hidden search panel, the
	 * split between table and annotations, and the settings panel. It then sets up highlighting,
	 * link clicks, column visibility and the custom column control. It needs table, scrollPane,
	 * sorter and annotations from createTable.
	 */
	private void createOther(boolean allActions) {

		// Allow scrolling top to right.
		add(Box.createHorizontalGlue());

		// Create export action.
		expText = new AbstractAction("Export .TXT") {
			// Export runs only when CapabilityManager.isAnyData() is true or demoMessgeShown
			// returns false; the top-level ancestor is cast to JFrame for the message.
			public void actionPerformed(ActionEvent e) {
				if (CapabilityManager.isAnyData()
					|| !CapabilityManager.demoMessgeShown((JFrame) getTopLevelAncestor())) {
					exportTxt();
				}
			}
		};
		// Create export for NXCGH action.
		expNxCGHAction = new AbstractAction("Export Diff. Reg. Lists") {
			public void actionPerformed(ActionEvent e) {
				if (CapabilityManager.isAnyData()
					|| !CapabilityManager.demoMessgeShown((JFrame) getTopLevelAncestor())) {
					exportForNXCGH();
				}
			}
		};
		// Create enrichment action.
		enrichmentAction = new AbstractAction("Enrichment") {
			public void actionPerformed(ActionEvent e) {
				performEnrichment();
			}
		};
		// Create probe distances action.
		probeDistAction = new AbstractAction("Calc Distances") {
			public void actionPerformed(ActionEvent e) {
				calculateDistances();
			}
		};
		// Create search action.
		searchAction = new AbstractAction("Search Panel") {
			public void actionPerformed(ActionEvent e) {
				displaySearchPanel();
			}
		};
		// Create select action.
		selectAction = new AbstractAction("Select") {
			// Converts each selected view row to its model row before marking it, because sorting
			// and filtering change row order; view row 0 may be model row 57.
			public void actionPerformed(ActionEvent e) {
				int[] selectedRows = table.getSelectedRows();
				if (selectedRows != null && selectedRows.length > 0) {
					int[] modelIndexes = new int[selectedRows.length];
					int i = 0;
					for (int row : selectedRows) {
						modelIndexes[i++] = sorter.modelIndex(row);
					}
					dcrtm.setSelected(modelIndexes);
				}
			}
		};

		// Both export actions start disabled when the model has no rows.
		enableExportActions();

		// Stays disabled until valueChanged sees a selected row.
		enrichmentAction.setEnabled(false);
		addButtonPanel(allActions);

		// Create search panel.
		List<String> columns = new ArrayList<String>();
		// The search panel can search Probe plus every annotation name, in annotation order.
		columns.add("Probe");
		String[] annotColumnNames = annotations.getAnnotationNames();
		for (int i = 0; i < annotColumnNames.length; i++) {
			columns.add(annotColumnNames[i]);
		}
		searchPanel = new TableSearchPanel(sorter, table, columns.toArray
				(new String[0]));
		add(searchPanel);
		// Starts hidden; the Search Panel action switches its visibility.
		searchPanel.setVisible(false);

		// Create the annotation 'panel'.
		annotPanel = new AnnotationPanel(dcrtm,
				getOrderedAnnotations(
						annotations.getAnnotationNames()));
		// A zero minimum size lets the divider move all the way down, hiding the annotation panel.
		annotPanel.setMinimumSize(new Dimension(0, 0));
		split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane,
				annotPanel);
		// Resize weight 1 gives all extra height to the table, and a divider location far beyond
		// any window height starts the annotation panel collapsed.
		split.setResizeWeight(1);
		split.setDividerLocation(30000);
		JPanel forSplit = new JPanel();
		forSplit.setLayout(new BoxLayout(forSplit, BoxLayout.X_AXIS));
		forSplit.add(split);
		add(forSplit);

		// The settings panel keeps its own ComparisonParameters, a copy of the
		// compParams passed to the constructor.
		ComparisonParameters params = new ComparisonParameters(
				initialParams.pvalueThreshold(),
				initialParams.valueThreshold(),
				initialParams.getMultipleTestCorrection(),
				initialParams.usePooling(),
				initialParams.poolSize());
		comparisonSettingPanel = new ComparisonSettingPanel(params);
		add(comparisonSettingPanel);

		// Set up highlighting.
		String[] annotColNames = annotations.getAnnotationNames();
		List<Highlighter> highlighters = new ArrayList<Highlighter>();
		//Add striping so lines are easier to read.
		highlighters.add(HighlighterFactory.createSimpleStriping(
				HighlighterFactory.QUICKSILVER));
		// The symbol column is drawn in blue only when it is an annotation and the table has it.
		// The predicate gets the model index, so it stays on that column after columns are moved
		// or hidden.
		if (Arrays.asList(annotColNames).contains(symbolColumn())) {
			TableColumnExt symbolColExt = table.getColumnExt(symbolColumn());
			if (symbolColExt != null) {
				int decCol =
						symbolColExt.getModelIndex();
				highlighters.add(new ColorHighlighter(
						new HighlightPredicate.ColumnHighlightPredicate(decCol), null,
						Color.BLUE));
			}
		}

		// A column identified as "Probe" must exist; JTable.getColumn throws
		// IllegalArgumentException otherwise.
		int probesCol = table.getColumn("Probe").getModelIndex();
		highlighters.add(new ColorHighlighter(
				new HighlightPredicate.ColumnHighlightPredicate(probesCol), null,
				Color.BLUE));

		// Striping comes first, then the blue foregrounds for the link columns.
		table.setHighlighters(
				highlighters.toArray(new Highlighter[]{}));

		// Add mouse listener to highlight web links.
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {

				performWebLinks(me);

			}
		});

		// Set table columns selection based on user selection.
		setTableColumnSelection();

		// now also set up the definition of our own column control-menu,
		// which exposes some of our actions
		table.setColumnControl(new ResultsColumnControl(table));
	}


	/**
	 * Set visibility for table columns based on user selection or remove
	 * annotation columns that do not make any sense.
	 */
	private void setTableColumnSelection() {
		// Follows one of two paths. With a saved selection, each annotation column is visible only
		// if its header was saved, and hidden ones are toggled in the annotation panel. With no
		// saved selection, ID-link columns are hidden, every other annotation is recorded as
		// selected, and "Target Description" is hidden. Once recorded, the selection is no longer
		// empty, so later calls take the first path.
		String[] annotColNames = annotations.getAnnotationNames();
		if (!ResultsTableColumnSelection.instance().getColumns().isEmpty()) {
			for (String col : annotColNames) {
				TableColumnExt tc = table.getColumnExt(col);
				if (tc != null) {
					boolean visible =
							ResultsTableColumnSelection.instance().
									getColumns().contains(tc.getHeaderValue());
					tc.setVisible(visible);

					if(!visible) {
						annotPanel.toggleAnnotationColumn(col);
					}
				}
			}
		} else {
			// Remove annotation columns that do not make any sense.
			Set<String> idAnnots = idLinks.getIdNames();
			for (String col : annotColNames) {
				if (idAnnots.contains(col)) {
					TableColumnExt tc = table.getColumnExt(col);
					if (tc != null) {
						tc.setVisible(false);
						annotPanel.toggleAnnotationColumn(col);
					}
				} else {
					ResultsTableColumnSelection.instance().addColumn(col);
				}
			}

			// Hidden and removed from the saved selection, even if the loop above just added it.
			TableColumnExt tc = table.getColumnExt("Target Description");
			if (tc != null) {
				tc.setVisible(false);
				ResultsTableColumnSelection.instance().removeColumn("Target Description");
			}
		}

	}

	public int[] displayedProbeIndexes() {
		return dcrtm.displayedProbes();
	}

	/**
	 * Returns indexes of selected probes.
	 */
	public int[] getSelectedProbeIndexes() {
		// Walks view rows, reading column 0 as the Boolean check flag, so only ticked rows count,
		// not highlighted ones. It collects their model indexes, and the model translates those
		// into probe indexes.
		int rowCnt = sorter.getRowCount();
		List<Integer> selectedRows = new ArrayList<Integer>();
		for (int i = 0; i < rowCnt; i++) {
			if (((Boolean) sorter.getValueAt(i, 0)).booleanValue()) {
				selectedRows.add(sorter.modelIndex(i));
			}
		}

		return dcrtm.getSelectedProbeIndexes(selectedRows);
	}

	/**
	 * The selection-changed flag is kept in the model, not in this pane.
	 */
	public void setSelectionChanged(boolean val) {
		dcrtm.setSelectionChanged(val);
	}

	public boolean getSelectionChanged() {
		return dcrtm.getSelectionChanged();
	}

	/**
	 * Marks the probes in the model, then resorts through the sorter so the view follows the new
	 * check marks.
	 */
	public void selectProbes(Set<String> probes) {
		dcrtm.setSelected(probes);
		sorter.resort(0, -1, -1);
	}

	/**
	 * Enables the export actions.
	 */
	private void enableExportActions() {
		// Called at creation and after every Apply, since filtering can leave zero rows and then
		// both exports are disabled.
		boolean hasRows = (dcrtm.getRowCount() > 0);
		expText.setEnabled(hasRows);
		expNxCGHAction.setEnabled(hasRows);

	}

	/**
	 * The dialog is parented by the top-level window, which must be a Frame or a Dialog. Distances
	 * are calculated only if the dialog reports valid input after makeVisible returns.
	 */
	private void calculateDistances() {
		Window wnd = (Window) getTopLevelAncestor();
		ProbeDistancesDialog dlg =
				wnd instanceof Frame ? new ProbeDistancesDialog((Frame) wnd) :
						new ProbeDistancesDialog((Dialog) wnd);
		dlg.makeVisible();
		if (dlg.valid()) {
			dlg.calculate();
		}
	}

	/**
	 * Order the annotations in a logical way.
	 */
	private String[] getOrderedAnnotations(String[] annotations) {
		// Puts the symbol column, GT, BP, CC and MF first, then appends every other annotation in
		// its given order without duplicates. For a non-miRNA project with {"Chromosome", "Gene
		// Symbol", "Gene Title"}, the result is Gene Symbol, Gene Title, Biological Process,
		// Cellular Component, Molecular Function, Chromosome. The five fixed names are included
		// even if they are not annotations.
		List<String> oAnnots = new ArrayList<String>();
		oAnnots.add(symbolColumn());
		oAnnots.add(GT);
		oAnnots.add(BP);
		oAnnots.add(CC);
		oAnnots.add(MF);
		for (String annot : annotations) {
			if (!oAnnots.contains(annot)) {
				oAnnots.add(annot);
			}
		}

		// miRNA gene-set map names are appended without the duplicate check used above.
		for(MIRnaGSMap m : NexprProject.currentProject().getMIRNAGSMapList()) {
			oAnnots.add(m.name());
		}

		return oAnnots.toArray(new String[]{});

	}

	/**
	 * Shows the web links for a clicked symbol cell, or the link popup
	 * for a clicked probe cell.
	 */
	public void performWebLinks(final MouseEvent evt) {
		int col = table.columnAtPoint(evt.getPoint());
		int row = table.rowAtPoint(evt.getPoint());
		// Clicks below the last row or in empty space are ignored.
		if (row < 0 || row >= table.getRowCount()) {
			return;
		}
		TableColumn tCol = table.getColumnModel().getColumn(col);
		Object value = table.getValueAt(row, col);
		// Empty cells open nothing.
		if (value == null || value.toString().length() == 0) {
			return;
		}
		// On a symbol cell, a right click (BUTTON3) shows the drill-down menu with a distance
		// action, and any other button opens the search directly.
		if (tCol.getHeaderValue().equals(symbolColumn())) {
			SymbolDrillDown dd =
					new SymbolDrillDown(ExpArrayType.getWebBases(),
							value.toString());
			if (evt.getButton() == MouseEvent.BUTTON3) {
				Action distAction =
						ProbeDistancesDialog.getActionFor(true,
								value.toString());
				//Display the popup menu.
				dd.showMenu(table, evt.getX(), evt.getY(), distAction);
			} else {
				dd.displaySearch();
			}
		} else if (tCol.getHeaderValue().equals("Probe")) {
			// Probe values are cast to String and used as keys into the annotation map for that
			// probe's links.
			String pId = (String) table.getValueAt(row, col);
			Action distAction =
					ProbeDistancesDialog.getActionFor(false,
							value.toString());
			JPopupMenu popup = idLinks.getPopup(annotations.get(pId),
					distAction);
			// idLinks may have no links for a probe, in which case no menu appears.
			if (popup != null) {
				popup.show(table, evt.getX(), evt.getY());
			}
		}
	}


	/**
	 * Sets up to scale the table columns when necessary.
	 */
	public void doLayout() {

		// Rescale the columns once, before the first layout.
		if (!scaled) {
			// Runs before the first layout only, so the table fills the viewport once without
			// overriding later user resizing.
			rescaleColumns();
			scaled = true;
		}
		super.doLayout();
	}

	/**
	 * Rescales table columns so they fill the visible area. 
	 */
	public void rescaleColumns() {
		// Uses the viewport width when the pane sits in a scroll pane, otherwise its own width.
		// Only when the columns are narrower in total does each column get an equal integer share;
		// 1000 px across 7 columns gives 142 px each, 994 px in all.
		int minimumWidth;
		Container parent = getParent();
		if (parent instanceof JViewport) {
			minimumWidth = parent.getWidth();
		} else {
			minimumWidth = getWidth();
		}

		if (table.getColumnModel().getTotalColumnWidth() < minimumWidth) {
			for (int i = 0; i < table.getColumnCount(); i++) {
				table.getColumnModel().getColumn(i).setPreferredWidth(
						minimumWidth / table.getColumnCount());
			}
		}
	}


	/**
	 * Export table data in text format tab delimited.
	 */
	private void exportTxt() {
		// A null file means the user cancelled. The stream is opened on the event thread and
		// written in the worker.
		File file = selectFile();
		if (file == null) {
			return;
		}
		final TabbedHeaderOutputStream stream =
				new TabbedHeaderOutputStream(file);

		BdSwingxWorker worker = new BdSwingxWorker(this, false) {
			protected Object compute(final ProgressDone prog) {
				// Export mode is switched on only while writing and is reset in finally, even if
				// writing fails.
				dcrtm.setExportMode(true);
				try {
					doExportTxt(stream);
				} finally {
					dcrtm.setExportMode(false);
				}
				return null;
			}

			protected void finishUp(boolean cancelled) {
			}
		};
		worker.start(false);

	}

	private void doExportTxt(TabbedHeaderOutputStream stream) {
		// Counts only visible columns, so hidden columns are not exported and column j of each row
		// is view column j.
		int visCol = table.getColumnCount(false);

		TableColumnExt[] columns = new TableColumnExt[visCol];
		ArrayList<String> headers = new ArrayList<String>();
		int compInd = 0;
		for (int i = 0; i < visCol; i++) {
			columns[i] = table.getColumnExt(i);
			int modelInd = columns[i].getModelIndex();
			String header = dcrtm.getColumnName(modelInd);
			// Each comparison column gets a "#Comparison n - name" line and three header fields,
			// numbered among comparison columns only. For Probe, A vs B, Gene Symbol, C vs D,
			// these are Comparison 1 and Comparison 2. The data row writes one cell per column, so
			// these headers expect the cell text to carry three tab-separated parts.
			if (dcrtm.getColumnClass(modelInd).equals(ComparisonValue.class)) {
				String compNotation = "Comparison " + ++compInd;
				stream.writeString("#" + compNotation + " - " + header);
				headers.add(
						compNotation + " Regulation\t" + compNotation +
								" Log ratio\t" + compNotation + " p-value");
			} else {
				headers.add(header);
			}
		}

		// These values come from the settings fields as they are now, which may have been edited
		// without pressing Apply.
		stream.writeString(
				"#Log-Ratio Threshold - " +
						comparisonSettingPanel.getLogRatioThreshold());
		stream.writeString(
				"#P-Value Threshold - " + comparisonSettingPanel.getPValThreshold
						());
		stream.writeString(
				"#Multiple Test Correction - " +
						comparisonSettingPanel.getMultiTestCorrSelectedOption());
		// Pool size is written only when pooling is ticked.
		if (comparisonSettingPanel.poolIntensities()) {
			stream.writeString(
					"#Pool Size for Intensity Based Pooling - " +
							comparisonSettingPanel.getPoolSize());
		}
		// Make a blank line.
		stream.writeString("#");
		stream.writeHeader(headers.toArray(new String[]{}));

		String[] data = new String[visCol];
		// Rows are written in view order, so the current sort and filter apply. The data array is
		// reused and overwritten for each row.
		for (int i = 0; i < table.getRowCount(); i++) {
			for (int j = 0; j < data.length; j++) {
				data[j] = table.getValueAt(i, j) == null ? "" :
						table.getValueAt(i, j).toString();
			}
			stream.writeLine(data);
		}
		stream.close();
	}

	/**
	 * Displays a dialog for selecting a directory and
	 * returns the selected file.  Returns null if no valid
	 * selection was made.
	 */
	private File selectDirectory() {

		// Starts from the persisted export directory. A missing directory can be created after
		// confirmation, and the path is saved only once a directory is valid.
		File dir = FileUtil.specifyDirectory(this,
				"Select output directory",
				BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE,
						AppInfo.EXPORT_DIR));
		if (dir == null) {
			return null;
		}
		if (!dir.exists()) {
			int retval = JOptionPane.showConfirmDialog(this, "Directory " + dir
					.getName() + " does not exist. \nDo you want to create it?",
					"Question", JOptionPane.YES_NO_OPTION);
			// YES_OPTION and OK_OPTION are both 0 in JOptionPane, so answering Yes passes this
			// test.
			if (retval != JOptionPane.OK_OPTION) {
				return null;
			} else {
				// mkdir creates only the last path element; if a parent is missing it fails and
				// the user is told.
				if (!dir.mkdir()) {
					JOptionPane.showMessageDialog(this,
							"Failed to create directory " + dir.getName());
					return null;
				}
			}
		}

		BdPropertyManager
				.put(UIConstants.UI_SETTINGS_FILE, AppInfo.EXPORT_DIR,
						dir.getPath());

		return dir;
	}

	/**
	 * Displays a dialog for selecting a file and
	 * returns the selected file.  Returns null if no valid
	 * selection was made.
	 */
	private File selectFile() {

		// Load value from persisted value.
		String dir =
				BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE,
						AppInfo.EXPORT_DIR);
		// Seeds the chooser with the saved export directory.
		if (dir != null) {
			FileUtil.setCurrentDir(new File(dir));
		}

		File file = FileUtil.checkSaveFile(this, ".txt",
				FileUtil.TEXT_FILE_FILTER);

		// Persist last export directory for default value in next time.
		if (FileUtil.getCurrentDir() != null) {

			// The chooser's current directory is saved even when the dialog was cancelled and file
			// is null.
			BdPropertyManager
					.put(UIConstants.UI_SETTINGS_FILE, AppInfo.EXPORT_DIR,
							FileUtil.getCurrentDir().getPath());
		}

		return file;

	}

	private String symbolColumn() {
		// "miRNA" projects use the miRNA column as the symbol; all others use "Gene Symbol".
		// Ordering, highlighting, link clicks and export all depend on this.
		return "miRNA".equals(NexprProject.currentProject().getProjectType()) ?
				"miRNA" : "Gene Symbol";
	}

	/**
	 * Creates a separate export file for NXCGH conversion.
	 */
	private void exportForNXCGH() {
		// Finds the view positions of the Probe and symbol columns among visible columns, ignoring
		// case. The Probe column is required; a symbol index of -1 leaves the symbol out of the
		// export.
		int visCol = table.getColumnCount(false);
		int probeCol = -1;
		int symbolColInd = -1;
		for (int i = 0; i < visCol; i++) {
			TableColumnExt column = table.getColumnExt(i);

			int modelInd = column.getModelIndex();
			// The check runs at the start of the next pass, so the loop stops once both columns
			// have been found.
			if (probeCol >= 0 && symbolColInd >= 0) {
				break;
			}

			if ("Probe".equalsIgnoreCase(dcrtm.getColumnName(modelInd))) {
				probeCol = i;
			} else if (symbolColumn().equalsIgnoreCase(dcrtm.getColumnName(
					modelInd))) {
				symbolColInd = i;
			}

		}

		if (probeCol < 0) {
			JOptionPane.showMessageDialog(this,
					"Probe column could not be found.\nPlease make sure it is visible.");
			return;
		}

		File file;

		// With more than one comparison, a directory is chosen and each comparison gets its own
		// file; otherwise a single file is chosen.
		if (dcrtm.getComparisonCount() > 1) {
			file = selectDirectory();
		} else {
			file = selectFile();
		}
		if (file == null) {
			return;
		}
		// Second init for runnable.
		final int probeColFinal = probeCol;
		final File target = file;
		final int symbolColFinal = symbolColInd;

		// Performing separately allows for cancel operations.
		BdSwingxWorker worker = new BdSwingxWorker(this, true) {
			// Export mode is bracketed here the same way as in the text export.
			protected Object compute(final ProgressDone prog) {
				dcrtm.setExportMode(true);
				try {
					return performExpForNXCGH(target, probeColFinal,
							symbolColFinal, prog);
				} finally {
					dcrtm.setExportMode(false);
				}
			}

			protected void finishUp(boolean cancelled) {
			}
		};
		worker.start(false);
	}

	private boolean performExpForNXCGH(File outputFile,
										int probeCol, int geneSymCol,
										ProgressDone prog) {
		// Writes one file for each visible comparison column, headed Probe, the optional symbol,
		// regulation, log-ratio and p-value. Each line holds the probe, the optional symbol and
		// the comparison value's text, in view row order.
		int visCol = table.getColumnCount(false);
		TabbedHeaderOutputStream stream = null;
		double count = 0.0;
		// The target's type decides the layout: a directory receives one file per comparison, and
		// a plain file is written directly.
		Directory dir = outputFile.isDirectory() ?
				new Directory(outputFile) : null;
		for (int i = 0; i < visCol; i++) {
			TableColumnExt column = table.getColumnExt(i);
			int modelInd = column.getModelIndex();
			if (dcrtm.getColumnClass(modelInd).equals(ComparisonValue.class)) {
				File file = outputFile;
				if (dir != null) {
					String name = dcrtm.getColumnName(modelInd);
					// The file name comes from the comparison column name, made unique within the
					// directory.
					file = dir.createNiceAndUnique(name, "txt");
				}

				stream = new TabbedHeaderOutputStream(file);
				StringBuffer header = new StringBuffer();
				header.append("Probe");
				header.append("\t");
				if (geneSymCol >= 0) {
					header.append(symbolColumn());
					header.append("\t");
				}
				header.append("regulation");
				header.append("\t");
				header.append("log-ratio");
				header.append("\t");
				header.append("p-value");
				stream.writeString(header.toString());

				for (int row = 0; row < table.getRowCount(); row++) {
					StringBuffer line = new StringBuffer();
					ComparisonValue cv =
							(ComparisonValue) table.getValueAt(row, i);
					line.append(table.getValueAt(row, probeCol));
					line.append("\t");
					if (geneSymCol >= 0) {
						line.append(table.getValueAt(row, geneSymCol));
						line.append("\t");
					}
					line.append(cv.toString());
					stream.writeString(line.toString());
				}
				stream.close();
			}

			// Progress advances after each visible column, not only comparison columns; 4 columns
			// report 0.25, 0.5, 0.75 and 1.0.
			prog.setProgress(++count / visCol);

		}
		return true;
	}

	/**
	 * Displays annotation info for currently selected row.
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Adjusting events are ignored. A single selected row shows that row's annotations through
		// its model index; several rows or none clear the panel. For rows 3 to 5 selected, first
		// is 3 and second is 5, so the panel is cleared, but Enrichment is still enabled when
		// allowed.
		if (!e.getValueIsAdjusting()) {
			int first = table.getSelectionModel().getMinSelectionIndex();
			int second = table.getSelectionModel().getMaxSelectionIndex();
			if (first != -1 && first == second) {
				annotPanel.select(sorter.modelIndex(first));
			} else {
				annotPanel.unselect();
			}
			enrichmentAction.setEnabled(enrichment && first != -1);
		}
	}

	/**
	 * Called with true before background work starts and with false from the worker's finishUp.
	 */
	public abstract void animate(boolean busy);

	/**
	 * Our own column control: not only manage the visibility of columns but
	 * also expose a horizontal scrollbar, export actions and optionally
	 * display annotations (if any).
	 */
	private class ResultsColumnControl extends BdColumnControl {

		public ResultsColumnControl(JXTable table) {
			super(table);
		}

		/**
		 * @Override to return just the "horizontal scrollbar" of the standard
		 * additional actions.
		 */
		@Override
		protected List<Action> filterStandardAdditionalActions(List<Action> orig) {
			// Keeps only standard actions whose name starts with "Horiz"; actions without a name
			// are dropped.
			ArrayList<Action> onlyHoriz = new ArrayList<Action>(1);
			for (Action action : orig) {
				String actionName = (String) action.getValue(Action.NAME);
				if (actionName != null && actionName.startsWith("Horiz")) {
					onlyHoriz.add(action);
				}
			}
			return onlyHoriz;
		}

		@Override
		protected List<Action> userStatelessActions() {
			// Both export actions appear in the column control menu as well as in the button row.
			ArrayList<Action> stateless = new ArrayList<Action>(2);
			stateless.add(expText);
			stateless.add(expNxCGHAction);
			return stateless;
		}

		@Override
		protected List<CheckedAction> userStateActions() {

			// "Show Annotations" is offered only when the project has annotations.
			ArrayList<CheckedAction> checks = new ArrayList<CheckedAction>(2);
			if (annotations.getAnnotationNames().length > 0) {

				CheckedAction showAnnot =
						new CheckedAction("Show Annotations") {
							// Stays -1 until the first hide. Hiding saves the current divider
							// location and moves the divider to the bottom; showing restores the
							// saved location, or gives the table 70% of the height the first time.
							private int savedLocation = -1;

							public void selectionChanged(boolean selected) {
								if (!selected) {
									savedLocation =
											split.getDividerLocation();
									split.setDividerLocation(1.0d);
								} else if (savedLocation == -1) {
									split.setDividerLocation(0.7d);
								} else {
									split.setDividerLocation(savedLocation);
								}
							}
						};
				checks.add(showAnnot);
			}
			return checks;

		}

		@Override
		protected void visibilityChanged(TableColumn col) {

			// Keeps the annotation panel and the saved column selection in step with each
			// visibility toggle made from the column control; headers are assumed to be Strings.
			String header = (String) col.getHeaderValue();
			annotPanel.toggleAnnotationColumn(header);

			if (((TableColumnExt) col).isVisible()) {
				ResultsTableColumnSelection.instance().addColumn(header);
			} else {
				ResultsTableColumnSelection.instance().removeColumn(header);
			}
		}
	}


	/**
	 * With enrichment, the Enrichment button and the Show All Probes checkbox are added in one
	 * horizontal box; otherwise only the action buttons are added.
	 */
	private void addButtonPanel(boolean includeEnrich) {
		// Create the button panel.

		if(includeEnrich) {
			buttonPanel =
					UIUtil.createActionPanel(
							new Action[]{selectAction, expText, expNxCGHAction,
									enrichmentAction, probeDistAction, searchAction},
							false, 20);
		} else {
			buttonPanel =
					UIUtil.createActionPanel(
							new Action[]{selectAction, expText, expNxCGHAction,
									probeDistAction, searchAction},
							false, 20);
		}
		if (includeEnrich) {

			final JCheckBox showAll = new JCheckBox("Show All Probes");
			showAll.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Each click passes the checkbox's new state to switchToAll.
					switchToAll(showAll.isSelected());
				}
			});
			Box hbox = Box.createHorizontalBox();
			hbox.add(buttonPanel);
			hbox.add(Box.createHorizontalStrut(20));
			hbox.add(showAll);
			add(hbox);
		} else {
			add(buttonPanel);
		}
	}


	private void performEnrichment() {

		// Selected view rows are mapped to model rows, and column 1 supplies the probe ID; the set
		// removes repeated probes.
		int[] rows = table.getSelectedRows();
		// Get probe ID at selected rows.
		final Set<String> selectedProbes = new HashSet<String>();
		for (int row : rows) {
			String probe = dcrtm.getValueAt(sorter.modelIndex(row), 1).toString();
			selectedProbes.add(probe);

		}

		BdSwingxWorker<GeneSymbolEnrichmentDialog, Object> worker =
				new BdSwingxWorker<GeneSymbolEnrichmentDialog, Object>(
						this, true) {
					protected GeneSymbolEnrichmentDialog compute(final ProgressDone prog) {
						try {
							// Building the ontology maps reports to the progress monitor and can
							// be cancelled.
							OntologyValueMaps valueMaps = annotations.getOntologyValueMaps(prog);
							// Parameters come from the current settings fields, not only the last
							// applied values.
							ComparisonParameters params =
									new ComparisonParameters(
											comparisonSettingPanel.getPValThreshold(),
											comparisonSettingPanel.getLogRatioThreshold(),
											comparisonSettingPanel.getMultiTestCorrSelectedOption(),
											comparisonSettingPanel.poolIntensities(),
											comparisonSettingPanel.getPoolSize());
							return new DEGeneSymbolEnrichmentDialog(valueMaps, compResSet, params);
						} catch (CancelledException ce) {
							// Cancellation is rethrown as SwallowException.
							throw new SwallowException();
						}
					}

					protected void finishUp(boolean cancelled) {
						// Showing the dialog is posted to the event queue with the selected
						// probes.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								bdGet().show((JFrame)
										getTopLevelAncestor(), selectedProbes);

							}
						});
					}
				};
		worker.start(true);
	}

	private void displaySearchPanel() {
		searchPanel.setVisible(!searchPanel.isVisible());
	}


	/**
	 * Fires event to graph to alter probes displayed.
	 */
	public void indexesChanged(int[] probeIndexes) {
	}


	/**
	 * Display expected or observed data in the comparison list.
	 */
	private void switchToAll(final boolean showAll) {

		// The busy indicator starts before the worker and is cleared in finishUp.
		animate(true);

		BdSwingxWorker worker = new BdSwingxWorker(this, false) {

			protected Object compute(final ProgressDone prog) {

				// Selection is reset and the view-to-model mapping rebuilt only when the model
				// reports that the show-all state changed.
				if (dcrtm.setShowAll(showAll)) {
					dcrtm.resetSelected();
					sorter.buildNewViewToModel();
				}
				return null;
			}

			protected void finishUp(boolean cancelled) {
				animate(false);
			}
		};
		worker.start(false);

	}

	/**
	 * Edits the thresholds, correction method and pooling settings. On Apply it writes them into
	 * its own ComparisonParameters and filters the model again in a worker.
	 */
	private class ComparisonSettingPanel extends JPanel {


		private DoubleTextField pValThreshField;
		private DoubleTextField logRatioThreshField;
		private JComboBox multiTestCorrOptions;
		private JCheckBox poolIntensitiesCheck;
		private IntTextField poolSizeField;
		private JLabel pValThreshLabel;
		/**
		 * The copy built in createOther; Apply updates it in place and passes it to the model.
		 */
		private ComparisonParameters params;

		public ComparisonSettingPanel(ComparisonParameters params) {
			this.params = params;
			initComponents();

			setAlignmentX(Component.CENTER_ALIGNMENT);
		}

		private void initComponents() {
			// Four column pairs separated by push gaps of at least 10. Row one holds pooling,
			// correction method, log-ratio and Apply; row two holds pool size and the p-value
			// threshold.
			setLayout(new MigLayout("",
					"[]10:10::push[][]10:10::push[][]10:10::push[]", ""));

			// Elements for intensity pooling
			poolIntensitiesCheck = new JCheckBox("Intensity Based Pooling");
			poolIntensitiesCheck.setSelected(params.usePooling());
			add(poolIntensitiesCheck);

			// Elements for multiple test correction
			add(new JLabel("Multiple Test Correction"));
			multiTestCorrOptions = new JComboBox(
					ComparisonSettings.METHODS.toArray());
			multiTestCorrOptions.setSelectedItem(
					params.getMultipleTestCorrection());
			multiTestCorrOptions.setMinimumSize(
					new Dimension(50, 25));
			multiTestCorrOptions.setPreferredSize(
					new Dimension(100, 25));
			multiTestCorrOptions.setMaximumSize(
					new Dimension(100, 25));
			add(multiTestCorrOptions);

			// Elements for log-ratio threshold
			add(new JLabel("Log-Ratio Threshold"));
			logRatioThreshField = new DoubleTextField(
					new DoubleModel(params.valueThreshold()));
			logRatioThreshField.setMinimumSize(
					new Dimension(35, 25));
			logRatioThreshField.setPreferredSize(
					new Dimension(70, 25));
			logRatioThreshField.setMaximumSize(
					new Dimension(100, 25));
			add(logRatioThreshField);


			JButton applyButton = new JButton(new AbstractAction("Apply") {
				public void actionPerformed(ActionEvent evt) {
					updateComparisonParams();
				}
			});
			applyButton.setPreferredSize(new Dimension(100, 25));
			// Apply spans one column over both rows, and wrap ends the first row.
			add(applyButton, "span 1 2, wrap");


//  Elements for intensity pooling pool size
			final JLabel poolSizeLabel = new JLabel("Pool Size");
			// Label and field share one cell so they are hidden and shown as a pair.
			add(poolSizeLabel, "split 2");
			poolSizeField = new IntTextField(
					new IntModel(params.poolSize(), 1, Integer.MAX_VALUE));
			poolSizeField.setMinimumSize(
					new Dimension(50, 25));
			poolSizeField.setPreferredSize(
					new Dimension(70, 25));
			poolSizeField.setMaximumSize(
					new Dimension(100, 25));
			add(poolSizeField);
			ActionListener poolUpdater = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					boolean sel = poolIntensitiesCheck.isSelected();
					poolSizeLabel.setVisible(sel);
					poolSizeField.setVisible(sel);
				}
			};
			// Run once with a null event to set the pool-size visibility from the initial params;
			// the listener never reads its event.
			poolUpdater.actionPerformed(null);

			poolIntensitiesCheck.addActionListener(poolUpdater);

// Elements for p-value threshold
			pValThreshLabel = new JLabel(getPVName() + " Threshold");
			add(pValThreshLabel);
			pValThreshField = new DoubleTextField(
					new DoubleModel(params.pvalueThreshold()));
			pValThreshField.setMinimumSize(
					new Dimension(35, 25));
			pValThreshField.setPreferredSize(
					new Dimension(100, 25));
			pValThreshField.setMaximumSize(
					new Dimension(100, 25));
			add(pValThreshField);

			// The threshold label follows the correction method, using
			// ComparisonResultSet.corrValueString for the chosen method.
			multiTestCorrOptions.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					pValThreshLabel.setText(getPVName() + " Threshold");
				}
			});
		}

		private String getPVName() {
			return ComparisonResultSet.corrValueString(
					getMultiTestCorrSelectedOption());
		}

		private String getMultiTestCorrSelectedOption() {
			return multiTestCorrOptions.getSelectedItem().toString();

		}

		/**
		 * Updates the comparison parameters and
		 * filters the existing data.
		 */
		private void updateComparisonParams() {


			// All five values are copied from the fields before the worker starts, so the worker
			// reads a settled params object.
			params.setpValueThreshold(pValThreshField.getModel().getValue());
			params.setValueThreshold(
					logRatioThreshField.getModel().getValue());
			params.setMultipleTestCorrection(
					multiTestCorrOptions.getSelectedItem().toString());
			params.setUsePooling(poolIntensitiesCheck.isSelected());
			params.setPoolSize(poolSizeField.getModel().getValue());


			animate(true);

			BdSwingxWorker worker = new BdSwingxWorker(this, false) {

				// Written in compute and read in finishUp, telling whether the model's filtering
				// changed.
				private boolean done;

				protected Object compute(final ProgressDone prog) {

					// Selection is reset and the view mapping rebuilt after every Apply, whether
					// or not anything changed.
					done = dcrtm.updateComparisonParams(params);
					dcrtm.resetSelected();
					sorter.buildNewViewToModel();

					return done;
				}

				protected void finishUp(boolean cancelled) {
					animate(false);

					if (done) {
						// First update UI state of the table with
						// appropriate column header.
						ComparisonValue.updateUIState(compValueUIState,
								params.getMultipleTestCorrection());
						// Headers are set for all columns, hidden ones too, from the model
						// column each one maps to.
						List<TableColumn> tcs =
								table.getColumns(true);
						// Headers are taken from the model again, because the comparison column
						// names can depend on the correction method.
						for (TableColumn column : tcs) {
							column.setHeaderValue(dcrtm.getColumnName
									(column.getModelIndex()));
						}

						table.getTableHeader().
								resizeAndRepaint();

						// Repaints every row with the newly filtered values.
						sorter.fireTableDataChanged();

						// Subclasses are told which probes are now displayed.
						indexesChanged(dcrtm.displayedProbes());
					}
					// Runs on every Apply, since the new filter may leave zero rows.
					enableExportActions();

				}
			};
			worker.start(false);
		}

		/**
		 * @return the p-value threshold
		 */
		double getPValThreshold() {
			// Reads the live field, which may differ from the last applied value.
			return pValThreshField.getModel().getValue();
		}

		/**
		 * @return the log-ratio threshold
		 */
		double getLogRatioThreshold() {
			return logRatioThreshField.getModel().getValue();
		}

		/**
		 * Returns whether intensity based pooling is selected.
		 */
		boolean poolIntensities() {
			return poolIntensitiesCheck.isSelected();
		}

		/**
		 * @return the pool size
		 */
		int getPoolSize() {
			return poolSizeField.getValue();
		}

	}


}
