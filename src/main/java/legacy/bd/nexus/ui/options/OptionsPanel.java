/*
 * Builds the options dialog body: a strip of clickable HTML labels across the top, a bordered
 * content area below, and a Save/Apply/Cancel button row. Which labels appear depends on the solo
 * edition flag, a product check and the license capabilities. The option panes themselves are
 * mostly built up front in initComponents. Clicking a label empties the content area and puts in
 * the pane whose constant matches the label text. Save and Apply both call performSave, which asks
 * every pane to write into its model, then persist OptionsData and close the parent dialog.
 */
package legacy.bd.nexus.ui.options;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.net.User;
import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexcommon.ui.options.EnrichmentSetsSelectionPanel;
import legacy.bd.nexcommon.ui.options.ImageSavingOptionsPane;
import legacy.bd.nexmeth.ui.MethylationOptionsPanel;
import legacy.bd.nexus.NexusAppInfo;
import legacy.bd.nexus.NexusLongRunningOperations;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.cghgsea.EnrichmentOptionsPanel;
import legacy.bd.nexus.ui.cluster.ClusteringOptionsPanel;
import legacy.bd.nexus.ui.comparison.ComparisonSettingsPanel;
import legacy.bd.ui.UIUtil;

public class OptionsPanel extends JPanel {
    /**
     * Label texts double as keys: mouseClicked compares the clicked label's text with these
     * constants, so a label and its branch match only while the strings stay identical, HTML
     * included.
     */
    private static final String AGGREGATE_DEFAULTS = "<html>Aggregate<br>Defaults</html>";
    private static final String TRACK_SELECTION = "<html>Track<br>Selection</html>";
    private static final String FILTER_DATA = "<html>Filter<br>Data</html>";
    private static final String METHYLATION = "<html>Methylation<br>Parameters</html>";
    private static final String ANALYSIS_OPTIONS = "<html>Analysis<br>Options</html>";
    private static final String DATABASE_OPTIONS = "<html>Database <br> Options</html>";
    private static final String FACTOR_OPTIONS = "<html>Factor<br>Options</html>";
    private static final String DISPLAY_OPTIONS = "<html>Display<br>Options</html>";
    private static final String SAMPLE_FOLDER_OPTIONS = "<html>Data<br>Folder</html>";
    private static final String ENRICHMENT_SETS = "<html>Enrichment<br>Sets</html>";

    /**
     * Marks the selected label. The hover and exit handlers test for this exact color so they
     * leave the selected label alone.
     */
    private Color LIGHT_BLUE = new Color(213, 213, 255);
    private List<JLabel> labelList;
    private MyMouseListener mListener;
    private Box labelBox;
    private JPanel mainPanel;
    private Box buttonBox;
    /**
     * Dialog that exit() hides and disposes and that message boxes are shown over.
     */
    private JDialog parent;
    private AggregateDefaultsPane aggregateDefaultsPane;
    /**
     * Built lazily on the first Track Selection click while a project is open, so it stays null
     * otherwise and performSave must guard it.
     */
    private ResultsViewOptionPane trackSelectionPane;
    /**
     * Holds either the methylation panel or the filter pane, chosen by product in initComponents.
     * Both the Filter Data and the Methylation labels show this same pane.
     */
    private AbstractOptionsPanel filterOrMethilOptions;
    private ImageSavingOptionsPane imageSavingOptionsPane;
    private JTabbedPane analysisOptionsTab;
    private ComparisonSettingsPanel comparisonSettingsPanel;
    private ClusteringOptionsPanel clusteringOptions;
    /**
     * Null when the product check in initComponents is true, because no Enrichment tab is made
     * then.
     */
    private EnrichmentOptionsPanel enrichmentOptionsPanel;
    private ExternalDataOptionsPane externalDataOptionsPane;
    private DisplayOptionsPane displayOptionsPane;
    /**
     * Created only when the database capability is present, which is also the only case its label
     * exists.
     */
    private DatabaseOptionsPane dataBasePane;
    private FactorOptionsPane factorOptionsPane;
    private boolean isSoloEdition;
    private SampleFolderOptionsPane sampleFolderOptionsPane;
    private EnrichmentSetsSelectionPanel enrichmentSetsSelectionPanel;
    /**
     * Set only by apply(). The Save button path does not touch it, so isUpdated reports whether
     * the last Apply wrote changes.
     */
    private boolean updated;

    /**
     * applyable decides whether the Apply button is offered. parent must be non-null for exit() to
     * work.
     */
    public OptionsPanel(JDialog parent, boolean isSoloEdition, boolean applyable) {
        this.parent = parent;
        this.isSoloEdition = isSoloEdition;
        labelList = new ArrayList<JLabel>();
        initComponents(applyable);
    }

    public boolean isUpdated() {
        return updated;
    }

    private void initComponents(boolean applyable) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mListener = new MyMouseListener();
        labelBox = Box.createHorizontalBox();
        labelBox.setBorder(BorderFactory.createLineBorder(Color.black));

        // Labels are added left to right in call order, so this block fixes the strip's order. For
        // example, a non-solo discovery edition with database support shows Track Selection,
        // Enrichment Sets, Aggregate Defaults, Filter Data or Methylation, Analysis Options,
        // Display Options and Database Options.
        createLabel(TRACK_SELECTION);

        if (isSoloEdition) {
            createLabel(FACTOR_OPTIONS);
            createLabel(SAMPLE_FOLDER_OPTIONS);
            createLabel(FILTER_DATA);
        } else {
            createLabel(ENRICHMENT_SETS);
            createLabel(AGGREGATE_DEFAULTS);
            if (NexusAppInfo.isProduct("NM")) {
                createLabel(METHYLATION);
            } else {
                createLabel(FILTER_DATA);
            }
            if (CapabilityManager.isDiscoveryEdition()) {
                createLabel(ANALYSIS_OPTIONS);
            }
        }
        createLabel(DISPLAY_OPTIONS);
        if (CapabilityManager.isDB()) {
            createLabel(DATABASE_OPTIONS);
        }

        // Trailing glue keeps the labels packed to the left when the dialog is wider than the
        // strip.
        labelBox.add(Box.createHorizontalGlue());
        add(labelBox);
        add(Box.createRigidArea(new Dimension(1, 10)));
        // Add Second Box
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        // Empty placeholder so the bordered area has content before any label is clicked. The
        // first click removes it.
        mainPanel.add(new JPanel());
        add(mainPanel);

        // Every pane below is created here even when its label is hidden in this edition, so
        // performSave still calls updateModel on all of them. The factor pane in a non-solo
        // edition is one example.
        aggregateDefaultsPane = new AggregateDefaultsPane(
                OptionsData.getInstance().getAggregateDefaults());
        if (AppInfo.isProduct("NM")) {
            filterOrMethilOptions = new MethylationOptionsPanel();
            filterOrMethilOptions.populate();
        } else {
            filterOrMethilOptions = new FilterOptionsPane();
            filterOrMethilOptions.populate();
        }

        imageSavingOptionsPane = new ImageSavingOptionsPane(OptionsData.getInstance()
                .getImageSavingOptions());
        analysisOptionsTab = new JTabbedPane();
        comparisonSettingsPanel = new ComparisonSettingsPanel();
        analysisOptionsTab.addTab("Comparison Settings", comparisonSettingsPanel);

        clusteringOptions = new ClusteringOptionsPanel();
        analysisOptionsTab.addTab("Clustering Settings", clusteringOptions);

        if (!AppInfo.isProduct("NM")) {
            enrichmentOptionsPanel = new EnrichmentOptionsPanel();
            analysisOptionsTab.addTab("Enrichment Options", enrichmentOptionsPanel);
        }
        externalDataOptionsPane = new ExternalDataOptionsPane();
        analysisOptionsTab.addTab("External Data Options", externalDataOptionsPane);

        displayOptionsPane = new DisplayOptionsPane(DisplayOptions.getInstance());

        if ( CapabilityManager.isDB() ) {
            dataBasePane = new DatabaseOptionsPane(OptionsData.getInstance().getDatabaseOptions(),
                    isSoloEdition);
        }

        factorOptionsPane = new FactorOptionsPane();
        sampleFolderOptionsPane = new SampleFolderOptionsPane();
        enrichmentSetsSelectionPanel = new EnrichmentSetsSelectionPanel(OptionsData.getInstance()
                .getSelectedExternalGeneSets());

        add(Box.createRigidArea(new Dimension(1, 10)));
        // Add JButtons
        buttonBox = Box.createHorizontalBox();
        Action[] actions = {new AbstractAction("Save") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Writes only if some pane reports a change. When none does, nothing is saved and
                // the dialog stays open.
                if (performSave()) {
                    OptionsData.getInstance().save();
                    exit();
                }
            }

        }, new AbstractAction("Apply") {
            @Override
            public void actionPerformed(ActionEvent e) {
                apply();
            }
        }, new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        }};
        // Without Apply, only Save (index 0) and Cancel (index 2) are kept, in that order.
        if (!applyable) {
            actions = new Action[] {actions[0], actions[2]};
        }
        buttonBox.add(UIUtil.createActionPanel(actions, true, 5));
        add(buttonBox);

    }


    /**
     * Every label shares the one mouse listener and is registered in labelList, so a click can
     * reset all highlights.
     */
    private void createLabel(String name) {
        JLabel lbl = new JLabel(name);
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        labelList.add(lbl);
        lbl.setOpaque(true);
        lbl.setBackground(Color.white);
        lbl.addMouseListener(mListener);
        labelBox.add(lbl);
    }

    /**
     * Closes the dialog without touching the models. Cancel relies on this, so unsaved edits in
     * the panes are dropped.
     */
    private void exit() {
        parent.setVisible(false);
        parent.dispose();
    }

    /**
     * Applies changes to the models noting if any updates were made.
     */
    private void apply() {

        // With no project open, nothing is written and the dialog stays open.
        if (Project.currentProject() == null) {
            JOptionPane.showMessageDialog(parent, "A project must be opened to apply changes.");
        } else {
            // Unlike Save, the result is kept in updated. The dialog closes and the analysis
            // reruns only when some pane changed, and the rerun is skipped in the solo edition.
            updated = performSave();
            if (updated) {
                OptionsData.getInstance().save();
                if (!isSoloEdition) {
                    NexusLongRunningOperations.performAnalysis();
                }
                exit();
            }
        }
    }

    /**
     * update our models. The | is used instead of || to ensure that all models are updated.
     */
    private boolean performSave() {
        // The result is true when any pane reports a change, and absent optional panes add false
        // through their null checks. A built track selection pane always returns true, so once
        // that tab has been opened, every later save counts as a change.
        return aggregateDefaultsPane.updateModel()
                | (trackSelectionPane != null && trackSelectionPane.updateModel())
                | filterOrMethilOptions.updateModel() | imageSavingOptionsPane.updateModel()
                | comparisonSettingsPanel.updateModel() | clusteringOptions.updateModel()
                | (enrichmentOptionsPanel != null && enrichmentOptionsPanel.updateModel())
                | externalDataOptionsPane.updateModel() | displayOptionsPane.updateModel()
                | (dataBasePane != null && dataBasePane.updateModel())
                | factorOptionsPane.updateModel() | sampleFolderOptionsPane.updateModel()
                | enrichmentSetsSelectionPanel.updateModel();


    }

    /**
     * Handles clicks and hover for the tab labels. It calls the outer panel's setCursor and works
     * on its mainPanel directly.
     */
    private class MyMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            JLabel srcLbl = (JLabel) e.getSource();

            // Clearing every label first leaves only the clicked one highlighted when this handler
            // ends.
            for (JLabel lbl : labelList) {
                lbl.setBackground(Color.white);
            }

            Color c = srcLbl.getBackground();
            if (c.equals(LIGHT_BLUE)) {
                srcLbl.setBackground(Color.white);
            } else {
                srcLbl.setBackground(LIGHT_BLUE);
            }

            System.out.println("name: " + srcLbl.getText() + " color: " + srcLbl.getBackground());

            // update the main panel now
            String name = srcLbl.getText();
            // The content area is emptied before each switch, so at most one pane shows. A label
            // text that matches no branch leaves the area empty.
            mainPanel.removeAll();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            if (AGGREGATE_DEFAULTS.equals(name)) {
                mainPanel.add(aggregateDefaultsPane);
            } else if (TRACK_SELECTION.equals(name)) {
                // The pane needs the current project's organism, so without a project a centered
                // notice is shown instead.
                if (Project.currentProject() == null) {
                    Box b = Box.createHorizontalBox();
                    b.add(Box.createHorizontalGlue());
                    b.add(new JLabel("A project must be open to modify track selections."));
                    b.add(Box.createHorizontalGlue());
                    mainPanel.add(Box.createVerticalGlue());
                    mainPanel.add(b);
                    mainPanel.add(Box.createVerticalGlue());
                } else {
                    // Created once and reused, which keeps edits across tab switches. Only the
                    // scroll pane around it is new on each click.
                    if (trackSelectionPane == null) {
                        trackSelectionPane =
                                new ResultsViewOptionPane(Project.currentProject().getOrganism(),
                                        OptionsData.getInstance().getResultsViewOptions());
                    }
                    mainPanel.add(new JScrollPane(trackSelectionPane));
                }
            } else if (ENRICHMENT_SETS.equals(name)) {
                mainPanel.add(enrichmentSetsSelectionPanel);
            } else if (FILTER_DATA.equals(name) || METHYLATION.equals(name)) {
                mainPanel.add(new JScrollPane(filterOrMethilOptions));
            } else if (ANALYSIS_OPTIONS.equals(name)) {
                mainPanel.add(analysisOptionsTab);
            } else if (DATABASE_OPTIONS.equals(name)) {
                showDatabasePanel();
            } else if (FACTOR_OPTIONS.equals(name)) {
                mainPanel.add(factorOptionsPane);
            } else if (SAMPLE_FOLDER_OPTIONS.equals(name)) {
                mainPanel.add(sampleFolderOptionsPane);
            } else if (DISPLAY_OPTIONS.equals(name)) {
                mainPanel.add(displayOptionsPane);
            }
            // validate and repaint are needed after changing the children of a visible container,
            // so the new pane is laid out and drawn.
            mainPanel.validate();
            mainPanel.repaint();

        }

        @Override
        public void mouseEntered(MouseEvent e) {
            // The hand cursor is set on the whole options panel while the pointer is over a label,
            // and reset on exit.
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            JLabel srcLbl = (JLabel) e.getSource();
            // The light gray hover applies only to unselected labels, so the selected one keeps
            // its highlight.
            if (!LIGHT_BLUE.equals(srcLbl.getBackground())) {
                srcLbl.setBackground(Color.lightGray);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            setCursor(Cursor.getDefaultCursor());
            JLabel srcLbl = (JLabel) e.getSource();
            if (!LIGHT_BLUE.equals(srcLbl.getBackground())) {
                srcLbl.setBackground(Color.white);
            }
        }


        /**
         * Centered loading animation shown while the database pane loads in the background.
         */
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

        private void showDatabasePanel() {
            // The solo edition loads through a client for the logged-in user, off the event
            // thread. With no user, nothing is added and the area stays empty. Other editions
            // initialize with no client on the event thread.
            if (isSoloEdition) {
                User user = ClientUserInstance.getUser();

                if (user != null) {
                    final NexusDBClient client = NexusDBClient.get(user);

                    final Box animationPanel = getAnimationPanel();
                    SwingWorker worker = new SwingWorker() {
                        @Override
                        protected Object doInBackground() throws Exception {
                            // Runs off the event thread. Any exception thrown here is rethrown by
                            // get() in done().
                            dataBasePane.initialize(client);
                            return null;
                        }

                        @Override
                        protected void done() {
                            // done() runs on the event thread. If another tab was clicked
                            // meanwhile, removeAll has already cleared the area, so dataBasePane
                            // is not added back here.
                            boolean loaded = true;
                            try {
                                get();
                            } catch (Exception ex) {
                                loaded = false;
                                JOptionPane.showMessageDialog(parent,
                                        "Unable to load database options: " + ex.getMessage());
                            }
                            // If another label was clicked during loading, the animation is no
                            // longer in mainPanel and the area belongs to that pane, so it is left
                            // untouched.
                            if (animationPanel.getParent() != mainPanel) {
                                return;
                            }
                            mainPanel.remove(animationPanel);
                            if (loaded) {
                                mainPanel.add(dataBasePane);
                            }
                            mainPanel.validate();
                            mainPanel.repaint();
                        }

                    };
                    // The animation is added before execute so done() can find it as a child of
                    // mainPanel. Every click on this label starts a new worker and a new
                    // initialize call.
                    mainPanel.add(animationPanel);
                    worker.execute();
                }
            } else {
                dataBasePane.initialize(null);
                mainPanel.add(dataBasePane);
            }
        }
    }
}
