/*
 * Abstract form for a virtual disk's name, quota in MB and notes, shown as a card inside a
 * VirtualDiskPanel. Save runs isInputValid, then the subclass's performSave, then switches the
 * parent back to its "list_disks" card. Cancel only switches back. Subclasses set usedDiskSpace so
 * the validation can refuse a quota below the space already used.
 */
package legacy.bd.client.ui;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import legacy.bd.net.User;
import legacy.bd.ui.LongTextField;
import legacy.bd.ui.UIUtil;

/** Base panel for entering a virtual disk's name, quota and notes. */
public abstract class DiskPanel extends JPanel {

    protected JTextField nameField;
    protected LongTextField quotaField;
    protected JTextArea notesArea;

    /**
     * Its layout must be a CardLayout with a "list_disks" card, because showMainPanel casts to
     * CardLayout and shows that card.
     */
    protected VirtualDiskPanel parentPanel;

    protected User user;

    /**
     * Stays zero unless a subclass sets it, so for a fresh form any quota of zero or more passes.
     */
    protected long usedDiskSpace;

    /**
     * Factor between the MB shown in the quota field and the units of getQuota and usedDiskSpace.
     */
    protected static final int MB = 1000000;

    public DiskPanel(VirtualDiskPanel parentPanel, User user) {

        this.parentPanel = parentPanel;
        this.user = user;
        initComponents();

    }

    private void initComponents() {

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        Box hbox = Box.createHorizontalBox();
        JLabel nameLbl = new JLabel("Disk Name");
        nameLbl.setPreferredSize(new Dimension(80, 25));
        nameLbl.setMinimumSize(new Dimension(80, 25));
        nameLbl.setMaximumSize(new Dimension(80, 25));
        hbox.add(nameLbl);
        hbox.add(Box.createRigidArea(new Dimension(5,1)));
        nameField = new JTextField();
        nameField.setPreferredSize(new Dimension(100, 25));
        nameField.setMinimumSize(new Dimension(100, 25));
        nameField.setMaximumSize(new Dimension(1000, 25));
        hbox.add(nameField);
        add(hbox);
        add(Box.createRigidArea(new Dimension(1,5)));

        hbox = Box.createHorizontalBox();
        JLabel quotaLbl = new JLabel("Quota (MB)");
        quotaLbl.setPreferredSize(new Dimension(80, 25));
        quotaLbl.setMinimumSize(new Dimension(80, 25));
        quotaLbl.setMaximumSize(new Dimension(80, 25));
        hbox.add(quotaLbl);
        hbox.add(Box.createRigidArea(new Dimension(5,1)));
        quotaField = new LongTextField();
        quotaField.setPreferredSize(new Dimension(100, 25));
        quotaField.setMinimumSize(new Dimension(100, 25));
        quotaField.setMaximumSize(new Dimension(1000, 25));
        hbox.add(quotaField);
        add(hbox);
        add(Box.createRigidArea(new Dimension(1,5)));

        hbox = Box.createHorizontalBox();
        hbox.add(new JLabel("Notes"));
        hbox.add(Box.createHorizontalGlue());
        add(hbox);
        add(Box.createRigidArea(new Dimension(1,5)));

        hbox = Box.createHorizontalBox();
        notesArea = new JTextArea();
        hbox.add(new JScrollPane(notesArea));
        add(hbox);

        add(Box.createVerticalGlue());

        JPanel buttonPanel = UIUtil.createActionPanel(new Action[] {
            new AbstractAction("Save") {
                public void actionPerformed(ActionEvent evt) {
                    // On invalid input the form stays open with what the user typed.
                    if(!isInputValid())
                        return;
                    // If performSave throws, showMainPanel is not reached and the form stays
                    // visible.
                    performSave();
                    showMainPanel();
                }
            },
            new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent evt) {
                    showMainPanel();
                }
            }
        },true,5);
        add(buttonPanel);

    }

    protected boolean isInputValid() {

        // A blank or whitespace-only name counts as missing.
        if(getDiskName() == null) {
            JOptionPane.showMessageDialog(null, "Please enter the disk name.");
            return false;
        }

        if(getQuota() < 0) {
            JOptionPane.showMessageDialog(null, "Please enter disk quota.");
            return false;
        }

        // Example: a field value of 3 gives 3000000, which fails against a usedDiskSpace of
        // 3500000.
        if(getQuota() < usedDiskSpace) {
            JOptionPane.showMessageDialog(null, "Disk quota cannot be less than used disk space.");
            return false;
        }

        return true;

    }

    protected String getDiskName() {
        
        String name = this.nameField.getText();
        // Blank names become null, but a non-blank name is returned untrimmed.
        if(name == null || "".equals(name.trim()))
            return null;
        return name;

    }

    protected long getQuota() {

        // The field holds MB, so 250 becomes 250000000.
        return this.quotaField.getModel().getValue() * MB;

    }

    protected String getNotes() {

        return this.notesArea.getText();

    }

    /**
     * Empties the form; usedDiskSpace is left as it is.
     */
    void clear() {

        nameField.setText(null);
        quotaField.getModel().setValue(0L);
        notesArea.setText(null);

    }

    private void showMainPanel() {
        
        ((CardLayout)parentPanel.getLayout()).show(parentPanel, "list_disks");
    
    }

    /**
     * Called only after isInputValid has passed; the return to the disk list follows it.
     */
    protected abstract void performSave();

}
