/*
 * Shows a small window with two buttons, which call performActivation and performActivationReturn
 * on one shared ServerActivationUtil. That utility is given setShouldExit(false) before the
 * buttons are built. main creates the frame, sets its title, icon, screen-relative size and
 * centered location, then shows it, and closing the window exits the JVM.
 */
package legacy.bd.activationutil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPanel;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

public class ServerActivationUtilFrame extends JFrame {
  private ServerActivationUtil activationUtil = new ServerActivationUtil();

  public ServerActivationUtilFrame() {
    activationUtil.setShouldExit(false);
    initComponents();
    pack();
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }

  private void initComponents() {
    JPanel panel = UIUtil.createActionPanel(new Action[] { new AbstractAction("Activate Floating Licenses") {
      public void actionPerformed(ActionEvent e) {
        activationUtil.performActivation();
      };
    }, new AbstractAction("Deactivate Floating Licenses") {
      public void actionPerformed(ActionEvent e) {
        activationUtil.performActivationReturn();
      };
    } }, false, 5);
    getContentPane().add(panel);
  }

  public static void main(String[] args) {
    ServerActivationUtilFrame frame = new ServerActivationUtilFrame();
    frame.setTitle("Activation Utility");
    frame.setIconImage(AbstractActivationUtil.ICON.getImage());
    // This runs after the constructor's pack, so the screen-relative size replaces the packed
    // size.
    frame.setSize(DialogUtil.getHeightRelativeScreenSize(.42, .1));
    frame.setLocation(DialogUtil.getCenteredDialogLocation(frame));
    frame.setVisible(true);
  }

}
