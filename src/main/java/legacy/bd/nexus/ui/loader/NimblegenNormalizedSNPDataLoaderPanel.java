/*
 * Loader panel for Nimblegen SNP Normalized data that adds an experiment design choice, Paired or
 * Pooled Reference, above the simple panel's guide, actions and table. The chosen design is
 * written into the processing type returned by getProcessingType. When settings are updated
 * without the guide, the design is also written into the user's stored processing settings.
 */
package legacy.bd.nexus.ui.loader;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexcommon.settings.ProcessingTypes;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.settings.nimbl.NimblegenNormalizedSNPProcessType;

abstract class NimblegenNormalizedSNPDataLoaderPanel extends SimpleDataLoadPanel {

    private JComboBox expDesignCbx;

    NimblegenNormalizedSNPDataLoaderPanel(JDialog parent, String selectedType, Project project) {
        super(parent, selectedType, project);
    }

    boolean isReady(boolean ready) {
        // Besides the checks of super.isReady, a design must be selected.
        return super.isReady() && expDesignCbx.getSelectedItem() != null;
    }

    @Override
    protected void layoutComponents() {
        // The chooser is added first so that it sits above the guide and the table, and so that
        // expDesignCbx exists before anything reads it.
        addExpDesignChooser();
        addGuidePanel();
        addActionsPanel();
        addTable();
    }

    private void addExpDesignChooser() {
        add(new JLabel("Experiment Design")); //experiment design: paired or pooled reference
        expDesignCbx = new JComboBox<String>(new String[] {
                    "Paired",
                    "Pooled Reference",
                });
        add(expDesignCbx, "span, wrap");
    }

    @Override
    protected void updateSettingsWithoutGuide() {
        //update only the Nimblegen Normalized settings in the stored user settings
        ProcessingTypes userProcessingTypes = ProgramSpecificBehaviors.current().createProcessingTypes();
        userProcessingTypes.loadUserProcessingSettings();
        ProcessingType pt = userProcessingTypes.get("Nimblegen SNP Normalized");
        ((NimblegenNormalizedSNPProcessType) pt).setExpDesignValue(expDesignCbx.getSelectedItem().toString());
        ProcessingTypeStorage.createSettings(userProcessingTypes, userProcessingTypes.settingsFile());
    }

    @Override
    protected ProcessingType getProcessingType() {
        // The design is set on the object that super returns; the cast expects a
        // NimblegenNormalizedSNPProcessType for this type.
        ProcessingType pt = super.getProcessingType();
        ((NimblegenNormalizedSNPProcessType) pt).setExpDesignValue(expDesignCbx.getSelectedItem().toString());
        return pt;
    }
}
