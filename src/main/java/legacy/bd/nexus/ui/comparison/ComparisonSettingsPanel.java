/*
 * Options page for the comparison thresholds, laid out as two rows that each pair a fixed-width
 * label with a text field. Each field gets its own model, seeded from the stored comparison
 * settings and limited to 0–100 for the difference percentage and 0–1 for the p-value. Nothing is
 * stored until updateModel copies both field values back into the options. Result windows opened
 * afterwards start from the new values, while ones already open keep their own models.
 */
package legacy.bd.nexus.ui.comparison;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;

public class ComparisonSettingsPanel extends AbstractOptionsPanel {
    
    private DoubleTextField thresholdField;
    private DoubleTextField pValueField;
    public ComparisonSettingsPanel() {
        initComponents();
    }
    
    private void initComponents() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                Box vbox=Box.createVerticalBox();
                Box hbox=Box.createHorizontalBox();
                JLabel thresholdlbl=new JLabel("Minimum Difference Threshold %");
                // Labels are fixed at 175 by 25 pixels so that both fields start at the same
                // horizontal position.
                thresholdlbl.setPreferredSize(new Dimension(175, 25));
                thresholdlbl.setMinimumSize(new Dimension(175, 25));
                thresholdlbl.setMaximumSize(new Dimension(175, 25));
                hbox.add(thresholdlbl);
                thresholdField=new DoubleTextField(new DoubleModel(OptionsData.getInstance().getCompSettting().getMinDiffThreshold(), 0.0, 100.0));
                // Height is pinned to 25 while width may range from 20 to 1000 pixels, so the
                // field stretches sideways with the panel.
                thresholdField.setPreferredSize(new Dimension(200, 25));
                thresholdField.setMinimumSize(new Dimension(20, 25));
                thresholdField.setMaximumSize(new Dimension(1000, 25));
                hbox.add(thresholdField);
                // Glue takes up leftover width, keeping the row left-aligned once the field
                // reaches its maximum width.
                hbox.add(Box.createHorizontalGlue());
                vbox.add(hbox);
                vbox.add(Box.createVerticalStrut(10));
                hbox=Box.createHorizontalBox();
                JLabel pValuelbl=new JLabel("Significance p-value");
                pValuelbl.setPreferredSize(new Dimension(175, 25));
                pValuelbl.setMinimumSize(new Dimension(175, 25));
                pValuelbl.setMaximumSize(new Dimension(175, 25));
                hbox.add(pValuelbl);
                pValueField=new DoubleTextField(new DoubleModel(OptionsData.getInstance().getCompSettting().getSigPvalue(), 0.0, 1.0));
                pValueField.setPreferredSize(new Dimension(200, 25));
                pValueField.setMinimumSize(new Dimension(20, 25));
                pValueField.setMaximumSize(new Dimension(1000, 25));
                hbox.add(pValueField);
                hbox.add(Box.createHorizontalGlue());
                vbox.add(hbox);
                vbox.add(Box.createVerticalStrut(10));
                hbox.add(Box.createHorizontalGlue());
                vbox.add(hbox);
                add(vbox);
    }

    @Override
    public boolean updateModel() {
        // Writes both field values into the shared settings object and always returns true.
        OptionsData.getInstance().getCompSettting().setMinDiffThreshold(thresholdField.getModel().getValue());
        OptionsData.getInstance().getCompSettting().setSigPvalue(pValueField.getModel().getValue());
        return true;
    }

    @Override
    public String getTitle() {
        return "Comparison Settings";
    }
    
}
