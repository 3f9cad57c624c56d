/*
 * A form for editing an AggregateDefaults: a p-value cut-off, an aggregate percentage cut-off and
 * a peaks-only flag, laid out as three stacked rows. The constructor copies the current values
 * into the widgets, and updateModel writes them back.
 */
package legacy.bd.nexus.ui.options;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexus.options.AggregateDefaults;
import legacy.bd.ui.DoubleTextField;

/**
 * Options panel to set p-value and percentage cut off values.  
 * 
 */

public class AggregateDefaultsPane extends AbstractOptionsPanel {
    private DoubleTextField pcf;
    private DoubleTextField cf;
    private JCheckBox peaksOnlyCheck;
    private AggregateDefaults aggrgateDefaults;

    public AggregateDefaultsPane(AggregateDefaults ad) {
        // Must run first, because it creates the widgets that the following lines fill.
        initComponents();
        aggrgateDefaults = ad;
        cf.getModel().setValue(ad.getPercentageCutoffModel().getValue());        
        pcf.getModel().setValue(ad.getPValCutOffModel().getValue());
        peaksOnlyCheck.setSelected(ad.isPeaksOnly());
    }
    
    private void initComponents() {
    	// Rows stack vertically. Each label has a fixed width of 120, so the two number fields
    	// line up, and horizontal glue absorbs any extra width.
    	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    	setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    	
        Box hbox = Box.createHorizontalBox();
        JLabel pcfLabel = new JLabel("P-Value cut-off ");
        pcfLabel.setPreferredSize(new Dimension(120, 25));
        pcfLabel.setMaximumSize(new Dimension(120, 25));
        pcfLabel.setMinimumSize(new Dimension(10, 25));
        hbox.add(pcfLabel);
        pcf = new DoubleTextField();
        pcf.setPreferredSize(new Dimension(100, 25));
        pcf.setMinimumSize(new Dimension(10, 25));
        pcf.setMaximumSize(new Dimension(1000, 25));
        hbox.add(pcf);
        hbox.add(Box.createHorizontalGlue());
        add(hbox);
        
        add(Box.createVerticalStrut(5));
                
        hbox = Box.createHorizontalBox();
        JLabel cfLabel = new JLabel(" Aggregate % cut-off ");
        cfLabel.setPreferredSize(new Dimension(120, 25));
        cfLabel.setMaximumSize(new Dimension(120, 25));
        cfLabel.setMinimumSize(new Dimension(10, 25));
        hbox.add(cfLabel);
        cf = new DoubleTextField();
        cf.setPreferredSize(new Dimension(100, 25));
        cf.setMinimumSize(new Dimension(10, 25));
        cf.setMaximumSize(new Dimension(1000, 25));
        hbox.add(cf);
        hbox.add(Box.createHorizontalGlue());
        add(hbox);
        
        add(Box.createVerticalStrut(5));
        
        hbox = Box.createHorizontalBox();
        peaksOnlyCheck = new JCheckBox("Peaks only");
        peaksOnlyCheck.setMaximumSize(new Dimension(100, 25));
        hbox.add(peaksOnlyCheck);
        hbox.add(Box.createHorizontalGlue());
        
        add(hbox);
        // The vertical glue takes up leftover height, keeping the rows at the top.
        add(Box.createVerticalGlue());
    }
    
    /**
     * Writes each widget value back unvalidated and always reports success.
     */
    public boolean updateModel() {
        aggrgateDefaults.setPercentageCutoffModel(cf.getModel().getValue());
        aggrgateDefaults.setPValCutOffModel(pcf.getModel().getValue());
        aggrgateDefaults.setPeaksOnly(peaksOnlyCheck.isSelected());
        return true;
    }
    
    public String getTitle() {
    	return "Aggregate Defaults";
    }
}
