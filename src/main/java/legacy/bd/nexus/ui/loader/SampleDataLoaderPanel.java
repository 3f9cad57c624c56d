/*
 * Shows the project's samples in a table built on the shared project table model, with buttons,
 * header menus and cell menus to load, select, delete, reset and duplicate samples and to manage
 * factor columns. Rows go from the shared model through a latching wrapper and a TableSorter into
 * a JXTable, and view rows are mapped back to model rows with sorter.modelIndex before any model
 * write. Column layout lives in the core UI state: saveUIState runs before operations that rebuild
 * columns, and applyUIState restores the layout afterwards on the event thread. Factor edits run
 * in background workers whose finishUp refreshes the model, the header actions and the layout.
 * When results are created, the rows are re-sorted into the results' sample order and frozen.
 */
package legacy.bd.nexus.ui.loader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.enrichment.FactorEnrichment;
import legacy.bd.nexcommon.enrichment.FactorEnrichmentClusterEntry;
import legacy.bd.nexcommon.settings.ui.ProcessingTypeDialog;
import legacy.bd.nexcommon.ui.FactorEnrichmentDialog;
import legacy.bd.nexcommon.ui.KaplanMeierPlot;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.NexusDataCore;
import legacy.bd.nexus.NexusLongRunningOperations;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.action.ViewResultsAction;
import legacy.bd.nexus.cluster.AbstractClustering;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.ExtraSampleInfo;
import legacy.bd.nexus.data.Factor;
import legacy.bd.nexus.data.NexusFactoredSamples;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.CGHDisplayModel;
import legacy.bd.nexus.ui.action.AddFactorAction;
import legacy.bd.nexus.ui.action.DeleteFactorsAction;
import legacy.bd.nexus.ui.action.LoadFactorsAction;
import legacy.bd.nexus.ui.action.QueryAction;
import legacy.bd.nexus.ui.cluster.ClusteringOptionsPanel;
import legacy.bd.nexus.ui.comparison.continuous.ContinuousComparisonFrame;
import legacy.bd.nexus.ui.profiles.GenerateProfileAction;
import legacy.bd.ui.BdColumnControl;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.BrowserControl;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.DropDownButton;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.ScrollablePopup;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.ExportTableTxtAction;
import legacy.bd.ui.table.FilterTableAction;
import legacy.bd.ui.table.ParamValues;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.ui.util.LatchingTableModel;
import legacy.bd.util.Comparators;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.ColumnControlButton;
import org.jdesktop.swingx.table.TableColumnExt;

/**
	Used to select samples for analysis. 
	
    Samples can be added to this table by loading a sample descriptor
    file or by loading sample data.
 */
@SuppressWarnings("serial")
public class SampleDataLoaderPanel extends JPanel
								   implements ListSelectionListener {
	
	
	/**
	 * Shared model taken from NexusCore; the constructor installs an ordering function on it that
	 * follows this table's current row order.
	 */
	protected ProjectTableModel loaderModel;

	/**
	 * Created in getButtonList and enabled by valueChanged, so the buttons must be built before
	 * the first valueChanged call.
	 */
	private Action selectAction;

	/**
	 * The anonymous tableChanged below reads this field, which stays null until the JXTable
	 * constructor returns, so events fired during construction skip the extra handling.
	 */
	private JXTable table;


	protected Project project;

	/**
	 * Maps view rows to model rows and holds the per-column header actions that identifyFactorCols
	 * installs.
	 */
	private TableSorter sorter;

	/**
	 * These three sample actions are enabled only while at least one table row is highlighted.
	 */
	private Action deleteSamplesAction;
	private Action resetSamplesAction;
	private Action duplicateSamplesAction;

	private JLabel selSampleCountLabel;

	/**
	 * Column control that splits factor visibility items into their own popup and saves the layout
	 * on each visibility change.
	 */
	private BdColumnControl columnControl;

	/**
	 * Set only when a column really moves; the header's mouseReleased saves the layout once per
	 * drag and then clears the flag.
	 */
	private boolean dragComplete;

	/**
	 * Replaced as a whole by updateFactorValueHtmlHighlighter, so the table holds at most one
	 * instance at a time.
	 */
	private HtmlLinkedFactorValueHighlighter factorValueHtmlHighlighter;
	
	/**
	 * Passed on to the profile generation action in the Tools menu.
	 */
	private List<Frame> openFrameList;


	/**
	 * The order of steps matters: the buttons, and with them the sample actions, exist before
	 * valueChanged(null); the column control exists before removeQCColumns and before the table is
	 * handed to the saved UI state.
	 */
	public SampleDataLoaderPanel(List<Frame> openFrameList) {
		project = NexusCore.current().project();
		loaderModel = NexusCore.current().projectTableModel();		
		this.openFrameList = openFrameList;
		
		// Re-sorts the rows into the result order each time NexusCore reports newly created
		// results.
		ChangeListener resultsCreatedListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				handleResultsCreated();
			}
			
		};
		NexusCore.current().addChangeListener(resultsCreatedListener, NexusCore.RESULTS_CREATED);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		
		// Header cells from QC_COLUMN inclusive up to FACTOR_START exclusive get one fixed tint;
		// every other header keeps the default background.
		sorter = new TableSorter(new LatchingTableModel(loaderModel)) {

			private Color ppColor = new Color(200, 250, 200);
			
			@Override
			protected Color getHeaderBackground(int col) {
				if (col >= ProjectTableModel.QC_COLUMN && col < ProjectTableModel.FACTOR_START) {
					return ppColor;
				}
				return super.getHeaderBackground(col);
			}
			
			@Override
			protected String columnNameSuffix(int colInd) {
				return loaderModel.getColumnNameSuffix(colInd);
			}
		};
		// String columns are compared with the adaptive comparator; performSort swaps it out only
		// for the length of one sort.
		sorter.setColumnComparator(String.class, Comparators.ADAPTIVE_COMPARATOR);
		table = new JXTable(sorter) {
			@Override
			public void tableChanged(TableModelEvent e) {
				super.tableChanged(e);
				
				if (table != null) {
					// QC columns are pruned again after every model event because a model rebuild
					// can bring them back.
					removeQCColumns();
				
					// A first row of -1 is the value carried by header and structure events, so
					// only those events reapply the saved column layout.
					if (e.getFirstRow() == TableModelEvent.ALL_COLUMNS) {
						applyUIState(null);
					}	 
				}
			}
		};
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (dragComplete) {
					saveUIState();
				}

				dragComplete = false;
			}
		});
		table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnAdded(TableColumnModelEvent e) {
			}
			public void columnRemoved(TableColumnModelEvent e) {
			}
			// columnMoved also fires while a column is dragged without changing position, so only
			// a real index change counts as a move.
			public void columnMoved(TableColumnModelEvent e) {
				if (e.getFromIndex() != e.getToIndex()) {
					dragComplete = true;
				}
			}
			public void columnMarginChanged(ChangeEvent e) {
			}
			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		});
		// getButtonList also creates selectAction and the three sample actions, so it has to run
		// before valueChanged reads them.
		JPanel buttons = UIUtil.createButtonPanel(getButtonList().toArray(new JButton[0]), 
										  false, 4);
		add(buttons);
		
		// Lets the model order samples the way the table currently shows them; see orderedSamples.
		loaderModel.setOrdering(new Fun<List<Sample>,List<Sample>>() {
			public List<Sample> eval(List<Sample> unorderedSamples) {
				return orderedSamples(unorderedSamples);
			}
		});
		
		// Numeric cells are edited as plain text and the editor hands back the raw string.
		table.setDefaultEditor(Number.class, new FlexibleNumberEditor());
		// JXTable's own sorting is off; sorting goes through the TableSorter, which is wired to
		// the header on the next line.
		table.setSortable(false);
		((TableSorter)table.getModel()).setTableHeader(table.getTableHeader());
		
		table.setPreferredScrollableViewportSize(new Dimension(500, 300));
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);
		// table.getModel() is the sorter here. A negative last row marks a structure change, when
		// factor columns can be added or removed, so the link highlighter's column list is rebuilt
		// only then.
		table.getModel().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				identifyFactorCols();
				displaySelectedSampleCount();
				if (e.getLastRow() < 0) {
					updateFactorValueHtmlHighlighter();
				}
			}
		});

		table.setColumnControlVisible(true);

		table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
		table.packAll();
		
		// The Status column is found by its header name; JTable.getColumn throws
		// IllegalArgumentException if no column has that identifier.
		int decCol = table.getColumn("Status").getModelIndex();
		ColorHighlighter ch = new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(decCol), 
				null, Color.BLUE);

		// setHighlighters replaces any highlighters already present; the factor link highlighter
		// is added next.
		table.setHighlighters(new Highlighter[] { 
			HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER), 
			ch });
		updateFactorValueHtmlHighlighter();
		
		// Column 0 is sized for a Boolean value and kept out of sorting.
		table.getColumnExt(0).setPrototypeValue(new Boolean(true));
		table.getColumnExt(0).setSortable(false);

		table.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// The factor value popup needs write permission, column selection turned on,
				// exactly one selected column, at least one selected row, a right click, and a
				// factor column; if any of these fails, the click is handled as a plain cell
				// click.
				if (!CapabilityManager.isWriter()  
					||	!table.getColumnSelectionAllowed()
					||  table.getSelectedColumnCount() != 1
					||  table.getSelectedRowCount() <= 0
					||  !UIUtil.isRightClick(e)
					||  !loaderModel.isColumnFactor(
							table.getColumnExt(table.getSelectedColumn()).getModelIndex())) 
				{
                    processCellClick(e);
				}
				else {
					JPopupMenu pMenu = new JPopupMenu();
					
					pMenu.add(new AbstractAction("Set Value") {
						@Override public void actionPerformed(ActionEvent evt) { 
							setFactorValue(false); 
						}
					});
					pMenu.add(new AbstractAction("Clear Value") {
						@Override public void actionPerformed(ActionEvent evt) { 
							setFactorValue(true); 
						}
					});

                    pMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
		
		// Ctrl+V pastes clipboard lines into the selected factor column; see pasteColumnData.
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (KeyEvent.VK_V == e.getKeyCode() && e.isControlDown()) {
					pasteColumnData();
				}
			}
		});

		// With no saved column states at all, the post-processing view options go back to their
		// defaults.
		if (NexusCore.current().getUIState().
			getSampleTableState().getColumnsStates() == null)
		{
			OptionsData.getInstance().getPostProcessingViewOptions().reset();
		}

		columnControl = new LocalColumnControl(table);
		removeQCColumns();

		NexusCore.current().getUIState().
				getSampleTableState().setTable(table);
		
		// Only this call passes a non-null column list to applyUIState: the four fixed columns
		// plus the QC headers.
		ArrayList<String> baseColumns = new ArrayList<String>(12);
		baseColumns.add("");
		baseColumns.add("Sample"); 
		baseColumns.add("Status"); 
		baseColumns.add("Data Type");
		Collections.addAll(baseColumns, ExtraSampleInfo.qcHeaders());

		applyUIState(baseColumns);
		table.setColumnControl(columnControl);

		add(new JScrollPane(table));		

		identifyFactorCols();

		Box hbox = Box.createHorizontalBox();
		
		selSampleCountLabel = new JLabel("Selected Sample: ");
		selSampleCountLabel.setOpaque(true);
		hbox.add(selSampleCountLabel);
		
		hbox.add(Box.createHorizontalGlue());
		
		add(hbox);
		
		// Sets the enabled state of the sample actions for the empty initial selection; the event
		// argument is not read.
		valueChanged(null);
		displaySelectedSampleCount();
	}
	private ProjectTableModel getTableModel()
	{
		return loaderModel;
	}
	/**
	 * Columns are rescaled before each layout so they fill a viewport that is wider than their
	 * total width.
	 */
	@Override
	public void doLayout() {
		rescaleColumns();
		super.doLayout();
	}
	/**
	 * When the viewport has no width yet, layout is tried again later on the event thread. When
	 * the columns are narrower than the viewport (for example 600 px of columns in an 800 px
	 * viewport), they are packed with horizontal scrolling off, so the table fits them to the
	 * viewport width, and scrolling is then turned back on.
	 */
	private void rescaleColumns() {
		Container viewport = table.getParent();
		int vpWidth = viewport.getWidth();
		if (vpWidth == 0) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					doLayout();
				}
			});
		}
		else if (table.getColumnModel().getTotalColumnWidth() < vpWidth) {
			table.setHorizontalScrollEnabled(false);
			table.packAll();
			table.setHorizontalScrollEnabled(true);
		}
	}
	
	/**
	 * The view column becomes a model column for comparison with STATUS_COL, while the row stays a
	 * view row for getValueAt. A processed sample's Status cell opens its settings file at
	 * <project>/Samples/<sample>/settings.xml; any other cell opens the model's HTML link, if it
	 * has one.
	 */
	private void processCellClick(MouseEvent me) {
		int col = table.columnAtPoint(me.getPoint());
		col = table.getColumnModel().getColumn(col).getModelIndex();
		int row = table.rowAtPoint(me.getPoint());
		
		// rowAtPoint returns -1 below the last row, so clicks on empty space are ignored.
		if (row < 0 || row >= table.getRowCount()) {
			return;
		}
		
		if (col == ProjectTableModel.STATUS_COL) {
			if (!"Unprocessed".equals((String)table.getValueAt(row, 
										table.getColumnModel().getColumnIndex("Status"))))
			{
				String sn = (String)table.getValueAt(row, table.getColumnModel().getColumnIndex("Sample"));
				ProcessingTypeDialog ptd = new ProcessingTypeDialog(SwingxUIClient.getFrame(),
													 ProgramSpecificBehaviors.current().createProcessingTypes(),
													 true);
				String sep = System.getProperty("file.separator");
				File sf = new File(project.getFile().getPath(), "Samples" + sep + sn + sep + "settings.xml"); 
				ptd.showProjectSettingsFile(sf);
				ptd.setVisible(true);
			}
		} 
		else {
			// getHtmlLink takes a model row, so the view row is mapped through the sorter first.
			String link = loaderModel.getHtmlLink(sorter.modelIndex(row), col);
			if (null != link) {
				BrowserControl.displayURL(link);
			}
		}
	}
	/**
	 * Rebuilds the header menu actions for every model column. A factor column gets actions that
	 * depend on capabilities and on the factor itself; the Sample column gets display-name and
	 * select-from-file; the unnamed first column gets export. The header color is the clustering
	 * color, overridden by the predictive color when the factor is mostly numeric. Columns with no
	 * actions get no entry.
	 */
	private void identifyFactorCols() {
		sorter.clearColumnActions();
		for (int i = 0;  i < loaderModel.getColumnCount();  i++) {
			List<Action> actions = new ArrayList<Action>();
			Color color = null;
			Factor factor = project.getFactor(loaderModel.getColumnName(i));
			if (factor != null) {
				if (factor.getClusteringAlgo() != null) {
					actions.add(detailsAction);
					color = UIUtil.CLUST_COL_COLOR;
				}

				if (CapabilityManager.enableComparisonComp()) {	
					actions.add(factorEnrichmentAction);
				}
				if (CapabilityManager.enablePredictiveComp() &&  
					project.mostlyNumericFactor(factor.getName())) 
				{			
					actions.add(predictivePowerPlotAction); 
					actions.add(survivalPlotAction); 
					color = new Color(250, 200, 150); 
				}
				if (CapabilityManager.isWriter()) {
					actions.add(renameFactorAction);
					actions.add(deleteFactorAction);
				}
				if (CapabilityManager.enablePredictiveComp()) { 
					actions.add(kmPlotAction);
				}
				actions.add(dispNameAction);
				actions.add(selFromFileAction);
			}

			if ("Sample".equals(loaderModel.getColumnName(i))) {
				actions.add(dispNameAction);
				actions.add(selFromFileAction);
			}
			if ("".equals(loaderModel.getColumnName(i))) {
				actions.add(exportSampleNamesAction);
			}

			if (!actions.isEmpty()) {
				sorter.addColumnActions(i, actions, color);
			}
		}
	}

	/**
	 * Each header action below is one instance shared by all columns; it reads the model column
	 * index from its own "ColumnIndex" value, so that value must be set before the action is
	 * invoked.
	 */
	private Action detailsAction = new AbstractAction("Details") {
		public void actionPerformed(ActionEvent evt) {
			int colIndex = (Integer)getValue("ColumnIndex");
			showClusteringDetails(colIndex);
		}
	};
	private Action deleteFactorAction = new AbstractAction("Delete") {
		public void actionPerformed(ActionEvent evt) {
			int colIndex = (Integer)getValue("ColumnIndex");
			deleteFactorColumn(colIndex);
		}
	};
	/**
	 * Repaints the header because the column name suffixes come from the model and can change with
	 * the alias column.
	 */
	private Action dispNameAction = new AbstractAction("Use as display name") {
		public void actionPerformed(ActionEvent e) {
			int colIndex = (Integer)getValue("ColumnIndex");
			project.setAliasColumn(loaderModel.getColumnName(colIndex));
			table.getTableHeader().repaint();
		}
	};
	private Action renameFactorAction = new AbstractAction("Rename") {
		public void actionPerformed(ActionEvent evt) {
			int colIndex = (Integer)getValue("ColumnIndex");
			renameFactorColumn(colIndex);
		}
	};
	private Action factorEnrichmentAction = new AbstractAction("Factor Enrichment") {
		public void actionPerformed(ActionEvent evt) {
			int colIndex = (Integer)getValue("ColumnIndex");
			performFactorEnrichment(colIndex);
		}
	};
	private Action kmPlotAction = new AbstractAction("KM-Plot") {
		public void actionPerformed(ActionEvent evt) {
			int colIndex = (Integer)getValue("ColumnIndex");
			showKMPlot(colIndex);
		}
	};
	private Action predictivePowerPlotAction = new AbstractAction("Predictive Power") {
		public void actionPerformed(ActionEvent evt) {
			int colIndex = (Integer)getValue("ColumnIndex");
			performPredictivePowerPlot(colIndex);
		}
	};
	private Action survivalPlotAction = new AbstractAction("Survival Predictive Power") {
		public void actionPerformed(ActionEvent evt) {
			int colIndex = (Integer)getValue("ColumnIndex");
			performSurvivalPlot(colIndex);
		}
	};
	/**
	 * Exports the samples selected in the model, not the highlighted rows. Names are joined by
	 * newlines with none after the last, so three names give two line breaks. A write failure
	 * becomes a CompletionException, and the finally block still flushes and closes, ignoring
	 * close errors.
	 */
	private Action exportSampleNamesAction = new AbstractAction("Export Selected Sample Names") {
		public void actionPerformed(ActionEvent evt) {
			List<Sample> selectedSamples = loaderModel.getSelectedSamples();
			if (selectedSamples.isEmpty()) {
				return;
			}

			File file = FileUtil.checkSaveFile(SwingxUIClient.getFrame(), 
					".txt", FileUtil.TEXT_FILE_FILTER);
			if (file == null) {
				return;
			}

			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(file));
				int total = selectedSamples.size();
				int count = 0;
				for (Sample sample : selectedSamples) {
					writer.write(sample.name());
					if (++count < total) {
						writer.newLine();
					}
				}

				UIClient.getInstance().displayMessage("Sample names exported successfully.");
			} catch (IOException ex) {
				throw new CompletionException(ex.getMessage());
			} finally {
				try {
					if (writer != null) {
						writer.flush();
						writer.close();
					}
				} catch (IOException ignore) {
				}
			}
		}
	};

	/**
	 * Reads the non-empty lines of a file in lower case and selects every sample whose value in
	 * this column matches one of them, ignoring case. For example, lines "a", "B", "c" against row
	 * values "A" and "b" select those two samples and report "c" as not found.
	 */
	private Action selFromFileAction = new AbstractAction("Select From File") {
		public void actionPerformed(ActionEvent evt) {
			File file = FileUtil.specifyFile(SwingxUIClient.getFrame());
			if (file == null || !file.exists()) {
				return;
			}

			ArrayList<String> values = new ArrayList<String>();

			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(file));
				String line;
				while ((line = in.readLine()) != null) {
					if ("".equals(line)) {
						continue;
					}

					values.add(line.toLowerCase());
				}
			}
			catch (IOException ioe) {
				throw new CompletionException(ioe.getMessage());
			}
			finally {
				try {
					if (in != null) {
						in.close();
					}
				}
				catch (IOException ignore) {
				}
			}

			int colIndex = (Integer)getValue("ColumnIndex");
			Factor factor = project.getFactor(loaderModel.getColumnName(colIndex));
			// The file is read before this check, but only factor columns and the Sample column
			// are matched.
			if (factor == null && !"Sample".equals(loaderModel.getColumnName(colIndex))) {
				return;
			}

			Set<String> found = new HashSet<String>();
			List<String> sampleNames = new ArrayList<String>();
			for (int rowIndex = 0; rowIndex < loaderModel.getRowCount(); rowIndex++) {
				Object value = loaderModel.getValueAt(rowIndex, colIndex);
				if (value == null) {
					continue;
				}

				int index = values.indexOf(value.toString().toLowerCase());
				if (index != -1) {
					sampleNames.add((String)loaderModel.getValueAt(rowIndex, ProjectTableModel.SAMPLE_COL));
					// The matched file value is recorded, and removeAll later drops every copy of
					// it, so repeated lines are reported only when none of them matched.
					found.add(values.get(index));
				}
			}

			loaderModel.setSelected(sampleNames);

			values.removeAll(found);
			if (!values.isEmpty()) {
				DialogUtil.displayMessageDialog(SwingxUIClient.getFrame(),
						"Following values were not found in " + 
							"the \"" + loaderModel.getColumnName(colIndex) + "\" " +
							"column.", 
						StringUtil.separate(values, "\n"),
						"Warning");
			}

			values.clear();
		}
	};

	/**
	 * Filled by LocalColumnControl when the column control builds its menu, and null until then;
	 * read by getVisibleFactors and the Factor Visibility popup.
	 */
	private List<ColumnControlButton.ColumnVisibilityAction> factorVisibilities;

	/**
	 * Enables the four selection-based actions when any table row is highlighted; the event may be
	 * null.
	 */
	public void valueChanged(ListSelectionEvent e) {
		boolean selected = table.getSelectedRowCount() > 0;
		selectAction.setEnabled(selected);
		deleteSamplesAction.setEnabled(selected);
		resetSamplesAction.setEnabled(selected);
		duplicateSamplesAction.setEnabled(selected);
	}
	
	/**
	 * A right click inside the header rectangle of view column 0 drops sorting on that column and
	 * flips the selection state through the model.
	 */
	private class SelectDeselectAdapter extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            Point p = e.getPoint();
            Rectangle r = table.getTableHeader().getHeaderRect(0);
            if (r.contains(p) && e.getButton() == MouseEvent.BUTTON3) {
                sorter.removeSortingColumn(0);
                loaderModel.toggleSelection();
                e.consume();
            }
        }

    }
	/**
	 * Marks the highlighted rows' samples as the model's selected samples.
	 */
	private void performSelect() {
		loaderModel.setSelected(selectedSampleNames());
	}
	/**
	 * Sample names come from the view column headed "Sample", in view row order.
	 */
	private List<String> selectedSampleNames() {
		int[] selRows = table.getSelectedRows();
		List<String> sampleNames = new ArrayList<String>(selRows.length);
		for (int i = 0;  i < selRows.length;  i++) {
			sampleNames.add((String)table.getValueAt(selRows[i], 
					table.getColumnModel().getColumnIndex("Sample")));
		}
		
		return sampleNames;
	}
	/**
	 * Rebuilds the algorithm name and parameters from the factor's stored clustering node and
	 * shows them in a modal dialog sized from the screen.
	 */
	private void showClusteringDetails(int colIndex) {
		Factor factor = project.getFactor(loaderModel.getColumnName(colIndex));
		if (factor == null) {
			return;
		}
		
		Pair<String,ParamValues> clusterInfo = 
			AbstractClustering.createFromNode(factor.getClusteringAlgo());
		
		ClusteringOptionsPanel panel = new ClusteringOptionsPanel();
		panel.viewSettings(clusterInfo.first, clusterInfo.second);
		
		JDialog dialog = new JDialog(SwingxUIClient.getFrame());
		dialog.getContentPane().add(panel);
		dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.3, 0.15));		
		dialog.setLocation(DialogUtil.getCenteredLocation(SwingxUIClient.getFrame(), 
				dialog));		
		dialog.setTitle("Clustering Algorithm Details");
		dialog.setModal(true);
		dialog.setVisible(true);		
	}
	/**
	 * Runs the enrichment on the model's selected samples on the calling thread before the dialog
	 * opens; the top-level ancestor has to be a JFrame for the cast.
	 */
	private void performFactorEnrichment(int colIndex) {
		Factor factor = project.getFactor(loaderModel.getColumnName(colIndex));
		if (factor == null) {
			return;
		}
		
		NexusFactoredSamples factoredSamples = new NexusFactoredSamples(project, 
								factor, loaderModel.getSelectedSamples());
		
		FactorEnrichment fe = new FactorEnrichment(factoredSamples);
		Map<String,List<FactorEnrichmentClusterEntry>> map = fe.execute();
		FactorEnrichmentDialog dialog = new FactorEnrichmentDialog(factoredSamples, 
          map, fe.getSampleCountMap(), 
          NexusCore.current().getUIState().getFactorEnrichmentState());
		
		dialog.buildDialog((JFrame)getTopLevelAncestor(), 500);
		
		dialog.showDialog(true);			
	}
	
	/**
	 * Nothing is shown when the factored samples fail the event factor test.
	 */
	private void showKMPlot(int colIndex) {
		Factor factor = project.getFactor(loaderModel.getColumnName(colIndex));
		if (factor == null) {
			return;
		}
		
		NexusFactoredSamples factoredSamples = new NexusFactoredSamples(project, 
								factor, loaderModel.getSelectedSamples());
		
		if (!KaplanMeierPlot.testEventFactor(factoredSamples, "KM-Plot")) {
			return;
		}
		
		KaplanMeierPlot plot = new KaplanMeierPlot(
				factoredSamples, 
				OptionsData.getInstance().getImageSavingOptions(),
				OptionsData.getInstance());
		
		plot.setSize(500, 500);		
		plot.setLocation(DialogUtil.getCenteredDialogLocation(plot));
		
		plot.setVisible(true);		
	}

	/**
	 * The plot is built inside processSelectedSamples' runnable, so it sees the selected samples
	 * after that processing.
	 */
	private void performSurvivalPlot(final int colIndex)
	{
		NexusCore.current().processSelectedSamples(new Runnable() {
			public void run() {
				showSurvivalPlot(colIndex);
			}
		});
	}
	/**
	 * Uses the project's event factor; the results object is built from the selected samples with
	 * a progress object that absorbs updates.
	 */
	private void showSurvivalPlot(int colIndex)
	{
		Factor factor = project.getFactor(loaderModel.getColumnName(colIndex));
		String eventFactor = NexusFactoredSamples.getEventFactor(project);
		if (!KaplanMeierPlot.testEventFactor(new NexusFactoredSamples(project, 
                        factor, loaderModel.getSelectedSamples()), "Survival analysis"))
			return;
		CGHResults res = new CGHResults(loaderModel.getSelectedSamples(),
				null, new AbsorbingProgressDone());
		ContinuousComparisonFrame frame = ContinuousComparisonFrame.survival(
				res, getTableModel(), factor.getName(), eventFactor);
		frame.setVisible(true);		
	}
	private void performPredictivePowerPlot(final int colIndex)  {
		NexusCore.current().processSelectedSamples(new Runnable() {
			public void run() {
				showPredictivePowerPlot(colIndex);
			}
		});				
	}
	private void showPredictivePowerPlot(int colIndex) {
		CGHResults res = new CGHResults(loaderModel.getSelectedSamples(),
				null, new AbsorbingProgressDone());
		Factor factor = project.getFactor(loaderModel.getColumnName(colIndex));
		ContinuousComparisonFrame frame = ContinuousComparisonFrame.predictivePower(
				res, getTableModel(), factor.getName());		
		frame.setVisible(true);		
	}

	/**
	 * Refuses the column used as the sample alias and asks for confirmation. The layout is saved
	 * and sorting on the column is dropped before the factor is removed, and finishUp refreshes
	 * the table whether or not the worker was cancelled.
	 */
	private void deleteFactorColumn(int colIndex) {
		final String factorName = loaderModel.getColumnName(colIndex);
		
		if (factorName.equals(project.getAliasColumn())) {
			throw new CompletionException("This column is used as sample alias");
		}
		
		boolean confirm = UIClient.getInstance().displayYesNoChoice("Confirm",
				"Are you sure you want to delete factor " + factorName + '?');		
		if (!confirm) {
			return;
		}
		
		saveUIState();
		
		sorter.removeSortingColumn(colIndex);	
		
		BdSwingxWorker worker = new BdSwingxWorker() {
			protected Object compute(ProgressDone progress) {
				progress.setText("Deleting " + factorName);				
				NexusCore.current().data().removeFactors(
						new String[] {factorName}, progress);				
				progress.setText("Updating table");
				
				return null;
			}
			
			@Override
			protected void finishUp(boolean cancelled) {
				updateState();				
				applyUIState(null);
			}
		};
		worker.start(false);
	}
	/**
	 * A cancelled, blank or unchanged name does nothing. finishUp marks the new column visible
	 * before reapplying the saved layout, so the renamed column is shown.
	 */
	private void renameFactorColumn(int colIndex) {
		final String oldFactorName = loaderModel.getColumnName(colIndex);
		final String newFactorName = UIClient.getInstance().inputDialog(
				"Specify factor name", oldFactorName);
		if (newFactorName == null || "".equals(newFactorName.trim()) || 
				oldFactorName.equals(newFactorName)) 
		{
			return;
		}
		
		BdSwingxWorker worker = new BdSwingxWorker() {
			protected Object compute(ProgressDone progress) {
				progress.setText(oldFactorName + " to " + newFactorName);				
				NexusCore.current().data().renameFactorColumn(
						oldFactorName, newFactorName, progress);				
				progress.setText("Updating UI");
				
				return null;
			}
			
			@Override
			protected void finishUp(boolean cancelled) {
				loaderModel.makeNewColumnVisible(newFactorName);
				
				updateState();				
				applyUIState(null);								
			}
		};
		worker.start(false);		
	}

	protected JFrame getMainFrame() {
		return SwingxUIClient.getFrame();
	}
	
	/**
	 * Orders samples by the table's current rows: with rows [B, A] and input [A, B, C] the result
	 * is [B, A, C]. Samples missing from the table are appended in HashMap order, and input
	 * samples that share a name collapse to the last one.
	 */
	private List<Sample> orderedSamples(List<Sample> unorderedSamples)
	{
		Map<String,Sample> sampleNames = new HashMap<String, Sample>();
		for (Sample s : unorderedSamples)
			sampleNames.put(s.name(), s);
		ArrayList<Sample> result = new ArrayList<Sample>(unorderedSamples.size());
		int sc = table.getRowCount();
		for (int i = 0; i<sc; i++)
		{
			String name = (String)table.getValueAt(i, table.getColumnModel().getColumnIndex("Sample"));
			Sample s = sampleNames.get(name);
			if (null != s)
			{
				result.add(s);
				sampleNames.remove(name); 
			}
		}
		result.addAll(sampleNames.values());
		
		return result;
	}


	public ProjectTableModel getProjectTableModel() {
		return loaderModel;
	}

	/**
	 * The first count is the model's selected samples and the second is all model rows, including
	 * rows hidden by a filter, for example "Selected Samples: 3 / 10".
	 */
	protected void displaySelectedSampleCount() {
		selSampleCountLabel.setText("Selected Samples: " + 
				loaderModel.getSelectedSamples().size() + " / " +
				loaderModel.getRowCount());
	}

	/**
	 * Each clipboard line goes to one highlighted row of the selected factor column, in view order
	 * and mapped to model rows. If three rows are highlighted and the clipboard holds two lines,
	 * nothing is written and an error is raised. The column is found by its identifier, which must
	 * name a factor.
	 */
	private void pasteColumnData() {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable transferable = cb.getContents(null);
		
		if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			throw new CompletionException("Clipboard contents are not text and cannot be pasted in the table.");
		}

		try {
			int selColumn = table.getSelectedColumn();
			if (selColumn < 0) {
				return;
			}
			
			TableColumnExt tc = table.getColumnExt(selColumn);
			String id = (String)tc.getIdentifier();
			Factor factor = project.getFactor(id);
			if (factor == null) {
				throw new CompletionException("Clipboard data can only be pasted " +
						"into a factor column.");
			}
			
			String str = (String)transferable.getTransferData(DataFlavor.stringFlavor);
			BufferedReader reader = new BufferedReader(new StringReader(str));
			String line = null;
			ArrayList<String> lines = new ArrayList<String>();
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
			
			int[] selModelRowInds = getSelectedModelInds();
			if (lines.size() != selModelRowInds.length) {
				throw new CompletionException("Clipboard data does not match the number of cells selected.\n" +
						"Clipboard contains " + lines.size() + " value(s) while number of cells selected is " + 
						selModelRowInds.length + ".");
			}
			
			int i = 0;
			for (int row : selModelRowInds) { 
				loaderModel.setValueAt(lines.get(i++), row, tc.getModelIndex());
			}
			// A single data-changed event follows all the writes, rather than one event per cell.
			loaderModel.fireTableDataChanged();
		}
		catch (UnsupportedFlavorException ex) {
			throw new CompletionException(ex, "Clipboard contents could not be pasted in the table.");
		}
		catch (IOException ex) {
			throw new CompletionException(ex, "Clipboard contents could not be pasted in the table.");
		}
	}

	/**
	 * Rebuilds the model state, drops QC columns that the rebuild may have restored, refreshes the
	 * header actions and lays the panel out again.
	 */
	private void updateState()
	{
		loaderModel.updateState(true);
		removeQCColumns();
		identifyFactorCols();
		
		doLayout();
	}
	/**
	 * Applies only when the product code is "NM"; QC columns are removed from the view by
	 * identifier, and any already absent are skipped.
	 */
	private void removeQCColumns()
	{
		if ("NM".equals(AppInfo.productCode()))
		{
			String[] qcCols = ExtraSampleInfo.qcHeaders(); 
			for (String col : qcCols)
			{
				TableColumnExt tc = table.getColumnExt(col);
				if (null != tc)
					table.removeColumn(tc);
			}
		}
	}
	/**
	 * Deferred with invokeLater so it runs after pending table events have rebuilt the columns.
	 * With a non-null basic column list, which happens only at construction, the "Manually
	 * Altered" column is shown exactly when the model reports manual changes.
	 */
	private void applyUIState(final List<String> basicCols)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				NexusCore.current().getUIState().
						getSampleTableState().applyStateToTable(table, basicCols);
				
				if (null != basicCols) {
					// Check if the previously hidden column should be made 
					// visible as a result of some manual modification   
					TableColumnExt tc = table.getColumnExt("Manually Altered");
					if (null != tc) {
						tc.setVisible(loaderModel.hasManuallyAltered());
					}
				}
			}
		});
	}
	/**
	 * Copies the current column layout of the registered table into the shared UI state.
	 */
	private void saveUIState()
	{
		NexusCore.current().getUIState().getSampleTableState().updateFromTable();
	}

	/**
	 * Installs a comparator that ranks names by their position in the given list, sorts column 1
	 * with it, then removes sorting and restores the old comparator. The rows are then frozen so
	 * the new order stays. For example, [C, A, B] orders the rows C, A, B.
	 */
	protected void performSort(List<Sample> samples) {
		SampleListComparator sComp = new SampleListComparator(samples);
		
		sorter.removeSortingColumns();
		sorter.clearSortingState();
		
		Comparator oldComp = sorter.getColumnComparator(String.class);
		sorter.setColumnComparator(String.class, sComp);
		sorter.setSortingStatus(1, 1);
		sorter.fireTableDataChanged();
		
		sorter.removeSortingColumns();
		sorter.setColumnComparator(String.class, oldComp);
		
		sorter.setFreezeRows(true);
	}

	/**
	 * A clear writes an empty string; a set asks for a value and ignores blank input. The value
	 * goes to the model rows behind the highlighted view rows in the single selected column, and
	 * the factor's data type is then adjusted to the new values.
	 */
	private void setFactorValue(boolean clear) {
		String factorValue = "";
		if (!clear) {
			factorValue = UIClient.getInstance().inputDialog("Factor Value", null);
			if (factorValue == null || "".equals(factorValue.trim())){
				return;
			}
		}
		
		int[] selModelRowInds = getSelectedModelInds();		
		List<Sample> selected = new ArrayList<Sample>(selModelRowInds.length);
		for (int i = 0;  i < selModelRowInds.length;  i++) {
			selected.add(loaderModel.getSampleAt(selModelRowInds[i]));
		}
		
		int columnIndex = table.getColumnExt(table.getSelectedColumn()).getModelIndex();
		String factorName = loaderModel.getColumnName(columnIndex);
		
		NexusCore.current().data().setFactorValue(selected, factorName, 
						factorValue);
		NexusCore.current().data().adjustFactorDataType(factorName);
		
		loaderModel.fireTableDataChanged();
	}
	/**
	 * Keeps view order while converting each highlighted view row to its model row.
	 */
	private int[] getSelectedModelInds() {
		int[] selViewInds = table.getSelectedRows();
		int[] selModelRowInds = new int[selViewInds.length];
		int i = 0;
		for (int row : selViewInds) {
			selModelRowInds[i++] = sorter.modelIndex(row);
		}
		
		return selModelRowInds;
	}

	/**
	 * Returns the names of the factor columns whose visibility item is checked; the set is empty
	 * until the column control has built its actions.
	 */
	public Set<String> getVisibleFactors() {
		if (factorVisibilities == null || factorVisibilities.isEmpty()) {
			return Collections.EMPTY_SET;
		}
		HashSet<String> result = new HashSet<String>();
		for (ColumnControlButton.ColumnVisibilityAction action : factorVisibilities) {
			if (action.isSelected()) {
				result.add(action.getName());
			}
		}
		return result;
	}
		
	///////////////////////////////////////////////////////////////////////
	// Inner classes

	private class LocalColumnControl extends BdColumnControl
	{
		/**
		 * Builds the column control for this panel's table; the overrides below reshape its menu.
		 */
		public LocalColumnControl(JXTable table)
		{
			super(table);
		}
		/**
		 * The single checked item toggles column selection, which the factor value popup needs.
		 */
		@Override
		protected List<CheckedAction> userStateActions()
		{
			CheckedAction allowSel = new CheckedAction("Allow Column Selection") {
				@Override
				public void selectionChanged(boolean selected) {
					table.setColumnSelectionAllowed(selected);					
				}				
			};
			ArrayList<CheckedAction> actions = new ArrayList<CheckedAction>();
			actions.add(allowSel);
			
			return actions;
		}
		@Override
		protected List<ColumnVisibilityAction> getColumnVisibilityActions()
		{
			// With fewer actions than model columns, for example after QC columns were removed,
			// the list is returned unchanged and factorVisibilities keeps its previous contents.
			List<ColumnVisibilityAction> orig = super.getColumnVisibilityActions();
			
			if (orig.size() < loaderModel.getColumnCount())
				return orig;
			
			// Factor column actions are kept apart for the "Factor Visibility" popup
			List<String> fNames = loaderModel.getFactorNames();
			// Example: 20 actions and 4 factor names give 4 actions kept here and 16 returned for
			// the normal menu.
			factorVisibilities = new ArrayList<ColumnVisibilityAction>(fNames.size());
			List<ColumnVisibilityAction> returned = 
				new ArrayList<ColumnVisibilityAction>(orig.size() - fNames.size());
			for (ColumnVisibilityAction action : orig)
			{
				if (fNames.contains(action.getName()))
					factorVisibilities.add(action);
				else
					returned.add(action);
			}
			
			return returned;
		}
		/**
		 * Adds two plain actions: ordering the factor columns and the factor visibility popup.
		 */
		@Override
		protected List<Action> userStatelessActions()
		{
			ArrayList<Action> act = new ArrayList<Action>(1);
			Action sortFactors = new AbstractAction("Order Factor Columns") {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Whether the project is submitted is passed through to the column ordering,
					// and the new order is saved at once.
					NexusCore.current().getUIState().
						getSampleTableState().orderFactorColumns(loaderModel.isProjectSubmitted());
					saveUIState();
				}				
			};
			Action factorVisAction = new AbstractAction("Factor Visibility") {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Shows a sortable, scrollable checklist of the factor columns. Checked states
					// go back to the columns only when the popup closes with done set, and the
					// layout is saved once showSelection returns.
					if (null == factorVisibilities || factorVisibilities.isEmpty())
						return;
					ArrayList<VisibilityWrapper> wrappers = new ArrayList<VisibilityWrapper>(factorVisibilities.size());
					ScrollablePopup popup = new ScrollablePopup() {
						@Override
						public void closed(boolean done)
						{
							if (done)
							{
								for (VisibilityWrapper wrapper : wrappers)
									wrapper.setSelected(isScrollableItemSelected(wrapper));
							}
							super.closed(done);
						}
					};
					popup.setSortable(true);
					for (ColumnVisibilityAction action : factorVisibilities)
					{
						VisibilityWrapper wrapper = new VisibilityWrapper(action);
						popup.addScrollableItem(wrapper, action.isSelected());
						wrappers.add(wrapper);
					}

					popup.showSelection(columnControl, "Factor Visibility");
					
					saveUIState();
				}
			};
			act.add(sortFactors);
			act.add(factorVisAction);
			
			return act;
		}
		/**
		 * Every visibility change made through the column control is saved right away.
		 */
		@Override
		protected void visibilityChanged(TableColumn col)  
		{
			saveUIState();
		}
	}
	/**
	 * Hands the edited text to the model unparsed, so this editor never rejects empty or
	 * non-numeric input.
	 */
	private static class FlexibleNumberEditor extends DefaultCellEditor 
	{ 
		public FlexibleNumberEditor() { 
			super(new JTextField()); 
		} 
		
		@Override
		public Object getCellEditorValue() 
		{ 
			JTextComponent comp = (JTextComponent)getComponent(); 
			return comp.getText(); 			
		} 
	}
	/**
	 * Orders sample names by their position in the given sample list.
	 */
	private class SampleListComparator implements Comparator<String> {

		/**
		 * Maps each sample name to its position in the list; a name that appears twice keeps its
		 * later position.
		 */
		private Map<String,Integer> sampleNames = new HashMap<String, Integer>();
		
		private SampleListComparator(List<Sample> samples) 
		{
			int count = 0;
			for (Sample s : samples)
				sampleNames.put(s.name(), count++);
		}

		/**
		 * Compares list positions, so with the list [X, Y], compare("Y", "X") returns 1 and Y
		 * sorts after X. A name missing from the list sorts after listed names.
		 */
		public int compare(String o1, String o2) {
			if (!(o1 instanceof String))
				return 0;
			if (!(o2 instanceof String))
				return 0;
			Integer ind1 = sampleNames.get(o1);
			if (null == ind1)
				return 1;
			Integer ind2 = sampleNames.get(o2);
			if (null == ind2)
				return -1;
			
			if (ind1 < 0 && ind2 < 0)
				return 1;
			if (ind1 < 0 && ind2 >= 0)
				return 1;
			if (ind1 >= 0 && ind2 < 0)
				return -1;
			
			if (ind1 > ind2)
				return 1;
			if (ind1 < ind2)
				return -1;
			
			return 0;
		}
		
	}

	/**
	 * Only directories and .txt files are shown; a chosen file is handed to the long-running data
	 * loader.
	 */
	private void loadDescriptor() {
		FileFilter cfgFilter = new FileFilter() {
			public boolean accept(File f) {
				return (f.isDirectory() || 
					 	f.getPath().toLowerCase().endsWith(".txt"));
			}
			public String getDescription() {
				return "Sample Set Descriptor (*.txt)";
			}			
		};
		File file = FileUtil.specifyFile(getMainFrame(), true, 
				cfgFilter, "Select Sample Descriptor");
		if (file != null) {
			NexusLongRunningOperations.loadData(file);
		}
	}
	/**
	 * Each call adds a listener to the sorted-samples model of the current results. Every content
	 * change then unfreezes the rows and re-sorts them into the results' order.
	 */
	private void handleResultsCreated() {
		CGHDisplayModel model = NexusCore.current().results();
		ListDataListener ldl = new ListDataListener() {
			public void intervalAdded(ListDataEvent e) { }
			public void intervalRemoved(ListDataEvent e) { }
			public void contentsChanged(ListDataEvent e) {
				sorter.setFreezeRows(false);				
				performSort(model.sortedSamples());
			}
		};
		model.sortedSamplesModel().addListDataListener(ldl);
		
		loaderModel.fireTableDataChanged();
	}
	/**
	 * Builds every toolbar action; the Load and Factors drop-downs and the Delete, Reset and
	 * Duplicate buttons are added only for writers.
	 */
	private List<JButton> getButtonList() {		
		Action loadAction  = new AbstractAction("Load Descriptor") {
			public void actionPerformed(ActionEvent e) {
				// The layout is saved before loading and restored afterwards, because loading can
				// rebuild the table's columns.
				saveUIState();
				loadDescriptor();
				applyUIState(null);				
			}
		};
		Action loadDataAction  = new AbstractAction("Load Data") {
			public void actionPerformed(ActionEvent e) {
				saveUIState();
				LoadDataDialog.showDialog();
				applyUIState(null);
			}
		};
		selectAction = new AbstractAction("Select") {
			public void actionPerformed(ActionEvent e) {
				performSelect();
			}
		};
		deleteSamplesAction = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent arg0) {
				List<String> selNames = selectedSampleNames();
				int deleteCount = selNames.size(); 
				String title = "Sample Delete"; 
				// One sample gives "remove selected sample?"; three give "remove selected 3
				// samples?".
				String samples = (deleteCount == 1) ? 
							" sample?" : " " + deleteCount + " samples?";
				boolean remove = UIClient.getInstance().displayYesNoChoice(title,
						"Are you sure you want permanently remove selected" + samples);
				
				if (remove){
					saveUIState();
					NexusCore.current().data().removeSamples(selNames);
					applyUIState(null);
				}
			}
		};
		resetSamplesAction = new AbstractAction("Reset") {
			public void actionPerformed(ActionEvent e) {
				SampleResetter resetter = new SampleResetter();
				resetter.resetSamples(selectedSampleNames());
			}
		};
		duplicateSamplesAction = new AbstractAction("Duplicate") {
			public void actionPerformed(ActionEvent arg0) {
				final NexusDataCore data = NexusCore.current().data();
				final List<String> sampleNames = selectedSampleNames();
				// Copies in the background; finishUp commits the copies to the project and then
				// refreshes the shared model.
				BdSwingxWorker worker = new BdSwingxWorker() {
					@Override
					protected Object compute(ProgressDone progress) {
						data.copySamples(sampleNames, progress);
						return null;
					}
					@Override
					protected void finishUp(boolean cancelled) {
						data.project().commitCopy();
						NexusCore.current().projectTableModel().updateState(false);
					}
				};
				worker.start(false);
			}
		};		
		// Offers only factor columns for filtering. If the filter hides any rows, every selection
		// is cleared so hidden samples do not stay selected.
		Action filterTableAction = new FilterTableAction("Filter Samples", table) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				super.actionPerformed(evt);
				if (canceled) {
					return;
				}

				int currentRowCount = table.getRowCount();
				if (currentRowCount != loaderModel.getRowCount()) {
					loaderModel.setAllSelected(false);
				}
			}
			
			@Override
			public String[] getColumns() {
				return loaderModel.getFactorNames().toArray(new String[0]);
			}
		};
		
		List<JButton> buttons = new ArrayList<JButton>();
		
		JPopupMenu loadPopup = new JPopupMenu();
		loadPopup.add(new JMenuItem(loadAction));
		loadPopup.add(new JMenuItem(loadDataAction));
		DropDownButton loadButton = new DropDownButton("Load", null, loadPopup);
		if (CapabilityManager.isWriter()) {
			buttons.add(loadButton);
		}
		
		
		buttons.add(new JButton(selectAction));

		buttons.add(new JButton(new ViewResultsAction(sorter)));
		
		if (CapabilityManager.isWriter()) {
			buttons.add(new JButton(deleteSamplesAction));
			buttons.add(new JButton(resetSamplesAction));
			buttons.add(new JButton(duplicateSamplesAction));
		}

		JPopupMenu factorPopup = new JPopupMenu();
		factorPopup.add(new JMenuItem(new AddFactorAction()));
		factorPopup.add(new JMenuItem(new LoadFactorsAction()));
		// After factors are deleted, the table refresh and layout restore run through this panel.
		factorPopup.add(new JMenuItem(new DeleteFactorsAction() {
			@Override
			public void updateUI() {
				updateState();
				applyUIState(null);
			}
		}));
		factorPopup.add(new JMenuItem(new AbstractAction("Delete Empty Factors") {
			public void actionPerformed(ActionEvent evt) {
				// OK_OPTION has the same value as YES_OPTION, so answering Yes goes ahead.
				int retval = JOptionPane.showConfirmDialog(getMainFrame(), "Are you sure?", "Confirm", 
						JOptionPane.YES_NO_OPTION);				
				if (retval != JOptionPane.OK_OPTION) {
					return;
				}
				
				List<String> factorList = new ArrayList<String>();				
				// A factor is counted as empty when every sample's value for it is null or blank,
				// for example "", " " or missing.
				for (String factorName : project.getFactorNames()) {
					boolean delFactor = true;
					
					for (Sample sample : project.getSamples()) {
						String factorVal = sample.descriptor().factors.get(factorName);
						if (factorVal != null && !"".equals(factorVal.trim()))
						{
							delFactor = false;
							break;
						}
					}					
					
					if (delFactor) {
						factorList.add(factorName);
					}
				}
				
				BdSwingxWorker delWorker = new BdSwingxWorker() {
					@Override
					protected Object compute(ProgressDone progress) {
						NexusCore.current().data().removeFactors(
								factorList.toArray(new String[0]), progress);

						return null;
					}
					@Override
					protected void finishUp(boolean cancelled) {
						// The worker runs even when no factor is empty, but the table is refreshed
						// only if something was removed.
						if (!factorList.isEmpty()) {
							updateState();						
							applyUIState(null);
						}
					}
				};
				delWorker.start(false);
			}
		}));
		DropDownButton factorButton = new DropDownButton("Factors", null, factorPopup);
		if (CapabilityManager.isWriter()) {
			buttons.add(factorButton);
		}
		
		buttons.add(new JButton(new QueryAction()));
		
		JPopupMenu toolsPopup = new JPopupMenu();		
		toolsPopup.add(new JMenuItem(new GenerateProfileAction(SampleDataLoaderPanel.this,openFrameList)));
		toolsPopup.add(new JMenuItem(filterTableAction));
		toolsPopup.add(new JMenuItem(new ExportTableTxtAction(table)));
		DropDownButton toolsButton = new DropDownButton("Tools", null, toolsPopup);
		buttons.add(toolsButton);
		
		return buttons;
	}
	/**
	 * Swaps in a new link highlighter that covers every current factor column; with 3 factors it
	 * covers FACTOR_START, FACTOR_START + 1 and FACTOR_START + 2.
	 */
	private void updateFactorValueHtmlHighlighter()
	{
		if (null != factorValueHtmlHighlighter)
			table.removeHighlighter(factorValueHtmlHighlighter);
		int factorCnt = loaderModel.getFactorNames().size();
		int[] columnInds = new int[factorCnt];
		// factor columns follow the 16 basic columns
		for (int i=0; i<factorCnt; i++)
			columnInds[i] = ProjectTableModel.FACTOR_START + i;
		factorValueHtmlHighlighter = new HtmlLinkedFactorValueHighlighter(columnInds);
		table.addHighlighter(factorValueHtmlHighlighter);
	}

	//--------------------------------- Inner classes --------------------------------------------------------
	
	private static class HtmlLinkedFactorValueHighlighter extends ColorHighlighter
	{
		HtmlLinkedFactorValueHighlighter(int ... columns)
		{
			super(new HighlightPredicate.ColumnHighlightPredicate(columns)
				{
					@Override
					public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
					{
						if (super.isHighlighted(renderer, adapter))
						{
							Object val = adapter.getValue();
							if (null != val && val instanceof String)
							{
								String strVal = ((String)val).toLowerCase();
								if (strVal.startsWith("http://") ||
									strVal.startsWith("https://") ||
									strVal.startsWith("www."))
								{
									// show a short label instead of the URL
									JLabel labelRenderer = (JLabel)renderer;
									labelRenderer.setText("External Link");
									labelRenderer.setToolTipText(strVal);
									return true;
								}
							
								return false;
							}
						}
						
						return false;
					}
				},
				null, Color.blue);
		}
	}
}
