/*
 * Runs client license activation through Swing dialogs and a command-line tool whose name comes
 * from getActivationProcess and which the inherited launchAppactutil starts. performActivation is
 * the entry point. If a saved request.xml exists, it hands that file to processManualResponse.
 * Otherwise it asks for the installation type, then does one of three things: activates online,
 * offers retry, script or manual request when the server is unreachable, or writes a local.lic
 * naming a floating license server. Every code prompt goes through getActivationCode, which
 * remembers its last answer in lastActivationId. doAfterStatusWindowClosed reacts to the tool's
 * status text by starting a manual request.
 */
package legacy.bd.activationutil;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import legacy.bd.ui.RadioButtonPanel;

public class ClientActivationUtil extends AbstractActivationUtil {

    /**
     * The trailing space lets generateScript append arguments directly, giving "...appactutil
     * -served ...".
     */
    private static final String ACTIVATION_PROCESS = "appactutil ";

    /**
     * These labels are both shown as radio buttons and compared with the selection, so changing
     * the text changes both.
     */
    private static final String NODE_LOCKED = "Node-Locked";

    private static final String FLOATING = "Floating";

    /**
     * Holds the untrimmed value from the last prompt, or null after a cancel, and prefills the
     * next prompt on this instance.
     */
    private String lastActivationId;

    @Override
    protected String getActivationProcess() {
        return ACTIVATION_PROCESS;
    }

    /**
     * Repeats the prompt until the entry has at least 20 characters or the user cancels. Length is
     * checked before trimming, so 20 spaces leave the loop and come back as an empty string.
     */
    private String getActivationCode() {
        String activationCode = lastActivationId != null ? lastActivationId : "";
        do {
            activationCode = JOptionPane.showInputDialog("Enter Activation Code", activationCode);
        } while (activationCode != null && activationCode.length() < 20);
        // A cancel stores null here, so the next prompt starts empty.
        lastActivationId = activationCode;
        return activationCode == null ? null : activationCode.trim();
    }

    /**
     * Prompts for a code and has the tool write request.xml into the requests directory instead of
     * contacting the server. A cancel or a null directory ends it without a message.
     */
    private void generateRequestForManualActivation() {
        String activationCode = "";
        activationCode = getActivationCode();
        System.out.println("Activation code entered by user for manual activation is: " + activationCode);
        if (activationCode != null) {
            File actReqDir = getActivationRequestsDirectory();
            if (actReqDir == null)
                return;
            File requestFile = new File(actReqDir, "request.xml");
            String messageAfterCompletion = getCompletionMessageForManualRequestGen(requestFile.getAbsolutePath());
            launchAppactutil("-served -entitlementID " + activationCode + " -gen " + requestFile.getPath(), messageAfterCompletion);
        }
    }

    /**
     * 
     * @return true, if the input panel was not cancelled.
     * 
     */
    private boolean performOnlineActivation() {
        // Returns false only when the prompt was cancelled; the tool's own outcome does not affect
        // the result.
        String activationCode = "";
        activationCode = getActivationCode();
        System.out.println("Activation code entered by user for online activation is: " + activationCode);
        if (activationCode == null)
            return false;
        launchAppactutil("-served -comm soap -commServer " + fnoUrl() + "/flexnet/services/ActivationService?wsdl -entitlementID "
                + activationCode, null);
        return true;
    }

    /**
     * Writes a one-line local.lic in the working directory; for example, host " lic01 " becomes
     * "SERVER lic01 ANY". Returns false on either cancel, a declined overwrite, or a
     * FileNotFoundException.
     */
    private boolean saveFloatingLicenseServerHost() {
        PrintWriter printwriter = null;
        String licServerHost = JOptionPane.showInputDialog("Enter license server host name");
        if (licServerHost == null)
            return false;
        File localLicFile = new File("local.lic");
        if (localLicFile.exists()) {
            int retval = JOptionPane.showConfirmDialog(null, "File local.lic already exists. Do you want to overwrite it?", "Warning",
                    JOptionPane.YES_NO_OPTION);
            if (retval != JOptionPane.YES_OPTION)
                return false;
        }
        try {
            try {
                // For an existing file this returns false without error, and the stream below
                // truncates the file. An IOException is reported as a permission problem and
                // exit(-1) is called.
                localLicFile.createNewFile();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                JOptionPane.showMessageDialog(null, "local.lic cannot be written.\nPlease run the application as administrator.", "Error",
                        JOptionPane.ERROR_MESSAGE, ICON);
                exit(-1);
            }
            FileOutputStream fileoutputstream = new FileOutputStream(localLicFile);
            printwriter = new PrintWriter(fileoutputstream);
            printwriter.println("SERVER " + licServerHost.trim() + " ANY");
            JOptionPane.showMessageDialog(null, "local.lic has been successfully saved.");
            return true;
        } catch (FileNotFoundException fnfex) {
            fnfex.printStackTrace();
            return false;
        } finally {
            // Closing flushes the buffered line to the file and closes the underlying stream.
            if (printwriter != null)
                printwriter.close();
        }
    }

    /**
     * The marker phrase in the tool's status text triggers a fresh manual request, which prompts
     * for the code again.
     */
    @Override
    protected void doAfterStatusWindowClosed(String statusText) {
        if (statusText != null && statusText.indexOf("SUCCESSFULLY PROCESSED TRUSTED CONFIG RESPONSE, RESUBMIT REQUEST") != -1) {
            generateRequestForManualActivation();
        }
    }

    /**
     * 
     * @param firstTime
     *            true, if the installation type should be selected first.
     */
    public void performActivation(boolean firstTime) {
        // Relative to the working directory; when this file exists, processing its response takes
        // precedence over any new activation.
        File requestFile = new File("ActivationRequests" + File.separator + "request.xml");
        if (requestFile.exists()) {
            processManualResponse(requestFile);
        } else {
            // Retries pass false, so they start with OK and NODE_LOCKED and go straight to the
            // node-locked branch.
            int retval = firstTime ? JOptionPane.UNDEFINED_CONDITION : JOptionPane.OK_OPTION;
            String installationType = firstTime ? null : NODE_LOCKED;
            /*
             * If first time, the process starts with a dialog to select
             * installation type (node locked or floating).
             * 
             * If not first time (i.e. second or third time), we skip the
             * selection dialog
             */
            if (firstTime) {
                JPanel mainPanel = new JPanel(new BorderLayout());
                mainPanel.add(new JLabel("Please select installation type."), BorderLayout.NORTH);
                RadioButtonPanel radioButtonPanel = new RadioButtonPanel(Arrays.asList(new String[] { NODE_LOCKED, FLOATING }),
                        NODE_LOCKED);
                mainPanel.add(radioButtonPanel, BorderLayout.CENTER);
                String[] options = { "Ok", "Cancel" };
                // With custom options the result is the option index: Ok is 0 (equal to
                // OK_OPTION), Cancel is 1, and closing the window gives CLOSED_OPTION (-1). Only
                // Ok continues.
                retval = JOptionPane.showOptionDialog(null, mainPanel, "Software Activation", JOptionPane.DEFAULT_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                installationType = radioButtonPanel.getSelected();
            }

            if (retval != JOptionPane.OK_OPTION) {
                // If the option chosen is not OK, exit the setup.
                exit(-1);
            } else {
                if (NODE_LOCKED.equals(installationType)) {
                    if (isInternetAccessible()) {
                        boolean success = performOnlineActivation();
                        // if the activation input dialog was cancelled
                        if (!success) {
                            exit(-1);
                        }
                    } else {
                        JPanel mainPanel = new JPanel(new BorderLayout());
                        mainPanel
                                .add(new JLabel(
                                        "<html>Unable to connect to the activation server.<br>Please select one of the following options.</html>"),
                                        BorderLayout.NORTH);

                        // Copied into an ArrayList because the list from Arrays.asList is
                        // fixed-size and an option may be appended.
                        List<String> choices = new ArrayList<String>(Arrays.asList(new String[] {
                                "Connect to the internet and try again", "Generate Activation Script"}));
                        // Hide "Manual Activation" if -DhideManual is passed
                        if (!System.getProperties().containsKey("hideManual")) {
                            // Any value of hideManual, even an empty one, hides this option; only
                            // the key's presence is checked.
                            choices.add("Manual Activation");
                        }
                        RadioButtonPanel radioButtonPanel = new RadioButtonPanel(choices, "Connect to the internet and try again");
                        mainPanel.add(radioButtonPanel, BorderLayout.CENTER);
                        String selection;

                        String[] options = new String[] { "Proceed", "Cancel" };
                        retval = JOptionPane.showOptionDialog(null, mainPanel, "Software Activation", JOptionPane.DEFAULT_OPTION,
                                JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

                        // Cancel or closing this dialog falls through with no action and no exit
                        // call, unlike the installation-type dialog.
                        if (retval == JOptionPane.OK_OPTION) {
                            selection = radioButtonPanel.getSelected();
                            if ("Connect to the internet and try again".equals(selection)) {
                                // The recursion re-checks request.xml and connectivity; each retry
                                // adds a stack frame.
                                performActivation(false);
                            } else if ("Generate Activation Script".equals(selection)) {
                                generateScript();
                                // generateScript returns nothing, so exit(-1) follows whether the
                                // script was written, the prompt cancelled, or writing failed.
                                exit(-1);
                            } else if ("Manual Activation".equals(selection)) {
                                generateRequestForManualActivation();
                            } else {
                                exit(-1);
                            }
                        }
                    }
                } else {
                    // Any type other than NODE_LOCKED, including a null selection, takes the
                    // floating path.
                    boolean success = saveFloatingLicenseServerHost();
                    // if the operation was cancelled
                    if (!success) {
                        exit(-1);
                    }
                }
            }
        }
    }

    @Override
    public void performActivationReturn() {
        if (isInternetAccessible()) {
            performOnlineReturn();
        } else {
            JOptionPane.showMessageDialog(null, "Unable to connect to the activation server. \nPlease connect to the internet and try again");
        }
    }

    /**
     * A null fulfilment id from the inherited selection dialog ends the method without launching
     * the tool.
     */
    private void performOnlineReturn() {
        String fulfilmentId = showFulfimentIdSelectionDialog();
        System.out.println("Fulfilment Id selected for return: " + fulfilmentId);
        if (fulfilmentId == null)
            return;
        launchAppactutil("-return " + fulfilmentId + " -comm soap -commServer " + fnoUrl()
                + "/flexnet/services/ActivationService?wsdl ", null);
    }

    /**
     * Writes a one-line script that reruns online activation with elevated rights, instead of
     * running it now. Unsupported platforms get a message and no file.
     */
    private void generateScript() {
        String activationCode = getActivationCode();
        if (activationCode == null)
            return;
        File scriptFile = null;
        String prefix = "";
        String completionMessage = "";

        if (isWindowsPlatform()) {
            scriptFile = new File("ActivationScript.bat");
            // For example, with the working directory C:\App and exec folder X, the command starts
            // cmd /K "C:\App"\X\appactutil -served.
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
                + fnoUrl() + "/flexnet/services/ActivationService?wsdl -entitlementID " + activationCode;
        FileWriter writer = null;
        try {
            writer = new FileWriter(scriptFile);
            writer.write(command);
            writer.flush();
            // The second argument false grants execute to every user, not only the owner; the
            // boolean result is ignored.
            scriptFile.setExecutable(true, false);
            JOptionPane
                    .showMessageDialog(
                            null,
                            "Activation Script has been successfully generated and is located at " + scriptFile.getAbsoluteFile().getParent()
                                    + "\n" + completionMessage + "\n"
                                    + "If the script completes without errors then the software has been successfully activated.\n"
                                    + "But if after executing the script you encounter an error, please go to the Nexus installation\n"
                                    + "folder and run the Client Activation Utility and select the \"Manual Activation\" option to proceed.");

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

    public static void main(String[] args) {
        // Logging to a file is skipped only when some argument equals exactly "nolog".
        if (Arrays.asList(args).indexOf("nolog") == -1) {
            divertIO(new File("ActivationUtil.log"), "ActivationUtil");
        }
        new ClientActivationUtil().performActivation(true);

    }

}
