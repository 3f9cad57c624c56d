/*
 * Shows a centered splash dialog with an image panel, a progress bar and a status label, and hands
 * out a StartupUIClient that routes progress, text and message boxes into it. The constructor
 * builds the components, registers that client with LicenseManager, then centers the dialog by its
 * final size. The cancelled flag is shared: a click on the status label or the first window close
 * sets it, the client reports it, and a close after it is set ends the process.
 */
package legacy.bd.framework.license;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.SplashScreenPanel;
import legacy.bd.framework.StartupUIClient;
import legacy.bd.ui.ResourceLoader;

public class BdSplashScreenFrame extends JDialog {
    private JLabel jLblStatus;
    private JProgressBar jProgressBar;
    /**
     * Public flag flipped by each click on the splash panel, so two clicks restore its prior
     * value.
     */
    public boolean notExit;

    StartupUIClient progress;
    /**
     * Set by a status-label click or the first window close and never cleared in this class; the
     * client's isCancelled returns it to whoever polls.
     */
    private boolean cancelled;

    public BdSplashScreenFrame(boolean seemsPro, boolean seemsStd) {
        super(JOptionPane.getRootFrame());
        initComponents(seemsPro, seemsStd);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = getSize();
        // Centering must follow initComponents, because getSize only holds the final size after
        // pack and setSize there; e.g. a 1920x1080 screen and a 500x640 dialog give (710, 220).
        Point location = new Point((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        setLocation(location);

    }

    private void initComponents(boolean seemsPro, boolean seemsStd) {
        jProgressBar = new JProgressBar();
        jLblStatus = new JLabel();
        jLblStatus.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                cancelled = true;
            }
        });


        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Example Vendor, Inc.");
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                // The first close only marks the dialog cancelled and reports it through the
                // client; a close when already cancelled, including after a label click, exits the
                // process with status 0.
                if (!cancelled) {
                    cancelled = true;
                    if (progress != null)
                        progress.setText("Cancelled");
                } else {
                    System.err.println("Splash screen closing");
                    System.exit(0);
                }
            }
        });

        // getUIClient creates the client here, so progress is non-null from this point on; the
        // license manager is set up before the panel, whose constructor arguments read the serial
        // number through it.
        LicenseManager.createInstance(getUIClient());
        SplashScreenPanel sp = new SplashScreenPanel(AppInfo.splashUrl(seemsPro, seemsStd), LicenseManager.getSerialNo(), AppInfo.version() + AppInfo.subVersion());
        sp.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                notExit = !notExit;
            }
        });
        getContentPane().add(sp);
        // The bar stays 14 pixels high and between 256 and 600 wide; the glue on both sides
        // centers it in the row.
        jProgressBar.setMaximumSize(new Dimension(600, 14));
        jProgressBar.setMinimumSize(new Dimension(256, 14));
        jProgressBar.setPreferredSize(new Dimension(450, 14));
        Box hbox = Box.createHorizontalBox();
        hbox.add(Box.createHorizontalGlue());
        hbox.add(jProgressBar);
        hbox.add(Box.createHorizontalGlue());
        getContentPane().add(hbox);

        // Style 0 is Font.PLAIN; equal minimum, preferred and maximum sizes pin the label at 1256
        // by 17.
        jLblStatus.setFont(new Font("Dialog", 0, 12));
        jLblStatus.setHorizontalAlignment(SwingConstants.LEFT);
        jLblStatus.setMaximumSize(new Dimension(1256, 17));
        jLblStatus.setMinimumSize(new Dimension(1256, 17));
        jLblStatus.setPreferredSize(new Dimension(1256, 17));
        getContentPane().add(jLblStatus);

        pack();
        // Width comes from the splash image; height adds the image height to the packed height,
        // e.g. a 500x300 image and a packed height of 340 give 500x640.
        Dimension iconDim = sp.getIconDimensions();
        setSize(iconDim.width, iconDim.height + getHeight());

    }

    public void setStatusText(String statusText) {
        jLblStatus.setText(statusText);
    }

    private void setProgressBar(int zeroTo100) {
        // Clamps to the bar's 0 to 100 range, so a fraction of 1.25 (125) shows 100 and -0.1 (-10)
        // shows 0.
        if (zeroTo100 < 0) zeroTo100 = 0;
        else if (zeroTo100 > 100) zeroTo100 = 100;
        jProgressBar.setValue(zeroTo100);
    }

    public StartupUIClient getUIClient() {
        // Built lazily and cached, so every caller, LicenseManager included, shares one client
        // whose cancel state is this dialog's cancelled field.
        if (progress == null) {
            progress = new StartupUIClient() {
                public void setProgress(double progress) {
                    // The cast truncates toward zero: 0.456 gives 45, not 46.
                    setProgressBar((int) (progress * 100));
                }

                public void setText(String text) {
                    setStatusText(text);
                }

                public boolean isCancelled() {
                    return cancelled;
                }

                public String getText() {
                    return "";
                }

                // This method, setDone and setMeasureMode all throw, so callers of this client
                // must not use them.
                public void setIndeterminate(boolean indeterminate) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                public void showMessage(String msg, String title) {
                    javax.swing.JOptionPane.showMessageDialog(BdSplashScreenFrame.this, msg, title, javax.swing.JOptionPane.PLAIN_MESSAGE);
                }

                public void setDone(boolean done) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                public void setMeasureMode(boolean mode) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                public void showError(String msg, String title) {
                    javax.swing.JOptionPane.showMessageDialog(BdSplashScreenFrame.this, msg, title, javax.swing.JOptionPane.ERROR_MESSAGE);
                }

                public void showWarning(String msg, String title) {
                    // Ignores the title argument and always shows Warning; the icon is loaded only
                    // when an AppInfo instance exists.
                    javax.swing.JOptionPane.showMessageDialog(BdSplashScreenFrame.this, msg, "Warning", javax.swing.JOptionPane.WARNING_MESSAGE, (AppInfo.getInstance()!=null ? ResourceLoader.loadIconAbsolute(AppInfo.smallIconUrl()) : null));
                }
            };
        }
        return progress;
    }
}
