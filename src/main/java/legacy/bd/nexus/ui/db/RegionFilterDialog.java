/*
 * Modal dialog for editing the region query settings held in the shared DatabaseOptions. The
 * constructor loads the current region option, size-limit flag and size limit into a
 * RegionFilterPanel. Save copies the panel's choices back into that same DatabaseOptions object
 * and then disposes the dialog. Cancel and the window close box dispose it without writing
 * anything, so the options keep their earlier values.
 */
package legacy.bd.nexus.ui.db;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import legacy.bd.nexus.options.DatabaseOptions;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.DialogUtil;

public class RegionFilterDialog extends JDialog
{
    private RegionFilterPanel regionFilterPanel;
    /**
     * Fetched once in the constructor; save() writes into this same instance.
     */
    private DatabaseOptions dbOptions;

    public RegionFilterDialog(Window window) 
    {
        this(window, true);
    }

    /**
     * When showRegionSection is false, the panel hides the region buttons. save() then stores
     * complete overlaps as false and point-based querying as true.
     */
    public RegionFilterDialog(Window window, boolean showRegionSection) 
    {
        super(window);

        setTitle("Region Query Settings");
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dbOptions = OptionsData.getInstance().getDatabaseOptions();
        initCompenents(showRegionSection);
        // Has to run after initCompenents, because populate clicks radio buttons that are created
        // there.
        regionFilterPanel.populate(dbOptions.getRegionQueryOption(), dbOptions.useSizeLimit(), dbOptions.getRegionSizeLimit());
        setSize(DialogUtil.getHeightRelativeScreenSize(.25, .25));
        setLocation(DialogUtil.getCenteredLocation(window, this));
        // The constructor does not show the dialog. Because it is modal, a caller's
        // setVisible(true) blocks until Save or Cancel disposes it.
        setModal(true);
    }

    private void initCompenents(boolean showRegionSection) 
    {
        regionFilterPanel = new RegionFilterPanel(showRegionSection);
        getContentPane().add(regionFilterPanel);
        // bottom panel with Save & Cancel buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(new JButton(new AbstractAction("Save") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                save();
                exit();
            }
        }));
        buttonPanel.add(Box.createRigidArea(new Dimension(5,1)));
        buttonPanel.add(new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                exit();
            }
        }));
        buttonPanel.add(Box.createHorizontalGlue());
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    private void exit() 
    {
        dispose();
    }

    /**
     * The region choice is stored as two booleans. Anywhere in the region is the case where both
     * complete overlaps and point-based querying are false.
     */
    private void save()
    {
        dbOptions.setCompleteOverlaps(regionFilterPanel.queryCompleteOverlaps());
        dbOptions.setUsePointBasedQuerying(regionFilterPanel.usePointBasedQuerying());
        dbOptions.setUseSizeLimit(regionFilterPanel.useSpecificSize());
        dbOptions.setRegionSizeLimit(regionFilterPanel.getSizeLimit());
    }

}
