/*
 * Activates a chosen number of floating licenses, using the tool name from getActivationProcess.
 * performActivation first processes a pending request.xml. Failing that, it activates online when
 * connected, and otherwise offers retry, a script or a manual request. Every path gets the id and
 * count from the modal ServerActivationInputDialog and appends them as -entitlementID and -hybrid
 * arguments. No path here calls exit.
 */
package legacy.bd.activationutil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.IntModel;
import legacy.bd.ui.IntTextField;
import legacy.bd.ui.RadioButtonPanel;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

public class ServerActivationUtil extends AbstractActivationUtil {

    /**
     * The trailing space lets generateScript append arguments directly.
     */
    private static final String ACTIVATION_PROCESS = "serveractutil ";

    @Override
    protected String getActivationProcess() {
        return ACTIVATION_PROCESS;
    }

    /**
     * setModal must precede setVisible so that the call blocks until the dialog is disposed.
     * Returns the trimmed id and the count text, or null when the user cancels or closes the
     * window.
     */
    private String[] getActivationCodeAndCount() {
        ServerActivationInputDialog dialog = new ServerActivationInputDialog();
        dialog.pack();
        dialog.setLocation(DialogUtil.getCenter(dialog));
        dialog.setModal(true);
        dialog.setVisible(true);
        if (dialog.canceled) {
            return null;
        }
        return new String[] { dialog.activationIDField.getText().trim(), dialog.countField.getText() };
    }

    private void performOnlineActivation() {
        String[] values = getActivationCodeAndCount();
        if (values == null)
            return;
        printActivationInfo(values);
        // For example, id ABC and count 3 end the arguments with "-entitlementID ABC -hybrid 3".
        launchAppactutil("-served -comm soap -commServer " + fnoUrl() + "/flexnet/services/ActivationService?wsdl -entitlementID "
                + values[0] + " -hybrid " + values[1], null);
    }

    /**
     * Same inputs as the online path, but -gen has the tool write request.xml into the requests
     * directory instead; a null directory ends it silently.
     */
    private void generateRequestForManualActivation() {
        String[] values = getActivationCodeAndCount();
        if (values == null)
            return;
        printActivationInfo(values);
        File actReqDir = getActivationRequestsDirectory();
        if (actReqDir == null)
            return;
        File requestFile = new File(actReqDir, "request.xml");
        String messageAfterCompletion = getCompletionMessageForManualRequestGen(requestFile.getAbsolutePath());
        launchAppactutil("-served -entitlementID " + values[0] + " -hybrid " + values[1] + " -gen " + requestFile.getPath(),
                messageAfterCompletion);
    }

    private void printActivationInfo(String[] values) {
        System.out.println("Activation code entered by user for online activation is: " + values[0]
                + "\nActivation count entered by user for online activation is " + values[1]);
    }

    /**
     * Checks run in this order: pending request file, connectivity, then the choices dialog.
     * Cancelling any step simply returns.
     */
    public void performActivation() {
        File requestFile = new File("ActivationRequests" + File.separator + "request.xml");
        if (requestFile.exists()) {
            processManualResponse(requestFile);
        } else if (isInternetAccessible()) {
            performOnlineActivation();
        } else {
            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.add(
                    new JLabel(
                            "<html>Unable to connect to the activation server.<br>Please select one of the following options.</html>"),
                    BorderLayout.NORTH);
            RadioButtonPanel radioButtonPanel = new RadioButtonPanel(Arrays.asList(new String[] {
                    "Connect to the internet and try again", "Generate Activation Script", "Manual Activation" }),
                    "Connect to the internet and try again");
            mainPanel.add(radioButtonPanel, BorderLayout.CENTER);
            String selection;

            String[] options = new String[] { "Proceed", "Cancel" };

            int retval = JOptionPane.showOptionDialog(null, mainPanel, "Software Activation", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

            // Only Proceed (index 0, equal to OK_OPTION) acts; Cancel or closing the window
            // returns with nothing done.
            if (retval == JOptionPane.OK_OPTION) {
                selection = radioButtonPanel.getSelected();
                if ("Connect to the internet and try again".equals(selection)) {
                    // A retry recurses and repeats every check, including the request file.
                    performActivation();
                } else if ("Generate Activation Script".equals(selection)) {
                    generateScript();
                } else if ("Manual Activation".equals(selection)) {
                    generateRequestForManualActivation();
                }
            }
        }
    }

    /**
     * Handles platforms the same way as the client script and also passes -hybrid with the count.
     */
    private void generateScript() {
        String[] values = getActivationCodeAndCount();
        if (values == null)
            return;

        File scriptFile = null;
        String prefix = "";
        String completionMessage = "";

        if (isWindowsPlatform()) {
            scriptFile = new File("ActivationScript.bat");
            // For example, with the working directory C:\App and exec folder X, the command starts
            // cmd /K "C:\App"\X\serveractutil -served.
            prefix = "cmd /K \"" + scriptFile.getAbsoluteFile().getParent() + "\"" + File.separator;
            completionMessage = "Please execute the script by right clicking the file and select \"Run As Administrator\" option.";
        } else if (isMacPlatform() || isLinux()) {
            scriptFile = new File("ActivationScript.sh");
            prefix = "sudo ";
            completionMessage = "To execute the script,\n" + "(1) open the terminal window" + "(2) cd to "
                    + scriptFile.getAbsoluteFile().getParent() + "(3) type ./ActivationScript.sh";

        } else {
            JOptionPane.showMessageDialog(null, "Unsupported platform. Only Windows, Mac and Linux platforms are currently supported.");
            return;
        }
        String command = prefix + getActivationExecFolder() + File.separator + getActivationProcess() + "-served -comm soap -commServer "
                + fnoUrl() + "/flexnet/services/ActivationService?wsdl -entitlementID " + values[0] + " -hybrid " + values[1];
        FileWriter writer = null;
        try {
            writer = new FileWriter(scriptFile);
            writer.write(command);
            writer.flush();
            // Grants execute to all users; the result is ignored.
            scriptFile.setExecutable(true, false);
            JOptionPane.showMessageDialog(null, "Activation Script has been successfully generated and is located at "
                    + scriptFile.getAbsoluteFile().getParent() + "\n" + completionMessage + "\n"
                    + "If the script completes without errors then the software has been successfully activated.");

        } catch (IOException ioe) {
            ioe.printStackTrace();
            JOptionPane.showMessageDialog(null, "Failed to generate activation script.\n" + ioe.getMessage());
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * The outer class reads these fields after the dialog closes; canceled starts true, so closing
     * the window counts as a cancel.
     */
    @SuppressWarnings("serial")
    private class ServerActivationInputDialog extends JDialog {

        JTextField activationIDField;

        IntTextField countField;

        boolean canceled = true;

        ServerActivationInputDialog() {
            setTitle("Perform online activation.");
            setIconImage(AbstractActivationUtil.ICON.getImage());
            initComponents();
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        }

        private void initComponents() {
            JPanel panel = new JPanel();
            // One growing column, with a 10 pixel gap between the first two rows.
            panel.setLayout(new MigLayout("", "[grow]", "[]10[]"));
            panel.add(new JLabel("Enter activation id."), "wrap");
            activationIDField = new JTextField();
            panel.add(activationIDField, "growx, wrap");
            panel.add(new JLabel("Enter number of floating licenses you want to activate."), "wrap");
            countField = new IntTextField(new IntModel(1, 1, Integer.MAX_VALUE));
            panel.add(countField, "growx, wrap");
            getContentPane().add(panel);
            JPanel buttonPanel = UIUtil.createActionPanel(new Action[] { new AbstractAction("Ok") {
                public void actionPerformed(ActionEvent evt) {
                    // A blank or whitespace-only id keeps the dialog open and shows a message.
                    if (activationIDField.getText() == null || activationIDField.getText().trim().length() == 0) {
                        JOptionPane.showMessageDialog(ServerActivationInputDialog.this, "Please enter an activation Id.");
                    } else {
                        canceled = false;
                        dispose();
                    }
                }
            }, new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent evt) {
                    canceled = true;
                    dispose();
                }
            } }, true, 5);
            // SOUTH relies on the content pane's default BorderLayout; the form above went to
            // CENTER by default.
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        }

    }

    public static void main(String[] args) {
        // Logging to ServerActivationUtil.log is skipped only when some argument equals exactly
        // "nolog".
        if (Arrays.asList(args).indexOf("nolog") == -1) {
            divertIO(new File("ServerActivationUtil.log"), "ServerActivationUtil");
        }
        new ServerActivationUtil().performActivation();
    }

}
