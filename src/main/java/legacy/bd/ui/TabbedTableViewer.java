package legacy.bd.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import legacy.bd.framework.AppInfo;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.ui.table.TabDelimitedTableWriter;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.CompletionException;

import org.jdesktop.swingx.JXDialog;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * A class that encapsulates a list of table views to be presented in a
 * UI setting.  The tables are dispalyed as tabs in a <code>JTabbedPane</code>.
 */
public class TabbedTableViewer {
    // list of jxtables
    protected ArrayList<JXTable> tables = new ArrayList<JXTable>();

    // names of tabs
    protected ArrayList<String> tabTitles = new ArrayList<String>();

    // view names
    protected ArrayList<String> names = new ArrayList<String>();

    // dialog or frame containing tabbed table view
    protected JXDialog dialog;
    protected JFrame frame;

    // tab pane
    protected JTabbedPane pane;

    // title for dialog or frame
    protected String title;

    // vertical scroll bar width
    protected int vertBarWidth;

    // whether to include tab header name in export
    protected boolean useTabHeaderInExport;
    
    // whether to show the number of rows in the title
    protected boolean showRowCount = true;
    

    /**
     * Creates a new TableViewer with the specified window title.  Views
     * are added afterwards.
     *
     * @param windowTitle the title suitable for the table list window
     */
    public TabbedTableViewer(String windowTitle) {
        title = windowTitle;
    }

    /**
     * Returns the jxtable at the specified tab index.
     *
     * @return the contents of the table in the tabbed pane
     */
    public JXTable tableAt(int index) {
        return tables.get(index);
    }

    /**
     * Returns the title of the tab at the specified index, without the
     * row count if one is shown.
     *
     * @return the title of the tab
     */
    public String tabTitleAt(int index) {
        // Titles are stored as "name(count)" when row counts are shown, so the text before the
        // first '(' is the bare name; a name that itself contains '(' is cut at that character.
        if (showRowCount) {
            String tabTitle = tabTitles.get(index);
            int ind = tabTitle.indexOf('(');
            // With no '(' present the whole title is kept, so an index of -1 never reaches
            // substring.
            tabTitle = tabTitle.substring(0,ind != -1 ? ind : tabTitle.length());
            return tabTitle;
        } else {
            return tabTitles.get(index);
        }
    }

    /**
     * Returns the name of the view at the specified tab index
     *
     * @param index the tab index
     * @return the name of the view contained at the specified tab
     */
    public String getNameAt(int index) {
        return names.get(index);
    }

    /**
     * Returns the index of the currently selected tab.
     *
     * @return the currently selected tab index
     */
    public int currentTabIndex() {
        return pane.getSelectedIndex();
    }

    /**
     * Brings up a JXDialog containing the tabbed table view.  Can be
     * called after the object is created and at least one view has been
     * initialized.
     *
     * @param modal indicates whether to show dialog as modal
     */
    public void showDialog(boolean modal) {
        // Throws NullPointerException unless buildDialog has been called first, since that is the
        // only place the dialog field is assigned.
        dialog.setModal(modal);
        dialog.setVisible(true);
    }


    /**
     * Returns a JXDialog, not shown.  The dialog is sized with a width
     * fraction of 0.8 relative to the screen.  Modality is left undefined.
     *
     * @param frame the owner whos location (if any) will determine the
     *        dialogs display location
     * @return dialog containing the tabbed table view
     */
    public Dialog buildDialog(Window frame) {
        // Height is fixed at 0.7 of the screen inside the two-argument overload; only the width
        // fraction varies.
        return buildDialog(frame,0.8);
    }


    /**
     * Returns a JXDialog, not shown.  The dialog is sized with the given
     * width fraction relative to the screen.  Modality is left undefined.
     *
     * @param wnd the owner whos location (if any) will determine the
     *        dialogs display location
     * @param width the fraction of the display
     * @return dialog containing the tabbed table view
     */
    public Dialog buildDialog(Window wnd, double width) {
         // create tab pane
        pane = new JTabbedPane();
        // The tables, tabTitles and names lists are kept index-aligned, so tab i always shows
        // table i under title i.
        for (int i=0; i<tables.size(); i++) {
             pane.add(tabTitles.get(i),createView(tables.get(i)));
        }// for each table
 
        // create dialog
        if (wnd instanceof Frame) { 
             // The button panel is overridden so the dialog gets the same Export and Close buttons
             // that showFrame adds to its frame.
             dialog = new JXDialog((Frame)wnd,pane) {
                 protected JComponent createButtonPanel() {
                         return
                          UIUtil.createActionPanel(getActions(),true,15);
                  }
             };
        } else if (wnd instanceof Dialog)  {
              // Owners that are neither a Frame nor a Dialog leave the dialog field unassigned,
              // and the setTitle call below then throws NullPointerException.
              dialog = new JXDialog((Dialog)wnd,pane) {
                 protected JComponent createButtonPanel() {
                         return
                          UIUtil.createActionPanel(getActions(),true,15);
                  }
             };
        }
        dialog.setTitle(title);
        dialog.setSize(DialogUtil.getHeightRelativeScreenSize(width,0.7));
        dialog.setLocation(DialogUtil.getCenteredLocation(wnd,dialog));
        // Column rescaling needs the final window width, so it has to run after setSize.
        rescaleTableColumns(dialog.getSize().width);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        return dialog;
    }


    /**
     * Creates and shows a JFrame containing the tabbed table view.
     *
     * @param size the dimensions to show the frame with
     * @return frame containing the tabbed table view
     */
    public JFrame showFrame(Dimension size) {
        // create tab pane
        pane = new JTabbedPane();
        // Each call builds a new pane and replaces the previous one; the export action reads its
        // selected index from whichever pane was built last.
        for (int i=0; i<tables.size(); i++) {
            pane.add(tabTitles.get(i),createView(tables.get(i)));
        }// for each table

        // create frame
        frame = new JFrame();
        frame.setIconImage(ResourceLoader.loadImageAbsolute(AppInfo.smallIconUrl()));
        frame.setLayout(new BorderLayout());
        frame.add(pane);
        frame.add(UIUtil.createActionPanel(getActions(),true,15),
                  BorderLayout.SOUTH);
        frame.setTitle(title);
        frame.setSize(size);
        // The location is computed after setSize because centering depends on the frame's size.
        frame.setLocation(DialogUtil.getCenteredDialogLocation(frame));
        rescaleTableColumns(frame.getSize().width);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
        return frame;
    }


    /**
     * Returns the tabbed pane being displayed.
     *
     * @return the tabbed pane being displayed
     */
    public JTabbedPane getTabbedPane() {
        // The pane is built lazily only once; tables added after this call do not appear until
        // removeAll clears it.
        if (pane == null) {
            pane = new JTabbedPane();
            for (int i=0; i<tables.size(); i++) {
                pane.add(tabTitles.get(i),createView(tables.get(i)));
            }
        }// if not yet shown return now popuated pane
        return pane;
    }

    // create a table view for tab pane
    private JComponent createView(JXTable table) {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        JScrollPane jsp = new JScrollPane(table);
        // This holds the bar width of the most recently created view; all scroll panes share one
        // preferred width, so the last value is used for every table.
        vertBarWidth = jsp.getVerticalScrollBar().getPreferredSize().width;
        p.add(jsp,c);
        // The label starts with the current view row count and follows every model change through
        // the listener, unlike the tab title, which keeps the count taken when the table was
        // added.
        final JLabel rowsLabel = new JLabel(rowsString(table.getRowCount()));
        table.getModel().addTableModelListener(
        new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                rowsLabel.setText(rowsString(table.getRowCount()));
            }
        });
        c = new GridBagConstraints();
        c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(3,3,3,3);
        p.add(rowsLabel,c);
        return p;
    }
    private static String rowsString(int count) {
        if (count==1) {
            // Singular form only for exactly one; zero is shown as "0 Rows".
            return "1 Row";
        } else {
            return count + " Rows";
        }
    }

    /**
     * Adds a new table view to the list of views and assigns title 'name'
     *
     * @param name the name for the new view
     * @param view the table model containing the view
     *
     * @return the index of the next tab position in the pane
     */
    protected int addTable(String name, TableModel view) {
        JXTable table = getJXTable(view);
        tables.add(table);
        // The count here comes from the unsorted model at add time and is not refreshed
        // afterwards; tabTitleAt strips it again.
        tabTitles.add(name+(showRowCount? "("+view.getRowCount()+")" : ""));
        names.add(name);
        // Returns the index of the tab just added, not the next free position.
        return tables.size()-1;
    }


    /**
     * Adds a new table view to the list of views and assigns title 'name'
     *
     * @param name the name for the new view
     * @param view the table model containing the view
     * @param sortColumnName the name of column header to sort on after construction
     *
     * @return the index of the next tab position in the pane
     */
    protected int addTable(String name, TableModel view, String sortColumnName) {
        int index = addTable(name,view);

        // set target column sort
        JXTable table = tables.get(index);
        TableColumnExt tc = table.getColumnExt(sortColumnName);
        if (tc != null) {
            // The cast holds because getJXTable always wraps the model in a TableSorter.
            TableSorter sorter = (TableSorter)table.getModel();
            // Sorting status 1 is passed to the TableSorter for the column's model index; a column
            // name that is not found leaves the table unsorted.
            sorter.setSortingStatus(tc.getModelIndex(),1);
            sorter.fireTableDataChanged();
        }

        return index;
    }


    /**
     * Returns a JXTable for the given table model.
     *
     * @param view the table model for the view
     * @return the JXTable to be used in the table pane
     */
    private JXTable getJXTable (TableModel view) {
        TableSorter sorter = new TableSorter(view);
        JXTable table = new JXTable(sorter) ;
        // Built-in JXTable sorting is turned off so that only the TableSorter, which listens on
        // the header, orders rows and the two never conflict.
        table.setSortable(false);
        sorter.setTableHeader(table.getTableHeader());
        table.setPreferredScrollableViewportSize(new Dimension(300,300));
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setColumnControlVisible(true);
        table.packAll();

        // set stripe highlighter
        table.addHighlighter(
             HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
        return table;
    }

    /**
     * Returns the actions for the dialog
     *
     * @return the export and close button actions
     */
    protected Action[] getActions() {
        // Order sets button order: Export first, Close second.
        return new Action[] {exportAction,closeAction};
    }

    /**
     * Rescales the table columns to take advantage of the specified
     * minimum width.
     *
     * @param minimumWidth the minimum width to scale visible tables
     */
    protected void rescaleTableColumns(int minimumWidth) {
        // account for scroll bar, can only rescale in unrestricted resize mode
        minimumWidth -= 2*vertBarWidth;
        TableColumnExt tc;
        for (JXTable table : tables) {
            // Only tables with auto-resize off are widened; in the other modes JTable sizes the
            // columns itself.
            if (table.getAutoResizeMode() != JTable.AUTO_RESIZE_OFF) continue;
            int visibleColCount = table.getColumnCount(false);
            int tolColwidth = table.getColumnModel().getTotalColumnWidth();
            // if no resizing needed then next table
            if (tolColwidth >= minimumWidth) continue;
            for (int i = 0; i < table.getColumnCount(); i++) {
                tc = table.getColumnExt(i);
                if (tc.isVisible()) {
                    // Each visible column gets an equal share, for example 970 px across 5 columns
                    // gives 194 px each; hidden columns keep their width.
                    tc.setPreferredWidth(minimumWidth/visibleColCount);
                }
            }
        }
    }


    /**
     * Removes all of the table views as well as table titles from
     * the table viewer.  Should be followed by repopulate and show
     * calls in building a new tabbed pane.
     */
    protected void removeAll() {
        tables.clear();
        tabTitles.clear();
        names.clear();
        if (pane != null) {
            pane.removeAll();
        }
    }



    // return dialog or frame.
    private Window getComponent() {
        // The dialog wins when both exist, so export and close act on the dialog.
        return dialog != null ? dialog : frame;
    }



    // exports the table of the selected tab as a tab delimited text file
    private javax.swing.Action exportAction =
        new AbstractAction("Export TXT")  {
        public void actionPerformed(ActionEvent ae) {
            String expKey = "export.dir";
            // The selected tab index selects an entry from the index-aligned lists; with no tab
            // selected it is -1 and get throws.
            JXTable table = tables.get(pane.getSelectedIndex());
            // The raw title, which may still carry the "(count)" suffix, is used in the export
            // header.
            String tabTitle = tabTitles.get(pane.getSelectedIndex());
            File file = FileUtil.checkSaveFile(getComponent(),
                 BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE,expKey),
                 ".txt",
                 FileUtil.TEXT_FILE_FILTER, null);
            if (file != null) {
                try {
                    TabDelimitedTableWriter tdr = new TabDelimitedTableWriter();
                    // Long cells are written as right-aligned 12-wide integers.
                    tdr.addFormatter(Long.class,"%12d");
                    String header =
                        useTabHeaderInExport ? title+"\t"+tabTitle : title;
                    tdr.setHeader(header);
                    tdr.write(file,table);
                    // The chosen directory is remembered only after a successful write.
                    BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE,expKey,
                                          file.getParent());
                } catch (IOException ex) {
                    // The checked IOException is wrapped unchecked, since actionPerformed cannot
                    // declare it.
                    throw new CompletionException(ex);
                }
            }
        }
    };



    private Action closeAction =
        new AbstractAction("Close")  {
        public void actionPerformed(ActionEvent ae) {
            // Hiding before disposing lets the window disappear before its resources are released.
            getComponent().setVisible(false);
            getComponent().dispose();
        }
    };

}
