/*
 * Builds the modal "Add Sample Data" dialog, with a combo box of processing type names on top, a
 * loader panel in the center and Done/Cancel buttons with a status bar at the bottom. Choosing a
 * type asks LoadDataUIFactory for a fresh panel, and that panel's readiness callbacks enable Done;
 * the type is also saved in the shared UI state. Done runs the panel's beforePerformDone through a
 * BdSwingxWorker while the close button is blocked. performDone then collects the panel's
 * descriptors, disposes the dialog and passes any descriptors to
 * NexusLongRunningOperations.addSamples.
 */
package legacy.bd.nexus.ui.loader;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.NexusLongRunningOperations;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.settings.DNAProcessingTypes;
import legacy.bd.ui.BdStatusBar;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.ProgressAdapter;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

public class LoadDataDialog extends JDialog {

    private JComboBox processingTypesCbx;
    private DNAProcessingTypes processingTypes;
    private JPanel mainPanel;
    private Project project;
    private Action okAction;
    private BdStatusBar statusBar;
    /**
     * Replaced on every type selection, so the Done action and performDone always work on the
     * panel for the current type.
     */
    private AbstractFileLoaderPanel fileLoaderPanel;

    public LoadDataDialog() {
        super(SwingxUIClient.getFrame(), "Add Sample Data");
        initComponents();
    }

    private void initComponents() {
        project = NexusCore.current().project();
        processingTypes = ProgramSpecificBehaviors.current().createProcessingTypes();

        String[] ptNames;
        // In IG-only mode ImaGene is the only choice. Otherwise every name of the program's
        // processing types is offered except the three ASCAT entries. The restore step below reads
        // ptNames[0], so the list must not be empty.
        if (CapabilityManager.isIGOnly()) {
            ptNames = new String[]{"ImaGene"};
        } else {
            // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
            // remove on it would throw UnsupportedOperationException.
            List<String> ptNamesList = new ArrayList<String>(
                    Arrays.asList(processingTypes.getProcessingTypeNames()));
            // ASCAT processing types are not offered here
            ptNamesList.remove("Affymetrix CEL ASCAT");
            ptNamesList.remove("Affymetrix MIP ASCAT");
            ptNamesList.remove("Illumina ASCAT");
            ptNames = ptNamesList.toArray(new String[0]);
        }

        processingTypesCbx = new JComboBox<String>(ptNames);

        // The listener uses mainPanel and okAction, which are created further down, so no
        // selection may happen before addActions has run.
        processingTypesCbx.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // A selection change fires a DESELECTED event for the old item as well as a
                // SELECTED event for the new one; only the SELECTED event rebuilds the panel, so
                // the rebuild happens once.
                if (ItemEvent.SELECTED != e.getStateChange()) {
                    return;
                }

                String selectedType = processingTypesCbx.getSelectedItem().toString();

                // The old loader panel is removed first so the center holds one panel only. The
                // new panel gets okAction so that its notifyReady can switch Done on and off.
                mainPanel.removeAll();
                fileLoaderPanel = LoadDataUIFactory.getPanel(LoadDataDialog.this, selectedType,
                        project, okAction);
                mainPanel.add(fileLoaderPanel, "span, growx");
                // Saving the type here lets the next dialog preselect it.
                NexusCore.current().getUIState().setDataType(selectedType);

                // validate and repaint are queued for a later turn of the event dispatch thread,
                // after the panel swap has finished.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        mainPanel.validate();
                        mainPanel.repaint();
                    }
                });
            }
        });

        JPanel northPanel = new JPanel();
        northPanel.setLayout(new MigLayout("", "[right]5[grow, fill]", ""));
        northPanel.add(new JLabel("Type"));
        northPanel.add(processingTypesCbx, "span, growx, wrap");
        northPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        getContentPane().add(northPanel, BorderLayout.NORTH);

        mainPanel = new JPanel();
        mainPanel.setLayout(new MigLayout("fill"));

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // Must come before the initial selection below, because the listener hands okAction to the
        // panel it builds.
        addActions();


        // restore the last used data type, otherwise select the first one
        String dataType = NexusCore.current().getUIState().getDataType();
        if (dataType == null || "".equals(dataType.trim())) {
            // The combo selects index 0 when it is built, so selecting the first name again would
            // fire no event. Clearing the selection first forces a SELECTED event, so the first
            // panel is always built. For example, a stored type of "" goes to index -1 and then to
            // ptNames[0], and the listener builds that type's panel.
            processingTypesCbx.setSelectedIndex(-1);
            processingTypesCbx.setSelectedItem(ptNames[0]);
        } else if (dataType.equalsIgnoreCase(ptNames[0])) {
            processingTypesCbx.setSelectedIndex(-1);
            processingTypesCbx.setSelectedItem(ptNames[0]);

        } else {
            processingTypesCbx.setSelectedItem(dataType);
        }
    }

    private void addActions() {

        // Starts disabled (see below) and is enabled only through the loader panel's notifyReady.
        okAction = new AbstractAction("Done") {

            @Override
            public void actionPerformed(ActionEvent evt) {
                BdSwingxWorker<Boolean, Object> worker = new BdSwingxWorker<Boolean, Object>(LoadDataDialog.this, false) {

                    @Override
                    protected Boolean compute(ProgressDone progress) {
                        // Progress from beforePerformDone is shown in the dialog's status bar
                        // through a ProgressAdapter; the result is always TRUE.
                        fileLoaderPanel.beforePerformDone(new ProgressAdapter(statusBar, true, false));
                        return Boolean.TRUE;
                    }

                    @Override
                    protected void finishUp(boolean cancelled) {
                        // performDone runs on the event dispatch thread after the worker ends. The
                        // window's close button is allowed to dispose the dialog again before that
                        // happens.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                LoadDataDialog.this.
                                        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                                performDone(fileLoaderPanel.shouldAnalyze());
                            }
                        });
                    }

                    @Override
                    protected void failed() {
                        // On failure only the close button is restored; the dialog stays open and
                        // performDone is not called.
                        LoadDataDialog.this.
                                setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                    }
                };

                // Blocks the window's close button while beforePerformDone runs, so the dialog and
                // its panel are not disposed in the middle of the work.
                LoadDataDialog.this.
                        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

                worker.start(false);
            }
        };

        Action cancelAction = new AbstractAction("Cancel") {

            @Override
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        };

        okAction.setEnabled(false);

        JPanel bottomPanel = new JPanel(new MigLayout("fill", "[grow, fill]", "[]5[]"));
        bottomPanel.add(
                UIUtil.createActionPanel(new Action[] {okAction, cancelAction}, true, 10),
                "span, wrap");

        statusBar = new BdStatusBar();
        bottomPanel.add(statusBar, "span, wrap");
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * The dialog is disposed in both branches. Samples are added only when the panel returned at
     * least one descriptor, and that happens after dispose.
     */
    private void performDone(boolean analyze) {
        List<DataDescriptor> descriptors = fileLoaderPanel.getDataDescriptors();
        if (!descriptors.isEmpty()) {
            dispose();
            NexusLongRunningOperations.addSamples(descriptors, analyze);
        } else {
            dispose();
        }
    }

    public static void showDialog() {
        LoadDataDialog dialog = new LoadDataDialog();

        dialog.setSize(
                DialogUtil.getHeightRelativeScreenSize(0.6f, 0.6f));
        dialog.setLocation(
                DialogUtil.getCenteredLocation(SwingxUIClient.getFrame(), dialog));
        // Because the dialog is modal, setVisible blocks the caller until the dialog is disposed.
        dialog.setModal(true);
        dialog.setVisible(true);
    }
}
