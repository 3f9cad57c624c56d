package legacy.bd.framework;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.UIManager;

import legacy.bd.framework.autoupdate.Updater;
import legacy.bd.framework.license.BdSplashScreenFrame;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.framework.license.LicenseManager;
import legacy.bd.framework.license.UsageTracker;
import legacy.bd.nexcommon.ui.CommonUIConstants;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.SystemUtil;

// NOPMD - legacy quarantine
/**
 * Static application utilities that create/initialize a typical application.
 *
 */
public class FrameworkUtil {
  /**
   * Start up the Framework Application using no licensing arguments.
   *
   * @param info
   *          application information.
   * @param divertIO
   *          whether to divert the standard I/O to a log file (only with a UI).
   * @param hasUI
   *          whether the application has a user interface.
   */
  public static void startUp(AppInfo info, boolean divertIO, boolean hasUI) {
    // The empty array means no license arguments are passed on to the capability manager.
    startUp(info, divertIO, hasUI, new String[0]);
  }

  /**
   * Start up the Framework Application.
   *
   * @param info
   *          application information.
   * @param divertIO
   *          whether to divert the standard I/O to a log file (only with a UI).
   * @param hasUI
   *          whether the application has a user interface.
   * @param licenseArgs
   *          additional arguments used for acquiring license.
   */
  public static void startUp(AppInfo info, boolean divertIO, boolean hasUI, String[] licenseArgs) {
    // Registered first because the property manager, the shutdown hook and runStartup all read the
    // application info through AppInfo.getInstance().
    AppInfo.setInstance(info);
    // A console run passes null, so no UI settings file is involved.
    BdPropertyManager.initialize(hasUI ? CommonUIConstants.UI_SETTINGS_FILE : null);
    // The hook runs on any normal exit, including the System.exit calls in the license error
    // paths, so settings are stored and the license is checked in even when startup aborts.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      /**
       * {@inheritDoc}.
       */
      public void run() {
        BdPropertyManager.storeAll();
        LicenseManager.checkIn();
        System.err.println("Shutdown hook done");
      }
    });

    // The monitor installs the heap thresholds and throws if the heap maximum is below 110M, so a
    // too-small JVM fails here before any window is created.
    MemoryMonitor.start(); // must be before any ui

    StartupUIClient startupUIClient = null;
    if (hasUI) {
      try {
        // A customLF system property overrides the platform choice; on a Mac only OS version 10.4
        // gets Metal, and other Mac versions keep the default look and feel.
        String customLF = System.getProperty("customLF");
        if (customLF != null) {
          UIManager.setLookAndFeel(customLF);
        } else if (SystemUtil.isMacPlatform()) {
          String osVersion = System.getProperty("os.version");
          if (osVersion.startsWith("10.4")) {
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
          }
        } else {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } // if
      } catch (Exception e) {
        // A failure to set the look and feel is only printed; startup carries on with whatever
        // look and feel is current.
        e.printStackTrace();
      }
      final BdSplashScreenFrame splash = new BdSplashScreenFrame(true, false);
      splash.setResizable(false);

      // The log diversion happens before the runner starts, so all startup output after this point
      // goes to log.txt in the working directory.
      if (divertIO) {
        File logFile = new File("log.txt");
        divertIO(logFile, AppInfo.getInstance().getBaseTitle(), splash.getUIClient());
      } // if
      // The startup sequence runs on its own thread because the splash is modal: setVisible(true)
      // below blocks this thread until the runner disposes the splash.
      Thread runner = new Thread() {
        /**
         * {@inheritDoc}
         */
        public void run() {
          runStartup(splash.getUIClient(), licenseArgs);
          // Disposing the splash releases the blocked setVisible call, so startUp returns only
          // after runStartup has finished.
          splash.dispose(); // will make modal window go away
        }
      };
      // The runner is started before the splash is shown, so it may report progress to the splash
      // client before the window is visible.
      runner.start();
      splash.setModal(true);
      splash.setVisible(true);
    } else {
      // startupUIClient is still null here; it is only ever assigned in the UI branch.
      LicenseManager.createInstance(startupUIClient);
      // A console run executes the startup sequence on the calling thread, reporting progress
      // every 100 units.
      runStartup(new StartupConsoleClient(AppInfo.baseTitle(), 100), licenseArgs);
    } // if

  }

  /**
   * Run the startup sequence according to user provided arguments.
   *
   * @param startupUIClient
   *          the UI client that will handle messages from startup.
   * @param licenseArgs
   *          user-provided license arguments given to particular application.
   */
  private static void runStartup(StartupUIClient startupUIClient, String[] licenseArgs) {
    // Registered at the start of every startup so uncaught AWT event exceptions go to
    // ExceptionHandler.
    registerAWTExceptionHandler();
    File appUserDir = new File(AppInfo.appUserDir());
    if (!appUserDir.exists()) {
      // mkdir creates only the last directory level and its result is ignored; a failure shows up
      // later when files in this directory are used.
      appUserDir.mkdir();
    } // if
    // A non-null result means the license check failed. Both handlers may end the process, so
    // nothing after this block runs on a fatal license error.
    String error = CapabilityManager.isTSAvailable();
    if (error != null) {
      // if local license file exists connect to floating server,
      // else it is a node locked license
      if (new File("local.lic").exists()) {
        handleFloatingLicError(startupUIClient, error);
      } else {
        handleNodeLockedLicError(startupUIClient, error);
      } // if
    } // if
    System.out.println(AppInfo.buildInfoString());
    System.err.println("java.runtime.version" + System.getProperty("java.runtime.version"));
    System.err.println("java.vm.version" + System.getProperty("java.vm.version"));

    // flush to make sure all is in order
    System.out.flush();

    CapabilityManager.initialize(licenseArgs, startupUIClient);
    String mode = CapabilityManager.getMode();
    // check if version is expired if running a node locked demo license
    if ((mode != null) && mode.startsWith("DEMO")) {
      // Only DEMO modes record a start time in a marker file in the user directory; a false result
      // ends the process with exit code -1.
      boolean clockFlag = ClockChecker.setStartTime(new File(AppInfo.appUserDir() + File.separator + "nxvl.dll"));
      if (!clockFlag) {
        startupUIClient.showError("License check-out problem.\nCode 0X0 (computer clock was rolled back).", "Error");
        System.exit(-1);
      } // if
    } // if
    // check if license will expire in the next 60 days
    int daysUntilExpiration = CapabilityManager.daysUntilExpiration();
    // The warning appears at 60 days or fewer, and also for zero or negative values; for example 1
    // gives "1 day." and 2 gives "2 days."
    if (daysUntilExpiration <= 60) {
      startupUIClient.showMessage(
        "Your license will expire in " + daysUntilExpiration + (daysUntilExpiration == 1 ? " day." : " days.")
          + "\nPlease email customerservice@company.example to renew your license.", "Expires");
    } // if
    // Updates are processed last, only after every license check has passed.
    Updater updater = new Updater(startupUIClient);
    updater.proceessUpdates();
  }

  /**
   * Handles errors that occur while connecting to the floating license server.
   *
   * @param uiClient
   *          the UI client that will handle messages from startup.
   * @param error
   *          the specific error.
   */
  private static void handleFloatingLicError(StartupUIClient uiClient, String error) {
    // This handler always ends in System.exit(-1), whatever the error text is.
    String title = "Floating License Error";
    String serialNumber = CapabilityManager.getSerialNumberForFloatingLicense();
    long startTime = System.currentTimeMillis();
    // Usage is reported only when a non-empty serial number is available.
    if (serialNumber != null && serialNumber.length() > 0) {
      UsageTracker.initialize(CapabilityManager.getSerialNumberForFloatingLicense(), AppInfo.buildVersion(),
        AppInfo.productCode(), false);
    } // if
    // A blank error string is treated as a connection failure, not a license failure.
    if (!error.trim().equals("")) { // some license failure
      // The error text is matched by substring in this order; the first match wins and unknown
      // texts are shown verbatim.
      if (error.indexOf("User or Host is Not on the Options File INCLUDE List") >= 0) {
        CapabilityManager.reportServerCheckoutFailed();
        uiClient.showMessage("You do not have permission to checkout license from the license server.\n"
          + "Please contact your administrator or support@company.example", title);
      } else if (error.indexOf("All Licenses In Use") >= 0) {
        uiClient.showMessage(getLicenseInUseMessage(CapabilityManager.hostsUsingFloatingLicense()), title);
      } else if (error.indexOf("Can't Connect to License Server") >= 0) {
        uiClient.showMessage("Unable to connect to the license server.\n"
          + "Please check if the license server is running and restart the software.\n"
          + "If problem persists please contact support@company.example.", title);
      } else if (error.indexOf("No Such Feature Exists") >= 0) {
        uiClient.showMessage("It seems you have a pre-release license.\n"
          + "You will need to tranfer your license back and get a new activation id.\n"
          + "Please contact customerservice@company.example for assistance.", title);
      } else if (error.indexOf("Feature Is Expired") >= 0) {
        uiClient.showMessage("Your license has expired.\n"
          + "Please email customerservice@company.example to renew your license.", title);
      } else { // unknown error
        uiClient.showMessage(error, title);
      } // if
    } else { // connection failure
      uiClient.showMessage("License file local.lic used to connect to"
        + " the license server exists,\nbut software failed to connect to the license server.\n"
        + "Please check if the license server is running and restart the software.\n"
        + "If problem persists please contact support@company.example.", title);
    } // if
    long endTime = System.currentTimeMillis();
    long elapsed = endTime - startTime;
    // Keeps the process alive for at least 5 seconds in total; for example, if the message took
    // 1200 ms to show, the thread sleeps 3800 ms more.
    if (elapsed < 5000) {
      try {
        Thread.sleep(5000 - elapsed);
      } catch (InterruptedException e) {
        // ignore
      } // try - catch
    } // if
    System.exit(-1);
  }

  /**
   * Handles errors that occur while connecting to a node-locked license.
   *
   * @param uiClient
   *          the UI client that will handle messages from startup.
   * @param error
   *          the specific error.
   */
  private static void handleNodeLockedLicError(StartupUIClient uiClient, String error) {
    String title = "Node Locked";
    // With a feature count of zero the error is ignored and startup continues; otherwise the
    // message is shown and the process exits.
    if (CapabilityManager.getFeatureCount() != 0) { // there is license failure
      if (error.indexOf("No Such Feature Exists") >= 0) {
        uiClient.showMessage("It seems you have a pre-release license.\n"
          + "You will need to tranfer your license back and get a new activation id.\n"
          + "Please contact customerservice@company.example for assistance.", title);
      } else if (error.indexOf("Feature Is Expired") >= 0) {
        uiClient.showMessage("Your license has expired.\n"
          + "Please email customerservice@company.example to renew your license.", title);
      } else { // unknown error
        uiClient.showMessage(error, title);
      } // if
      System.exit(-1);
    } // if
  }

  /**
   * Divert the system I/O to a log file.
   *
   * @param logFile
   *          the path of the log file to divert to.
   * @param title
   *          application name.
   * @param clnt
   *          message output for startup.
   */
  public static void divertIO(File logFile, String title, StartupMessageOutput clnt) {
    // The log file is deleted and recreated on each start. If the delete fails, the file is
    // treated as held by another instance or program and startup aborts.
    if (logFile.exists()) {
      if (!logFile.delete()) {
        // if could not delete that means user has it in notepad or same machine is running by some one
        String msg =
          title
            + " is already running.\n"
            + "If not, please check if some application such as Notepad is editing/viewing\n"
            + logFile.getAbsolutePath() + "\n" + "or folder permissions may not be permitting access to the log file.";
        clnt.showError(msg, "Start Failed");
        System.exit(-1);
      } // if
    } // if
    // If creation fails, only a warning is shown; the exists() check below then keeps output on
    // standard I/O.
    try {
      logFile.createNewFile();
    } catch (IOException ioe) {
      ioe.printStackTrace();
      clnt.showWarning("Cannot write log file. Please change folder permissions\n"
        + "to allow writing log file and for updating software and annotations.", "Log Problem");
    } // try - catch
    if (logFile.exists()) {
      PrintStream log = null;
      try {
        log = new PrintStream(new FileOutputStream(logFile));
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        clnt.showError(e.getMessage(), "Start Failed");
        // This failure exits with code 1, unlike the -1 used by the other startup aborts.
        System.exit(1);
      } // try - catch
      // The log path is published as a system property so other code can locate the log.
      System.setProperty("log.file.path", "" + logFile.getAbsolutePath());
      // Printed before the switch, so this last line still goes to the original stdout.
      System.out.println("Switching to log: " + logFile);
      System.setOut(log);
      // Both streams share one PrintStream, so stdout and stderr lines are interleaved in a single
      // file.
      System.setErr(log);
    } else {
      System.out.println("Log file " + logFile.getAbsolutePath() + " does not exist. Log is being sent to the standard"
        + " IO.");
    } // if
  }

  /**
   * Register an exception handler used to report any exceptions that occur that are not caught.
   */
  public static void registerAWTExceptionHandler() {
    // Java 7 and later ignore this property; their Swing thread hands what it does not catch to
    // the uncaught exception handler, so that one passes the Swing thread's to ExceptionHandler.
    System.setProperty("sun.awt.exception.handler", ExceptionHandler.class.getName());
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      if (EventQueue.isDispatchThread()) {
        new ExceptionHandler().handle(e);
      } else { // as the JVM reports it
        System.err.print("Exception in thread \"" + t.getName() + "\" ");
        e.printStackTrace();
      }
    });
  }

  /**
   * Get a nicely formatted message that outlines which hosts are using all the available seats when the floating
   * license server returns an 'All Licenses In Use' error.
   *
   * @param host
   *          the hosts using the licenses.
   * @return String - the message.
   */
  private static String getLicenseInUseMessage(String host) {
    // Null and empty host lists both give the generic message with no host list.
    if (host == null || "".equals(host)) {
      return "All licenses available from the license server are in use.";
    } // if

    // The host text is appended as-is on its own line after the heading.
    StringBuilder strBuilder =
      new StringBuilder("All licenses available from the license server are in use by the following users,").append(
        "\n").append(host);
    return strBuilder.toString();
  }
}
// FrameworkUtil
