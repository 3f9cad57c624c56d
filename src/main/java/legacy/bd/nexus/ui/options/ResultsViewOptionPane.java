/*
 * Lets the user choose which tracks the results view shows for one organism: a genes file, the
 * gene, exon and miRNA layers, an optional CNV track, probe types per group and custom bed tracks.
 * The constructor reads the organism's probe groups and custom tracks and builds the widgets, then
 * populate copies the stored ResultsViewOptionData into them. That order is required because
 * populate reads the widgets. updateModel writes every widget back into that same options object.
 */
package legacy.bd.nexus.ui.options;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.border.MatteBorder;

import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.options.ResultsViewOptionData;
import legacy.bd.ui.CheckBoxPanel;
import legacy.bd.ui.RadioButtonPanel;

public class ResultsViewOptionPane extends AbstractOptionsPanel {
    private JCheckBox geneCheckBox;
    private JCheckBox exonCheckBox;
    private JCheckBox mirnaCheckBox;
    private CheckBoxPanel customTracksCheckBoxPanel;
    private CheckBoxPanel[] probeTypeTrackPanels;
    private String[] customTracks;
    /**
     * Maps a group name to its probe type names. One check box panel is made per entry.
     */
    private final Map<String, List<String>> groupedProbeTypes;
    private RadioButtonPanel radioButtonPanel;
    private ResultsViewOptionData options;
    /**
     * When true, the CNV panel is still built and read by updateModel but is not added to the
     * layout.
     */
    private boolean hideCNVTrackSelection;
    private RadioButtonPanel genesOptionButtonPanel;

    public ResultsViewOptionPane(Organism org, ResultsViewOptionData options) {
        this(org, options, false);
    }

    public ResultsViewOptionPane(Organism org, ResultsViewOptionData options,
            boolean hideCNVTrackSelection) {
        this.options = options;
        this.hideCNVTrackSelection = hideCNVTrackSelection;
        groupedProbeTypes = org.probeMappingManager().getGroupMappings();
        customTracks = org.availableCustomTracks();
        initComponents(org);
        populate();
    }

    private void initComponents(Organism org) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        MatteBorder matteBorder = new MatteBorder(5, 5, 5, 5, new Color(204, 204, 255));

        Box vbox = Box.createVerticalBox();
        Box hbox = Box.createHorizontalBox();

        List<String> availableGeneOptions = org.availableGeneOptions();
        String selGeneOption = options.getSelectedGenesOption();

        // A stored genes option that this organism does not offer falls back to the fixed default
        // name, so the radio panel always has a selection to show.
        if (!availableGeneOptions.contains(selGeneOption)) {
            selGeneOption = "genes.txt";
        }
        genesOptionButtonPanel = new RadioButtonPanel(availableGeneOptions, selGeneOption);
        genesOptionButtonPanel.setBorder(BorderFactory.createTitledBorder(matteBorder,
                "Select Genes File"));
        hbox.add(genesOptionButtonPanel);

        hbox.add(Box.createRigidArea(new Dimension(5, 1)));

        Box vCheckBox = Box.createVerticalBox();
        // All three check boxes are always created, even when the organism lacks that data and
        // they are not shown. This lets populate and updateModel use them without null checks, and
        // a hidden box writes back the value it was populated with.
        geneCheckBox = new JCheckBox("Display Genes");
        if (org.genes() != null) {
            vCheckBox.add(geneCheckBox);
        }
        exonCheckBox = new JCheckBox("Display Exons");
        if (org.exons() != null) {
            vCheckBox.add(exonCheckBox);
        }
        mirnaCheckBox = new JCheckBox("Display miRNA");
        if (org.miRNAs() != null) {
            vCheckBox.add(mirnaCheckBox);
        }

        hbox.add(vCheckBox);
        hbox.add(Box.createHorizontalBox());
        hbox.add(Box.createHorizontalGlue());

        vbox.add(hbox);
        vbox.add(Box.createVerticalStrut(5));
        hbox = Box.createHorizontalBox();
        Box cnvTrackBox = Box.createVerticalBox();
        // radioButtonPanel is set only when the program uses CNVs, and updateModel repeats this
        // check before reading it.
        if (ProgramSpecificBehaviors.current().usesCNVs()) {
            radioButtonPanel =
                    new RadioButtonPanel(org.cnvManager().availableCnvOptions(),
                            options.getSelectedCNV());
            radioButtonPanel.setBorder(BorderFactory.createTitledBorder(matteBorder,
                    "Select CNV track"));
            cnvTrackBox.add(radioButtonPanel);
            cnvTrackBox.add(Box.createVerticalGlue());
            if (!hideCNVTrackSelection) {
                hbox.add(cnvTrackBox);
                hbox.add(Box.createRigidArea(new Dimension(5, 1)));
            }
        }

        // The array is sized by the group count and filled in the map's iteration order, so slot i
        // holds the i-th entry. For three groups, slots 0 to 2 are filled.
        probeTypeTrackPanels = new CheckBoxPanel[groupedProbeTypes.keySet().size()];
        int i = 0;
        Box probeTracksBox = Box.createVerticalBox();
        for (Map.Entry<String, List<String>> entry : groupedProbeTypes.entrySet()) {
            probeTypeTrackPanels[i] =
                    new CheckBoxPanel(entry.getValue().toArray(new String[0]));
            probeTypeTrackPanels[i].setBorder(BorderFactory.createTitledBorder(matteBorder,
                    entry.getKey()));
            probeTracksBox.add(probeTypeTrackPanels[i]);
            ++i;
        }
        probeTracksBox.add(Box.createVerticalGlue());
        hbox.add(probeTracksBox);

        hbox.add(Box.createRigidArea(new Dimension(5, 1)));


        customTracksCheckBoxPanel = new CheckBoxPanel(customTracks);

        Box customTracksBox = Box.createVerticalBox();
        // Titled Borders
        customTracksCheckBoxPanel.setBorder(BorderFactory.createTitledBorder(matteBorder,
                "Select Custom bed Tracks"));
        customTracksBox.add(customTracksCheckBoxPanel);
        customTracksBox.add(Box.createVerticalGlue());

        hbox.add(customTracksBox);

        hbox.add(Box.createHorizontalGlue());
        vbox.add(hbox);

        vbox.add(Box.createVerticalGlue());


        add(vbox);
    }

    @Override
    public final void populate() {
        String[] selectedProbeTypes = options.getSelectedProbeTypes();
        // Each group panel receives the full stored list of selected probe types.
        for (CheckBoxPanel panel : probeTypeTrackPanels) {
            panel.setSelected(selectedProbeTypes);
        }
        String[] selectedCustomTracks = options.getSelectedCustomTracks();
        customTracksCheckBoxPanel.setSelected(selectedCustomTracks);
        setGeneSelection(options.isGeneSelected());
        setExonSelection(options.isExonSelected());
        mirnaCheckBox.setSelected(options.isMiRNASelected());
    }

    private boolean isGeneSelected() {
        return geneCheckBox.isSelected();
    }

    private void setGeneSelection(boolean value) {
        geneCheckBox.setSelected(value);
    }

    private boolean isExonSelected() {
        return exonCheckBox.isSelected();
    }

    private void setExonSelection(boolean value) {
        exonCheckBox.setSelected(value);
    }

    private String getSelectedCNV() {
        return radioButtonPanel.getSelected();
    }

    /**
     * Merges the selections of all group panels into one flat array, so two names from one group
     * and one from another give three. It always returns true, so the options dialog treats this
     * pane as changed whenever it exists.
     */
    @Override
    public boolean updateModel() {
        List<String> selectedProbeTypes = new ArrayList<>();
        for (CheckBoxPanel panel : probeTypeTrackPanels) {
            selectedProbeTypes.addAll(Arrays.asList(panel.getSelected()));
        }
        options.setSelectedProbeTypes(selectedProbeTypes.toArray(new String[0]));
        options.setSelectedCustomTracks(customTracksCheckBoxPanel.getSelected());
        if (ProgramSpecificBehaviors.current().usesCNVs()) {
            options.setSelectedCNV(getSelectedCNV());
        }
        options.setGeneSelected(isGeneSelected());
        options.setExonSelected(isExonSelected());
        options.setMiRNASelected(mirnaCheckBox.isSelected());
        options.setSelectedGenesOption(genesOptionButtonPanel.getSelected());
        return true;

    }

    @Override
    public String getTitle() {
        return "Select tracks to be displayed in the View";
    }
}
