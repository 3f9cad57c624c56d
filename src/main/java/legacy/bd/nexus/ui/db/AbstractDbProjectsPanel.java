/*
 * Shows the database projects a user can reach in a table, with a "Query" checkbox per row that
 * marks projects for later queries. Subclasses supply the project list, the saved selection ids,
 * extra toolbar actions and how selections are persisted. Calling setUser or update clears the
 * lists, shows a loading animation and fetches projects on a background worker. The result is then
 * applied on the event thread: the selection flags are rebuilt, groups and size info are loaded,
 * and the table is refreshed. Every model data change calls saveSelections. Clicking a Name cell
 * opens a dialog of that project's samples, and selecting exactly one row shows its factor values
 * in the text area below.
 */
package legacy.bd.nexus.ui.db;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import legacy.bd.client.NexusDBClient;
import legacy.bd.client.ui.SampleTableView;
import legacy.bd.framework.ProgressDone;
import legacy.bd.net.Group;
import legacy.bd.net.User;
import legacy.bd.net.VirtualDisk;
import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBProjectAndInfo;
import legacy.bd.net.cn.DBProjectFactorValue;
import legacy.bd.net.cn.DBProjectInfo;
import legacy.bd.net.cn.DBProjectWithInfoAndFactor;
import legacy.bd.net.cn.protocol.SampleAndProjectListResponse;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.ui.table.ToolTipCellRenderer;
import legacy.bd.util.Comparators;
import legacy.bd.util.CompletionException;
import legacy.bd.util.StringUtil;
import legacy.bd.util.UserInputException;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

public abstract class AbstractDbProjectsPanel extends JPanel {

    /**
     * Shared by all panels and added first to groups on every successful reload, ahead of the
     * user's own memberships.
     */
    private static Group PUBLIC_GROUP = new Group("Public");
    private static final String AMT_USED = "Amount Used: ";
    private static final String VD_USED = ", Virtual Disk Used: ";
    private static final String VD_CAPACITY = ", Virtual Disk Capacity: ";

    protected User user;

    /**
     * Replaced wholesale when a load finishes; the table model reads its rows straight from this
     * list.
     */
    protected List<DBProjectWithInfoAndFactor> projects = new ArrayList<DBProjectWithInfoAndFactor>();
    /**
     * Parallel to projects and indexed by model row, not view row; null until the first load
     * completes, then reallocated with the new length on each load.
     */
    private boolean selection[]; //Tracks which projects the user has chosen for queries
    protected List<Group> groups = new ArrayList<Group>();

    private ProjectsTableModel model;

    protected TableSorter sorter;
    protected JXTable table;
    private JTextArea projectDetailsTextArea;
    private JTextField sizeInfoTextField;
    private Box animeBox;
    private JPanel mainPanel;

    /**
     * includeOwner picks the column layout: true adds an Owner column, while false adds a Size
     * column and the size-info field instead.
     */
    public AbstractDbProjectsPanel(boolean includeOwner) {

        BoxLayout layout = new BoxLayout(this, BoxLayout.Y_AXIS);
        setLayout(layout);

        model = new ProjectsTableModel(includeOwner);

        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                performTableChanged();
            }
        });

        mainPanel = new JPanel();
        BoxLayout panelLayout = new BoxLayout(mainPanel, BoxLayout.Y_AXIS);
        mainPanel.setLayout(panelLayout);

        ArrayList<Action> actions = new ArrayList<Action>();
        actions.addAll(getActions());
        // selectAction is an instance field initializer, so it already exists here; it always
        // becomes the first button, ahead of the subclass actions.
        actions.add(0, selectAction);

        JPanel buttons = UIUtil.createActionPanel(actions.toArray(new Action[0]), false, 4);
        mainPanel.add(buttons);

        // The table views the model through this sorter, so any view row must go through
        // sorter.modelIndex before indexing projects or selection.
        sorter = new TableSorter(model);
        sorter.setColumnComparator(String.class, Comparators.ADAPTIVE_COMPARATOR);

        table = new JXTable(sorter);
        ToolTipCellRenderer ttRnd = new ToolTipCellRenderer();
        ttRnd.setWordCount(10);
        // Columns are looked up by header text, so these strings must match the ProjectsTableModel
        // column names.
        table.getColumnExt("Name").setCellRenderer(ttRnd);
        table.getColumnExt("Description").setCellRenderer(ttRnd);
        table.getColumnExt("Key words").setCellRenderer(ttRnd);
        table.setCellEditor(new DefaultCellEditor(new JCheckBox()));
        table.setColumnControlVisible(true);
        // JXTable's own sorting is off; sorting comes from the TableSorter, which is attached to
        // the header on the next line.
        table.setSortable(false);
        ((TableSorter) table.getModel()).setTableHeader(table.getTableHeader());
        table.setPreferredScrollableViewportSize(new Dimension(2500, 300));
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        int decCol = table.getColumn("Name").getModelIndex();
        // Null background and blue foreground, applied only to the Name column, whose cells open
        // the samples dialog when clicked.
        ColorHighlighter colorHighlighter = new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(decCol), null, Color.BLUE);
        table.setHighlighters(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER),
                colorHighlighter);
        // Any change in row highlighting updates the details area and the enabled state of Select.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                updateFactorValueTable();

            }
        }

        );

        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                showSamples(e);
            }
        });

        //Hide columns not shown by default.
        String invisibleCols[] = {"ID", "Product version", "Product build"};
        TableColumnExt colExt = null;
        for (String col : invisibleCols) {
            colExt = table.getColumnExt(col);
            if (colExt != null) {
                colExt.setVisible(false);
            }
        }

        table.packAll();
        mainPanel.add(new JScrollPane(table));

        //Size info is shown only when the owner column is not included
        if (!includeOwner) {
            sizeInfoTextField = new JTextField();
            sizeInfoTextField.setPreferredSize(new Dimension(100, 27));
            sizeInfoTextField.setMinimumSize(new Dimension(10, 27));
            sizeInfoTextField.setMaximumSize(new Dimension(10000, 27));
            sizeInfoTextField.setEditable(false);
            sizeInfoTextField.setHorizontalAlignment(JTextField.LEFT);
            mainPanel.add(sizeInfoTextField);
        }

        projectDetailsTextArea = new JTextArea();
        projectDetailsTextArea.setEditable(false);
        JScrollPane sp = new JScrollPane(projectDetailsTextArea);
        sp.setPreferredSize(new Dimension(100, 100));
        mainPanel.add(sp);

        add(mainPanel);
        // Built once here and swapped in and out by showAnimation and hideAnimation.
        animeBox = getAnimationPanel();
    }

    /**
     * selected project ids, not names
     *
     * @return the ids of the selected projects, or null if no projects have been loaded
     */
    public List<String> projectsToQuery() {
        //Return null if projects have not been loaded yet
        if (selection == null) {
            return null;
        }

        List<String> result = new ArrayList<String>(selection.length);
        // Gives the same ids as selectedProjectIds; only the not-loaded case differs (null here,
        // an empty list there).
        for (int i = 0; i < projects.size(); i++) {
            if (selection[i]) {
                result.add(projects.get(i).project.id);
            }
        }

        return result;
    }

    /**
     * Returns an immutable empty list before the first load; otherwise it pairs each checked
     * project with its info in model order.
     */
    public List<DBProjectAndInfo> selectedProjects() {

        if (selection == null) {
            return Collections.emptyList();
        }

        List<DBProjectAndInfo> selProjects = new ArrayList<DBProjectAndInfo>();
        for (int i = 0; i < projects.size(); i++) {
            if (selection[i]) {
                selProjects.add(new DBProjectAndInfo(projects.get(i).project, projects.get(i).info));
            }
        }

        return selProjects;
    }

    /**
     * Returns an empty list rather than null when nothing is loaded yet.
     */
    public List<String> selectedProjectIds() {

        if (selection == null) {
            return Collections.emptyList();
        }

        List<String> selProjIds = new ArrayList<String>();
        for (int i = 0; i < projects.size(); i++) {
            if (selection[i]) {
                selProjIds.add(projects.get(i).project.id);
            }
        }

        return selProjIds;
    }
    protected abstract List<Action> getActions();

    /**
     * Runs on every model change, including single checkbox toggles; the default does nothing.
     */
    protected void performTableChanged() {
    }

    /**
     * Gives subclasses a ready-made button that reloads the list for the current user.
     */
    protected Action refreshAction() {
        return new AbstractAction("Refresh") {

            public void actionPerformed(ActionEvent e) {
                update();
            }
        };

    }
    /**
     * Replaces every checkbox with the table's row highlighting. For example, if view rows 0 and 2
     * are highlighted, all flags are cleared and only the projects at sorter.modelIndex(0) and
     * sorter.modelIndex(2) are checked.
     */
    protected Action selectAction = new AbstractAction("Select") {

        public void actionPerformed(ActionEvent e) {
            Arrays.fill(selection, false);
            int[] selRowInds = table.getSelectedRows();
            for (int i = 0; i < selRowInds.length; i++) {
                selection[sorter.modelIndex(selRowInds[i])] = true;
            }

            // This goes through the overridden fireTableDataChanged, so the new selection is also
            // saved.
            model.fireTableDataChanged();

        }
    };

    public void setUser(User currentUser) {
        user = currentUser;
        // Every user change triggers a full reload.
        update();
    }

    protected void update() {
        projects.clear();
        groups.clear();
        // With a null user both lists stay empty and no load starts.
        if (user != null) {
            final NexusDBClient client = NexusDBClient.get(user);
            showAnimation();
            // refreshedProjectList runs off the event thread; its checked exceptions are wrapped
            // in CompletionException.
            new BdSwingxWorker<List<DBProjectWithInfoAndFactor>, Object>() {

                @Override
                protected List<DBProjectWithInfoAndFactor> compute(ProgressDone progress) {
                    try {
                        return refreshedProjectList(client);
                    } catch (IOException ioe) {
                        throw new CompletionException(ioe);
                    } catch (UserInputException uie) {
                        throw new CompletionException(uie);

                    }
                }

                @Override
                protected void finishUp(boolean cancelled) {

                    // The model, selection and text field are touched only on the event thread, so
                    // the result is applied through invokeLater.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {

                            try {
                                //Prepare model
                                projects = bdGet();
                                // The new array is sized to the new list before setSelections
                                // fills it, so the flags line up with the rows.
                                selection = new boolean[projects.size()];
                                setSelections(selection);
                                groups.add(PUBLIC_GROUP);
                                // groups now holds the public group first, followed by the groups
                                // returned by client.memberOf().
                                groups.addAll(client.memberOf());
                                if (sizeInfoTextField != null) {
                                    setSizeInfo();
                                }

                            } catch (IOException ioe) {
                                throw new CompletionException(ioe);
                            } catch (UserInputException uie) {
                                throw new CompletionException(uie);
                            } finally {
                                hideAnimation();
                                model.fireTableDataChanged();
                            }

                        }
                    });

                }
            }.start(false);
        }
    }

    /**
     * Restores checkboxes from the subclass's saved ids by matching column 2, which is ID in both
     * layouts. For saved ids [a, c] and rows a, b, c the flags become true, false, true. A null id
     * list checks every row.
     */
    private void setSelections(boolean[] selections) {

        List<String> selProjIds = getSelectedProjectIds();
        if (selProjIds != null) {
            for (int i = 0; i < model.getRowCount(); i++) {
                selections[i] = selProjIds.contains(model.getValueAt(i, 2).toString());

            }
        } else {
            //set all to selected
            Arrays.fill(selection, true);
        }
    }

    /**
     * Sums info.totalSize over the loaded projects and fetches the user's virtual disk usage and
     * quota. For example, sizes 1000 and 2000 give an "Amount Used" of 3000, abbreviated by
     * StringUtil.
     */
    private void setSizeInfo() {

        long totalSize = 0, usedVD = 0, totalVD = 0;
        for (DBProjectWithInfoAndFactor p : projects) {
            totalSize += p.info.totalSize;
        }
        try {
            VirtualDisk virtualDisk = NexusDBClient.get(user).getVirtualDisk(user.getUserName());
            usedVD = virtualDisk.getUsedSpace();
            totalVD = virtualDisk.getQuota();
        } catch (IOException ioe) {
            throw new CompletionException(ioe);

        } catch (UserInputException uie) {
            throw new CompletionException(uie);
        }
        sizeInfoTextField.setText(AMT_USED + StringUtil.getAbbreviatedLongString(totalSize)
                + VD_USED + StringUtil.getAbbreviatedLongString(usedVD)
                + VD_CAPACITY + StringUtil.getAbbreviatedLongString(totalVD));
    }

    /**
     * Runs on the worker thread and may block on the client.
     */
    protected abstract List<DBProjectWithInfoAndFactor> refreshedProjectList(NexusDBClient client) throws IOException, UserInputException;

    /**
     * Null means no saved choice, in which case every project gets checked.
     */
    protected abstract List<String> getSelectedProjectIds();

    /**
     * Called after every model data change, so it should reflect the current selection array.
     */
    protected abstract void saveSelections();

    /**
     * Select is enabled whenever at least one row is highlighted; details are shown only for
     * exactly one row, and zero or several rows clear the area.
     */
    private void updateFactorValueTable() {
        int selCnt = table.getSelectedRowCount();
        selectAction.setEnabled(selCnt > 0);
        if (selCnt != 1) {
            projectDetailsTextArea.setText(null);
        } else {
            int row = table.getSelectedRow();
            DBProjectFactorValue value = projects.get(sorter.modelIndex(row)).getDBProjectFactorValue();
            projectDetailsTextArea.setText(value.toString());
        }
    }

    private void showSamples(MouseEvent e) {
        int col = table.columnAtPoint(e.getPoint());
        // The view column is converted to a model index, so reordering columns does not change
        // which column responds.
        col = table.getColumnModel().getColumn(col).getModelIndex();
        // Only model column 1, the Name column, opens samples.
        if (col != 1) {
            return;
        }

        int row = table.rowAtPoint(e.getPoint());
        // rowAtPoint returns -1 for clicks below the last row; those clicks are ignored.
        if (row < 0 || row >= table.getRowCount()) {
            return;
        }
        int modelRowIndex = sorter.modelIndex(row);

        DBProject project = model.getDBProjectAt(modelRowIndex);
        // The query is limited to this single project id, and the project's public flag is passed
        // along.
        String query = "projectid=" + project.id;
        NexusDBClient client = NexusDBClient.get(user);

        try {
            boolean isProjPublic = model.isProjectPublic(modelRowIndex);
            SampleAndProjectListResponse sap = client.query(project.organism, query, Collections.singletonList(project.id), isProjPublic);
            SampleTableView view = new SampleTableView(sap, true, project, null);
            // The dialog is titled with the project name and parented to the panel's top-level
            // window, cast to JFrame.
            view.showDialog("Samples for project " + project.properties.get("projectname"), (JFrame) getTopLevelAncestor());

        } catch (RemoteException ex) {
            throw new CompletionException(ex);
        } catch (UserInputException ex) {
            throw new CompletionException(ex);
        }
    }


    /**
     * Returns true when no current project is open, or when this project's organism build or
     * species differs, ignoring case, from the current project's organism.
     */
    private boolean disableSampleDownload(DBProject project) {
        if (Project.currentProject() == null) {
            return true;
        }
        Organism org = Project.currentProject().getOrganism();
        return !project.organism.build().equalsIgnoreCase(org.build())
                || !project.organism.species().equalsIgnoreCase(org.species());
    }

    /**
     * Each column is resolved by its header name, not its position, so the two layouts share only
     * their first three positions.
     */
    private class ProjectsTableModel extends AbstractTableModel {

        private static final String USE_IN_QUERIES = "Query";
        private static final String PROJECT_NAME = "Name";
        private static final String PROJECT_ID = "ID";
        private static final String DESCRIPTION = "Description";
        private static final String KEYWORDS = "Key words";
        private static final String SAMPLE_COUNT = "Samples";
        private static final String BUILD = "Organism";
        private static final String PLATFORM = "Platform";
        private static final String GROUPS = "Groups";
        private static final String OWNER = "Owner";
        private static final String SIZE = "Size";
        private String columns[];

        private ProjectsTableModel(boolean includeOwner) {
            if (includeOwner) {
                columns = new String[]{
                            USE_IN_QUERIES, PROJECT_NAME, PROJECT_ID, DESCRIPTION, KEYWORDS, SAMPLE_COUNT,
                            BUILD, PLATFORM, OWNER, GROUPS, "Product version", "Product build"};
            } else {
                columns = new String[]{
                            USE_IN_QUERIES, PROJECT_NAME, PROJECT_ID, DESCRIPTION, KEYWORDS, SAMPLE_COUNT,
                            BUILD, PLATFORM, GROUPS, "Product version", "Product build", SIZE};
            }
        }

        @Override
        public int getRowCount() {
            return projects.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return columns[columnIndex];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Every call dispatches on the column name; a name matching none of the branches
            // throws IllegalArgumentException.
            DBProjectAndInfo projectAndInfo = projects.get(rowIndex);
            DBProject project = projectAndInfo.project;
            DBProjectInfo info = projectAndInfo.info;
            String kind = columns[columnIndex];
            if (USE_IN_QUERIES.equals(kind)) {
                return selection[rowIndex];
            }
            if (PROJECT_NAME.equals(kind)) {
                return project.properties.get("projectname");
            }
            if (PROJECT_ID.equals(kind)) {
                return project.id;
            }
            if (DESCRIPTION.equals(kind)) {
                return project.properties.get("description");
            }
            if (KEYWORDS.equals(kind)) {
                return project.properties.get("keywords");
            }
            if (SAMPLE_COUNT.equals(kind)) {
                return project.sampleCount;
            }
            if (BUILD.equals(kind)) {
                return project.organism.species() + " " + project.organism.build();
            }

            if (PLATFORM.equals(kind)) {
                return project.properties.get("platforms");
            }
            if (GROUPS.equals(kind)) {
                // Group names are joined with commas; a null list gives an empty cell.
                List<String> groups = info.groups;
                if (groups != null) {
                    return StringUtil.separate(groups, ",");
                }
                return null;
            }
            if (OWNER.equals(kind)) {
                return info.owner;
            }
            if ("Product version".equals(kind)) {
                return project.properties.get("Product version");
            }
            if ("Product build".equals(kind)) {
                return project.properties.get("Product build");
            }
            if (SIZE.equals(kind)) {
                return info.totalSize;

            }
            throw new IllegalArgumentException();
        }

        @Override
        public Class<?> getColumnClass(int ind) {
            String name = columns[ind];
            if (USE_IN_QUERIES.equals(name)) {
                return Boolean.class;
            }
            if (SAMPLE_COUNT.equals(name)) {
                return Integer.class;
            }
            if (SIZE.equals(name)) {
                return Long.class;
            }
            return String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only column 0, the Query checkbox, is editable, so setValueAt only ever receives a
            // Boolean for that column.
            return columnIndex == 0;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // rowIndex is a model row and indexes straight into selection.
            selection[rowIndex] = (Boolean) aValue;
            fireTableDataChanged();

        }

        DBProject getDBProjectAt(int rowIndex) {
            return projects.get(rowIndex).project;
        }

        public boolean isProjectPublic(int rowIndex) {
            return projects.get(rowIndex).info.isPublic();
        }

        /**
         * Every data refresh, whether from Select, a checkbox edit or a reload, first notifies
         * listeners (including performTableChanged) and then persists selections.
         */
        @Override
        public void fireTableDataChanged() {
            super.fireTableDataChanged();
            saveSelections();
        }
    }

    protected int selectedCount() {
        int result = 0;
        // Requires a completed load, since it iterates selection directly.
        for (Boolean s : selection) {
            if (s) {
                result++;
            }
        }
        return result;
    }

    /**
     * The panel swaps its table view for the spinner; hideAnimation reverses this, so the two
     * calls must be paired.
     */
    protected void showAnimation() {
        mainPanel.setVisible(false);
        add(animeBox);
    }

    protected void hideAnimation() {
        remove(animeBox);
        mainPanel.setVisible(true);
    }

    private Box getAnimationPanel() {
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
}
