/*
 * Shows a table of comparisons with Add, Delete, View and Details buttons, and leaves storing,
 * viewing and supplying the current samples to subclasses. Add runs a two-page wizard on the
 * selected samples and passes the resulting comparisons to saveComparisons. Delete asks for
 * confirmation, maps the selected view rows to model rows and passes those comparisons to
 * deleteComparisons. Details splits the samples using the one selected comparison and shows both
 * halves in a modal dialog. After each save or delete the shared table model is told its data
 * changed, and a selection listener enables Delete and Details only when they can act.
 */
package legacy.bd.nexcommon.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.bd.nexcommon.Factored;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.ui.comparison.CDWizardResult;
import legacy.bd.nexcommon.ui.comparison.ComparisonDesignWizardPanelOne;
import legacy.bd.nexcommon.ui.comparison.ComparisonDesignWizardPanelTwo;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.Pair;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;

public abstract class AbstractComparisonPanel<T extends Factored> extends JPanel {
    //UI
    protected JXTable table;
    /**
     * The three button fields are assigned inside createTools, which runs from the constructor; an
     * override that leaves any of them null makes initComponents throw NullPointerException when
     * it disables them.
     */
    protected JButton viewButton; 
    protected JButton deleteButton;
    protected JButton detailsButton;

    //model
    protected ComparisonRowTableModel comparisonTableModel;

    //data members
    private TableSorter sorter;

    //constants
    public static final String COMPARISONS = "Comparisons";
    /**
     * finish reads the wizard data under these keys, so the wizard pages must store the chosen
     * factors and comparisons under these exact strings or the result receives null lists.
     */
    public static final String SELECTED_FACTORS = "Selected Factors";
    public static final String COMBINED_FACTOR_VALUES = "Combined factor values";
    

    /**
     * createTools is called during construction, before any subclass field initializers have run,
     * so an override cannot rely on its own fields.
     */
    public AbstractComparisonPanel(ComparisonRowTableModel comparisonTableModel) {
        this.comparisonTableModel = comparisonTableModel;
        initComponents();
    }

    private void initComponents() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        //create and add buttons panel
        JPanel buttonPanel = UIUtil.createButtonPanel(createTools("View").toArray(new JButton[0]), false, 5);
        add(buttonPanel);

        //initialize and add table to this panel
        sorter = new TableSorter(comparisonTableModel);
        table = new JXTable(sorter);
        table.getTableHeader().setBackground(Color.white);
        // JXTable's own sorting is turned off and the header is given to the TableSorter, so view
        // row order can differ from model order; every row lookup in this class goes through
        // sorter.modelIndex.
        table.setSortable(false);
        ((TableSorter) table.getModel()).setTableHeader(table.getTableHeader());
        table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e){
                // Intermediate events during a drag are skipped, so the buttons update once for
                // each finished selection change.
                if (e.getValueIsAdjusting())
                    return;

                //enable buttons if selection can be performed on the button
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                // Details needs exactly one row: with rows 2 and 5 selected, min 2 differs from
                // max 5, so Details is disabled while Delete stays enabled; an empty selection
                // gives min -1 and disables both.
                detailsButton.setEnabled(lsm.getMinSelectionIndex() >= 0 && (lsm.getMinSelectionIndex() == lsm.getMaxSelectionIndex()));
                deleteButton.setEnabled(lsm.getMinSelectionIndex() >= 0);
            }
        });
        add(new JScrollPane(table));

        //disable buttons just in case no selections are made
        deleteButton.setEnabled(false);
        detailsButton.setEnabled(false);
        viewButton.setEnabled(false);
    }

    
    /**
     * Intended for subclasses to overwrite.
     * @return the toolset to use for this panel
     */
    protected ArrayList<JButton> createTools(String viewText){
        ArrayList<JButton> buttons = new ArrayList<JButton>();

        /* Add */
        buttons.add(new JButton(new AbstractAction("Add") {
            public void actionPerformed(ActionEvent evt) {
                addComparisons();
            }
        }));

        /* Delete */
        deleteButton = new JButton(new AbstractAction("Delete") {
            public void actionPerformed(ActionEvent evt) {
                deleteComparisons();
            }
        });
        buttons.add(deleteButton);

        /* View */
        viewButton = new JButton(new AbstractAction(viewText) {
            public void actionPerformed(ActionEvent evt) {
                viewComparisons();
            }
        });
        buttons.add(viewButton);

        /* Details */
        detailsButton = new JButton(new AbstractAction("Details") {
            public void actionPerformed(ActionEvent evt) {
                performDrillDown();
            }
        });
        buttons.add(detailsButton);

        return buttons;
    }

    private void addComparisons(){
        List<T> samples = getSelectedSamples();

        //create and setup wizard
        WizardPage firstPage = new ComparisonDesignWizardPanelOne<>("step1", "Select Factors", samples);
        WizardPage secondPage = new ComparisonDesignWizardPanelTwo("step2", "Select Comparison Baseline");
        Wizard wizard = WizardPage.createWizard(new WizardPage[]{firstPage, secondPage}, new CustomResultProducer());

        //place the wizard relative to the center of the frame
        Point p = DialogUtil.getCenter(SwingxUIClient.getFrame());
        Dimension screenDim = DialogUtil.getScreenSize(0.35, 0.5);
        Rectangle rect = new Rectangle(p.x - screenDim.width, p.y - screenDim.height, screenDim.width, screenDim.height);
        // showWizard blocks until the wizard closes; a null result ends here with nothing saved,
        // and any other result is the one built by CustomResultProducer.finish.
        CDWizardResult wizardResult = (CDWizardResult) WizardDisplayer.showWizard(wizard, rect);
        if (wizardResult == null)
            return;

        /* Save comparisons */
        List<Comparison> comparisonList = wizardResult.getComparisons();
        // Saving and refreshing happen only for a non-empty list, so a wizard that finishes with
        // no comparisons changes nothing.
        if (comparisonList != null && !comparisonList.isEmpty()){
            //save/persist the comparisons
            saveComparisons(comparisonList);
            comparisonTableModel.fireTableDataChanged();
        }
    }

    private void deleteComparisons(){
        // Index 0 is the Yes choice; any other value cancels the delete.
        int retval = UIClient.getInstance().displayChoice("Are you sure you want to delete selected comparisons?", "Confirm", new String[]{"Yes", "No"});
        if (retval != 0)
            return;

        //get selected comparisons
        int[] selectedRows = getSelectedModelIndexes();
        // All comparisons are looked up before deleteComparisons runs, because the model indexes
        // refer to the rows as they are before anything is removed.
        List<Comparison> selectedComparisons = new ArrayList<Comparison>();
        for (int i=0;i<selectedRows.length;i++)
            selectedComparisons.add(comparisonTableModel.getComparisonAt(selectedRows[i]));
        
        //delete the comparisons
        deleteComparisons(selectedComparisons);

        //re-paint the model
        comparisonTableModel.fireTableDataChanged();
    }

    /**
     * Subclasses persist or drop comparisons here; this class calls fireTableDataChanged right
     * after, so the model must already reflect the change when these methods return.
     */
    protected abstract void saveComparisons(List<Comparison> comparisons);

    protected abstract void deleteComparisons(List<Comparison> comparisons);

    protected abstract void viewComparisons();

    private void performDrillDown(){
        // Details is enabled only for a single selected row, so getSelectedRow gives that row in
        // view order, and it is mapped to the model before the lookup.
        int modelRowIndex = sorter.modelIndex(table.getSelectedRow());
        Comparison comparison = comparisonTableModel.getComparisonAt(modelRowIndex);
        List<T> samples = getSelectedSamples();

        // createSamplesPair splits the currently selected samples for this comparison; first fills
        // the left list and second the right.
        Pair<List<T>, List<T>> siftedSamples = comparison.createSamplesPair(samples);

        ComparisonSampleDialog dialog = new ComparisonSampleDialog<>(SwingxUIClient.getFrame(),
                "Samples for " + comparison.getName(), siftedSamples.first, siftedSamples.second);
        // The dialog is modal, so setVisible blocks until the user closes it, and dispose then
        // releases it.
        dialog.setVisible(true);
        dialog.dispose();
    }

    protected List<T> getSampleForDrillDown(int comparisonIndex){
        return getSelectedSamples();
    }

    /**
     * Intended for subclasses to overwrite
     *
     * @return the list of currently selected samples. Usually in the full view
     */
    protected abstract List<T> getSelectedSamples();

    /**
     * Custom wizard producer
     */
    private class CustomResultProducer implements WizardPage.WizardResultProducer {
        /**
         * Builds the wizard result from the shared wizard data map; a key the pages never stored
         * is passed on as null.
         */
        public Object finish(Map wizardData) throws WizardException {
            return new CDWizardResult((List)wizardData.get(SELECTED_FACTORS),
                    (List)wizardData.get(COMPARISONS));
        }

        /**
         * Returning true allows the user to cancel on every page.
         */
        public boolean cancel(Map settings) {
            return true;
        }
    }

    /**
     * @return an array of model indexes for the selected rows
     */
    protected int[] getSelectedModelIndexes(){
        // Example: with the table sorted so that view rows 0 and 3 hold model rows 4 and 1, the
        // result is [4, 1], kept in view order.
        int[] selectedRows = table.getSelectedRows();
        int[] modelIndexes = new int[selectedRows.length];
        int i=0;
        for (int row : selectedRows)
            modelIndexes[i++] = sorter.modelIndex(row);
        return modelIndexes;
    }
}
