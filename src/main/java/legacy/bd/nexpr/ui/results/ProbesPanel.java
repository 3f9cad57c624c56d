/*
 * Shows one row per probe of a sample-results DataMatrix in a sortable JXTable whose model joins
 * four models over the same row headers: sample results, annotations, user probe labels and
 * computed columns. Toolbar actions check probes, import a probe list as a new label column,
 * export, choose visible columns, compute distances, open enrichment or miRNA annotations, and
 * send the checked rows to a HeatMapChangeProcessor. Background tasks run in BdSwingxWorker while
 * an animation box replaces the main panel. The chosen visible columns live in selectedColumns and
 * are reapplied after every structure change, and stateChanged swaps in a new matrix through
 * replaceDataMatrix.
 */
package legacy.bd.nexpr.ui.results;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.SwallowException;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.DataSubMatrix;
import legacy.bd.nexcommon.annotations.AnnotationMap;
import legacy.bd.nexcommon.annotations.OntologyValueMaps;
import legacy.bd.nexcommon.ui.SymbolDrillDown;
import legacy.bd.nexpr.ExpArrayType;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.model.MIRnaGSAnnotTableModel;
import legacy.bd.nexpr.model.MIRnaGSMap;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.ui.action.ProbeClusterAction;
import legacy.bd.nexpr.ui.results.computedcolumns.ProbeDistancesDialog;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.CancelledException;
import legacy.bd.ui.CheckBoxPanel;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.BatchUpdateableModel;
import legacy.bd.ui.table.BoundedToolTipCellRenderer;
import legacy.bd.ui.table.TabDelimitedTableWriter;
import legacy.bd.ui.table.TableSearchPanel;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.ui.table.TableViewer;
import legacy.bd.ui.table.ToolTipCellRenderer;
import legacy.bd.ui.util.JXUtil;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.CompletionException;
import legacy.bd.util.HtmlUtil;
import legacy.bd.util.IntList;
import legacy.bd.util.Maps;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

public class ProbesPanel extends JPanel implements ChangeListener
{
    /**
     * Header of the probe-id column: the table looks it up for highlighting, performWebLinks
     * matches clicks against it, the search list starts with it and the drill-down dialog uses it
     * as a tab title.
     */
    public static final String PROBES = "Probes";

    /**
     * Row headers are probe ids and column headers are samples; every sub-model is built from
     * these row headers, and replaceDataMatrix reassigns this field.
     */
    private DataMatrix<String, Sample> srd;
    private JXTable table;
    private SampleResultsTableModel sampleResultsTableModel;
    private AnnotationsTableModel annotTableModel;
    private UserProbeLabelsTableModel userProbeLabelsTableModel;
    private ComputedColumnsTableModel computedColumnsTableModel;
    /**
     * Identifiers of the columns the user wants visible; filled from the initially visible columns
     * and replaced only when Modify View is confirmed with Ok.
     */
    private List<String> selectedColumns;

    private CheckBoxPanel checkBoxPanel;

    /**
     * Set to true before the modal column dialog opens and cleared only by its Ok button, so
     * closing the window any other way leaves the view unchanged.
     */
    private boolean modifyViewDialogCancelState;
    private IdAnnotationLinks idLinks;
    /**
     * Frame and dialog are assigned only after the delegated constructor returns, so both are
     * still null while initComponents runs; the actions read them later, when clicked.
     */
    private Frame frame;
    private Dialog dialog;

    private TableSorter sorter;
    private JLabel selectedProbeCountLbl;
    private JLabel probeCountLbl;
    private TableSearchPanel searchPanel;
    private JPanel mainPanel;
    /**
     * Loading animation swapped in for mainPanel by showAnimation and removed by hideAnimation.
     */
    private Box animeBox;
    private HeatMapChangeProcessor hmcp;
    private JScrollPane scrollPane;

    private static final String SEL_PROBE_CNT_STR = "No. of selected probes: ";
    private static final String PROBE_CNT_STR = "No. of probes: ";
    private Action updateHeatMapAction;
    private ConcatenatedProbesTableModel concatenatedProbesTablemodel;
    private Action enrichmentAction;
    private GeneSymbolEnrichmentDialog enrichmentDialog;
    private boolean showEnrichment;
    private Action viewAnnotationAction;

    /**
     * Frame-owned panel; the only constructor that can add the Enrichment action.
     */
    public ProbesPanel(Frame frame, DataMatrix<String, Sample> sampleResultsData,
                       HeatMapChangeProcessor hmChangeProcessor, boolean showEnrichment)
    {
        this(sampleResultsData, hmChangeProcessor, showEnrichment);
        this.frame = frame;
    }

    /**
     * Dialog-owned panel, used for drill-downs; enrichment is always off here.
     */
    public ProbesPanel(Dialog dialog, DataMatrix<String, Sample> sampleResultsData,
                       HeatMapChangeProcessor hmChangeProcessor)
    {
        this(sampleResultsData, hmChangeProcessor, false);
        this.dialog = dialog;
    }


    /**
     * Calls configureProbeInds on the project's computed columns before initComponents builds the
     * ComputedColumnsTableModel, then stores the data and heat-map callback.
     */
    private ProbesPanel(DataMatrix<String, Sample> sampleResultsData, HeatMapChangeProcessor hmChangeProcessor,
                        boolean showEnrichment)
    {
        NexprProject.currentProject().computedColumns().configureProbeInds();
        srd = sampleResultsData;
        hmcp = hmChangeProcessor;
        this.showEnrichment = showEnrichment;

        initComponents();
    }

    private Window getParentWindow()
    {
        return frame == null ? dialog : frame;
    }

    /**
     * Returns a mutable list so distance columns can append a Details action. Deleting a column
     * shifts the indices of all later columns, so after the delete every column action is cleared
     * and rebuilt instead of trusting the captured col values.
     */
    private List<Action> getDeleteAction(final int col)
    {
        Action del = new AbstractAction("Delete")
        {
            public void actionPerformed(ActionEvent e)
            {
                sorter.removeSortingColumn(col);
                concatenatedProbesTablemodel.deleteColumn(col);
                sorter.clearColumnActions();
                setColumnActions();
            }
        };

        ArrayList<Action> result = new ArrayList<Action>();
        result.add(del);
        return result;
    }

    /**
     * Walks every concatenated column and attaches header actions by kind: clustering columns get
     * Delete in the clustering color, imported-data columns Delete in yellow, and distance columns
     * Delete plus Details in pink. Indices are captured at build time, which is why callers
     * rebuild after any structure change.
     */
    private void setColumnActions()
    {
        for (int i = 0; i < concatenatedProbesTablemodel.getColumnCount(); i++)
        {
            if (concatenatedProbesTablemodel.isClusteringColumn(i))
            {
                sorter.addColumnActions(i, getDeleteAction(i), UIUtil.CLUST_COL_COLOR);
            }
            if (concatenatedProbesTablemodel.isImportedDataColumn(i))
            {
                sorter.addColumnActions(i, getDeleteAction(i), Color.YELLOW);
            }
            if (concatenatedProbesTablemodel.isDistacesColumn(i))
            {
                List<Action> forDist = getDeleteAction(i);
                // Position of this column among the computed-column distance descriptors, captured
                // so Details opens the descriptor for this column.
                final int distInd = concatenatedProbesTablemodel.getDistanceIndex(i);
                Action details = new AbstractAction("Details")
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        computedColumnsTableModel.distDescriptor(distInd).
                            showDetails((Window)getTopLevelAncestor(), null);
                    }
                };
                forDist.add(details);
                sorter.addColumnActions(i, forDist, new Color(250, 200, 200));
            }
        }
    }
    
    /**
     * Builds the action bar, the four sub-models and their concatenation, the sorter and table,
     * listeners, highlighters, search panel, scroll pane and count labels, in that order.
     */
    private void initComponents()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        mainPanel = new JPanel();
        add(mainPanel);

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        Action selectAction = new AbstractAction("Select")
        {
            public void actionPerformed(ActionEvent evt)
            {
                selectProbes();
            }
        };

        Action addProbeListAction = new AbstractAction("Add Probe List")
        {
            public void actionPerformed(ActionEvent evt)
            {
                addFactorFromFile();
            }
        };

        Action exportAsTxtAction = new AbstractAction("Export .TXT")
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Export runs when CapabilityManager.isAnyData() holds, or otherwise when
                // demoMessgeShown(frame) returns false.
                if (CapabilityManager.isAnyData() || !CapabilityManager.demoMessgeShown(frame))
                {
                    export();
                }
            }
        };

        Action modifyViewAction = new AbstractAction("Modify View")
        {
            public void actionPerformed(ActionEvent evt)
            {
                modifyView();
            }
        };

        // Kept in a field because SampleResultsTableModel, selectProbes and BatchUpdateableSorter
        // enable or disable it as the number of checked probes changes.
        updateHeatMapAction = new AbstractAction("View") 
        {
            public void actionPerformed(ActionEvent evt)
            {
                updateHeatMap();
            }
        };

        Action searchAction = new AbstractAction("Search Panel")
        {
            public void actionPerformed(ActionEvent evt)
            {
                showHideSearchPanel();
            }
        };

        enrichmentAction = new AbstractAction("Enrichment")
        {
            public void actionPerformed(ActionEvent evt)
            {
                performEnrichment();
            }
        };
        // Enrichment and View Annotations start disabled; the selection listener below enables
        // them once a row is selected.
        enrichmentAction.setEnabled(false);

        Action probeDistAction = new AbstractAction("Calc Distances")
        {
            public void actionPerformed(ActionEvent e) 
            {
                calculateDistances();
            }
        };

        viewAnnotationAction = new AbstractAction("View Annotations")
        {
            public void actionPerformed(ActionEvent evt)
            {
                viewAnnotations();
            }
        };
        viewAnnotationAction.setEnabled(false);
        

        // Base order is Select, Add Probe List, Export, Modify View, View, Calc Distances, Search
        // Panel; Enrichment is inserted at index 5, between View and Calc Distances, and View
        // Annotations goes last only in miRNA projects.
        List<Action> actions = new ArrayList<Action>();

        actions.add(selectAction);
        actions.add(addProbeListAction);
        actions.add(exportAsTxtAction);
        actions.add(modifyViewAction);
        actions.add(updateHeatMapAction);
        actions.add(probeDistAction);
        actions.add(searchAction);
        if (showEnrichment) actions.add(5, enrichmentAction);
        if ("miRNA".equals(NexprProject.currentProject().getProjectType()))
        {
            actions.add(viewAnnotationAction);
        }

        mainPanel.add(UIUtil.createActionPanel(actions.toArray(new Action[0]), false, 5));

        // Both labels start at the full row count; the selected count is refreshed from the
        // sample-results model on each table change.
        selectedProbeCountLbl = new JLabel(SEL_PROBE_CNT_STR + srd.rows());
        probeCountLbl = new JLabel(PROBE_CNT_STR + srd.rows());

        // All four sub-models take the same row headers, so a model row index means the same probe
        // in each; getProbeGSMap and performWebLinks read one row index across different
        // sub-models and depend on this.
        sampleResultsTableModel = new SampleResultsTableModel(srd, updateHeatMapAction);
        annotTableModel = new AnnotationsTableModel(srd.rowHeaders());
        userProbeLabelsTableModel = new UserProbeLabelsTableModel(srd.rowHeaders());
        computedColumnsTableModel = new ComputedColumnsTableModel(srd.rowHeaders());

        concatenatedProbesTablemodel
         = new ConcatenatedProbesTableModel(sampleResultsTableModel,
                                            annotTableModel,
                                            userProbeLabelsTableModel,
                                            computedColumnsTableModel)
                {
                    // A structure change makes the table recreate its columns, dropping custom
                    // renderers and hidden states, so tooltip renderers are reattached and
                    // setColumnVisibility reapplies selectedColumns afterwards.
                    public void fireTableStructureChanged()
                    {
                        super.fireTableStructureChanged();

                        ToolTipCellRenderer cellRenderer = new ToolTipCellRenderer();
                        // non-numeric columns with an identifier get tool tip renderers
                        for(int i=0; i<table.getColumnCount(); i++)
                        {
                            TableColumnExt tc = table.getColumnExt(i);
                            // Double columns keep the table's default numeric renderer, and
                            // columns with an empty identifier are left alone.
                            if (!table.getColumnClass(i).equals(Double.class)
                                && !"".equals((String)tc.getIdentifier()))
                            {
                                tc.setCellRenderer(cellRenderer);
                            }

                            if (tc.isVisible())
                            {
                            }
                        }

                        setColumnVisibility();
                    }
                };
        // The sorter sits between the concatenated model and the table; JXTable's own sorting is
        // switched off, so view rows must be mapped to model rows through sorter.modelIndex.
        sorter = new BatchUpdateableSorter(concatenatedProbesTablemodel);
        setColumnActions();
        table = new JXTable(sorter);
        table.setSortable(false);
        table.setColumnControlVisible(false);
        table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);

        table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));

        // The table's model is the sorter, so this hears every forwarded change and refreshes the
        // selected-probe label each time.
        table.getModel().addTableModelListener(new TableModelListener() 
        {
            public void tableChanged(TableModelEvent e)
            {
                // header row event: rebuild column actions and search columns
                if (e.getFirstRow() == -1)
                {
                    // First row -1 is the header-row marker of a structure change: column indices
                    // may have moved and user or computed columns may be new, so column actions
                    // and the search column list are rebuilt.
                    sorter.clearColumnActions();
                    setColumnActions();
                    searchPanel.setColumns(initColumns(), symbolColumn());
                }
                updateSelectedProbeCountLbl();
            }
        });

        table.getSelectionModel().
              addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) 
            {
                // Adjusting events are skipped so the actions change state once per finished
                // selection gesture.
                if (e.getValueIsAdjusting()) return;
                boolean enable = !table.getSelectionModel().isSelectionEmpty();
                enrichmentAction.setEnabled(enable);
                viewAnnotationAction.setEnabled(enable);
            }
        });
        

        // show the symbol column in blue, like a link
        int gsColInd = annotTableModel.findColumn(symbolColumn());
        // findColumn gives -1 when the annotation model has no symbol column, and then no
        // highlight is added; the predicate is keyed by model index.
        if (gsColInd >= 0)
        {
            TableColumnExt gsc = table.getColumnExt(symbolColumn());
            if (gsc != null)
            {
                int decCol = gsc.getModelIndex();
                table.addHighlighter(new ColorHighlighter(
                        new HighlightPredicate.ColumnHighlightPredicate(
                                    new int[]{decCol}), null, Color.BLUE));
            }
        }
        // JTable.getColumn throws IllegalArgumentException when no column carries this identifier,
        // so the concatenated model has to expose a Probes column.
        int probesCol = table.getColumn(PROBES).getModelIndex();
        table.addHighlighter(new ColorHighlighter(
                new HighlightPredicate.ColumnHighlightPredicate(
                            new int[]{probesCol}), null, Color.BLUE));

        ((TableSorter)table.getModel()).setTableHeader(table.getTableHeader());
        // Clicks on the symbol or Probes cells open search links or popups through
        // performWebLinks.
        table.addMouseListener(new MouseAdapter() 
        {
            public void mouseClicked(MouseEvent me)
            {
                performWebLinks(table, me);
            }
        });

        // The search panel covers only the columns from initColumns and stays hidden until Search
        // Panel is toggled.
        searchPanel = new TableSearchPanel(sorter, table, initColumns(), symbolColumn());
        mainPanel.add(searchPanel);
        searchPanel.setVisible(false);

        scrollPane = new JScrollPane(table);
        mainPanel.add(scrollPane);

        // Columns named after the project's id bases are hidden here, before selectedColumns is
        // filled below, so they are not in the initial visible set.
        idLinks = new IdAnnotationLinks(NexprProject.currentProject().idBases());

        for (String idName : idLinks.getIdNames())
        {
            TableColumnExt tc = table.getColumnExt(idName);
            if (tc != null) tc.setVisible(false);
        }

        // The checkbox list holds only annotation column names, so Modify View and
        // setColumnVisibility can show or hide only those columns.
        checkBoxPanel = new CheckBoxPanel(initAnnotColumns());
        selectedColumns = new ArrayList<String>();

        ToolTipCellRenderer cellRenderer = new BoundedToolTipCellRenderer(100);
        // non-numeric columns get tool tip renderers; visible columns start out selected
        for(int i=0; i<table.getColumnCount(); i++)
        {
            TableColumnExt tc = table.getColumnExt(i);
            if (!table.getColumnClass(i).equals(Double.class)
                && !"".equals((String)tc.getIdentifier()))
            {
                tc.setCellRenderer(cellRenderer);
            }

            // Every column still visible at this point, of any kind, becomes part of the initial
            // selection.
            if (tc.isVisible())
            {
                selectedColumns.add(tc.getIdentifier().toString());
            }
        }
        table.setDefaultRenderer(Double.class, JXUtil.getDoubleRenderer("0.0000E0"));

        Box hbox = Box.createHorizontalBox();
        hbox.add(selectedProbeCountLbl);
        hbox.add(Box.createHorizontalGlue());
        hbox.add(probeCountLbl);
        mainPanel.add(hbox);

        // Built once and reused by every showAnimation and hideAnimation pair.
        animeBox = getAnimationPanel();
    }


    /**
     * Search columns are Probes, then annotation, user-label and computed columns; sample-result
     * columns other than Probes are left out. Called again on each header event because label and
     * computed columns come and go.
     */
    private String[] initColumns()
    {
        List<String> columns = new ArrayList<String>();

        columns.add(PROBES);
        columns.addAll(Arrays.asList(initAnnotColumns()));

        for (int i = 0; i < userProbeLabelsTableModel.getColumnCount(); i++)
        {
            columns.add(userProbeLabelsTableModel.getColumnName(i));
        }

        for (int i = 0; i < computedColumnsTableModel.getColumnCount(); i++)
        {
            columns.add(computedColumnsTableModel.getColumnName(i));
        }

        return columns.toArray(new String[0]);
    }

    private String[] initAnnotColumns()
    {
        String[] annotColumnNames = new String[annotTableModel.getColumnCount()];
        for (int i = 0; i < annotTableModel.getColumnCount(); i++)
        {
            annotColumnNames[i] = annotTableModel.getColumnName(i);
        }
        return annotColumnNames;
    }

    private void showHideSearchPanel()
    {
        boolean state = searchPanel.isVisible();
        searchPanel.setVisible(!state);
    }

    /**
     * Writes the sorter model, so rows come out in the current sort order and the writer sees the
     * model's columns, not the view's visibility choices. The chosen directory is saved for next
     * time only after a successful write, and an IOException is rethrown wrapped in the unchecked
     * CompletionException.
     */
    private void export()
    {
        File file = FileUtil.checkSaveFile(getParentWindow(), 
                                           BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE,
                                                             AppInfo.EXPORT_DIR), ".txt",
                                           FileUtil.TEXT_FILE_FILTER, null);
        if (file != null)
        {
            try
            {
                TabDelimitedTableWriter tdr = new TabDelimitedTableWriter();
                tdr.write(file, table.getModel());
                BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE,
                                  AppInfo.EXPORT_DIR, file.getParent());
            }
            catch (IOException ex)
            {
                throw new CompletionException(ex);
            }
        }
    }

    /**
     * Owner is the frame when one was given, otherwise the dialog.
     */
    private JDialog createDialog()
    {
        return frame != null ? new JDialog(frame) : new JDialog(dialog);
    }

    /**
     * The modal dialog blocks at setVisible until closed. The shared checkBoxPanel is preset to
     * the current selection each time, and the new choice is copied into selectedColumns and
     * applied only when Ok cleared the cancel flag.
     */
    private void modifyView()
    {
        final JDialog modifyViewDialog = createDialog();
        modifyViewDialogCancelState = true;
        modifyViewDialog.setTitle("Select columns");

        modifyViewDialog.getContentPane().add(new JScrollPane(checkBoxPanel));
        JPanel buttonPanel = UIUtil.createActionPanel(new Action[] {
                new AbstractAction("Ok")
                {
                    public void actionPerformed(ActionEvent evt)
                    {
                        modifyViewDialogCancelState = false;
                        modifyViewDialog.dispose();
                    }
                }
            }, true, 5);

        modifyViewDialog.getContentPane().add(buttonPanel, "South");

        modifyViewDialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.3, 0.5));
        modifyViewDialog.setLocation(DialogUtil.getCenteredDialogLocation(modifyViewDialog));
        checkBoxPanel.setSelected(selectedColumns.toArray(new String[0]));
        modifyViewDialog.setModal(true);
        modifyViewDialog.setVisible(true);

        if (modifyViewDialogCancelState) return;

        selectedColumns.clear();
        selectedColumns.addAll(Arrays.asList(checkBoxPanel.getSelected()));
        setColumnVisibility();
    }

    /**
     * Touches only columns listed in the checkbox panel; names with no matching column return null
     * and are skipped.
     */
    private void setColumnVisibility()
    {
        String[] allColumns = checkBoxPanel.getAll();
        for (String column : allColumns)
        {
            TableColumnExt tc = table.getColumnExt(column);
            if (tc != null) tc.setVisible(selectedColumns.indexOf(column) >= 0);
        }
    }

    /**
     * Becomes true after the first successful packAll, after which doLayout no longer rescales.
     */
    private boolean rescaled;

    public void doLayout()
    {
        if (!rescaled)
        {
            rescaleColumns();
        }
        super.doLayout();
    }

    /**
     * With a zero-width viewport the table is not laid out yet, so layout is retried later on the
     * event thread. When the columns are narrower than the viewport, e.g. 500 against 800 pixels,
     * packAll runs with horizontal scrolling briefly off and rescaled is set; at 900 against 800
     * nothing happens and the check repeats on each layout.
     */
    private void rescaleColumns()
    {
        Container viewport = table.getParent();
        int vpWidth = viewport.getWidth(); 

        if (vpWidth == 0)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    doLayout();
                }
            });
        }
        else if (table.getColumnModel().getTotalColumnWidth() < vpWidth)
        {
            table.setHorizontalScrollEnabled(false);
            table.packAll();
            table.setHorizontalScrollEnabled(true);
            rescaled = true;
        }
    }

    /**
     * Handles clicks on a JXTable whose model is a TableSorter. Clicks below the last row or on
     * empty cells are ignored. A symbol-column click runs a web search, or on right-click selects
     * the row and shows a menu that adds distance and KM actions outside miRNA projects; a
     * Probes-column click selects the row and shows the id-link popup built from that row's
     * annotations.
     */
    public void performWebLinks(JXTable localTable, MouseEvent evt)
    {
        int col = localTable.columnAtPoint(evt.getPoint());
        int row = localTable.rowAtPoint(evt.getPoint());
        if (row < 0 || row >= localTable.getRowCount()) return;
        
        TableColumn tCol = localTable.getColumnModel().getColumn(col);
        Object value = localTable.getValueAt(row, col);
        if ((value == null) || (value.toString().length() == 0)) return;

        // The clicked view row is mapped through the table's sorter to a model row, because
        // annotTableModel is indexed by model rows.
        int modelRowInd = ((TableSorter)localTable.getModel()).modelIndex(row);
        int sampleCnt = srd.colHeaders().size();

        // Column indices 0 to sampleCnt-1, so the KM plot uses every sample; e.g. 3 samples give
        // {0,1,2}.
        int[] selCol = new int[sampleCnt];
        for (int i = 0; i < sampleCnt; i++) selCol[i] = i;

        if ((tCol.getHeaderValue().equals(symbolColumn())))
        {
            SymbolDrillDown dd = new SymbolDrillDown(ExpArrayType.getWebBases(), value.toString());
            if (evt.getButton() == MouseEvent.BUTTON3)
            {
                localTable.setRowSelectionInterval(row, row);
                Action distAction = ProbeDistancesDialog.getActionFor(true, value.toString());

                Action KMAction = new ProbeClusterAction("KM Plot", true,
                                                         value.toString(), srd, selCol);

                dd.showMenu(localTable, evt.getX(), evt.getY(), 
                            !"miRNA".equals(NexprProject.currentProject().getProjectType()) ?
                                 new Action[] {distAction, KMAction} : null);
            }
            else
            {
                dd.displaySearch();
            }
        }
        else if ((tCol.getHeaderValue().equals(PROBES)))
        {
            localTable.setRowSelectionInterval(row, row);

            Map<String, String> map = new HashMap<String, String>();
            // Maps each annotation column name to this probe's value, which the id-link popup
            // receives.
            for (int i = 0; i < annotTableModel.getColumnCount(); i++)
            {
                map.put(annotTableModel.getColumnName(i), 
                        (String)annotTableModel.getValueAt(modelRowInd, i));
            }

            Action distAction = ProbeDistancesDialog.getActionFor(false, value.toString());

            JPopupMenu popup = idLinks.getPopup(map, distAction);

            if (popup != null)
            {
                // KM Plot is inserted at position 1 of the popup, and only when idLinks produced
                // one.
                popup.insert(new ProbeClusterAction("KM Plot", false,
                                                    value.toString(), srd, selCol), 1);
                popup.show(localTable, evt.getX(), evt.getY());
            }
        }
    }


    /**
     * miRNA projects key on the miRNA column, all others on Gene Symbol; highlighting, search,
     * click handling and enrichment all use this.
     */
    private String symbolColumn()
    {
        return "miRNA".equals(NexprProject.currentProject().getProjectType()) ?
                        "miRNA" : "Gene Symbol";
    }

    /**
     * Turns the highlighted view rows into model rows and passes them to
     * sampleResultsTableModel.setSelected, then clears the highlight. Returning early on an empty
     * selection means View is always enabled when the end is reached.
     */
    private void selectProbes()
    {
        int[] selectedRows = table.getSelectedRows();
        if ((selectedRows == null) || (selectedRows.length <= 0)) return;

        int[] modelIndexes = new int[selectedRows.length];
        int i = 0;
        for (int row : selectedRows) modelIndexes[i++] = sorter.modelIndex(row);

        sampleResultsTableModel.setSelected(modelIndexes);

        table.getSelectionModel().clearSelection();
        updateHeatMapAction.setEnabled(selectedRows.length > 0);
    }

    /**
     * Each background workflow calls this before starting and hideAnimation when it finishes.
     */
    private void showAnimation()
    {
        mainPanel.setVisible(false);
        add(animeBox);
    }

    private void hideAnimation()
    {
        remove(animeBox);
        mainPanel.setVisible(true);
    }

    /**
     * Picks a text file and names the new label column after the file name without its suffix,
     * asking again while that name clashes with an existing user-label or computed column;
     * cancelling the prompt stops the import. The probe or symbol column is the first header found
     * in a fixed order, so a file with both Probe ID and Gene Symbol uses Probe ID.
     */
    private void addFactorFromFile() 
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(FileUtil.TEXT_FILE_FILTER);
        chooser.setCurrentDirectory(FileUtil.getCurrentDir());

        int retval = chooser.showOpenDialog(getParentWindow());
        if (retval != JFileChooser.APPROVE_OPTION) return;

        File file = chooser.getSelectedFile();
        FileUtil.setCurrentDir(file.getParentFile());

        String filename = file.getName();
        String fnString = FileUtil.removeSuffixFromFilename(filename);

        HashSet<String> existingColumns = new HashSet<String>(
                NexprProject.currentProject().userProbeLabels().columnNames());

        existingColumns.addAll(NexprProject.currentProject().computedColumns().columnNames());

        while (existingColumns.contains(fnString))
        {
            fnString = JOptionPane.showInputDialog(this,
                    "A probe list with given name already exists in this project" + 
                    "\nPlease, enter a different header for the list.", fnString);
            if (fnString == null) return;
        }

        final String factorName = fnString;

        final TabbedKeyValueStream stream = new TabbedKeyValueStream(file, true);
        Set<String> header = stream.keys();

        boolean mirna = "miRNA".equals(NexprProject.currentProject().getProjectType());

        String[] colNames = !mirna ?
                new String[] {"Probe", "Probes", "Probe id", "Probe ID", "GeneSymbol", "Gene Symbol"} :
                new String[] {"Probe", "Probes", "Probe id", "Probe ID", "miRNA"};

        String nameHeader = null;
        for (String h : colNames)
        {
            if (header.contains(h))
            {
                nameHeader = h;
                break;
            }
        }

        if (nameHeader == null) 
        {
            String message = "None of the following columns found in the file<br>" + file.getPath() +
                             HtmlUtil.getHtmlList(colNames);
            SwingxUIClient.getInstance().displayHtmlMessageDialog(message, "Invalid File Format", false);
            return;
        }

        String regHeader = null;
        // The regulation column is optional; the lowercase header is preferred over the
        // capitalised one.
        if (header.contains("regulation")) regHeader = "regulation";
        else if (header.contains("Regulation")) regHeader = "Regulation";

        final String nHeader = nameHeader;
        final String rHeader = regHeader;

        showAnimation();

        BdSwingxWorker<Map<String,Set<String>>, String> worker =
                new BdSwingxWorker<Map<String,Set<String>>,String>()
        {
            protected Map<String,Set<String>> compute(ProgressDone progress)
            {
                Map<String,Set<String>> clusters = new HashMap<String,Set<String>>();

                AnnotationMap annotations = NexprProject.currentProject().annotations();

                // GeneSymbol, Gene Symbol and miRNA headers carry symbols and are mapped to probes
                // through the annotations; the Probe headers carry probe ids and the map stays
                // null.
                Map<String, List<String>> symbolsToProbes
                        = nHeader.contains("Gene") ?
                                annotations.kindToProbesMap("Gene Symbol") :
                          nHeader.contains("miRNA") ?
                                annotations.kindToProbesMap("miRNA") : null;


                // Groups the names by regulation value, with blank regulation counted as Present.
                // For example rows (TP53, up) and (BRCA1, blank) under a Gene Symbol header give
                // up mapped to the probes of TP53 and Present mapped to those of BRCA1. An unknown
                // symbol adds no probes, but its regulation group is still created.
                for (Map<String, String> entry : stream)
                {
                    String name = entry.get(nHeader);
                    String regulation = rHeader != null ? entry.get(rHeader) : null;

                    if ((name == null) || ("".equals(name.trim()))) continue;
                    if ((regulation == null) || ("".equals(regulation.trim()))) regulation = "Present";
                    
                    Set<String> probes = clusters.get(regulation);
                    if (probes == null)
                    {
                        probes = new HashSet<String>();
                        clusters.put(regulation, probes);
                    }
                    if (symbolsToProbes != null)
                    {
                        List<String> forName = symbolsToProbes.get(name);
                        if (forName != null) probes.addAll(forName);
                    }
                    else
                    {
                        probes.add(name);
                    }
                }
                return clusters;
            }

            // On success the groups become a new user-label column and column actions are rebuilt;
            // visibility is reapplied and the animation removed whether or not the task was
            // cancelled.
            protected void finishUp(boolean cancelled)
            {
                if (!cancelled)
                {
                    Map<String,Set<String>> clusters = bdGet();
                    NexprProject.currentProject().userProbeLabels().addColumn(factorName, clusters);

                    sorter.clearColumnActions();
                    setColumnActions();
                }
                setColumnVisibility();

                hideAnimation();
            }
        };

        worker.start(false);
    }

    public void setAllProbeSelected() 
    {
        sampleResultsTableModel.setProbeSelections(true);
        updateSelectedProbeCountLbl();
    }

    /**
     * Sub-models get the new rows before the structure event fires, so the rebuilt columns read
     * the new data; every probe is checked again. The sort is dropped so no view-to-model mapping
     * from the old row count survives, and both count labels are refreshed.
     */
    private void replaceDataMatrix(DataMatrix<String, Sample> sampleResultsData)
    {
        srd = sampleResultsData;

        sampleResultsTableModel.setSampleResultsData(srd);
        sampleResultsTableModel.setProbeSelections(true);
        annotTableModel.updateProbeList(srd.rowHeaders());
        userProbeLabelsTableModel.updateProbeList(srd.rowHeaders());
        computedColumnsTableModel.updateProbeList(srd.rowHeaders());

        concatenatedProbesTablemodel.fireTableStructureChanged();
        sorter.unsort();
        sorter.fireTableDataChanged();

        probeCountLbl.setText(PROBE_CNT_STR + srd.rows());
        updateSelectedProbeCountLbl();
    }

    private void updateSelectedProbeCountLbl()
    {
        selectedProbeCountLbl.setText(SEL_PROBE_CNT_STR + sampleResultsTableModel.getSelected().size());
    }

    /**
     * Glue on every side keeps the animation label centred.
     */
    private Box getAnimationPanel()
    {
        Box vbox = Box.createVerticalBox();
        Box hbox = Box.createHorizontalBox();
        hbox.add(Box.createHorizontalGlue());
        hbox.add(new JLabel(UIUtil.loadAnimation()));
        hbox.add(Box.createHorizontalGlue());
        vbox.add(Box.createVerticalGlue());
        vbox.add(hbox);
        vbox.add(Box.createVerticalGlue());
        return vbox;
    }


    /**
     * Reads the Boolean check column 0 through the sorter for each view row and returns the model
     * indices of checked rows in view order; e.g. view rows 0 to 2 mapping to model rows 5, 1, 3
     * with rows 0 and 2 checked give {5, 3}.
     */
    public int[] getSelectedModelRows()
    {
        int rowCnt = table.getRowCount();
        List<Integer> selectedRows = new ArrayList<Integer>(rowCnt);
        for (int i = 0; i < rowCnt; i++)
        {
            if ((Boolean)sorter.getValueAt(i, 0))
            {
                selectedRows.add(sorter.modelIndex(i));
            }
        }
        int[] selected = new int[selectedRows.size()];
        for (int j = 0; j < selectedRows.size(); j++) selected[j] = selectedRows.get(j);
        return selected;
    }

    /**
     * Sends the checked rows, with every sample column, as a submatrix to the heat-map processor.
     */
    private void updateHeatMap()
    {
        int sampleCnt = srd.colHeaders().size();
        int[] selCol = new int[sampleCnt];
        for (int i=0; i<sampleCnt; i++) selCol[i] = i;
        hmcp.updateHeatMap(new DataSubMatrix<String, Sample>(srd, getSelectedModelRows(), selCol));
    }

    // from ChangeListener interface
    public void stateChanged(ChangeEvent e)
    {
        // Only DataMatrix sources replace the data; events from any other source are ignored.
        Object src = e.getSource();
        if (src instanceof DataMatrix)
        {
            DataMatrix<String, Sample> dm = (DataMatrix<String, Sample>)src;
            replaceDataMatrix(dm);
        }
    }

    /**
     * Sorter that, during a batch, writes check-column edits into a boolean array by model row
     * instead of firing one model event per edit. Outside a batch newSelection is null and writes
     * go straight through to the model.
     */
    private class BatchUpdateableSorter extends TableSorter
        implements BatchUpdateableModel
    {
        boolean[] newSelection;

        private BatchUpdateableSorter(TableModel model)
        {
            super(model);
        }

        public void setValueAt(Object obj, int row, int col)
        {
            if ((newSelection != null) && (col == 0))
            {
                newSelection[modelIndex(row)] = ((Boolean)obj).booleanValue();
            }
            else
            {
                super.setValueAt(obj, row, col);
            }
        }

        /**
         * A new start begins with every probe unchecked; otherwise the current checks are copied.
         * View stays disabled until the batch completes.
         */
        public void startBatch(boolean newStart)
        {
            updateHeatMapAction.setEnabled(false);
            newSelection = new boolean[sampleResultsTableModel.selected.length];
            if (!newStart)
            {
                System.arraycopy(sampleResultsTableModel.selected, 0,
                                 newSelection, 0, newSelection.length);
            }
        }

        /**
         * Must follow startBatch. Installs the array, recounts the checks and fires one data
         * change; e.g. [true,false,true,false] after unchecking model row 0 leaves one check, so
         * View is enabled.
         */
        public void completeBatch()
        {
            sampleResultsTableModel.selected = newSelection;
            int selCnt = 0;
            for (int i = 0; i < newSelection.length; i++)
            {
                if (newSelection[i]) selCnt++;
            }
            sampleResultsTableModel.selCnt = selCnt;
            newSelection = null;
            sampleResultsTableModel.fireTableDataChanged();
            updateHeatMapAction.setEnabled(selCnt != 0);
        }
    }

    /**
     * Enrichment dialog whose drill-down opens a nested ProbesPanel over the probes behind the
     * picked annotation value.
     */
    private class LocalEnrichmentDialog extends GeneSymbolEnrichmentDialog
    {
        public LocalEnrichmentDialog(OntologyValueMaps ontMaps, List<String> probes)
        {
            super(ontMaps, probes);
        }

        /**
         * Collects the gene symbols that Maps.having returns for annotValue, skipping blank ones,
         * and gathers their probes from the inverted symbol map. Probes are then matched to rows
         * of a freshly built sample-results matrix; probes missing there are dropped and row order
         * follows set iteration.
         */
        protected void showProbesWithValue(String title, String annotValue,
                                           Map<String, Set<String>> gsToAnnot,
                                           Set<String> selectedGenes, JDialog parent)
        {
            Set<String> gss = Maps.having(gsToAnnot, annotValue);
            Map<String, Set<String>> gsToProbes = Maps.invert(ontologyMaps.allGSAnnot());
            HashSet<String> probes = new HashSet<String>();
            for (String gs : gss)
            {
                if (gs == null || gs.length() <= 0) continue;
                Set<String> gsToPr = gsToProbes.get(gs);
                if (gsToPr == null) continue;
                probes.addAll(gsToProbes.get(gs));
            }

            DataMatrix<String, Sample> data = NexprProject.currentProject().getSampleDataModel().createSampleResultsData();
            HashMap<String,Integer> probeIndMap = new HashMap<String,Integer>(2*data.rowHeaders().size());
            for (int rh = 0; rh < data.rowHeaders().size(); rh++) probeIndMap.put(data.rowHeaders().get(rh), rh);
            ArrayList<Integer> rowList = new ArrayList<Integer>(probes.size());
            for (String probe: probes)
            {
                Integer index = probeIndMap.get(probe);
                if (index != null) rowList.add(index);
            }
            int[] rows = new int[rowList.size()];
            for (int pri = 0; pri < rows.length; pri++) rows[pri] = rowList.get(pri);
            DataSubMatrix<String, Sample> dsm = new DataSubMatrix<String, Sample>(data, rows, null);

            JDialog drillDownDialog = createDialog();
            drillDownDialog.setTitle(title + ": " + annotValue);

            final JTabbedPane tabbedPane = new JTabbedPane();
            // The nested panel's heat-map callback replaces any existing Heat Map tab with a new
            // one and selects it.
            final ProbesPanel probeTab = new ProbesPanel(drillDownDialog, dsm,
                        new HeatMapChangeProcessor<String, Sample>()
                        {
                            public void updateHeatMap(DataMatrix<String, Sample> dm)
                            {
                                if (tabbedPane == null) return;
                                int hmIndex;
                                if ((hmIndex = tabbedPane.indexOfTab("Heat Map")) != -1)
                                {
                                    tabbedPane.removeTabAt(hmIndex);
                                }
                                tabbedPane.addTab("Heat Map", new SamplesHeatMap(dm));
                                tabbedPane.setSelectedIndex(tabbedPane.indexOfTab("Heat Map"));
                            }
                         });

            // Checks the probes whose symbol is among selectedGenes. The nested panel is still
            // unsorted here, so view and model rows coincide while matching; sorting on the check
            // column and then the symbol column is applied only afterwards.
            int gsColInd = probeTab.annotTableModel.findColumn(symbolColumn());
            if (gsColInd >= 0)
            {
                TableColumnExt tc = probeTab.table.getColumnExt(symbolColumn());
                if (tc != null)
                {
                  int modelColInd = tc.getModelIndex();

                  IntList modelRowInds = new IntList();
                  for (int r = 0; r < probeTab.table.getRowCount(); r++)
                  {
                      if (selectedGenes.contains(
                                ((String)probeTab.table.getModel().getValueAt(
                                                            r, modelColInd))))
                      {
                          modelRowInds.add(r);
                      }
                  }

                  probeTab.sampleResultsTableModel.setSelected(modelRowInds.toIntArray());
                  probeTab.sorter.setSortingStatus(0, -1);
                  probeTab.sorter.setSortingStatus(modelColInd, 1);
                  probeTab.sorter.fireTableDataChanged();
                }
            }

            tabbedPane.add(PROBES, probeTab);

            int sampleCnt = dsm.colHeaders().size();
            int[] selCol = new int[sampleCnt];
            for (int i=0; i<sampleCnt; i++) selCol[i] = i;
            // The first heat map shows the nested panel's checked rows with all samples.
            tabbedPane.addTab("Heat Map",
                new SamplesHeatMap(new DataSubMatrix<String, Sample>(dsm, probeTab.getSelectedModelRows(), selCol)));

            drillDownDialog.getContentPane().add(tabbedPane);
            drillDownDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            drillDownDialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.75, 0.5));
            drillDownDialog.setLocation(DialogUtil.getCenteredDialogLocation(drillDownDialog));
            // Modal, so this method returns only after the drill-down dialog is closed.
            drillDownDialog.setModal(true);
            drillDownDialog.setVisible(true);

        }
    }

    /**
     * Loads the ontology value maps in a worker, turning a CancelledException into
     * SwallowException. On success a new enrichment dialog is built over all probes of srd and
     * shown on a later event-thread turn.
     */
    private void performEnrichment()
    {
        BdSwingxWorker<OntologyValueMaps, Boolean> worker = 
                new BdSwingxWorker<OntologyValueMaps, Boolean>()
        {
            protected OntologyValueMaps compute(ProgressDone progress)
            {
                try
                {
                    return NexprProject.currentProject()
                            .annotations().getOntologyValueMaps(progress);
                }
                catch (CancelledException e)
                {
                    throw new SwallowException();
                }
            }

            protected void finishUp(boolean cancelled)
            {
                if (cancelled) return;

                OntologyValueMaps ontologyValueMaps = bdGet();
                enrichmentDialog = new LocalEnrichmentDialog(ontologyValueMaps, srd.rowHeaders());
                SwingUtilities.invokeLater(new Runnable() 
                                {
                                    public void run()
                                    {
                                        showEnrichmentDialog();
                                    }
                                });
            }
        };

        worker.start(false);
    }

    /**
     * Passes the probe ids in column 1 of the sample-results model for the highlighted rows,
     * mapped view to model, to the enrichment dialog.
     */
    private void showEnrichmentDialog()
    {
        int[] rows = table.getSelectedRows();
        Set<String> selectedProbes = new HashSet<String>();
        for (int row: rows)
        {
            String probe = sampleResultsTableModel.getValueAt(sorter.modelIndex(row), 1).toString();
            selectedProbes.add(probe);
        }

        enrichmentDialog.show((JFrame)this.getTopLevelAncestor(), selectedProbes);
    }


    /**
     * Reads dlg.valid() once makeVisible returns; when it fails nothing is computed. Otherwise
     * calculate runs in a worker and the animation is removed on the event thread whether or not
     * it was cancelled.
     */
    private void calculateDistances()
    {
        final ProbeDistancesDialog dlg
                = frame != null ? new ProbeDistancesDialog(frame)
                                : new ProbeDistancesDialog(dialog);

        dlg.makeVisible();

        if (!dlg.valid()) return;

        showAnimation();

        BdSwingxWorker worker = new BdSwingxWorker(false)
                {
                    protected Object compute(ProgressDone progress)
                    {
                        dlg.calculate();
                        return Boolean.TRUE;
                    }

                    protected void finishUp(boolean cancelled)
                    {
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                hideAnimation();
                            }
                        });
                    }
                };
        worker.start(false);
    }

    /**
     * For each model row, pairs the probe id from sample-results column 1 with the comma-split
     * values of the annotation column whose index equals the number of annotation names, i.e. the
     * column just past them; with three names that is column 3, and A,B gives {A, B}. Repeated
     * probe ids merge into one set.
     */
    public Map<String, Set<String>> getProbeGSMap()
    {
        Map<String, Set<String>> map = new HashMap<String, Set<String>>();
        int rowCount = concatenatedProbesTablemodel.getRowCount();
        int col = NexprProject.currentProject().annotations().getAnnotationNames().length;

        for (int row=0; row<rowCount; row++)
        {
            String probe = (String)sampleResultsTableModel.getValueAt(row, 1);
            Set<String> gsSet = map.get(probe);
            if (gsSet == null)
            {
                gsSet = new HashSet<String>();
                map.put(probe, gsSet);
            }
            gsSet.addAll(Arrays.asList(
                    StringUtil.split((String)annotTableModel.getValueAt(row, col), ',', true)));
        }

        return map;
    }

    /**
     * For each selected row mapped to its model row, reads the miRNA annotation, skipping blank
     * ones, and collects the gene targets. These are grouped as gene to miRNAs and flattened into
     * distinct (gene, miRNA) pairs; e.g. miR-1 targeting G1 and G2 and miR-2 targeting G1 give
     * three pairs, in hash order.
     */
    private void viewAnnotations()
    {
        int[] rows = table.getSelectedRows();

        Set<String> geneTargets = new HashSet<String>();
        Map<String, Set<String>> gsToMIRNAMap = new HashMap<String, Set<String>>();

        List<MIRnaGSMap> miRnaGsMapList = NexprProject.currentProject().getMIRNAGSMapList();
        MIRnaGSMap miRnaGsMap = null;
        if(!miRnaGsMapList.isEmpty())
        {
            miRnaGsMap = miRnaGsMapList.get(0);
        }

        for (int row: rows)
        {
            row = sorter.modelIndex(row);
            String miRNA = (String)annotTableModel.getValueAt(row, annotTableModel.indexOf("miRNA"));
            if(miRNA == null || "".equals(miRNA))continue;
            
            
            geneTargets = annotTableModel.getGeneTargets(row);

            for (String gene : geneTargets)      
            {
                Set<String> miRNAs = gsToMIRNAMap.get(gene);
                if (miRNAs == null)
                {
                    miRNAs = new HashSet<String>();
                    gsToMIRNAMap.put(gene, miRNAs);
                }
                miRNAs.add(miRNA);
            }
        }

        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        for(java.util.Map.Entry<String, Set<String>> entry : gsToMIRNAMap.entrySet())
        {
            Set<String> miRNAs = entry.getValue();
            for(String miRNA : miRNAs)
            {
                pairs.add( Pair.create(entry.getKey(), miRNA));
            }
        }

        MIRnaGSAnnotTableModel miRnaGSAnnotTableModel = new MIRnaGSAnnotTableModel(pairs);
        TableViewer tableViewer = new TableViewer("Annotations", miRnaGSAnnotTableModel);
        final JXTable tableViewerTable = tableViewer.table();

        tableViewerTable.setDefaultRenderer(Double.class, JXUtil.getDoubleRenderer(0, 1));

        // The viewer reuses performWebLinks, so clicking a symbol cell opens the same search and
        // menu as the main table.
        tableViewerTable.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent me)
            {
                performWebLinks(tableViewerTable, me);
            }
        });

        ToolTipCellRenderer cellRenderer = new ToolTipCellRenderer();
        for(int i=0; i<tableViewerTable.getColumnCount(); i++)
        {
            TableColumnExt tc = tableViewerTable.getColumnExt(i);
            // Only String columns get the tooltip renderer; the symbol column is highlighted blue
            // the same way as in the main table.
            if(tableViewerTable.getColumnClass(i).equals(String.class))
            {
                tc.setCellRenderer(cellRenderer);
            }
        }

        int gsColInd = miRnaGSAnnotTableModel.findColumn(symbolColumn());
        if (gsColInd >= 0)
        {
            TableColumnExt gsc = tableViewerTable.getColumnExt(symbolColumn());
            if (gsc != null)
            {
                int decCol = gsc.getModelIndex();
                tableViewerTable.addHighlighter(new ColorHighlighter(
                        new HighlightPredicate.ColumnHighlightPredicate(
                                    new int[]{decCol}), null, Color.BLUE));
            }
       }

        tableViewer.showDialog(getTopLevelAncestor(), null, true, 0.5);
    }
}
