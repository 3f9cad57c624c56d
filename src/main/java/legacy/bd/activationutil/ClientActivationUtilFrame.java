/*
 * Shows a small window whose Activate and Transfer buttons drive one shared ClientActivationUtil.
 * The constructor calls setShouldExit(false) on that util before building the panel. Transfer asks
 * for confirmation before starting the license return.
 */
package legacy.bd.activationutil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

public class ClientActivationUtilFrame extends JFrame {

    /**
     * One instance serves both buttons, so the remembered activation code carries over between
     * clicks.
     */
    private ClientActivationUtil activationUtil = new ClientActivationUtil();

    public ClientActivationUtilFrame() {
        activationUtil.setShouldExit(false);
        setLayout(new MigLayout());
        initComponents();
        pack();
        // Closing the frame ends the JVM.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    private void initComponents() {
        JPanel panel = UIUtil.createActionPanel(
                new Action[] { new AbstractAction("Activate") {

                    public void actionPerformed(ActionEvent evt) {
                        // Passing true makes the installation-type dialog appear on every click.
                        activationUtil.performActivation(true);
                    }

                }, new AbstractAction("Transfer") {

                    public void actionPerformed(ActionEvent evt) {
                        int retval = JOptionPane
                                .showConfirmDialog(
                                        ClientActivationUtilFrame.this,
                                        "You are about to deactivate the current license on this machine.\n"
                                                + "Once the process is completed, you can use the original activation key\n"
                                                + "to activate the product on another machine. Do you want to continue?",
                                        "Confirm", JOptionPane.YES_NO_OPTION);
                        if (retval == JOptionPane.YES_OPTION) {
                            // Only Yes proceeds; No or closing the dialog does nothing.
                            activationUtil.performActivationReturn();
                        }
                    }
                } }, false, 5

        );
        // "span 2" is a MigLayout constraint that lets the panel cover two cells.
        getContentPane().add(panel, "span 2");
    }

    public static void main(String[] args) {
        ClientActivationUtilFrame frame = new ClientActivationUtilFrame();
        frame.setTitle("Activation Utility");
        frame.setIconImage(AbstractActivationUtil.ICON.getImage());
        // This replaces the size that pack chose in the constructor.
        frame.setSize(DialogUtil.getHeightRelativeScreenSize(.35, .1));
        frame.setLocation(DialogUtil.getCenteredDialogLocation(frame));
        frame.setVisible(true);
    }

}
