/*
 * Asks DownloadHandler whether a newer build exists and acts on its answers. It either prompts the
 * user and starts a background download into the update zip, or shows a dialog about a major
 * upgrade or a failed check. Version strings are read as a product version and a build joined by
 * an underscore. isUpdateAvailable runs the same two checks without any dialogs.
 */
package legacy.bd.framework.autoupdate;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.Progress;
import legacy.bd.framework.StartupUIClient;
import legacy.bd.framework.UISettings;

public class UpdateHandler {
  private String productCode;
  private Component window;

  String currentVersion;  
  private File zippedUpdate;
  
  public UpdateHandler(String productCode, String currentVersion, StartupUIClient uiClient) {
    this.productCode = productCode;
    this.currentVersion = currentVersion;
    this.window = window;
  }

  private String getBuildVersion(String version) {
    return splitVersion(version, 1);
  }
  
  private String getProductVersion(String version) {
    return splitVersion(version, 0);
  }
  
  /**
   * For example, "3.1_2200" gives "3.1" for index 0 and "2200" for index 1; a string with no
   * underscore makes index 1 throw ArrayIndexOutOfBoundsException.
   */
  private String splitVersion(String version, int index) {
    return version.split("_")[index];
  }
  
  public void downloadUpdate(Progress progr) {
    try {
      DownloadHandler downloadHandler = new DownloadHandler(productCode, currentVersion, progr);
      if (downloadHandler.testUpdate()) {
        boolean proceed = false;
        String newVersion = downloadHandler.getUpdateName();
        // An upgrade needs both UISettings permission and the user picking "Proceed", which is
        // option index 0; "Later" or closing the dialog leaves proceed false. Other updates
        // download without asking.
        if (downloadHandler.isUpgrade()) {
          if (UISettings.upgradeAllowed()) {
            String msg = "Version " + getProductVersion(newVersion) + " build " +getBuildVersion(newVersion) + " of " + productCode + " is available.\n" + downloadHandler.getMessage()
                    + "\nProceed with upgrade?";
            String[] choises = { "Proceed", "Later" };
            int retVal = JOptionPane.showOptionDialog(window, msg, "Upgrade?", JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE, null, choises, null);
            proceed = retVal == 0;
          }
        } else {
          proceed = true;
        }
        if (proceed) {
          progr.setText("Loading software update");
          // The empty file is created in the working directory, where Updater looks for it at the
          // next start; the download worker deletes it again if the download fails.
          zippedUpdate = new File(Updater.ZIP_FILE_NAME);
          zippedUpdate.createNewFile();
          UpdateDownloadWorker.getInstance().performDownload(downloadHandler, zippedUpdate);
        }
      } else if (downloadHandler.getMessage() == null || downloadHandler.getMessage().length() == 0) {
        // An empty message means the check found nothing rather than failed, so only then is a
        // major upgrade looked up.
        String majorUpgr = downloadHandler.testMajorUpgrade();
        if (majorUpgr != null) {
          String msg = majorUpgr + " is now available.\nPlease go to www.vendor.example to request a new license and download instructions.";
          JOptionPane.showMessageDialog(window, msg, "New Version Released!", JOptionPane.INFORMATION_MESSAGE);
        }
      } else {
        String msg = downloadHandler.getMessage()+"\nCould be caused by corporate firewall settings or usig of proxy server.\nContact support@vendor.example";
        JOptionPane.showMessageDialog(window, msg, AppInfo.baseTitle()+" Update Failed", JOptionPane.WARNING_MESSAGE);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  // Called when something fails
  private boolean failed(IOException ioe) {
    // Shows the exception's message; with no exception, on an OS whose name contains the checked
    // text, it shows a hint to run as administrator instead. Always returns false.
    String vistaHint = "\nTo perform update run " + productCode + " as Administator";
    String message = ioe != null ? ioe.getMessage() : "";
    if (System.getProperty("os.name").contains("Vista") && ioe == null) {
      message = vistaHint;
    }
    JOptionPane.showMessageDialog(window, message, AppInfo.baseTitle() + " Update Failed", JOptionPane.WARNING_MESSAGE);

    return false;
  }
  
  public boolean isUpdateAvailable() {
    DownloadHandler downloadHandler = new DownloadHandler(productCode, currentVersion, new AbsorbingProgressDone());
    return downloadHandler.testUpdate() || downloadHandler.testMajorUpgrade() != null;
  }
}
