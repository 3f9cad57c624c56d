/*
 * Drives the update step at startup. proceessUpdates first looks for an update zip left by an
 * earlier download in the working directory. If one exists, it checks that the directory is
 * writable, backs it up, unzips the patch over it, deletes the zip and exits so the user restarts.
 * Unless the process has exited, it then runs a fresh check and download through UpdateHandler.
 * main picks the AppInfo from a product code and an optional build argument, then starts the
 * framework.
 */
package legacy.bd.framework.autoupdate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.FrameworkUtil;
import legacy.bd.framework.StartupUIClient;
import legacy.bd.nexmeth.NexusMethAppInfo;
import legacy.bd.nexpr.NexprAppInfo;
import legacy.bd.nexus.NexusAppInfo;
import legacy.bd.nexus.solo.SoloAppInfo;

public class Updater {
  private static final String AUTOUPDATE_FAIL_TITLE = "Autoupdate Failed";
  public static final String ZIP_FILE_NAME = "update.zip";
  private static final String SUPPORT_LINE = "support@vendor.example for assistance.";
  private StartupUIClient uiClient;
  
  private String appTitle;

  public Updater(StartupUIClient progr) {
    this.uiClient = progr;
    appTitle = AppInfo.baseTitle();
  }

  public void proceessUpdates() {
    uiClient.setProgress(0);
    uiClient.setText("Checking for updates");
    File zippedUpdate = new File(ZIP_FILE_NAME);
    if (zippedUpdate.exists()) {
      // Writability probe: true only if test.txt exists after createNewFile; an IOException leaves
      // it false.
      boolean writeTest = false;
      try {
        File testFile = new File("test.txt");
        testFile.createNewFile();
        if (testFile.exists()) {
          testFile.delete();
          writeTest = true;
        }
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
      if (!writeTest) {
        String message = "You don't have write permission on installation directory.\nIf you are a Vista user run software as administrator.\nOtherwise, conctact support@vendor.example for assistance.";
        uiClient.showError(message, "Writing Problem");
        // Exit codes: 2 here, 1 after a completed update, and -1 for bad arguments or a runtime
        // error during the update check.
        System.exit(2);
      }
      if (applyUpdates(zippedUpdate)) {
        String message = "Your " + appTitle + " software has been updated with a new patch.\nThe software will close after you click OK.\nPlease restart the software.";
        uiClient.showMessage(message, "Update Completed");
        System.exit(1);
      } else {
        uiClient.showError("Installation of updates failed.\nContact support@vendor.example for assistance.", "Failed");
      }
    }
    downLoadUpdate();    
  }
  
  public boolean applyUpdates(File zippedUpdate) { // Called if update.zip already exists
    if (backup(zippedUpdate.getPath())) {
      uiClient.setProgress(0);
      uiClient.setText("Unzipping updates");
      if (unzipUpdate(zippedUpdate.getPath(), ".")) {
        // The zip is deleted only after backup and unzip both succeed, so a failed attempt is
        // retried at the next start.
        zippedUpdate.delete();
        return true;
      }
    }
    return false;
  }
  
  public void downLoadUpdate() {    
    UpdateHandler uh = new UpdateHandler(AppInfo.productCode(), AppInfo.version(), uiClient);
    try {
      uh.downloadUpdate(uiClient);
    } catch ( RuntimeException re ) {    
      reportAutoupdateProblem(re);
    }
  }
  
  private boolean backup(String zipPath) {
    uiClient.setProgress(0);
    uiClient.setText("Performing backup");
    String runDirectory = ".";
    String dateString = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
    String prefix = "back" + dateString;
    String backupDirectory = prefix;
    File file = new File(backupDirectory);
    int i = 2;
    // If the dated name exists, tries _2, _3 and so on; after _99 the loop stops and that name is
    // used whether or not it exists.
    while (file.exists() && i < 100) {
      backupDirectory = prefix + "_" + i;
      file = new File(backupDirectory);
      i++;
    }
    try {
      // The result of backUp is inverted: this method reports success when backUp returns false.
      // unzip below is read the same way.
      return !(ZipUpdate.backUp(zipPath, runDirectory, backupDirectory, null, uiClient));
    } catch (IOException ioe) {
      ioe.printStackTrace();
      uiClient.showError(ioe.getMessage(), "Backup Failed");
      return false;
    }
  }

  private boolean unzipUpdate(String referenceZipFile, String destination) {
    try {
      uiClient.setProgress(0);
      uiClient.setText("Replacing files");
      // An empty ignore list, so no entry is skipped by name.
      return !(new ZipUpdate(uiClient).unzip(referenceZipFile, destination, Collections.<String>emptyList()));
    } catch (IOException ioe) {
      ioe.printStackTrace();
      uiClient.showError(ioe.getMessage(), "Update(unzip) Failed");
    }
    return false;
  }

  public static void main(String[] args) {
    if (args.length > 0) {
      String product = args[0];
      if (product != null) {
        AppInfo ai = null;
        if ("CGH".equals(product)) {
          ai = new NexusAppInfo();
        } else if ("EXP".equals(product)) {
          ai = new NexprAppInfo();
        } else if ("SOLO".equals(product)) {
          ai = new SoloAppInfo();
        } else if ("METH".equals(product)) {
          ai = new NexusMethAppInfo();
        } else {
          // printAndExit ends the process, so ai is set whenever execution gets past this chain.
          printAndExit();
        }
        Locale.setDefault(Locale.US);
        AppInfo.setInstance(ai);
        // Used unless a second argument gives another value.
        String fakeBuild = "2200";
        if (args.length > 1) {
          fakeBuild = args[1];
        } 
        AppInfo.setFakeBuild(fakeBuild);
        FrameworkUtil.startUp(AppInfo.getInstance(), false, false);  
      }
    } else {
      printAndExit();
    }
  }

  private void reportAutoupdateProblem( RuntimeException problem ) {
    // A null problem is ignored; otherwise the error is logged and shown, and the process exits
    // with -1.
    if (problem != null) {
      System.err.println(AUTOUPDATE_FAIL_TITLE);
      problem.printStackTrace();
      uiClient.showError("Exception while updating. \nPlease, contact "+SUPPORT_LINE + " attaching log.txt file", "Software Problem");
      System.exit(-1);
    }
  }
  
  private static void printAndExit() {
    System.out.println("The paramenter values are: CGH | EXP | SOLO | METH");
    System.exit(-1);
  }
}
