/*
 * Swing panel with two radio-button groups. The first, shown only when showRegionSection is true,
 * picks complete region, anywhere in the region, or point of mouse click. The second picks a size
 * limit in KB or any length, with an integer field beside it. populate sets the buttons and field
 * from stored option values, and the getters read the user's choices back. An item listener keeps
 * the size field editable only while the "Less than" button is selected. Sizes are shown in KB and
 * converted to and from the stored value by a factor of 1000.
 */
package legacy.bd.nexus.ui.db;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import legacy.bd.nexus.options.DatabaseOptions;
import legacy.bd.ui.IntTextField;

import net.miginfocom.swing.MigLayout;

public class RegionFilterPanel extends JPanel
{
    /**
     * These three stay null when showRegionSection is false, so each getter checks the flag before
     * touching them.
     */
    private JRadioButton completeOverlapRB, anyOverlapRB, pointRegionRB;
    private IntTextField sizeField;
    private JRadioButton sizeRB, anyLengthRB;
    private boolean showRegionSection;

    public RegionFilterPanel() {
        this(true);
    }

    public RegionFilterPanel(boolean showRegionSection) {
        this.showRegionSection = showRegionSection;
        initComponents();
    }
    
    private void initComponents()
    {
        // Two columns: labels and buttons left-aligned in the first, and the size field filling
        // the growing second column.
        setLayout(new MigLayout("", "[left]10[grow, fill]", "[]5[]"));
        if(showRegionSection) 
        {
            ButtonGroup bg1 = new ButtonGroup();
            completeOverlapRB = new JRadioButton("Complete region");
            anyOverlapRB = new JRadioButton("Anywhere in the  region");
            pointRegionRB = new JRadioButton("Point of mouse click");
            pointRegionRB.setToolTipText
                ("The query region is the point of mouse click not a call region.\n" +
                 "The query will return any calls in that region");
            bg1.add(completeOverlapRB);
            bg1.add(anyOverlapRB);
            bg1.add(pointRegionRB);
            add(new JLabel("Region:"), "span, wrap");
            add(completeOverlapRB, "span, wrap");
            add(anyOverlapRB, "span, wrap");
            add(pointRegionRB, "span, wrap");
        }

        ButtonGroup bg2 = new ButtonGroup();
        sizeRB = new JRadioButton("Less than (KB)");
        // sizeField is assigned further down, but this listener only fires on later state changes,
        // such as doClick in populate, so the field exists by then.
        sizeRB.addItemListener(new ItemListener() 
        {
            @Override
            public void itemStateChanged(ItemEvent e) 
            {
                sizeField.setEditable(sizeRB.isSelected());

            }
        });
        anyLengthRB = new JRadioButton("Any length");
        bg2.add(sizeRB);
        bg2.add(anyLengthRB);
        sizeField = new IntTextField();
        add(new JLabel("Size Filter:"), "span, wrap");
        add(sizeRB);
        add(sizeField, "wrap");
        add(anyLengthRB, "wrap");
    }
    
    public boolean queryCompleteOverlaps() 
    {
        return showRegionSection ? completeOverlapRB.isSelected() : false;
    }

    public boolean useSpecificSize()
    {
        return sizeRB.isSelected();
    }

    public boolean usePointBasedQuerying() 
    {
        return showRegionSection ? pointRegionRB.isSelected() : true; // Default to true if no options to choose from.
    }

    public int getSizeLimit() 
    {
        // The field holds KB, so a value of 50 returns 50000.
        return sizeField.getValue() * 1000;
    }

    /**
     * Uses doClick so the item listener fires and the field's editability follows the selection.
     * Any option other than COMPLETE_REGION or ANYWHERE, including null, selects the
     * point-of-click button.
     */
    public void populate(DatabaseOptions.RegionFilterOption option, boolean specificSize, int sizeValue)
    {
        if(showRegionSection) 
        {
            if(DatabaseOptions.RegionFilterOption.COMPLETE_REGION == option) 
            {
                completeOverlapRB.doClick();
            }
            else if(DatabaseOptions.RegionFilterOption.ANYWHERE == option) 
            {
                anyOverlapRB.doClick();
            }
            else 
            {
                pointRegionRB.doClick();
            }
        }
        if(specificSize) 
        {
            sizeRB.doClick();
        }
        else 
        {
            anyLengthRB.doClick();
            // Needed because clicking anyLengthRB fires no change on sizeRB when sizeRB was not
            // selected before, so the listener would leave the field editable.
            sizeField.setEditable(false);
        }
        // Integer division drops the remainder: a stored 51500 shows as 51, and saving it back
        // gives 51000.
        sizeField.getModel().setValue(sizeValue / 1000);
    }
}
