/*
 * Builds a panel with two one-column file tables, experiment files on the left and control files
 * on the right, each with an Add and a Remove button; outside the solo edition, arrow buttons
 * between them move a contiguous selection up or down. The table models wrap the same lists
 * returned by getExpFileList and getCtrlFileList, so edits show through them directly. Subclasses
 * get notifyReady(true) when an addition leaves both lists non-empty, and the current readiness
 * after every removal. Selecting rows in one table clears the other, and the arrows act on the
 * table selected last.
 */
package legacy.bd.nexcommon.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import legacy.bd.ui.FileUtil;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public abstract class ImaGeneFileLoaderTables extends JPanel {

    /**
     * Backing lists shared with the table models and handed to callers without copying.
     */
    private ArrayList<File> expFileList, ctrlFileList;
    private JButton upButton, downButton;
    /**
     * Table and rows of the latest selection, recorded by switchSelection and read by the arrow
     * buttons.
     */
    private SideTable selTable;
    private int selRows[];
    /**
     * In the solo edition each list holds at most one file and the single-file chooser is used.
     */
    private boolean isSoloEdition;


    public ImaGeneFileLoaderTables(boolean isNSolo) {

        isSoloEdition = isNSolo;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        expFileList = new ArrayList<File>();
        ctrlFileList = new ArrayList<File>();

        Box tableBox = Box.createHorizontalBox();
        tableBox.add(Box.createHorizontalStrut(10));
        // The true flag marks the experiment list, which also rejects files sharing a sample name.
        tableBox.add(createTablePanel("Add Experiment", expFileList, true));

        tableBox.add(Box.createHorizontalStrut(5));

        Box arrowPanel = Box.createVerticalBox();

        upButton = createImageButton("uparrow.jpg");

        upButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveSelectedUp();
            }
        });

        downButton = createImageButton("downarrow.jpg");

        downButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveSelectedDown();
            }
        });

        arrowPanel.add(Box.createVerticalGlue());
        arrowPanel.add(upButton);
        arrowPanel.add(Box.createRigidArea(new Dimension(10, 20)));
        arrowPanel.add(downButton);

        arrowPanel.add(Box.createVerticalGlue());

        // reordering is only offered when several files can be selected
        if (!isSoloEdition) {
            tableBox.add(arrowPanel);
        }

        tableBox.add(Box.createHorizontalStrut(10));

        tableBox.add(createTablePanel("Add Control", ctrlFileList, false));

        tableBox.add(Box.createHorizontalStrut(10));

        add(tableBox);
    }

    public List<File> getExpFileList() {
        return expFileList;
    }

    public List<File> getCtrlFileList() {
        return ctrlFileList;
    }

    protected abstract void notifyReady(boolean isReady);


    private void moveSelectedUp() {
        DataList model = (DataList) selTable.getModel();
        model.moveUp(selRows);
        // The selection shifts with the moved block so the same files stay selected, e.g. rows
        // 2..3 become 1..2.
        selTable.getSelectionModel().setSelectionInterval(selRows[0] - 1, selRows[selRows.length - 1] - 1);
    }

    private void moveSelectedDown() {
        DataList model = (DataList) selTable.getModel();
        model.moveDown(selRows);
        selTable.getSelectionModel().setSelectionInterval(selRows[0] + 1, selRows[selRows.length - 1] + 1);
    }


    private JButton createImageButton(String imgName) {
        Icon icon = new ImageIcon(ResourceLoader.loadImageAbsolute(imgName));
        JButton result = new JButton(icon);
        result.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        // Buttons start disabled; switchSelection enables them once a movable block is selected.
        result.setEnabled(false);
        return result;
    }


    private JPanel createTablePanel(String art, final ArrayList<File> list, final boolean isExp) {
        final DataList model = new DataList(art, list);
        final SideTable table = new SideTable(model);
        JPanel jpanel = new JPanel();
        jpanel.setLayout(new BoxLayout(jpanel, BoxLayout.Y_AXIS));

        Action addFileAction = new AbstractAction(art) {
            public void actionPerformed(ActionEvent e) {
                if (isSoloEdition) {
                    // In the solo edition adding to a non-empty list is refused by throwing
                    // CompletionException with a message.
                    if (isExp && expFileList.size() > 0) {
                        throw new CompletionException("Experiement file has already been selected.");
                    } else if (!isExp && ctrlFileList.size() > 0) {
                        throw new CompletionException("Control file has already been selected.");
                    }
                }
                if (addToList(art, list, isExp)) {
                    // Additions only ever report readiness as true; a false report comes from
                    // removals.
                    if (expFileList.size() > 0 && ctrlFileList.size() > 0) {
                        notifyReady(true);
                    }
                    model.fireTableStructureChanged();
                }
            }
        };

        Action removeAction = new AbstractAction("Remove") {
            public void actionPerformed(ActionEvent e) {
                if (selTable != null) {
                    int[] rows = table.getSelectedRows();
                    if (rows.length > 0) {
                        int delCnt = 0;
                        // each removal shifts the following indices down by one
                        for (int row : rows) {
                            // Rows arrive in ascending order, so for selected rows 1 and 3 this
                            // removes index 1 and then index 2, which held the old row 3.
                            list.remove(row - delCnt++);
                        }
                    }
                    // Readiness is recomputed because removing the last file of either list ends
                    // it.
                    notifyReady(isReady());
                    model.fireTableStructureChanged();
                }

            }
        };


        jpanel.add(UIUtil.createActionPanel(new Action[]{addFileAction, removeAction}, true, 5));
        jpanel.add(new JScrollPane(table));

        table.setHorizontalScrollEnabled(true);

        return jpanel;
    }


    public boolean isReady() {
        return (expFileList.size() > 0 && ctrlFileList.size() > 0);
    }


    private boolean addToList(String art, ArrayList<File> paths, boolean isExp) {
        File[] files = null;

        if (isSoloEdition) {
            // A single chosen file is wrapped in a one-element array so the loop below serves both
            // editions.
            File f = FileUtil.specifyFile(ImaGeneFileLoaderTables.this, true, null, art);
            if (f != null) {
                files = new File[1];
                files[0] = f;
            }
        } else {
            files = FileUtil.specifyFiles(ImaGeneFileLoaderTables.this, true, null, art);
        }

        boolean added = false;

        // Null means the chooser was cancelled; nothing is added.
        if (files == null) {
            return added;
        }

        for (File p : files) {
            // Missing files and duplicates are skipped silently; the result is true when at least
            // one file was appended.
            if (p.exists() && !isFileInList(p, paths, isExp)) {
                paths.add(p);
                added = true;
            }
        }

        return added;
    }


    private boolean isFileInList(File file, ArrayList<File> fileList, boolean isExp) {
        for (File p : fileList) {
            // Files match by full path and, in the experiment list only, by file name after
            // FileUtil.removeSuffixFromFilename, so same-named samples in different folders count
            // as duplicates.
            if (file.getPath().equals(p.getPath()) || (isExp && sampleName(file).equals(sampleName(p)))) {
                return true;
            }
        }
        return false;
    }


    private String sampleName(File path) {
        return FileUtil.removeSuffixFromFilename(path.getName());
    }


    private void switchSelection(SideTable table) {
        // Clearing the other table keeps a selection in one table at a time, which the arrows rely
        // on.
        if (selTable != null && selTable != table) {
            selTable.getSelectionModel().clearSelection();
        }

        selTable = table;
        selRows = selTable.getSelectedRows();

        boolean sequential = true;

        // The block is contiguous only when each index is one more than the previous: [2,3,4]
        // passes, [2,4] does not.
        for (int i = 0; i < selRows.length - 1; i++) {
            if ((selRows[i] + 1) != selRows[i + 1]) {
                sequential = false;
                break;
            }
        }

        // Up is disabled when the block starts at row 0, down when it ends at the last row;
        // selRows is non-empty because the listener only calls this with rows selected.
        upButton.setEnabled(sequential && selRows[0] != 0);
        downButton.setEnabled(sequential && (selRows[selRows.length - 1] != selTable.getRowCount() - 1));
    }


    private class SideTable extends JXTable {

        private SideTable(DataList model) {
            super(model);
            getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        // A selected row of -1 means the selection was cleared, so neither arrow
                        // applies.
                        if (getSelectedRow() == -1) {
                            upButton.setEnabled(false);
                            downButton.setEnabled(false);
                        } else {
                            if (getSelectedRows().length > 0) {
                                switchSelection(SideTable.this);
                            }
                        }

                    }
                }
            });
            // Sorting is off so displayed row order equals list order, which the arrows rearrange.
            setSortable(false);
            addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
        }

        /**
         * Returns the column header, e.g. "Add Experiment Files".
         */
        public String toString() {
            return getModel().getColumnName(0);
        }
    }


    private class DataList extends AbstractTableModel {

        String art;
        ArrayList<File> paths;


        private DataList(String art, ArrayList<File> paths) {
            this.paths = paths;
            this.art = art;
        }

        public int getRowCount() {
            return paths.size();
        }


        public int getColumnCount() {
            return 1;
        }

        public String getColumnName(int col) {
            return art + " Files";
        }


        public Object getValueAt(int rowIndex, int columnIndex) {
            return paths.get(rowIndex).getPath();
        }


        /**
         * The file just above the block is taken out, which shifts the block up one, and
         * reinserted at the block's old last index, right below it: A,B,C,D with rows 1..2 becomes
         * B,C,D and then B,C,A,D.
         */
        private void moveUp(int selRows[]) {
            File before = paths.remove(selRows[0] - 1);
            paths.add(selRows[selRows.length - 1], before);
            fireTableDataChanged();
        }

        /**
         * The file just below the block is taken out and reinserted at the block's first index,
         * pushing the block down one: A,B,C,D with rows 1..2 becomes A,B,C and then A,D,B,C.
         */
        private void moveDown(int selRows[]) {
            File after = paths.remove(selRows[selRows.length - 1] + 1);
            paths.add(selRows[0], after);
            fireTableDataChanged();
        }
    }
}
