/*
 * Displays one sample's called regions in a table built from SampleCallModel, wrapped in a
 * TableSorter that owns all row ordering, so every view row is turned into a model index before
 * the model is read or written. Clicks on the region, event and probe columns open region menus,
 * gene tabs, the chromosome plot or a probe details dialog. Model change events are passed on to
 * the scatter plot, if one was set, and to the subclass's applySelection. Column order is saved to
 * a UI settings property. Deleting calls rewrites the stored calls and notes, then calls the
 * subclass's reload.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.SingleSampleDrillDownModel;
import legacy.bd.nexus.ui.CGHDisplayModel;
import legacy.bd.nexus.ui.GeneRegionTabs;
import legacy.bd.nexus.ui.QueryDatabaseMenuItem;
import legacy.bd.nexus.ui.QueryWithinProjectMenuItem;
import legacy.bd.nexus.ui.RegionDrillDown;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.ArrayRenderer;
import legacy.bd.ui.table.FilteredTableModel;
import legacy.bd.ui.table.TabDelimitedTableWriter;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.ui.table.TableViewer;
import legacy.bd.ui.table.TypedCells;
import legacy.bd.ui.table.ViewModifierPanel;
import legacy.bd.ui.util.JXUtil;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;
import legacy.bd.util.TabbedReader;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Display for SampleCallModel
 * 
 */
public abstract class SingleSampleCallsPanel extends JPanel implements TableColumnModelListener,TableModelListener {
	
	public static final int YAXIS_TICK_SPACING=30;
	/**
	 * Key in the UI settings file that holds the comma-separated column titles in view order.
	 */
	private static final String COLUMN_ORDER_PROP = "ddcolumnorder";
	private JXTable table;
	private TableSorter sorter;
	private Frame frame;
	private String sampleName;
	private String header;
	private Organism organism;
	private RegionDrillDown regionDrillDown;
	private ChromosomeScatterPlotPanel chrScatterPlotPanel;
	private SampleCallModel model;
	/**
	 * True while the saved order is being restored, so columnMoved does not save the half-applied
	 * order after each single move.
	 */
	private boolean ordering;
	/**
	 * Model index of the probe count column; when it is not positive, only column 1 gets the blue
	 * link colour.
	 */
	private int probeColumn;
	private SingleSampleDrillDownModel ddModel;
	private JComboBox keywordCB;
	/**
	 * Enabled only while at least one row is selected; the selection listener in the constructor
	 * switches it.
	 */
	JButton deleteButton;
	

	/**
	 * The exportAction field initializer runs before this body, so the action already exists when
	 * the button panel below uses it.
	 */
	public SingleSampleCallsPanel(
			Frame frame,
			SingleSampleDrillDownModel ddModel
		){
		super();
		
		this.frame = frame;
		this.ddModel = ddModel;
		this.sampleName = ddModel.sampleName;
		this.header = ddModel.header;
		this.organism = ddModel.organism;
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		model = ddModel.getCallsTableModel();
		sorter = new TableSorter(model);
		regionDrillDown = new RegionDrillDown(organism);
		
		// Sets sort status 1 on column 0 before the table is built, so rows first appear in that
		// order.
		sorter.setSortingStatus(0, 1);
		table = new JXTable(sorter);
		((TableSorter)table.getModel()).setTableHeader(table.getTableHeader());
		table.setSortable(false);
		
		probeColumn = model.probeNumberColumnIndex();
		// Link-style blue text marks the clickable columns: column 1 and, when present, the probe
		// column, with column 2 coloured by a separate highlighter.
		HighlightPredicate linkPred = probeColumn>0 ? 
				new HighlightPredicate.ColumnHighlightPredicate(new int[] {1,probeColumn}) : 
				new HighlightPredicate.ColumnHighlightPredicate(new int[] {1});
		Highlighter regionHighlighter = new ColorHighlighter(linkPred,null,Color.BLUE);
		linkPred = new HighlightPredicate.ColumnHighlightPredicate(new int[] {2});
		Highlighter evtHighlighter = new ColorHighlighter(linkPred,null,Color.BLUE);
		table.setHighlighters(new Highlighter[] {
				HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER),
				regionHighlighter,
				evtHighlighter});
		(table.getColumnExt(1)).setPrototypeValue(UIUtil.getPrototypeString(50));
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				processMouseClick(evt);
			}
		});
		// The listener refers to the deleteButton field, which is assigned further down; this
		// works because no selection event can arrive before the constructor finishes.
		table.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				deleteButton.setEnabled(table.getSelectedRowCount() > 0);
			}
		});
		table.setDefaultRenderer(String[].class, new ArrayRenderer(2));
		table.setDefaultRenderer(Double.class, TypedCells.createRenderer("%3.2f"));

		table.setIntercellSpacing(new Dimension(5,1));

		// Lets the sorter order String[] cells; without a comparator those columns could not be
		// compared.
		sorter.setColumnComparator(String[].class, TableSorter.STRING_ARRAY_COMPARATOR);
		// Deferred so the saved column order is applied after construction, once the table is
		// fully set up.
		adjustColumnOrderLater();
		
		add(new JScrollPane(table));
		
		add(Box.createVerticalStrut(10));
		// Converts each selected view row to its model index before passing the indexes to the
		// model, which then fires the change listener registered below.
		JButton selButton = new JButton(new AbstractAction("Select") {
			public void actionPerformed(ActionEvent evt) {
				int[] selectedRows = table.getSelectedRows();
				int[] modelIndexes = new int[selectedRows.length];
				for(int i=0;i < selectedRows.length;i++) {
					modelIndexes[i] = sorter.modelIndex(selectedRows[i]);
				}
				model.setSelectedIndexes(modelIndexes);
			}
		});
		
		deleteButton = new JButton(new AbstractAction("Delete Regions") {
			public void actionPerformed(ActionEvent evt) {
				deleteCalls();
			}
		});
		deleteButton.setEnabled(false);
		
		// Fetches the selected copy-number and SNP calls as a pair, wraps each in a ValuedGenome,
		// and sends them to the scatter plot when one is set, then to applySelection.
		model.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Pair<ValuedRegionList<Integer>,ValuedRegionList<Integer>> selCalls = model.getSelectedCalls();
				if (chrScatterPlotPanel!=null) {
					chrScatterPlotPanel.applySelection(new ValuedGenome<Integer>(selCalls.first),
						 new ValuedGenome<Integer>(selCalls.second));
				}
				applySelection(new ValuedGenome<Integer>(selCalls.first),
						 new ValuedGenome<Integer>(selCalls.second));
			}

		});
		
		
		Action modifyViewAction = new AbstractAction("Modify View") {
			public void actionPerformed(ActionEvent e) {
				ViewModifierPanel.modifyView(model,table);
			}
		};
		
		
		add(UIUtil.createButtonPanel(new JButton[]{
			selButton,
			deleteButton,
			new JButton(modifyViewAction),
			new JButton(exportAction)
		}, true, 5));
		
		Box hbox = Box.createHorizontalBox();
		hbox.add(Box.createHorizontalGlue());
		// The count is read once here, so later changes to the row count do not update this label.
		hbox.add(new JLabel("# of regions: "+model.getRowCount()));
		add(hbox);
		
		// Listens on the sorter, not the raw model, and on the column model, so structure changes
		// and column drags both reach this panel.
		table.getModel().addTableModelListener(this);
		table.getColumnModel().addColumnModelListener(this);
		
		TableColumnExt tc = table.getColumnExt("% of CNV Overlap");
		// Hides the CNV overlap column when the organism has no CNV data.
		tc.setVisible(ddModel.organism.cnvs()!=null);
		
		// Loads classification keywords from callkeywords.txt in the working directory, one per
		// line, taking the first tab-separated field. A missing file leaves the list empty, and a
		// read error is rethrown as a CompletionException.
		this.keywordCB = new JComboBox();
		File keywordFile = new File("callkeywords.txt");
		if(keywordFile.exists()){
			try {
				TabbedReader reader = new TabbedReader(new BufferedReader(new FileReader(keywordFile)));
				String[] lineValues;
				while((lineValues = reader.getLine()) != null){
					String value = null;
					value = lineValues[0];
					this.keywordCB.addItem(value);
				}
			} catch (IOException ioe) {
				throw new CompletionException( ioe.getMessage() );
			}
		}
		setClassificationColumnEditor();
		setPValueColumnEditor();
	}

	/**
	 * Uses the keyword combo as the cell editor; a null column means no Classification column is
	 * present, and the call is then skipped.
	 */
	private void setClassificationColumnEditor() {
		TableColumnExt tc = table.getColumnExt("Classification");
		if(tc != null){
			tc.setCellEditor(new DefaultCellEditor(keywordCB));
		}
	}

	/**
	 * Shows the p-value column with the scientific pattern "0.####E0".
	 */
	private void setPValueColumnEditor(){
		TableColumnExt tc = table.getColumnExt("Call PValue");
		if(tc != null){
			tc.setCellRenderer(JXUtil.getDoubleRenderer("0.####E0"));
		}
	}

	/**
	 * Without this panel, region navigation shows a "no probe level data" message and selections
	 * are not forwarded to a plot.
	 */
	public void setChromosomeScatterPlotPanel(ChromosomeScatterPlotPanel chrScatterPlotPanel) {
		this.chrScatterPlotPanel = chrScatterPlotPanel;
	}

	/**
	 * Called on every model change event with the currently selected copy-number calls and SNP
	 * calls.
	 */
	public abstract void applySelection(ValuedGenome<Integer> cnCalls,ValuedGenome<Integer> snpCalls);

	/**
	 * Called at the end of deleteCalls after the stored calls and notes have been rewritten.
	 */
	public abstract void reload();
	
	/**
	 * The view row is mapped through the sorter and the view column through the column model, so
	 * the checks below compare model indexes, which are unaffected by sorting and column drags.
	 * The branches are tested in order, so the region and event columns win over the probe column
	 * if their indexes match.
	 */
	private void processMouseClick(MouseEvent evt) {
		int row = table.rowAtPoint(evt.getPoint());
		if (row < 0 || row >= table.getRowCount()) return;
		int viewRow = row;
		row = ((TableSorter)table.getModel()).modelIndex(row);
		int col = table.columnAtPoint(evt.getPoint());
		col = this.table.getColumnModel().getColumn(col).getModelIndex();
		if (col == 1) {
			// Selects the clicked row so the popup or gene view refers to a visible selection.
			table.setRowSelectionInterval(viewRow,viewRow);
			processRegionClick(evt, row);
		} else if (col == 2) { // event type clicked
			ChromosomeRegion chrReg = model.getRegion(row);
			showChromosomeRegion(chrReg);
		} else if (col==probeColumn) {
			processProbeCountClick(row);
		} else if ("Classification".equals(model.getColumnName(col)) && UIUtil.isRightClick(evt) && table.getSelectedRowCount()>0) {
			this.setClassificationValue(evt, col);
		}
		
	}
	
	/**
	 * compute returns null when the region has zero probes; otherwise it builds a probe details
	 * table titled with the event and region. finishUp posts the dialog to the event thread and
	 * shows it only when a viewer was built.
	 */
	private void processProbeCountClick(final int modelRow) {
		
		BdSwingxWorker<TableViewer,Object> worker = new BdSwingxWorker<TableViewer, Object>((JFrame)this.getTopLevelAncestor(),false) {

			@Override
			public TableViewer compute(ProgressDone progress) {
				if (model.getProbeCnt(modelRow)==0) return null;
				ChromosomeRegion region = model.getRegion(modelRow);
				String valString = model.getRegionEvent(modelRow);
				String title = "Probes of "+valString+" Region "+region;
				RegionProbeDetailsTableModel regionProbeDetails = new RegionProbeDetailsTableModel(ddModel, region,model.getProbeCnt(modelRow),model.isCopyNumber(modelRow));
				return new TableViewer(title, regionProbeDetails);
			}

			@Override
			public void finishUp(boolean cancelled) {
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						TableViewer tv = bdGet();
						if (tv!=null) {
							tv.setAutoPack(true);
							tv.showDialog((JFrame)SingleSampleCallsPanel.this.getTopLevelAncestor(), true, 0.6);
						}
					}
				});
			}
		};
		
		worker.start(false);
	}
	
	private void processRegionClick(MouseEvent evt,int modelRow) {
		// Reads the event keyword from the model that sits under the sorter; the row is already a
		// model index.
		final SampleCallModel sampleCallModel = (SampleCallModel)((TableSorter)table.getModel()).getTableModel();
		ChromosomeRegion chrReg = model.getRegion(modelRow);
		boolean isGain = model.isGain(modelRow);
		
		// A right-click builds a popup; any other button opens the gene view for the region at
		// once.
		if (evt.getButton()==MouseEvent.BUTTON3) {
			JPopupMenu pm = new JPopupMenu();
			JMenu srItem = new JMenu("Show Region");
			pm.add(srItem);
			if (this.chrScatterPlotPanel!=null) {
				// Copied into a final local variable so the anonymous action can use it.
				final ChromosomeRegion chrReg2 = chrReg;
				JMenuItem nItem = new JMenuItem(new AbstractAction("Nexus") {
					public void actionPerformed(ActionEvent ae) {
						showChromosomeRegion(chrReg2);
					}
				});
				srItem.add(nItem);
			}
			regionDrillDown.updateMenu(srItem,chrReg);
			String title = "Query Results: "+model.getColumnName(1)+"="+ chrReg.toString();
			
			// The within-project query is offered only when a current CGHDisplayModel exists, and
			// the database query only when CapabilityManager.isDB is true.
			if (CGHDisplayModel.currentInstance()!=null) {
				QueryWithinProjectMenuItem queryItem = 
					new QueryWithinProjectMenuItem(chrReg,title,(Window)this.getTopLevelAncestor());
				pm.add(queryItem);
			}
			if (CapabilityManager.isDB()) {
				String keyword = sampleCallModel.getRegionEvent(modelRow);
				QueryDatabaseMenuItem dbQueryItem = 
					new QueryDatabaseMenuItem(chrReg,keyword,isGain,title,(Window)this.getTopLevelAncestor());
				pm.add(dbQueryItem);
			}
			pm.show(table,evt.getX(),evt.getY());
		} else {
			GeneRegionTabs.displayRegion((JFrame)getTopLevelAncestor(), new ChromosomeRegion[]{chrReg});
		}
	}
	
	/**
	 * When the panel sits in a JTabbedPane, switches to the tab titled "Chromosome" before moving
	 * the plot to the region.
	 */
	private void showChromosomeRegion(ChromosomeRegion chrReg) {
		Container parent = getParent();
		if (this.chrScatterPlotPanel!=null) {
			if (parent instanceof JTabbedPane) {
				((JTabbedPane)parent).setSelectedIndex(((JTabbedPane)parent).indexOfTab("Chromosome"));
			}
			this.chrScatterPlotPanel.setChromosomeRegion(chrReg);
		}
		else { // the chromosome scatter plot is not there
			SwingxUIClient.getInstance().displayMessage(this, "The sample doesn't have probe level data.", null);
		}
	}
	
	/**
	 * Builds a popup with each non-empty keyword plus "Remove Value". The chosen item's text is
	 * written to the clicked column of every selected row, after mapping view rows to model rows.
	 * "Remove Value" writes an empty string, and one data-changed event is fired after all the
	 * writes.
	 */
	private void setClassificationValue(MouseEvent evt, final int columnIndex){
		ActionListener popupListener = new ActionListener(){
			public void actionPerformed(ActionEvent actionEvent){
				String classification = actionEvent.getActionCommand();
				if(classification == null){
					return;
				}
				if("Remove Value".equals(classification)){
					classification = "";
				}
				int[] selRows = table.getSelectedRows();
				for(int i=0;i<selRows.length;i++){
					int row = ((TableSorter)table.getModel()).modelIndex(selRows[i]);
					model.setValueAt(classification, row, columnIndex);
				}
				model.fireTableDataChanged();
			}
		};
		JPopupMenu popup = new JPopupMenu();
		for(int i=0;i<this.keywordCB.getItemCount();i++){
			String value = this.keywordCB.getItemAt(i).toString();
			if(value != null && ! "".equals(value)) {
				JMenuItem menuItem = new JMenuItem(value);
				menuItem.addActionListener(popupListener);
				popup.add(menuItem);
			}
		}
		JMenuItem menuItem = new JMenuItem("Remove Value");
		menuItem.addActionListener(popupListener);
		popup.add(menuItem);
		popup.show(table, evt.getX(), evt.getY());
	}
	
	/**
	 * Suggests the file name "<sampleName>_regions.txt", writes the header first when one exists,
	 * and exports the sorted rows through a FilteredTableModel keyed on column 0 and true. An IO
	 * error is rethrown as a CompletionException.
	 */
	private Action exportAction = new AbstractAction("Export TXT") {
		public void actionPerformed(ActionEvent ae) {
			File file = FileUtil.checkSaveFile(frame,sampleName+"_regions.txt",".txt",FileUtil.TEXT_FILE_FILTER);
			if (file != null) {
				try {
					TabDelimitedTableWriter tdr = new TabDelimitedTableWriter();
					if (header!=null) {
						tdr.setHeader(header);
					}
					tdr.write(file, new FilteredTableModel(sorter,0,Boolean.valueOf(true)));
				} 
				catch (IOException ex) {
					throw new CompletionException(ex);
				}
			}
		}
	};
	
	/**
	 * Moves each saved title that exists and is visible to the next free position, skipping
	 * unknown or hidden titles, then saves the order that results. Example: view A,B,C with saved
	 * "B,A" moves B from 1 to 0, giving B,A,C; A is then moved from 1 to 1, so it stays, and C
	 * keeps the last place.
	 */
	private void adjustColumnOrderLater() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ordering = true;
				String orderProp = BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE,COLUMN_ORDER_PROP);
				if (orderProp!=null && orderProp.length()>0) {
					String[] ordered = StringUtil.split(orderProp, ',', true);
					TableColumnModel tcm = table.getColumnModel();
					int currPos = 0;
					for (String colTitle: ordered) {
						TableColumnExt colExt = table.getColumnExt(colTitle);
						if (colExt!=null && colExt.isVisible()) {
							int oldPos = tcm.getColumnIndex(colTitle);
							tcm.moveColumn(oldPos,currPos++);
						}
					}
				}
				recalculateColumnOrderProperty();
				ordering = false;
			}
		});
	}

	/**
	 * Lists the titles in view order, joined by commas. Only visible columns are counted, so
	 * hidden columns drop out of the saved property.
	 */
	private void recalculateColumnOrderProperty() {
		String[] ordered = new String[table.getColumnCount()];
		for (int vi=0;ordered.length >vi;vi++) {		
			TableColumnExt tce = table.getColumnExt(vi);
			ordered[vi] = tce.getTitle();
		}
		BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE,COLUMN_ORDER_PROP,StringUtil.separate(ordered, ","));
	}

	/**
	 * Reapplies the editor and renderer so a column added later by title still gets them.
	 */
	public void columnAdded(TableColumnModelEvent e) {
		setClassificationColumnEditor();
		setPValueColumnEditor();
	}

	public void columnRemoved(TableColumnModelEvent e) {
	}

	/**
	 * Saves the order after each user move; moves made while restoring are ignored through the
	 * ordering flag.
	 */
	public void columnMoved(TableColumnModelEvent e) {
		if (!ordering) {
			recalculateColumnOrderProperty();
		}
	}

	public void columnMarginChanged(ChangeEvent e) {}

	public void columnSelectionChanged(ListSelectionEvent e) {}

	/**
	 * A first row of -1 is TableModelEvent.HEADER_ROW, sent on structure changes, after which the
	 * columns may be rebuilt and the saved order must be applied again.
	 */
	public void tableChanged(TableModelEvent e) {
		if (e.getFirstRow()==-1) {
			adjustColumnOrderLater();
		}
	}

	/**
	 * Returns a model index, or a negative value when no row matches; mergeNotes relies on the
	 * negative result.
	 */
	public int findRowIndex(ChromosomeRegion chrRegion,String eventType) {
		return model.findRowIndex(chrRegion, eventType);
	}
	
	public ChromosomeRegion getRegionAt(int index) {
		return model.getRegion(index);
	}
	
	/**
	 * Takes a model index, converts it to the view row, selects that row and scrolls it toward the
	 * middle.
	 */
	public void selectModelTableRow(int rowIndex) {
		int viewIndex = sorter.viewIndex(rowIndex);
		this.table.setRowSelectionInterval(viewIndex, viewIndex);
		scrollToCenter(viewIndex,0);
	}
	
	private void scrollToCenter(int rowIndex, int vColIndex) {
		if (!(table.getParent() instanceof JViewport)) {
			return;
		}
		JViewport viewport = (JViewport)table.getParent();

		// This rectangle is relative to the table where the
		// northwest corner of cell (0,0) is always (0,0).
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

		// The location of the viewport relative to the table
		Rectangle viewRect = viewport.getViewRect();

		// Translate the cell location so that it is relative
		// to the view, assuming the northwest corner of the
		// view is (0,0)
		rect.setLocation(rect.x-viewRect.x, rect.y-viewRect.y);

		// Calculate location of rect if it were at the center of view
		int centerX = (viewRect.width-rect.width)/2;
		// Example: a 300-pixel viewport and a 16-pixel row give centerY 142; a row at y=50 turns
		// centerY into -142, so the rect moves to -92 and the view scrolls up 92 pixels, leaving
		// the row at 142.
		int centerY = (viewRect.height-rect.height)/2;

		// Fake the location of the cell so that scrollRectToVisible
		// will move the cell to the center
		if (rect.x < centerX) {
			centerX = -centerX;
		}
		if (rect.y < centerY) {
			centerY = -centerY;
		}
		rect.translate(centerX, centerY);

		// Scroll the area into view.
		viewport.scrollRectToVisible(rect);
	}
	
	
	public void setSort(int colIndex,int sortOrder) {
		sorter.setSortingStatus(colIndex, sortOrder);
	}

	public Pair<ValuedRegionList<CallInfo>, ValuedRegionList<CallInfo>> getNotes() {
		return model.getNotes();
	}
	
	/**
	 * Saves the copy-number notes under "cn" and the SNP notes under "loh", each merged with the
	 * model's full note lists.
	 */
	public void saveNotes() {
		Pair<ValuedRegionList<CallInfo>, ValuedRegionList<CallInfo>> results = getNotes();
		saveNotes(mergeNotes(model.allCnCallInfoList, results.first, "cn"), mergeNotes(model.allSnpCallInfoList, results.second, "loh"));
	}

	/**
	 * Starts from the current notes and adds each earlier entry only when its region has no row of
	 * this event type in the table and is not already among the current notes. This keeps notes
	 * for calls not shown here. The binary search assumes the current list is sorted by
	 * RegionComparator.
	 */
	private ValuedRegionList<CallInfo> mergeNotes(ValuedRegionList<CallInfo> allCallInfos, ValuedRegionList<CallInfo> currentCallnfos, String eventType){
		DefaultValuedRegionListBuilder<CallInfo> builder = new DefaultValuedRegionListBuilder<CallInfo>(currentCallnfos);
		/* we don't replace previous exported information*/
		for (ValuedRegion<CallInfo> entry: allCallInfos) {
			int index = currentCallnfos.binarySearch(entry, ValuedRegions.RegionComparator);
			if (model.findRowIndex(entry.getRegion(), eventType) < 0 && index < 0) {
				builder.add(entry);
			}
		}
		return builder.extract();
	}
	
	/**
	 * A null list is not saved, so deleteCalls can rewrite only the kinds of notes it changed.
	 */
	public void saveNotes(ValuedRegionList<CallInfo> cnInfo, ValuedRegionList<CallInfo> zygosityInfo) {
		if (cnInfo != null) {
			this.ddModel.sample.save("call notes", cnInfo, CallInfo.Columnizer);
		}
		if (zygosityInfo != null) {
			this.ddModel.sample.save("zygosity notes", zygosityInfo, CallInfo.Columnizer);
		}
	}
	
	/**
	 * Unlike the popup, this keeps empty keyword strings.
	 */
	public String[] getClassificationValues(){
		String[] values = new String[this.keywordCB.getItemCount()];
		for(int i=0;i<this.keywordCB.getItemCount();i++){
			values[i] = this.keywordCB.getItemAt(i).toString();
		}
		return values;
	}
	
	/**
	 * Anything other than OK (0) cancels. Selected rows are split into copy-number and SNP regions
	 * and sorted; then, for each kind that is not empty, the stored calls are rewritten without
	 * those regions and the matching notes are pruned. The lists that changed are merged and
	 * saved, and the sample is marked as modified. reload runs even when nothing was selected.
	 */
	public void deleteCalls() {
		int[] selRows = this.table.getSelectedRows();
		int rsp = JOptionPane.showConfirmDialog(this, "You are about to remove "+selRows.length+" calls.\nAre you sure you want to proceed?", "Warning", JOptionPane.OK_CANCEL_OPTION);
		if (rsp!=0) return;
		ArrayList<ChromosomeRegion> cnRegions = new ArrayList<ChromosomeRegion>(selRows.length);
		ArrayList<ChromosomeRegion> snpRegions = new ArrayList<ChromosomeRegion>(selRows.length);
		for (int i=0;i<selRows.length;i++) {
			int modelInd = this.sorter.modelIndex(selRows[i]);
			ChromosomeRegion region = this.model.getRegion(modelInd);
			if (this.model.isCopyNumber(modelInd)) {
				cnRegions.add(region);
			} else {
				snpRegions.add(region);
			}
		}
		Collections.sort(cnRegions);
		Collections.sort(snpRegions);
		
		Pair<ValuedRegionList<CallInfo>,ValuedRegionList<CallInfo>> notes = this.getNotes();
		ValuedRegionList<CallInfo> newCnNotes = null;
		ValuedRegionList<CallInfo> newSnpNotes = null;
		DefaultValuedRegionListBuilder<Integer> regBuilder = null;
		DefaultValuedRegionListBuilder<CallInfo> infoBuilder = null;
		if (!cnRegions.isEmpty()) {
			regBuilder = new DefaultValuedRegionListBuilder<Integer>(this.ddModel.calls.allRegions());
			regBuilder.removeRegions(cnRegions);
			this.ddModel.sample.save("calls", regBuilder.extract(), ValuedRegionIO.intColumnizer);
			regBuilder = null;
			
			infoBuilder = new DefaultValuedRegionListBuilder<CallInfo>(notes.first);
			infoBuilder.removeRegions(cnRegions);
			newCnNotes = infoBuilder.extract();
			infoBuilder = null;
		}
		if (!snpRegions.isEmpty()) {
			regBuilder = new DefaultValuedRegionListBuilder<Integer>(this.ddModel.snpCalls.allRegions());
			regBuilder.removeRegions(snpRegions);
			this.ddModel.sample.save("zygosity", regBuilder.extract(), ValuedRegionIO.intColumnizer);
			regBuilder = null;

			infoBuilder = new DefaultValuedRegionListBuilder<CallInfo>(notes.second);
			infoBuilder.removeRegions(snpRegions);
			newSnpNotes = infoBuilder.extract();
			infoBuilder = null;
		}
		//save notes
		this.saveNotes(newCnNotes!=null ? mergeNotes(model.allCnCallInfoList, newCnNotes, "cn") : null, 
				newSnpNotes!=null ? mergeNotes(model.allSnpCallInfoList, newSnpNotes, "loh") : null);
		
		SingleSampleDrillDownPanel.markCallsModified(this.ddModel.sample);
		this.reload();
		
	}
}
