/*
 * Shows the downloadable Nexus DB projects in a striped table sorted by TableSorter, with Select
 * and Download buttons and a row-count label. update() loads a project-and-sample response into
 * the model and keeps it for later. Select copies the highlighted rows into the model's own
 * selection, and the model listener then enables Download. Download passes the selected projects
 * to DBProjectDownloader while the enclosing dialog is locked. Clicking a Name cell starts a
 * worker that gathers that project's samples, and also per-sample calls and their notes when a
 * query region was given, then opens a modal child dialog. A plain click reads the stored
 * response, so update must have run first.
 */
package legacy.bd.client.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.DBProjectDownloader;
import legacy.bd.client.NexusDBClient;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.net.User;
import legacy.bd.net.cn.protocol.SampleAndProjectListResponse;
import legacy.bd.nexus.data.Project;
import legacy.bd.ui.BdDialog;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.BlockingPane;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.ui.table.ToolTipCellRenderer;
import legacy.bd.util.Comparators;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Provides a table view of NexusDB projects one can download.
 */
public class ProjectTableView extends JXPanel {
    private DBProjectTablemodel tablemodel;

    private JXTable table;

    private TableSorter sorter;

    private JLabel statusLbl;

    /**
     * Passed to retrieveCalls, retrieveCallNotes and the calls panel, together with queryRegion.
     */
    private final String callString;

    /**
     * When null, sample dialogs skip call retrieval entirely and show no Calls tab.
     */
    private final ChromosomeRegion queryRegion;

    /**
     * The last response given to update; a click without Ctrl filters it for one project, so it
     * stays null until update runs.
     */
    private SampleAndProjectListResponse smpAndProjList;

    /**
     * Handed to each SampleTableView when its dialog is built, so setNexusDBTag affects only
     * dialogs opened afterwards.
     */
    private String nexusDBTagValue;

    /**
     * Field initializers such as selectAction and downloadAction run before this body, so
     * initComponents can already add and disable them.
     */
    ProjectTableView(String callString, ChromosomeRegion queryRegion,
        String nexusDBTag) {
        this.callString = callString;
        this.queryRegion = queryRegion;
        this.nexusDBTagValue = nexusDBTag;
        initComponents();
    }

    private void initComponents() {
        // One filling column and two rows: the button bar at its preferred height, a 10 pixel gap,
        // then the table row, which takes the remaining height.
        setLayout(new MigLayout("fill", "[fill]", "[pref!]10[grow, fill]"));

        ArrayList<AbstractAction> actions = new ArrayList<AbstractAction>(4);

        // For product code "NS" neither action gets a button, but both actions are still created
        // and disabled below.
        if (!"NS".equals(AppInfo.productCode())) {
            actions.add(selectAction);
            actions.add(downloadAction);
        }

        JPanel buttonPanel = UIUtil.createActionPanel(actions.toArray(
                    new AbstractAction[0]), false, 10);
        statusLbl = new JLabel(" ");

        Box hbox = Box.createHorizontalBox();
        hbox.add(buttonPanel);
        hbox.add(Box.createHorizontalGlue());
        hbox.add(statusLbl);
        add(hbox, "growx, wrap");
        selectAction.setEnabled(false);
        downloadAction.setEnabled(false);

        tablemodel = new DBProjectTablemodel();
        // Sorting is done by TableSorter through the header, not by JXTable (setSortable(false)).
        // Any view row index must therefore pass through sorter.modelIndex before it reaches the
        // model.
        sorter = new TableSorter(tablemodel);
        sorter.setColumnComparator(String.class,
            Comparators.ADAPTIVE_COMPARATOR);
        table = new JXTable(sorter);
        activateToolTips();
        table.addHighlighter(HighlighterFactory.createSimpleStriping(
                HighlighterFactory.QUICKSILVER));
        // Paints the cells of column 1 in blue.
        table.addHighlighter(new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(
                    new int[] { 1 }), null, Color.BLUE));
        table.setSortable(false);
        sorter.setTableHeader(table.getTableHeader());
        table.setColumnControlVisible(true);
        table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    final int col = table.columnAtPoint(evt.getPoint());
                    final int row = table.rowAtPoint(evt.getPoint());

                    // rowAtPoint returns -1 for a click below the last row, and such clicks are
                    // ignored.
                    if ((row < 0) || (row >= table.getRowCount())) {
                        return;
                    }

                    // Ctrl decides whether the samples come from a fresh server query or from the
                    // stored response.
                    boolean ctrl = (evt.getModifiers() & MouseEvent.CTRL_MASK) != 0;
                    TableColumn tCol = table.getColumnModel().getColumn(col);

                    // Matching on the header text rather than on an index keeps this working after
                    // the user reorders columns.
                    if (tCol.getHeaderValue().equals("Name")) {
                        showSamples(ctrl, sorter.modelIndex(row));

                        return;
                    }
                }
            });
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Select depends on which rows are highlighted in the view. Download, below,
                    // depends on the model's own selected count, which changes only when Select is
                    // pressed or the model fires.
                    selectAction.setEnabled(table.getSelectedRowCount() > 0);
                }
            });
        tablemodel.addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    downloadAction.setEnabled(tablemodel.selectedCount() > 0);
                }
            });

        // getColumnExt yields null for a name the model lacks, so absent columns are skipped.
        String[] invisibleCols = { "Product version", "Product build" };
        TableColumnExt colExt = null;

        for (String col : invisibleCols) {
            colExt = table.getColumnExt(col);

            if (colExt != null) {
                colExt.setVisible(false);
            }
        }

        add(new JScrollPane(table));
    }

    public TableSorter getSorter() {
        return sorter;
    }

    /**
     * Builds one flag per row, indexed by model row, true only for highlighted rows, and hands the
     * whole array to the model. Highlighting view rows 0 and 2 sets the flags at
     * sorter.modelIndex(0) and sorter.modelIndex(2).
     */
    private AbstractAction selectAction = new AbstractAction("Select") {
            public void actionPerformed(ActionEvent ae) {
                int[] selRows = table.getSelectedRows();
                boolean[] selection = new boolean[table.getRowCount()];

                for (int i = 0; i < selRows.length; i++) {
                    // table.getModel() is the TableSorter installed in initComponents.
                    selection[((TableSorter) table.getModel()).modelIndex(selRows[i])] = true;
                }

                tablemodel.setSelection(selection);
            }
        };

    private AbstractAction downloadAction = new AbstractAction("Download") {
            public void actionPerformed(ActionEvent ae) {
                performDownload();
            }
        };

    /**
     * setupUI shows a wait cursor and, inside a BdDialog, makes its glass pane block input and
     * ignores the close button. restoreUI reverses both on the event thread via invokeLater. The
     * view must sit inside a Dialog, because the top-level ancestor is cast to one.
     */
    private void performDownload() {
        DBProjectDownloader projectDownloader = new DBProjectDownloader() {
                @Override
                public void setupUI() {
                    ProjectTableView.this.getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(
                            Cursor.WAIT_CURSOR));

                    if (ProjectTableView.this.getTopLevelAncestor() instanceof BdDialog) {
                        BdDialog dlg = (BdDialog) ProjectTableView.this.getTopLevelAncestor();
                        ((BlockingPane) dlg.getGlassPane()).listen(null);
                        dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                    }
                }

                @Override
                public void restoreUI() {
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ProjectTableView.this.getTopLevelAncestor()
                                                     .setCursor(Cursor.getDefaultCursor());

                                if (ProjectTableView.this.getTopLevelAncestor() instanceof BdDialog) {
                                    BdDialog dlg = (BdDialog) ProjectTableView.this.getTopLevelAncestor();
                                    ((BlockingPane) dlg.getGlassPane()).disconnect();
                                    dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                                }
                            }
                        });
                }
            };

        projectDownloader.download((Dialog) this.getTopLevelAncestor(),
            tablemodel.getSelectedProjects());
    }

    /**
     * Stores the response for later plain clicks, loads it into the model and shows the new row
     * count. It then passes -1 as the sorting status of the "% Selected Samples" column. The final
     * fire redraws the table and makes the model listener re-check whether Download is enabled.
     */
    public void update(SampleAndProjectListResponse response) {
        smpAndProjList = response;
        tablemodel.setSamplesAndProjects(response);
        setStatus("Count: " + tablemodel.getRowCount());
        sorter.setSortingStatus(table.getColumn("% Selected Samples").getModelIndex(),
            -1);
        tablemodel.fireTableDataChanged();
    }

    public void setStatus(String status) {
        statusLbl.setText(status);
    }

    /**
     * Sets tool tips for selected columns.
     */
    private void activateToolTips() {
        // One renderer is shared by the Description and Keywords columns, and either column is
        // skipped if it is absent.
        ToolTipCellRenderer ttRnd = new ToolTipCellRenderer();
        ttRnd.setWordCount(10);

        TableColumn descCol = table.getColumnExt("Description");
        TableColumn kwdsCol = table.getColumnExt("Keywords");

        if (descCol != null) {
            descCol.setCellRenderer(ttRnd);
        }

        if (kwdsCol != null) {
            kwdsCol.setCellRenderer(ttRnd);
        }
    }

    /**
     * The worker's compute step fills the anonymous class's fields, and finishUp builds the dialog
     * from them. projectId is read when the worker is constructed, so it matches the row that was
     * clicked.
     */
    private void showSamples(boolean ctrl, final int rowIndex) {
        BdSwingxWorker worker = new BdSwingxWorker(this, false) {
                String projectId = tablemodel.getProjectId(rowIndex);
                List<String> sampleIds;
                Map<String, double[]> calls;
                Map<String, String> sampleClassificationMap;
                Map<String, String> sampleNotesMap;
                SampleAndProjectListResponse sap;

                @Override
                protected Object compute(ProgressDone progress) {
                    try {
                        String query = "projectid=" + projectId;
                        User user = ClientUserInstance.getUser();

                        // With no user or no client, compute returns early with every field still
                        // null, and finishUp still builds a SampleTableView from those nulls.
                        if (user == null) {
                            return null;
                        }

                        NexusDBClient client = NexusDBClient.get(user);

                        if (client == null) {
                            return null;
                        }

                        boolean isPublic = tablemodel.isProjectPublic(rowIndex);

                        // Ctrl runs a server query "projectid=<id>" for the current project's
                        // organism, using the row's public flag. Otherwise the stored response is
                        // narrowed with forProject.
                        if (ctrl) {
                            sap = client.query(Project.currentProject()
                                                      .getOrganism(), query,
                                    null, isPublic);
                        } else {
                            sap = smpAndProjList.forProject(projectId);
                        }

                        sampleIds = tablemodel.getSamples(projectId);

                        if (queryRegion != null) {
                            calls = client.retrieveCalls(sampleIds, callString,
                                    queryRegion.chromName(), queryRegion.start(),
                                    queryRegion.end());

                            if ((calls != null) && !calls.isEmpty()) {
                                Map<String, List<String>> input = new HashMap<String, List<String>>();

                                for (Map.Entry<String, double[]> entry : calls.entrySet()) {
                                    double[] val = entry.getValue();

                                    // Each value array holds start/end pairs, truncated to int.
                                    // For chromosome name "chr1", the array {100.0, 250.9} becomes
                                    // "chr1:100-250" in that sample's list.
                                    for (int i = 0; i < val.length; i += 2) {
                                        String strVal = queryRegion.chromName() +
                                            ":" + (int) val[i] + "-" +
                                            (int) val[i + 1];
                                        List<String> strList = input.get(entry.getKey());

                                        if (strList == null) {
                                            strList = new ArrayList<String>();
                                            input.put(entry.getKey(), strList);
                                        }

                                        strList.add(strVal);
                                    }
                                }

                                // Keyed by sample; each inner list carries the classification at
                                // index 0 and an optional note at index 1.
                                Map<String, Map<String, List<String>>> callNotes =
                                    client.retrieveCallNotes(input, callString);
                                sampleClassificationMap = new HashMap<String, String>();
                                sampleNotesMap = new HashMap<String, String>();

                                // Joins each sample's classifications with ", " and adds a note
                                // only when one is present and non-empty. The lists ["Gain","a"]
                                // and ["Loss","b"] give "Gain, Loss" and "a, b".
                                for (Map.Entry<String, Map<String, List<String>>> entry : callNotes.entrySet()) {
                                    Collection<List<String>> classificationAndNotes =
                                        entry.getValue().values();

                                    // A sample whose inner map is empty gets no entry in either
                                    // map.
                                    if ((classificationAndNotes == null) ||
                                            classificationAndNotes.isEmpty()) {
                                        continue;
                                    }

                                    StringBuilder classificationStrBuilder = new StringBuilder();
                                    StringBuilder notesStrBuilder = new StringBuilder();
                                    int count = 0;

                                    for (List<String> list : classificationAndNotes) {
                                        classificationStrBuilder.append(list.get(
                                                0));

                                        if ((list.size() > 1) &&
                                                !"".equals(list.get(1))) {
                                            notesStrBuilder.append(list.get(1));

                                            if (count < (classificationAndNotes.size() -
                                                    1)) {
                                                notesStrBuilder.append(", ");
                                            }
                                        }

                                        if (count < (classificationAndNotes.size() -
                                                1)) {
                                            classificationStrBuilder.append(", ");
                                        }

                                        count++;
                                    }

                                    sampleClassificationMap.put(entry.getKey(),
                                        classificationStrBuilder.toString());
                                    sampleNotesMap.put(entry.getKey(),
                                        notesStrBuilder.toString());
                                }
                            }
                        }
                    } catch (IOException ex) {
                        // Both failures are wrapped as CompletionException, and the dialog is not
                        // built.
                        throw new CompletionException(ex);
                    } catch (UserInputException ex) {
                        throw new CompletionException(ex);
                    }

                    return null;
                }

                @Override
                protected void finishUp(boolean cancelled) {
                    // A Calls tab is added only when calls came back non-empty. Its sorter is
                    // linked to the sample table's sorter so the two views can follow each other.
                    SampleTableView sampleTableView = new SampleTableView(sap,
                            sampleIds,
                            ProjectTableView.this.tablemodel.getProject(rowIndex),
                            nexusDBTagValue);
                    QueriedSampleCallsPanel callsPanel = null;

                    if ((calls != null) && !calls.isEmpty()) {
                        callsPanel = new QueriedSampleCallsPanel(callString,
                                queryRegion, calls, sampleClassificationMap,
                                sampleNotesMap);
                        callsPanel.setFriendSorter(sampleTableView.getSorter());
                    }

                    // Uses model column 1 and the project id: name "Lung" with id "P7" gives "Lung
                    // (P7 ) Samples".
                    String dialogTitle = (String) tablemodel.getValueAt(rowIndex,
                            1) + " (" + tablemodel.getProjectId(rowIndex) +
                        " ) Samples";
                    showDialog(dialogTitle,
                        new BdDialog((Dialog) ProjectTableView.this.getTopLevelAncestor()),
                        sampleTableView, callsPanel);
                }
            };

        worker.start(false);
    }

    /**
     * With a calls panel the dialog gets two tabs; otherwise the sample view fills it directly.
     */
    private void showDialog(String title, BdDialog dialog,
        final SampleTableView stv, final QueriedSampleCallsPanel qp) {
        dialog.setTitle(title);

        if (qp != null) {
            JTabbedPane tabbedPane = new JTabbedPane();
            tabbedPane.addTab("DB Samples", stv);
            tabbedPane.addTab("Calls", qp);
            dialog.getContentPane().add(tabbedPane);
        } else {
            dialog.getContentPane().add(stv);
        }

        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.8, 0.45));
        dialog.setLocation(DialogUtil.getCenteredDialogLocation(dialog));
        dialog.setModal(true);
        // windowClosing fires when the user closes the window, and it saves the sample view's
        // state before the dialog is disposed.
        dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent we) {
                }

                @Override
                public void windowClosing(WindowEvent we) {
                    stv.saveState();
                }
            });
        // Showing the dialog later lets the current event finish before the modal dialog starts to
        // block.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.setVisible(true);
                }
            });
    }

    /**
     * Existing sample dialogs keep the value they were built with.
     */
    void setNexusDBTag(String value) {
        nexusDBTagValue = value;
    }
}
