/*
 * Shows the project's arrays in a table and lets the user load array descriptor files, add or
 * delete factor columns, paste text into editable columns, and start, review or reset array
 * processing. Loaded descriptors pass through addDescriptors into currentProject. The table model
 * is then pointed at the project's new array list and its structure refreshed. A TableSorter sits
 * between the JXTable and tableModel, so view row and column indexes are mapped to model indexes
 * before the model is read or written. A listener on tableModel keeps the enabled actions, the
 * array count label and the visibility of optional columns in step after every model change, and
 * the project's processed state decides which of Process, Review and Reset are enabled.
 */
package legacy.bd.nexpr.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.io.DataDescriptorLoader;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.ExpArrayType;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.NexusExpPane;
import legacy.bd.nexpr.model.ExpArrayTableModel;
import legacy.bd.nexpr.settings.ExpProcessingTypes;
import legacy.bd.nexpr.ui.loader.ArrayProcessingWorker;
import legacy.bd.nexpr.ui.loader.ExpFileLoaderDialog;
import legacy.bd.nexpr.ui.options.ProcessedArraySettingDialog;
import legacy.bd.ui.BdColumnControl;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.Comparators;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * This panel provides an interface for specifying arrays and grouping them by
 * user selected factors.
 *
 */
public class ArrayDataSetPanel extends JPanel {

    /**
     * Source of the arrays and of the processed flag; every action reads or changes this project.
     */
    private NexprProject currentProject;
    private Action deleteAction;
    private Action processAction;
    private Action reviewAction;
    private Action resetAction;
    private Action addFactorAction;
    private Action deleteFactorAction;
    private JXTable table;
    /**
     * Wraps tableModel and is the model the JXTable actually shows; view indexes go through it to
     * reach model rows.
     */
    private TableSorter sorter;
    private ExpArrayTableModel tableModel;
    private JLabel arrayCountLabel;
    private final static String ARRAY_COUNT_STR = "Number of arrays: ";
    /**
     * Applied only when CapabilityManager.isIGOnly() returns true, both in the confirmation prompt
     * and in the cut-off inside addDescriptors.
     */
    private static final int MAX_ARRAY_COUNT = 24;

    /**
     * currentProject must be non-null, since initComponents immediately reads its arrays and
     * processed state.
     */
    public ArrayDataSetPanel(NexprProject currentProject) {
        this.currentProject = currentProject;
        initComponents();
    }

    /**
     * The model listener registered below reads arrayCountLabel, which is assigned near the end of
     * this method, so it relies on no model event firing before then.
     */
    private void initComponents() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        Action loadAction = new AbstractAction("Load Descriptor") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                loadDataDescriptors();
            }
        };

        Action loadFilesAction = new AbstractAction("Load Files") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The prompt appears only when the project already holds arrays and the first one
                // is processed.
                if (loadConfirmed()) {
                    ExpFileLoaderDialog ldrDialog = new ExpFileLoaderDialog(ArrayDataSetPanel.this, currentProject);
                    ldrDialog.showDialog(true);
                    // The loader dialog is disposed as soon as showDialog returns.
                    ldrDialog.dispose();
                }
            }
        };
        processAction = new AbstractAction("Process") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                performAnalysis();
            }
        };
        reviewAction = new AbstractAction("Review") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                showSettings();
            }
        };
        deleteAction = new AbstractAction("Delete") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                performDelete();
            }
        };
        resetAction = new AbstractAction("Reset") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                performReset();
            }
        };
        addFactorAction = new AbstractAction("Add Factor") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String factorName = UIClient.getInstance().inputDialog("Please enter factor name", "");
                if (factorName == null || "".equals(factorName.trim())) {
                    return;     // cancelled or blank name
                }
                addFactor(factorName);
            }
        };
        deleteFactorAction = new AbstractAction("Delete") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The ColumnIndex value is a model column index that the column header menu sets on
                // this shared action. deleteFactor resolves it to a name through the sorter.
                int columnIndex = (Integer) this.getValue("ColumnIndex");
                deleteFactor(sorter.getColumnName(columnIndex));
            }
        };

        // Seven actions go into the button panel; deleteFactorAction is not among them and is
        // attached to factor column headers by updateFactorActions instead.
        add(UIUtil.createActionPanel(new Action[]{loadAction, loadFilesAction, processAction, reviewAction, resetAction, deleteAction, addFactorAction},
                false, 4));

        // create table with a sorter over the array model
        tableModel = new ExpArrayTableModel(currentProject.getArrays());
        sorter = new TableSorter(tableModel);
        // String columns are ordered with Comparators.ADAPTIVE_COMPARATOR instead of the sorter's
        // default ordering.
        sorter.setColumnComparator(String.class, Comparators.ADAPTIVE_COMPARATOR);
        table = new JXTable(sorter);
        // Only file-list drops are accepted. Each dropped file goes straight to
        // importDataDescriptors, without the processed-array prompt and the resetAllArrays call
        // that loadDataDescriptors applies, so dropped arrays are added to the existing ones.
        table.setDropTarget(new DropTarget() {

            @Override
            public void drop(DropTargetDropEvent dtde) {
                try {
                    Transferable t = dtde.getTransferable();
                    if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                        List<File> fileList = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                        // The drop is reported complete before any file is imported, so a failing
                        // import does not change the drop result.
                        dtde.getDropTargetContext().dropComplete(true);
                        for (File f : fileList) {
                            System.out.println("Loading array descriptor file: " + f.getName());
                            importDataDescriptors(f);
                        }
                    } else {
                        dtde.rejectDrop();
                    }


                } catch (UnsupportedFlavorException ex) {
                    dtde.rejectDrop();
                } catch (IOException ex) {
                    dtde.rejectDrop();
                }
            }
        });
        // users can not click on a header to sort the table as of now
        table.setSortable(false);
        ((TableSorter) table.getModel()).setTableHeader(table.getTableHeader());
        tableModel.addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                updateActionStates();
                arrayCountLabel.setText(ARRAY_COUNT_STR + tableModel.getRowCount());
                setColumnVisibility();
            }
        });
        // add highlighter
        table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
        // add selection listner
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events are skipped so the delete state is set once, from the final
                // selection.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                // Delete is enabled exactly when at least one row is selected.
                deleteAction.setEnabled(table.getSelectedRowCount() > 0);
            }
        });
        add(new JScrollPane(table));
        // Only support pasting of data
        table.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // Only Ctrl+V is handled; other keys fall through to the table's default handling.
                if (KeyEvent.VK_V == e.getKeyCode() && e.isControlDown()) {
                    pasteColumnData();
                }
            }
        });
        BdColumnControl colCnt = new BdColumnControl(table) {

            @Override
            protected List<CheckedAction> userStateActions() {
                // The column control menu gets one extra checkbox that switches the table between
                // row-only and column selection.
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
        };
        table.setColumnControlVisible(true);
        table.setColumnControl(colCnt);

        Box hbox = Box.createHorizontalBox();
        arrayCountLabel = new JLabel(ARRAY_COUNT_STR + tableModel.getRowCount());
        hbox.add(arrayCountLabel);
        hbox.add(Box.createHorizontalGlue());
        add(hbox);

        updateActionStates();
        // Nothing is selected yet, so Delete starts disabled regardless of the project state.
        deleteAction.setEnabled(false);
        updateFactorActions();
    }

    /**
     * enable or disable actjion based upon if data is procesed or not
     */
    private void updateActionStates() {
        // For example, when processed is true Review and Reset are enabled and Process is
        // disabled; when false, the reverse holds.
        boolean processed = currentProject.isProcessed();
        reviewAction.setEnabled(processed);
        resetAction.setEnabled(processed);
        processAction.setEnabled(!processed);
        // A factor can only be added when at least one array exists, since addFactor writes it
        // onto each array.
        addFactorAction.setEnabled(tableModel.getRowCount() > 0);
    }

    private void setColumnVisibility() {
        // Each column name is paired with a fixed model column index, and that index is the one
        // scanned for values.
        setColumnVisibility("Channel 2 Sample", 4);
        setColumnVisibility("Array Type", 2);
    }

    /**
     * Set visibility of table columns with name
     */
    private void setColumnVisibility(String columnName, int columnIndex) {
        TableColumnExt tc = table.getColumnExt(columnName);
        // A missing column or an index outside the model's columns leaves visibility unchanged.
        if (tc == null || columnIndex < 0 || columnIndex >= tableModel.getColumnCount()) {
            return;
        }
        // set it invisible if cells all have nulls in it
        boolean visible = false;
        // For example, if the three rows hold null, null and "X" in column 4, the scan stops at
        // the third row and the column is shown; an empty table hides it.
        for (int r = 0; r < tableModel.getRowCount(); r++) {
            if (tableModel.getValueAt(r, columnIndex) != null) {
                visible = true;
                break;
            }
        }
        tc.setVisible(visible);
    }

    /**
     * Asks for confirmation before loading new arrays when the current arrays
     * are already processed.
     */
    private boolean loadConfirmed() {
        List<ExpArray> arrays = currentProject.getArrays();
        // Only the first array's processed flag is checked.
        if (arrays.size() > 0 && arrays.get(0).isProcessed()) {
            int choice = UIClient.getInstance().displayChoice("Loading of new arrays to the project will reset processed arrays.\n"
                    + "Do you want to continue?", "Warning", new String[]{"Yes", "No"});
            // Only an explicit No cancels; any other returned choice lets the load go ahead.
            if (choice == JOptionPane.NO_OPTION) {
                return false;
            }
        }
        return true;
    }

    private void loadDataDescriptors() {
        if (!loadConfirmed()) {
            return;
        }
        File file = FileUtil.specifyFile(SwingxUIClient.getFrame());
        if (file == null) {
            return;
        }
        FileUtil.setCurrentDir(file.getParentFile());
        // Existing arrays are reset only after a file was actually chosen, so cancelling the
        // chooser keeps them as they are.
        currentProject.resetAllArrays();
        importDataDescriptors(file);
    }

    private boolean confirmArrayCountLimitation(int total) {
        // For example, 20 existing arrays plus 10 descriptors gives 30, which is above 24 and
        // triggers the prompt; with a Yes, addDescriptors still stops adding at the limit.
        if (CapabilityManager.isIGOnly() && total > MAX_ARRAY_COUNT) {
            int retval = UIClient.getInstance().displayChoice("This edition of Nexus Expression loads a maximum of "
                    + MAX_ARRAY_COUNT + " arrays.\n"
                    + "Do you want to continue?", "Warning",
                    new String[]{"Yes", "No"});
            if (retval == JOptionPane.NO_OPTION) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throws CompletionException when the array type is missing or empty, when ExpArrayType
     * reports it as not actual, or when the lookup throws DataCheckException, whose message is
     * then extended with the descriptor name.
     */
    private void validateDescriptor(DataDescriptor desc) {
        String arrayType = ExpArray.arrayType(desc);
        if (arrayType == null || "".equals(arrayType)) {
            throw new CompletionException("No Array Type specified for array " + desc.name);
        }

        // arrayType must be a known value
        try {
            if (!ExpArrayType.getArrayType(arrayType).isActual()) {
                throw new CompletionException("Array Type " + arrayType + " specified for array " + desc.name + " does not exist.");
            }
        } catch (DataCheckException dche) {
            throw new CompletionException(dche.getMessage() + "\n in descriptor " + desc.name);
        }
    }

    public void importDataDescriptors(File file) {
        try {
            DataDescriptorLoader loader = new DataDescriptorLoader(new ExpProcessingTypes());
            // Each file is loaded with the same "Array" descriptor kind. The sample data model is
            // saved after the descriptors are added, even when one fails validation, and an
            // IOException while reading the file skips that save.
            List<DataDescriptor> descList = loader.loadDataDescriptors(file, "Array", false);
            try {
                addDescriptors(descList);
            } finally {
                currentProject.getSampleDataModel().save();
            }
        } catch (IOException ex) {
            // Read errors are shown to the user instead of being thrown on to the caller.
            UIClient.getInstance().displayErrorMessage("Error reading Expression Array configuration file.\n" + ex.getMessage());
        }
    }

    /**
     * New names are validated and added. Descriptors equal to an existing array's are skipped
     * without a prompt, and differing ones with an existing name go through the Replace prompt.
     * The confirmation uses the total count, while the loop cut-off uses only new arrays.
     */
    public void addDescriptors(List<DataDescriptor> descList) {
        // Holds the user's Replace answer as its option index, so a "to All" answer can be reused
        // for later conflicts; null means ask again.
        Integer choice = null;
        int currentArrayCount = currentProject.getArrays().size();
        if (!confirmArrayCountLimitation(currentArrayCount + descList.size())) {
            return;
        }
        int count = 0;
        try {
            for (DataDescriptor desc : descList) {
                // For example, with 20 existing arrays the loop breaks after the fourth new array,
                // since 20 + 4 reaches 24; replacements do not raise count.
                if (CapabilityManager.isIGOnly() && currentArrayCount + count >= MAX_ARRAY_COUNT) {
                    break;      // exceeds 24 array limit
                }


                ExpArray array = currentProject.getArray(desc.name);
                if (array == null) {
                    // Validation can throw CompletionException, which stops the loop part way. Arrays
                    // added before it stay in the project, and the table refresh below still runs.
                    validateDescriptor(desc);
                    currentProject.addArray(desc);
                    ++count;
                    continue;
                } else if (array.descriptor().equals(desc)) {
                    continue;
                }

                // put up a warning message
                if (choice == null) {
                    String[] options = new String[]{"Yes", "No", "Yes to All", "No to All"};
                    choice = UIClient.getInstance().displayChoice("Array " + desc.name + " already exists.  Replace?", "Replace?", options);
                }
                // "Yes" or "Yes to All"
                if (choice == JOptionPane.YES_OPTION || choice == 2) {
                    validateDescriptor(desc);
                    currentProject.deleteArrays(new ExpArray[]{array});
                    currentProject.addArray(desc);
                }
                // Yes (0) and No (1) answer only this conflict, so the next one prompts again,
                // while "Yes to All" (2) and "No to All" (3) stay in choice. For example, after
                // "No to All" every later existing name is skipped without a prompt.
                if (choice == JOptionPane.YES_OPTION || choice == JOptionPane.NO_OPTION) {
                    choice = null;
                }
            }
        } finally {
            // Runs even when validation throws, so the table always shows the arrays actually
            // added before the failure.
            tableModel.setExpArrays(currentProject.getArrays());
            tableModel.updateFactorNames();
            tableModel.fireTableStructureChanged();
            updateFactorActions();
        }
    }

    /**
     * Deletes the arrays in the selected rows, then resets every remaining array and removes the
     * sample tabs, whether or not a confirmation was asked. The prompt only appears when the first
     * array is processed.
     */
    public void performDelete() {
        if (currentProject.getArrays().size() > 0 && currentProject.getArrays().get(0).isProcessed()) {
            int choice = UIClient.getInstance().displayChoice("Deleting arrays causes remaining arrays and all comparisons to be reset.\n"
                    + "Are you sure you want to delete selected arrays?", "Confirm",
                    new String[]{"Yes", "No"});
            if (choice == JOptionPane.NO_OPTION) {
                return;
            }
        }
        // Selected view rows are turned into model indexes first, because the sorter may order
        // rows differently from the model.
        currentProject.deleteArrays(tableModel.getArrays(getSelectedModelIndexes()));
        currentProject.resetAllArrays();
        NexusExpPane.currentInstance().removeSampleTabs();
        tableModel.fireTableDataChanged();
    }

    /**
     * For example, selected view rows 0 and 2 become sorter.modelIndex(0) and
     * sorter.modelIndex(2), in selection order.
     */
    private int[] getSelectedModelIndexes() {
        int[] selectedRows = table.getSelectedRows();
        int[] modelIndexes = new int[selectedRows.length];
        int i = 0;
        for (int row : selectedRows) {
            modelIndexes[i++] = sorter.modelIndex(row);
        }
        return modelIndexes;
    }

    private void performAnalysis() {
        ExpArray[] arrays = tableModel.getExpArrays();

        // The correction setting is read through NexprProject.currentProject() rather than the
        // currentProject field.
        if (!NexprProject.currentProject().settings().arrayAnalysis().performCorrection() && containsTechnicalReplicates(arrays)) {
            UIClient.getInstance().displayMessage("Processing settings must be set to perform correction\nwhen Technical Replicates are present.");
            return;
        }

        // After processing, a finished run switches to the samples view and refreshes the actions,
        // and a cancelled run resets all arrays; process refreshes the table as progress batches
        // arrive.
        ArrayProcessingWorker worker = new ArrayProcessingWorker(currentProject) {

            @Override
            public void finishUp(boolean wasCancelled) {
                if (!wasCancelled) {
                    // switch to Samples if Arrays processed successfully
                    NexusExpPane.currentInstance().showSamples();
                    updateActionStates();
                } else {
                    currentProject.resetAllArrays();
                }
            }

            public void process(List<ExpArray> arrays) {
                tableModel.fireTableDataChanged();
            }
        };

        worker.processArrays(Arrays.asList(arrays));
    }

    /**
     * checks to see if the any of its sample names are on more then one array
     */
    private boolean containsTechnicalReplicates(ExpArray[] arrays) {

        HashSet<String> sampleNames = new HashSet<String>();
        ArrayList<String> sampleNameList = new ArrayList();
        for (ExpArray array : arrays) {
            sampleNameList.add(array.ch1SampleName());
            if (array.hasChannel2()) {
                sampleNameList.add(array.ch2SampleName());
            }

            for (String sampleName : sampleNameList) {
                if (sampleNames.contains(sampleName)) {
                    return true;
                }
                sampleNames.add(sampleName);
            }

            sampleNameList.clear();
        }
        return false;
    }

    private void performReset() {
        // Unlike delete, reset always asks for confirmation.
        boolean agree = UIClient.getInstance().displayYesNoChoice("Confirm", "Are you sure you want to reset all arrays?");
        if (!agree) {
            return;
        }
        currentProject.resetAllArrays();
        NexusExpPane.currentInstance().removeSampleTabs();
        tableModel.fireTableDataChanged();
    }

    public ExpArrayTableModel getExpArrayTableModel() {
        return tableModel;
    }

    private void showSettings() {
        // Settings are read from the first table row's array folder under arraysDir, so at least
        // one row must exist; Review is only enabled once the project is processed.
        String arrayName = (String) tableModel.getValueAt(0, ExpArrayTableModel.ARRAY_COL_IND);
        File settingsFile = new File(currentProject.arraysDir() + File.separator + arrayName + File.separator + "settings.xml");
        File arrayAnalysisFile = new File(currentProject.arraysDir() + File.separator + arrayName + File.separator + "analysisSettings.txt");

        ProcessedArraySettingDialog dialog = new ProcessedArraySettingDialog(SwingxUIClient.getFrame(), settingsFile, arrayAnalysisFile);
        dialog.setVisible(true);
    }

    /**
     * Adds new factor to current factors and updates table view so that the
     * factor column is created.
     */
    private void addFactor(String factorName) {
        String arrayName = "";
        try {
            for (ExpArray array : tableModel.getExpArrays()) {
                arrayName = array.name();
                // A new factor starts as an empty string on every array that lacks it. If a save
                // fails, the arrays before it are already written, and the finally block still
                // refreshes the columns.
                if (!array.factors().containsKey(factorName)) {
                    array.factors().put(factorName, "");
                }
                array.saveDescriptor();
            }
        } catch (IOException ioe) {
            // A save failure is rethrown as CompletionException naming the array being saved when
            // it failed.
            throw new CompletionException(ioe, "Error saving descriptor file of array " + arrayName);
        } finally {
            tableModel.updateFactorNames();
            tableModel.fireTableStructureChanged();
            updateFactorActions();
        }
    }

    /**
     * Removes the named factor from every array and saves each descriptor in turn; arrays saved
     * before a failure keep the removal.
     */
    private void deleteFactor(String factorName) {
        String arrayName = "";
        try {
            for (ExpArray array : tableModel.getExpArrays()) {
                arrayName = array.name();
                array.factors().remove(factorName);
                array.saveDescriptor();
            }
        } catch (IOException ioe) {
            throw new CompletionException(ioe, "Error saving descriptor file of array " + arrayName);
        } finally {
            tableModel.updateFactorNames();
            tableModel.fireTableStructureChanged();
            updateFactorActions();
        }
    }

    /**
     * Add delete action to all columns representing factors Need to update
     * whenever factor length changes.
     */
    private void updateFactorActions() {
        int factorCount = tableModel.getFactorNames().length;
        List<Action> actions = new ArrayList<Action>();
        actions.add(deleteFactorAction);
        // factor columns are the last columns of the table
        for (int i = sorter.getColumnCount() - factorCount; i < sorter.getColumnCount(); i++) {
            sorter.addColumnActions(i, actions, null);
        }
        // update visibility
        setColumnVisibility();
    }

    /**
     * Pastes clipboard text into the selected cells of one column, one line per selected row in
     * selection order. For example, three lines with three selected rows go to those rows, while
     * three lines with two selected rows are refused with a message that gives both counts.
     */
    private void pasteColumnData() {
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable transferable = cb.getContents(null);
        if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            throw new CompletionException("Clipboard contents are not text and cannot be pasted in the table.");
        }
        try {

            // Batch mode is ended in the finally block, so it is closed on every exit path after
            // this point, including the thrown errors.
            tableModel.startBatchSetValue();
            // The selected view column is mapped to its model index before the model is touched.
            TableColumnExt tc = table.getColumnExt(table.getSelectedColumn());
            int modelIndex = tc.getModelIndex();
            // Editability is tested on model row 0 only and is taken to hold for the whole column.
            if (!tableModel.isCellEditable(0, modelIndex)) {
                throw new CompletionException("Clipboard data can only be pasted into a factor columns\n"
                        + "or editable sample name columns");
            }

            // get data from the clipboard
            String str = (String) transferable.getTransferData(DataFlavor.stringFlavor);
            BufferedReader reader = new BufferedReader(new StringReader(str));
            String line = null;
            ArrayList<String> lines = new ArrayList<String>();
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            // Count of rows do not match
            int[] selRows = table.getSelectedRows();
            if (lines.size() != selRows.length) {
                throw new CompletionException("Clipboard data does not match the number of cells selected.\n"
                        + "Clipboard contains " + lines.size() + " value(s) while number of cells selected is " + selRows.length + ".");
            }

            int i = 0;
            for (int row : selRows) {
                // Each view row is mapped through the sorter so the value reaches the matching
                // model row.
                tableModel.setValueAt(lines.get(i++), sorter.modelIndex(row), modelIndex);
            }
            tableModel.fireTableDataChanged();
        } catch (UnsupportedFlavorException ex) {
            throw new CompletionException(ex, "Clipboard contents could not be pasted in the table.");
        } catch (IOException ex) {
            throw new CompletionException(ex, "Clipboard contents could not be pasted in the table.");
        } finally {
            tableModel.endBatchSetValue();
        }
    }
}
