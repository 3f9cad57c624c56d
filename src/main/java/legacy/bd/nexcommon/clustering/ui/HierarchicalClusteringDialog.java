package legacy.bd.nexcommon.clustering.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.nexcommon.Factored;
import legacy.bd.nexcommon.ui.options.ImageSavingOptions;
import legacy.bd.ui.ComponentPrintable;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.ImageSaver;
import legacy.bd.ui.ScrollableJMenu;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIUtil;

/**
 * <p>
 * Dialog for hierarchical clustering visualization with factor tracks
 * </p>
 *
 * @param <T> any factored object
 */
public class HierarchicalClusteringDialog<T extends Factored> extends JDialog implements ItemListener {

    private ClusteringPanelUI cpui; // clustering UI
    private JLabel clusterCountLabel; // shows cluster count
    private ScrollableJMenu factorMenu; // scrollable menu for fast access of many factor choices
    private JMenuBar menuBar;
    private JButton saveButton; // for displaying and handling image saving if relevant
    private ImageSavingOptions imageSavingOptions; // image saving configuration options

    /**
     * @param frame              the parent frame, this is a modal dialog
     * @param ui                 interface of the wrapped UI
     * @param title              title of the dialog
     * @param imageSavingOptions options used when saving the plot as an image
     */
    public HierarchicalClusteringDialog(Frame frame, ClusteringPanelUI ui, String title, ImageSavingOptions imageSavingOptions) {
        // The parent frame only owns the dialog; placement below centers it on the application
        // frame instead, which may be a different window.
        super(frame, true);
        this.cpui = ui;
        this.imageSavingOptions = imageSavingOptions;
        initComponents();
        setTitle(title + " clustering");

        // Size is taken from screen height: 0.5 and 0.7 are the height-relative factors passed to
        // DialogUtil.
        setSize(DialogUtil.getHeightRelativeScreenSize(0.5, 0.7));
        setLocation(DialogUtil.getCenteredLocation(SwingxUIClient.getFrame(), this));
    }

    /*
     * Initializes the frame's UI.
     */
    private void initComponents() {
        // main component
        clusterCountLabel = new JLabel("Cluster count : " + cpui.getGroups().size());
        clusterCountLabel.setBackground(Color.WHITE);
        // Keeps the label in step with the panel; the panel only broadcasts when the number of
        // groups changes, not on every threshold move.
        cpui.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                clusterCountLabel.setText("Cluster count : " + cpui.getGroups().size());
            }
        });
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.add(cpui.getClusteringUI(), BorderLayout.CENTER);
        p.add(clusterCountLabel, BorderLayout.SOUTH);
        p.setBorder(new BevelBorder(BevelBorder.LOWERED));
        p.setBackground(Color.WHITE);
        // Must run before the content pane is filled, because it creates menuBar, which is added
        // next.
        createFactorMenu();

        getContentPane().add(menuBar, BorderLayout.NORTH);
        getContentPane().add(p, BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    }

    private JComponent createButtonPanel() {
        // done button listener
        final JComponent hcp = cpui.getClusteringUI();
        JButton doneButton = new JButton(new AbstractAction("Done") {
            public void actionPerformed(ActionEvent ae) {
                setVisible(false);
                dispose();
            }
        });

        saveButton = new JButton(new AbstractAction("Save") {
            public void actionPerformed(ActionEvent ae) {
                ImageSaver.saveImageFileDialog(hcp, hcp, "Save Plot as", null, imageSavingOptions);
            }
        });

        // An image type containing "clipboard" means saving copies to the clipboard rather than
        // writing a file.
        saveButton.setToolTipText(imageSavingOptions.getImageType().indexOf("clipboard") >= 0 ? "Copy to clipboard" : "Save as image");

        // print button
        JButton printButton = new JButton(new AbstractAction("Print") {
            public void actionPerformed(ActionEvent ae) {
                ComponentPrintable.printComponent(hcp, true);
            }
        });

        // Button order here is the order shown: Save, Print, Done.
        return UIUtil.createButtonPanel(new JButton[]{saveButton, printButton, doneButton}, true, 15);
    }

    // Creates a menu of check box items, one for each factor of the clustering UI.
    private void createFactorMenu() {
        menuBar = new JMenuBar();
        factorMenu = new ScrollableJMenu("Factors");
        factorMenu.setItemHeigth(20);
        menuBar.add(factorMenu);
        // Every item starts unchecked, matching the panel, which starts with no visible factor
        // tracks.
        for (String factor : cpui.getFactors()) {
            JCheckBoxMenuItem factorItem = new JCheckBoxMenuItem(factor);
            // The dialog itself handles all checkbox changes; see itemStateChanged.
            factorItem.addItemListener(this);
            factorMenu.addScrollableItem(factorItem);
        }
    }

    /**
     * @return sets of ids gotten from clustering, groups of similar objects,
     * asked only after the dialog has been disposed
     */
    public Collection<Set<Integer>> getGroups() {
        // Showing a modal dialog blocks until Done hides it, so the groups returned reflect the
        // user's final threshold.
        this.setModal(true);
        setVisible(true);
        return cpui.getGroups();
    }

    /* Factor menu item listener*/
    public void itemStateChanged(ItemEvent e) {
        // The item text is the factor name, so it is passed straight back to the panel as the
        // factor key.
        int state = e.getStateChange();
        if (ItemEvent.SELECTED == state) {
            cpui.updateFactorView(((JCheckBoxMenuItem) e.getSource()).getText(), true);
        } else if (ItemEvent.DESELECTED == state) {
            cpui.updateFactorView(((JCheckBoxMenuItem) e.getSource()).getText(), false);
        }
    }
}
