/*
 * Shows a "Perform Analysis" checkbox in the border title of a scrollable list. The list holds a
 * "Dye Effect" checkbox and one checkbox per available factor, sorted by name. Ticking the title
 * checkbox enables or disables the others, and in view mode all of them stay disabled. save copies
 * the current ticks back into the ArrayAnalysisSettings object passed to the constructor.
 */
package legacy.bd.nexpr.ui.options;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexcommon.ui.CommonOptions;
import legacy.bd.nexpr.settings.ArrayAnalysisSettings;
import legacy.bd.ui.ComponentTitledBorder;

public class ArrayAnalysisSettingsPanel extends AbstractOptionsPanel implements CommonOptions {
    public static final String TITLE = "Array Analysis Settings";
    ArrayAnalysisSettings settings;
    /**
     * One checkbox per factor; its text is the factor name that save stores.
     */
    List<JCheckBox> entries;
    JCheckBox dyeEffectCheck = new JCheckBox("Dye Effect");
    private JCheckBox performCorrectionCheck;

    public ArrayAnalysisSettingsPanel(Collection<String> availableFactors, ArrayAnalysisSettings saSettings, boolean view) {
        settings = saSettings;
        entries = new ArrayList<JCheckBox>();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JPanel panel = new JPanel();
        performCorrectionCheck = new JCheckBox("Perform Analysis");
        ComponentTitledBorder componentBorder = new ComponentTitledBorder(performCorrectionCheck, panel,
                 BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10),BorderFactory.createEtchedBorder()));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(componentBorder);
        panel.add(Box.createRigidArea(new Dimension(1,5)));
        JLabel lbl = new JLabel("Correct for:");
        lbl.setAlignmentX(0.1F);
        panel.add(lbl);
        panel.add(Box.createRigidArea(new Dimension(1,5)));
        performCorrectionCheck.setEnabled(!view);
        // Keeps the dye and factor checkboxes enabled only while the title checkbox is ticked.
        performCorrectionCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                boolean enable = performCorrectionCheck.isSelected();
                dyeEffectCheck.setEnabled(enable);
                for(JCheckBox b: entries)
                    b.setEnabled(enable);
            }
        });
        // setSelected fires no action event, so the initial enabled state of the other checkboxes
        // is set explicitly below.
        performCorrectionCheck.setSelected(settings.performCorrection());
        List<String> corrections = new ArrayList<String>(availableFactors);
        Collections.sort(corrections);
        dyeEffectCheck.setSelected(settings.isDyeEffect());
        dyeEffectCheck.setEnabled(!view && performCorrectionCheck.isSelected());
        panel.add(dyeEffectCheck);
        Set<String> correctionFactors = settings.getCorrectionFactors();
        for(String c : corrections) {
            JCheckBox box = new JCheckBox(c);
            // A factor starts ticked when the settings already list it.
            box.setSelected(correctionFactors.contains(c));
            entries.add(box);
            panel.add(box);
            box.setEnabled(!view && performCorrectionCheck.isSelected());
        }
        JScrollPane p = new JScrollPane(panel);
        // Height is fixed at 150 so a long factor list scrolls, and the width leaves 10 pixels
        // beyond the panel's own preferred width.
        p.setPreferredSize(new Dimension(panel.getPreferredSize().width + 10, 150));
        add(p);
    }

    /**
     * Replaces the stored factor set with the ticked names, so stored factors that have no
     * checkbox are dropped; disabled checkboxes keep their ticks and are saved as they are.
     */
    public void save() {
        Set<String> setValues = new HashSet<String>();
        settings.setDyeEffect(dyeEffectCheck.isSelected());
        settings.setPerformCorrection(performCorrectionCheck.isSelected());
        for(JCheckBox b:entries)
            if(b.isSelected())
                setValues.add(b.getText());
        settings.setCorrectionFactors(setValues);
    }

    /**
     * load does nothing and updateModel always reports success; values reach the settings only
     * through save.
     */
    public void load() {
    }

    @Override
    public boolean updateModel() {
        return true;
    }

    public String getTitle() {
        return TITLE;
    }
}
