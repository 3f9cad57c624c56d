/*
 * Shows a password window. On OK it runs fnp_setup.sh from ActivationUtil/mac or
 * ActivationUtil/linux, passing the password as an argument. Two reader threads echo the script's
 * stdout and stderr with out>/err> prefixes, and they answer any line starting with "Password"
 * through the shared writer. A zero exit code exits the JVM with 0. A failed fourth run exits with
 * 1. Otherwise the window stays open for another try.
 */
package legacy.bd.activationutil;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class InstallFNPLinuxMac {

    /**
     * Counts runs that reached waitFor, so a run that ends in an exception is not counted.
     */
    private static int attempts = 0;

    /**
     * Both fields are shared with the reader threads; they are set before those threads start, and
     * every click replaces them.
     */
    private static PrintWriter writer;

    private static String password;
    
    public static void main(String[] args) {
        JFrame frame = new JFrame("Enter administrator password");
        JPanel pwdPanel = new JPanel();
        pwdPanel.setLayout(new BoxLayout(pwdPanel, BoxLayout.X_AXIS));
        final JPasswordField passwordField = new JPasswordField(20);
        pwdPanel.add(passwordField);
        pwdPanel.add(Box.createRigidArea(new Dimension(20, 20)));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                char[] passwordChars = passwordField.getPassword();
                // An empty field makes the click do nothing, without a message.
                if (passwordChars != null && passwordChars.length > 0) {
                    password = new String(passwordChars);
                    String command = "ActivationUtil/";
                    command += (AbstractActivationUtil.isMacPlatform() ? "mac" : "linux");
                    command += "/fnp_setup.sh ";
                    try {
                        // exec(String) splits on whitespace, so a password containing spaces
                        // reaches the script as several arguments.
                        Process proc = Runtime.getRuntime().exec(command+password);
                        writer = new PrintWriter(proc.getOutputStream());
                        BufferedReader br1 = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                        redirect("out>", br1, System.out);
                        BufferedReader br2 = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                        redirect("err>", br2, System.err);
                        // This runs on the Swing event thread, so the window does not respond
                        // until the script ends. Meanwhile the reader threads keep draining both
                        // pipes.
                        int completion = proc.waitFor();
                        attempts++;
                        if (completion == 0) {
                            System.exit(0);
                        } else if (attempts > 3){
                            System.exit(1);
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    } catch (InterruptedException inte) {
                        inte.printStackTrace();
                    }

                }
            }
        });
        pwdPanel.add(okButton);
        frame.getContentPane().add(pwdPanel);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frPref = frame.getPreferredSize();
        frame.setLocation((scrSize.width - frPref.width) / 2, (scrSize.height - frPref.height) / 2);
        frame.setVisible(true);
    }

    /**
     * Starts one thread per stream that copies lines until end of stream. A read error prints its
     * message and ends the thread.
     */
    private static void redirect(final String pref, final BufferedReader rd, final PrintStream ps) {
        Runnable rnb = new Runnable() {
            @Override
            public void run() {
                String str = null;
                try {
                    while ((str = rd.readLine()) != null) {
                        // A reply is sent before the line is echoed; the prompt must end with a
                        // line break for readLine to return it.
                        if (str.startsWith("Password")) {
                            writer.println(password);
                            writer.flush();
                        }
                        ps.println(pref + str);
                    }
                } catch (IOException ioe) {
                    ps.println(pref + ioe.getMessage());
                }
            }
        };
        new Thread(rnb).start();
    }
}
