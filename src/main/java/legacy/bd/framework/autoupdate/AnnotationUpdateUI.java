/*
 * Shows a modal dialog in which the user picks how often annotation updates are checked or starts
 * an update at once. The constructor builds the layout, selects the radio button matching the
 * passed setting, centers the dialog and shows it; since the dialog is modal, the constructor
 * returns only after it is closed, and the caller then reads the chosen schedule with
 * getUpdateSetting. Each radio button's listener writes its UISettings code into the shared choice
 * field; the dialog itself stores nothing.
 */
package legacy.bd.framework.autoupdate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import legacy.bd.framework.UISettings;
import legacy.bd.nexus.AnnotationsUpdater;
import legacy.bd.ui.SwingxUIClient;

public class AnnotationUpdateUI extends JDialog {

    /**
     * Read once in the constructor; when true, a combo box for switching the serial number is
     * added.
     */
    boolean debug = false;
    /**
     * The button is selected before the listener is attached, so the initial selection does not
     * fire the listener; the group keeps at most one button selected.
     */
    private static JRadioButton radioButton(
        String s, boolean selected, ButtonGroup group, ItemListener il)
    {
        JRadioButton b = new JRadioButton(s);
        b.setSelected(selected);
        group.add(b);
        b.addItemListener(il);
        return b;
    }
    
    /**
     * Holds the schedule code that getUpdateSetting returns; it starts as the passed setting and
     * changes only through the radio button listeners. If the passed code matches none of the five
     * buttons, none is selected and the value is kept until the user clicks one.
     */
    private int choice = UISettings.ALWAYS;
    private String productName = null;
    private String currentVersion = null;
    private String serialNumber = null;
    private String installationDirectory = null;
    private Frame parent = null;

    /** Play nice, leave no threads blocked on the Internet. */
    private boolean isInternetAccessible() {
        // Makes one request to the vendor site bounded by 15-second connect and read timeouts; any
        // IOException, a timeout included, counts as no access, prints its stack trace and gives
        // false.
        try {
            URL url = new URL("http://www.vendor.example");
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.getInputStream().close();
            return true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
    }
    
    private JLabel leftLabel(String s) {
        JLabel jlabel = new JLabel(s);
        jlabel.setForeground(Color.black);
        jlabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        jlabel.setHorizontalAlignment(JLabel.LEFT);
        return jlabel;
    }
 
    /**
     * Puts the component before horizontal glue in a horizontal box, so it stays on the left when
     * the row is wider than the component.
     */
    private JPanel leftAlligned(Component c) {
        JPanel result = new JPanel();
        result.setLayout(new BoxLayout(result, BoxLayout.X_AXIS));
        result.add(c);
        result.add(Box.createHorizontalGlue());
        return result;
    }

    /**
     * Meaningful once the constructor has returned, which happens only after the modal dialog has
     * closed.
     */
    public int getUpdateSetting() { return choice; }
    private void setSerialNumber(String s) {
        serialNumber = s;
    }

    /**
     * lastCheck may be null; installationDirectory is only stored, and parent also owns the
     * dialog.
     */
    public AnnotationUpdateUI(
        GregorianCalendar lastCheck, int updateSetting,
        String productName, String currentVersion,
        String serialNumber, String installationDirectory,
        Frame parent)
    {

        // The dialog starts non-modal and is made modal just before it is shown at the end of the
        // constructor.
        super(parent, productName + " Annotation Update", false);

        this.choice = updateSetting;
        this.productName = productName;
        this.currentVersion = currentVersion;
        this.installationDirectory = installationDirectory;
        this.serialNumber = serialNumber;
        this.parent = parent;

        Container contentPane = getContentPane();
        BoxLayout layout = new BoxLayout(contentPane, BoxLayout.Y_AXIS);
        contentPane.setLayout(layout);
        contentPane.add(Box.createVerticalStrut(3));

        JPanel annotUpdatePanel = new JPanel();
        annotUpdatePanel.setLayout(new BoxLayout(annotUpdatePanel,BoxLayout.Y_AXIS));
        annotUpdatePanel.setAlignmentX(CENTER_ALIGNMENT);
        contentPane.add(annotUpdatePanel);
        // A non-null date is shown as weekday, abbreviated month, day and four-digit year.
        if(lastCheck != null){
            SimpleDateFormat f = new SimpleDateFormat("EEE, MMM d, yyyy");
            annotUpdatePanel.add(leftAlligned(leftLabel("Last update performed on "+f.format(lastCheck.getTime())+".")));
        } else
            annotUpdatePanel.add(leftAlligned(leftLabel("No updates were perfored.")));
        annotUpdatePanel.add(Box.createVerticalStrut(3));

        JButton updateNowButton = new JButton("Update Now");
        // Closes this dialog first and then runs an annotation update against the main application
        // frame; the schedule choice is left unchanged.
        updateNowButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                dispose();
                AnnotationsUpdater updater = new AnnotationsUpdater(SwingxUIClient.getFrame(), true, false);
                updater.checkAnnotationUpdates();
            }
        });
        updateNowButton.setAlignmentX(CENTER_ALIGNMENT);
        annotUpdatePanel.add(updateNowButton);
        annotUpdatePanel.add(Box.createVerticalStrut(5));

        annotUpdatePanel.add(leftAlligned(leftLabel("Check Updates:")));

        ButtonGroup buttonGroup = new ButtonGroup();

        // One listener per button; each sets choice on any item event without checking whether the
        // event is a selection or a deselection.
        ItemListener il;
        il = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                choice = UISettings.ALWAYS;
            }
        };
        annotUpdatePanel.add(
            leftAlligned(
                radioButton(
                    "At Every Start-Up", (choice == UISettings.ALWAYS), buttonGroup, il
                )
            )
        );

        il = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                choice = UISettings.DAILY;
            }
        };
        annotUpdatePanel.add(
            leftAlligned(
                radioButton(
                    "Daily", (choice == UISettings.DAILY), buttonGroup, il
                )
            )
        );
        
        il = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                choice = UISettings.WEEKLY;
            }
        };
        annotUpdatePanel.add(
            leftAlligned(
                radioButton(
                    "Weekly", (choice == UISettings.WEEKLY), buttonGroup, il
                )
            )
        );
        
        il = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                choice = UISettings.MONTHLY;
            }
        };
        annotUpdatePanel.add(
            leftAlligned(
                radioButton(
                    "Monthly", (choice == UISettings.MONTHLY), buttonGroup, il
                )
            )
        );      

        il = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                choice = UISettings.NEVER;
            }
        };
        annotUpdatePanel.add(
            leftAlligned(
                radioButton(
                    "When Prompted Only", (choice == UISettings.NEVER), buttonGroup, il
                )
            )
        );

        // Done only hides and disposes; closing the modal dialog is what lets the constructor
        // return to its caller.
        JButton doneButton = new JButton("Done");
        doneButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });
        annotUpdatePanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        contentPane.add(Box.createVerticalStrut(4));
        contentPane.add(doneButton);
        doneButton.setAlignmentX(CENTER_ALIGNMENT);

        // The combo box lets the serial number be switched while the dialog is open;
        // setSerialNumber only replaces the field.
        if (debug) {
            String[] ss = { "BDISample1", "BDISample2", "BDISample6", "BDISample7", "BDISample8", "BDISample0" };
            JComboBox box = new JComboBox(ss);
            contentPane.add(box);
            box.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JComboBox b = (JComboBox)e.getSource();
                    String s = (String)b.getSelectedItem();
                    setSerialNumber(s);
                }
            });
        }

        // pack must come before getSize so centering uses the real size. Example: a 400 by 300
        // dialog on a 1920 by 1080 screen is placed at 760, 390.
        pack();
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = getSize();
        Point location = new Point((d.width - size.width)/2, (d.height - size.height)/2);

        setLocation(location);
        // Because the dialog is modal at this point, setVisible blocks until it is hidden or
        // disposed.
        setModal(true);
        setVisible(true);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    }
}
