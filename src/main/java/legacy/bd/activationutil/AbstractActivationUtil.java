/*
 * Runs a platform-specific external activation executable as a child process and shows its output
 * live in a status dialog. It also offers manual activation, license return and a listing of
 * fulfilment IDs on top of that. Each command is the platform folder, then the name a subclass
 * returns from getActivationProcess, then an argument string, and it is started with Runtime.exec;
 * on Mac and Linux it also gets a library path entry. launchAppactutil runs the command through a
 * SwingWorker whose reader thread publishes each output line, and done() stores the result in
 * exitVal. The status dialog's close listener reads exitVal to choose between exiting the JVM and
 * passing the collected text to doAfterStatusWindowClosed.
 */
package legacy.bd.activationutil;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

import legacy.bd.ui.RadioButtonPanel;
import legacy.bd.ui.ResourceLoader;

/**
 * Subclasses supply the executable name through getActivationProcess. Every caller appends its
 * arguments straight after that name, for example "-view" or "-process file.xml", so any
 * separating space has to come from the returned name.
 */
public abstract class AbstractActivationUtil {
	private static final String MAC_ID = "Mac";

	private static final String WIN_ID = "Windows";

	private static final String LINUX_ID = "linux";

	public static final String LOCAL_LIC = "local.lic";

	public static final String ACTIVATION_REQUEST_DIR = "ActivationRequests";

	public static final String REQUEST_FILE = "request.xml";

	private static final String FULFILMENT_ID = "Fulfillment ID: ";

	private static final String PRODUCT_ID = "Product ID: ";

	protected static final ImageIcon ICON = ResourceLoader
			.loadIcon("License Wizard.png");

	protected static final String MANUAL_ACT_RESUBIT_REQUEST = "SUCCESSFULLY PROCESSED TRUSTED CONFIG RESPONSE, RESUBMIT REQUEST";

	protected static final String TRY_AGAIN = "Connect to the internet and try again";

	protected static final String GENERATE_SCRIPT = "Generate Activation Script";

	protected static final String MANUAL_ACT = "Manual Activation";

	private static final String RUN_AS_ADMIN = "You must run the program as admin";

	/**
	 * When true, launchAppactutil attaches the close listener that exits or calls
	 * doAfterStatusWindowClosed. The constructor sets it true, so a subclass that wants no
	 * listener must clear it after super().
	 */
	protected boolean addWindoListenerToStatusDialog;

	/**
	 * Read only by exit(int); when false, exit returns without stopping the JVM.
	 */
	protected boolean shouldExit = true;

	protected String suPassword;

	/**
	 * Result of the last run, read by the status dialog listener when the window closes. done()
	 * sets it to the worker's value, or to -1 if that value is unavailable or the output reported
	 * an error; getFulfilmentIdProductInfo sets it to -1 on failure.
	 */
	private int exitVal;

	/**
	 * Shows the admin error dialog before anything else whenever isAdmin reports false.
	 */
	protected AbstractActivationUtil() {
		showNotAdmin(false);
		addWindoListenerToStatusDialog = true;

	}

	protected abstract String getActivationProcess();

	public static String fnoUrl() {

		Properties sysProps = System.getProperties();

		String hostProp = sysProps.getProperty("host");
		String host = hostProp == null ? "activation.vendor.example" : hostProp;

		String portProp = sysProps.getProperty("port");
		String port = portProp == null ? "80" : portProp;
		if (portProp != null) {
			port = portProp;
		}

		System.out.println("host: " + host + " port: " + port);
		return "http://" + host + ("80".equals(port) ? "" : ":" + port);
	}

	public static String getActivationExecFolder() {
		if (isWindowsPlatform()) {
			return "ActivationUtil\\win";
		} else if (isMacPlatform()) {
			return "./ActivationUtil/mac";
		} else if (isLinux()) {
			return "./ActivationUtil/linux";
		} else {
			throw new IllegalStateException(
					"Unsupported platform. Only Windows, Mac and Linux platforms are currently supported.");
		}
	}

	/**
	 * Connects to the activation server to check whether the internet is
	 * accessible
	 * 
	 * @return true if internet is accessible, false if internet is
	 *         inaccessible.
	 */
	protected boolean isInternetAccessible() {
		// Only the presence of the property counts; its value is ignored.
		if (System.getProperties().containsKey("SkipInternetCheck"))
			return true;
		try {
			// Any IOException counts as no internet, including a timeout, a refused connection or
			// an HTTP error status raised by getInputStream.
			URL url = new URL(fnoUrl());
			URLConnection conn = url.openConnection();
			/**
			 * 15 seconds connect and read timeout
			 */
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Opening and immediately closing the stream forces the connection and the first
			// response; no body is read.
			conn.getInputStream().close();
			return true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}
	}

	/**
	 * With sure true the dialog is always shown; otherwise it appears only when isAdmin is false.
	 */
	private void showNotAdmin(boolean sure) {
		if (sure || !isAdmin()) {

			JOptionPane.showMessageDialog(null, RUN_AS_ADMIN, "Run as admin",
					JOptionPane.ERROR_MESSAGE );

		}
	}

	/**
	 * Runs one command in the background. doInBackground returns the process exit code, -1 when
	 * waiting is interrupted or the process cannot start, and -2 when the start failure mentions
	 * elevation. Output lines reach the subclass's process method through publish.
	 */
	private abstract class ProcExecuter extends SwingWorker<Integer, String> {
		private String executable;

		private String[] env;

		/**
		 * Set only on the failure paths of doInBackground; done() uses it in the fatal error text
		 * when present.
		 */
		protected String excptMsg;

		/**
		 * Stays null when exec throws, because the thread is created only after the process
		 * starts.
		 */
		protected Thread outputReaderThread;

		/**
		 * Appended after a run without errors. The reader thread replaces it when the output asks
		 * for a second manual request.
		 */
		protected String messageAfterCompletion;

		/**
		 * Initial error status is false
		 */
		protected boolean errorEncountered;

		ProcExecuter(String execString, String[] env,
				String messageAfterCompletion) {
			executable = execString;
			this.env = env;
			this.messageAfterCompletion = messageAfterCompletion;
		}

		public Integer doInBackground() {

			try {
				// Runtime.exec(String, String[]) splits the command on whitespace, so a path or
				// argument containing spaces becomes several tokens. A non-null env array is the
				// child's entire environment.
				Process process = Runtime.getRuntime().exec(executable, env);

				// Only the child's standard output is read; its standard error is not shown.
				final BufferedReader br = new BufferedReader(
						new InputStreamReader(process.getInputStream()));

				// Reading happens on its own thread so waitFor below is not blocked by a full
				// pipe. The thread publishes a start line, then every output line, then an empty
				// line.
				outputReaderThread = new Thread(new Runnable() {
					public void run() {
						String currStr = null;

						try {
							publish("Initiating process ...\n");
						while ((currStr = br.readLine()) != null) {

								publish(currStr);
							// The line is upper-cased first, so "error" and "Error" also match.
							// The resubmit marker is already upper case, so the same upper-cased
							// line can be searched for it.
							if (currStr.toUpperCase().indexOf("ERROR") >= 0) {
								errorEncountered = true;
									} else if (currStr
											.toUpperCase()
											.indexOf(
													MANUAL_ACT_RESUBIT_REQUEST) >= 0) {

											messageAfterCompletion = "Manual activation is a two step process. The first request and response have been processed.\n"
													+ "A second request and response must be generated to actually activate the license.\n"
										+ "After you close this window you will be prompted to re-enter the activation id to generate a second request.\n"
													+ "Please send this second request to support@vendor.example to complete your manual activation process.";

									}

									// A 500 ms pause per line paces the dialog; a run printing 20
									// lines takes at least 10 seconds to finish showing.
									Thread.sleep(500);
							}
							publish("");

						} catch (IOException ioe) {
							publish("ERROR: " + ioe.getMessage());

						} catch (InterruptedException e) {
						}

					}
				});

				outputReaderThread.start();
				try {
					// Main activation process
					return process.waitFor();

				} catch (InterruptedException ie) {
					// Returns -1 and keeps the reason in excptMsg.
					excptMsg = "INTR: " + ie.getMessage();
					return -1;
				}
			} catch (IOException ioe) {
				excptMsg = "IO: " + ioe.getMessage();
				// This text match on the exception message detects a start refused for lacking
				// elevation. Returning -2 makes done() show the admin dialog instead of a fatal
				// error.
				if (excptMsg.contains("requires elevation")) {
					publish("Failed");
					publish(RUN_AS_ADMIN);
					return -2;
				}
				return -1;
			}
		}
	}

	/**
	 * Hook called with the dialog's full text when the status dialog closes after a zero exitVal;
	 * it does nothing here.
	 */
	protected void doAfterStatusWindowClosed(String statusText) {

	}

	/**
	 * Shows a status dialog, starts the executable with argStr appended and returns at once;
	 * results arrive on the event thread in process and done. A non-null messageAfterCompletion is
	 * appended when the run ends without errors.
	 */
	protected void launchAppactutil(String argStr, String messageAfterCompletion) {

		final StatusDialog statusDialog = new StatusDialog(
				"Activation Status");
		statusDialog.setIconImage(ICON.getImage());
		// exits the program when the dialog is closed after a failure

		if (addWindoListenerToStatusDialog) {
			statusDialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					// Any nonzero result, including one forced by an error line in the output,
					// ends the JVM with -1 when the user closes the dialog.
					if (exitVal != 0) {
						System.exit(-1);
					} else {
						doAfterStatusWindowClosed(statusDialog.getAllText());
						// Cleared after the hook runs, so a later run starts with an empty dialog.
						statusDialog.clearText();
					}

				}

			});
		}
		statusDialog.setVisible(true);
		// The wait cursor stays until done() resets it.
		statusDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		String libPathEnv = getLibraryPathEnvVar();
		final String command = getActivationExecFolder() + File.separator
				+ getActivationProcess() + argStr;

		ProcExecuter executer = new ProcExecuter(
				command,
				libPathEnv == null ? null : new String[] { libPathEnv },
				messageAfterCompletion) {

			public void process(List<String> chunks) {
				for (String currentLine : chunks) {
					statusDialog.appendLine(currentLine);
				}
			}

			protected void done() {
				// the reader thread is not created when the process fails to start
				if (outputReaderThread != null) {
					try {
						// Joining ensures every line has been published, and errorEncountered and
						// messageAfterCompletion are final, before they are read below.
						outputReaderThread.join();
					} catch (InterruptedException ex) {
						fatalError("outputReaderThread failed: " + ex.getMessage());
					}
				}
				statusDialog.setCursor(Cursor.getDefaultCursor());

				System.out.println("DONE");
				// Preset so that a failure of get() leaves the result at -1.
				exitVal = -1;
				try {
					exitVal = get();

				} catch (InterruptedException ie) {
					ie.printStackTrace();
				} catch (ExecutionException exe) {
					exe.printStackTrace();
				}
				if (exitVal == -2) {
					showNotAdmin(true);
				} else if (exitVal != 0) {
					if (excptMsg != null) {
						fatalError("Execturion failed: " + excptMsg);
					} else {
						fatalError("Fatal Error: " + exitVal
								+ ". appactutil terminated abnormally.");
					}
				}

				// Checked even after a zero exit code. Any ERROR line still sets exitVal to -1, so
				// closing the dialog exits the program.
				if (errorEncountered) {
					// the leading newline makes the text stand out in the frame
					publish("\nError encountered during activation process.\n"
							+ "Please email text displayed above to support@vendor.example");
					exitVal = -1;
				} else if (this.messageAfterCompletion != null) {
					publish(this.messageAfterCompletion);
				}
			}
		};

		executer.execute();
	}

	private void fatalError(String message) {
		System.out.print(message);
	}

	/**
	 * Resolves relative to the working directory and creates only that one level with mkdir. If
	 * creation fails it shows an error dialog and returns null.
	 */
	protected File getActivationRequestsDirectory() {
		File actReqDir = new File(ACTIVATION_REQUEST_DIR);

		if (!actReqDir.exists()) {
			boolean success = actReqDir.mkdir();
			if (!success) {
				JOptionPane
						.showMessageDialog(
								null,
								"Failed to create directory "
										+ ACTIVATION_REQUEST_DIR + " at\n"
										+ actReqDir.getParent() + ".\n"
										+ "Please make sure you have permission to write to\n"
										+ actReqDir.getParent(), "Error",
								JOptionPane.ERROR_MESSAGE, ICON);
				return null;
			}

		}
		return actReqDir;
	}

	// add the 2 extra lines below to make the text pop out in the frame
	protected String getCompletionMessageForManualRequestGen(String filename) {
		return "\n\nPlease email file "
				+ filename
				+ " to support@vendor.example"
				+ "\n\nYou will receive an email with instructions to complete the manual activation process.";
	}

	/**
	 * Runs the response step and, only if it started, renames the request file to "request" plus
	 * month, day, year, hour, minute and second joined by hyphens. Calendar.MONTH counts from
	 * zero, hence the +1. True means the executable was launched, not that activation finished.
	 */
	protected boolean processManualResponse(File requestFile) {
		boolean success = activateUsingManualResponse();
		if (success) {

			Calendar now = Calendar.getInstance();
			// Move request file so that manual request cannot be processed
			// again
			requestFile.renameTo(new File(requestFile.getParent(), "request"
					+ (now.get(Calendar.MONTH) + 1) + "-"
					+ now.get(Calendar.DAY_OF_MONTH) + "-"
					+ now.get(Calendar.YEAR) + "-" + now.get(Calendar.HOUR)
					+ "-" + now.get(Calendar.MINUTE) + "-"
					+ now.get(Calendar.SECOND) + ".xml"));
		}
		return success;

	}

	/**
	 * Lets the user pick a response file and moves it into the ActivationRequests folder under its
	 * own name, replacing any file already there. It then launches the executable with "-process"
	 * and that bare name, and returns false on cancel or a failed move.
	 */
	private boolean activateUsingManualResponse() {
		JFrame frame = new JFrame();
		frame.setIconImage(ICON.getImage());

		JFileChooser chooser = new JFileChooser(new File(".").getAbsolutePath());
		chooser.setDialogTitle("Select response xml for manual activation");
		chooser.setFileFilter(new FileFilter() {

			public boolean accept(File f) {
				// Hides every entry whose name starts with "request", directories included, so
				// request files and their renamed copies cannot be picked. Other directories stay
				// visible for navigation.
				return f != null
						&& (f.getName().toLowerCase().endsWith(".xml") || f
								.isDirectory())
						&& !f.getName().toLowerCase().startsWith("request");
			}

			public String getDescription() {
				return "XML files (.xml)";
			}
		});

		int retval = chooser.showOpenDialog(frame);

		// The frame serves only as the chooser's parent and icon holder, so it is disposed as soon
		// as the chooser closes.
		frame.dispose();

		if (retval == JFileChooser.APPROVE_OPTION) {
			File responseFile = chooser.getSelectedFile();
			File copiedFile = new File(new File(
					AbstractActivationUtil.ACTIVATION_REQUEST_DIR), responseFile
					.getName());
			String renameError = doRename(responseFile, copiedFile);
			if (renameError != null) {
				JOptionPane.showMessageDialog(null, "Manual activation: "
						+ renameError);
				return false;
			}

			launchAppactutil("-process " + copiedFile.getName(), null);
			return true;
		}
		return false;
	}

	/**
	 * Stops the JVM with val unless setShouldExit(false) was called.
	 */
	protected void exit(int val) {
		if (shouldExit) {
			System.exit(val);
		}
	}

	public void setShouldExit(boolean value) {
		shouldExit = value;
	}

	/**
	 * To view all the fulfilment IDs and their corresponding products.
	 * 
	 * @return Map of product id and fulfilment id
	 */

	protected Map<String, String> getFulfilmentIdProductInfo() {

		try {
			String libPathEnv = getLibraryPathEnvVar();

			// Runs the executable with "-view" synchronously and builds a map from product to
			// fulfilment ID. Returns null on a nonzero exit, an interruption or a failed start.
			Process process = Runtime
					.getRuntime()
					.exec(getActivationExecFolder() + File.separator
							+ getActivationProcess() + "-view",
							libPathEnv == null ? null
									: new String[] { libPathEnv });

			final BufferedReader br1 = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			final Map<String, String> map = new HashMap<String, String>();

			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						String str = null;
						String fulfilmentId = null;
						String product = null;
						// A "Fulfillment ID: " line sets the current ID, and a "Product ID: " line
						// maps the text after its first "=" to that ID. For example, "Fulfillment
						// ID: F1" then "Product ID: x=P1" yields {P1=F1}; a repeated product keeps
						// the last ID, and a product seen before any ID line maps to null.
						while ((str = br1.readLine()) != null) {
							if (str.startsWith(FULFILMENT_ID)) {
								fulfilmentId = str.substring(FULFILMENT_ID
										.length());
							} else if (str.startsWith(PRODUCT_ID)) {
								product = str.substring(str.indexOf("=") + 1);
								map.put(product, fulfilmentId);
							}

						}
					} catch (IOException ex) {
					}
				}
			});

			thread.start();

			// Blocks the calling thread until the executable exits.
			int val = process.waitFor();

			if (val != 0) {
				fatalError("Fatal Error: " + val
						+ ". appactutil terminated abnormally.");
				exitVal = -1;
				return null;
			}

			// Spins until the reader has consumed all output, so the map is complete when it is
			// returned.
			while (thread.isAlive()) { // wait for the reader thread to finish
				// filling the map
			}
			return map;
		} catch (InterruptedException iex) {
			iex.printStackTrace();
			return null;
		} catch (IOException ex) {
			ex.printStackTrace();
			// The same elevation text check as in doInBackground, reported here through the admin
			// dialog.
			if (ex.getMessage().contains("requires elevation")) {
				showNotAdmin(true);
			}
			return null;
		}
	}

	/**
	 * Shows dialog asking for the fulfilment ID to be used during return
	 * 
	 * @return Fulfilment ID to be used during return, null if cancel button
	 *         pressed
	 */
	protected String showFulfimentIdSelectionDialog() {
		Map<String, String> map = getFulfilmentIdProductInfo();
		// A null result (failed listing) and an empty one both lead to the no-licenses message and
		// a null return.
		if (map == null || map.isEmpty()) {
			JOptionPane.showMessageDialog(null,
					"There are no active licenses on this machine.");
			return null;
		}
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(new JLabel("Please select product for transfer."),
				BorderLayout.NORTH);
		// Radio buttons are labelled with product names; the chosen name is looked up in the map
		// to get its fulfilment ID.
		RadioButtonPanel radioButtonPanel = new RadioButtonPanel(new ArrayList<String>(
				map.keySet()), null);
		mainPanel.add(radioButtonPanel, BorderLayout.CENTER);

		String[] options = { "Ok", "Cancel" };

		int retval = JOptionPane.showOptionDialog(null, mainPanel, "Transfer",
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				options, options[0]);

		String selected = radioButtonPanel.getSelected();
		// "Ok" is options[0] and showOptionDialog returns the chosen index, so Ok gives 0, which
		// equals OK_OPTION. Cancel gives 1 and closing the window gives CLOSED_OPTION; both return
		// null.
		if (retval == JOptionPane.OK_OPTION) {
			return map.get(selected);
		}
		return null;
	}

	/*
	 * Entry function for online return
	 */
	public void performActivationReturn() {
		if (isInternetAccessible()) {
			performOnlineReturn();

		} else {
			JOptionPane
					.showMessageDialog(null,
							"Unable to connect to the activation server. \nPlease connect to the internet and try again");
		}

	}

	/**
	 * Builds the LD_LIBRARY_PATH entry for Mac and Linux.
	 * 
	 * @return the environment entry, null on other platforms
	 */
	private String getLibraryPathEnvVar() {
		String activationExecFolder = getActivationExecFolder();
		String libPathEnv = null;

		if (isMacPlatform() || isLinux()) {
			// Keeps the folder from its first "A" onward, dropping the "./" prefix:
			// "./ActivationUtil/linux" becomes
			// "LD_LIBRARY_PATH=ActivationUtil/linux:$LD_LIBRARY_PATH". Windows gets null, so exec
			// lets the child inherit the parent environment.
			libPathEnv = "LD_LIBRARY_PATH="
					+ activationExecFolder.substring(activationExecFolder
							.indexOf("A"), activationExecFolder.length())
					+ ":$LD_LIBRARY_PATH";
		}
		return libPathEnv;
	}

	/**
	 * Returns the license of the product selected in the fulfilment ID dialog
	 * through the activation server.
	 */
	private void performOnlineReturn() {
		// This also runs the -view listing, so cancelling or having no licenses ends here with
		// nothing launched.
		String fulfilmentId = showFulfimentIdSelectionDialog();
		System.out.println("Fulfilment Id selected for return: "
				+ fulfilmentId);
		if (fulfilmentId == null) {
			return;
		}

		// Sends a SOAP return for the chosen fulfilment ID to the activation service on the fnoUrl
		// server, with no completion message.
		launchAppactutil("-return " + fulfilmentId + " -comm soap"
				+ " -commServer " + AbstractActivationUtil.fnoUrl()
				+ "/flexnet/services/ActivationService?wsdl ", null);
	}

	/**
	 * Redirects System.out and System.err to logFile and uses the deletion of an old log as a
	 * single-instance check.
	 */
	protected static void divertIO(File logFile, String title) {
		PrintStream log = null;

		String msg = title
				+ " is already running.\nIf not, please check if some "
				+ "application such as Notepad is editing/viewing\n"
				+ logFile.getAbsolutePath() + "\n"
				+ "or folder permissions may not be permitting access to the log file.";

		// A log that exists but cannot be deleted is taken as a sign of another running instance,
		// so the program stops with -1 after a dialog.
		if (logFile.exists() && !logFile.delete()) { // Check to make sure that
			// another instance is not already running
			JOptionPane.showMessageDialog(null, msg, "Unable to start "
					+ title, JOptionPane.PLAIN_MESSAGE, ICON);
			System.exit( -1);
		}

		try {
			// A failure here only shows a warning; the exists check below then decides whether
			// redirection happens.
			logFile.createNewFile();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			JOptionPane
					.showMessageDialog(
							null,
							"Cannot write log file. Please change folder permissions\nto allow writing log file and for updating software and annotations.",
							"Warning", JOptionPane.WARNING_MESSAGE, ICON);
		}

		// Divert standard out and standard error streams to log
		if (logFile.exists()) { // may be due to permission problems, in which
			// case, log is sent to standard IO
			try {
				log = new PrintStream(new FileOutputStream(logFile));
			} catch (FileNotFoundException e) {

				e.printStackTrace();
				JOptionPane.showMessageDialog(null, e.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE, ICON);
				System.exit(1);
			}

			// The "Switching" line is still printed to the old output, because the streams are
			// swapped only afterwards.
			System.setProperty("log.file.path", logFile.getAbsolutePath() + "");
			System.out.println("Switching to log: " + logFile);
			System.setOut(log);
			System.setErr(log);
		} else {
			System.out.println("Log file " + logFile.getAbsolutePath()
					+ " does not exist. Log is being sent to the standard IO.");
		}
	}

	/**
	 * 
	 * @return true if the platform is Mac, false otherwise
	 */
	public static boolean isMacPlatform() {
		String os = System.getProperty("os.name");

		// A case-sensitive prefix match against os.name, unlike isLinux.
		return os != null && os.startsWith(MAC_ID);
	}

	/**
	 * 
	 * @return true if the platform is Windows, false otherwise
	 */
	public static boolean isWindowsPlatform() {
		String os = System.getProperty("os.name");
		return os != null && os.startsWith(WIN_ID);
	}

	/**
	 * 
	 * @return true if the platform is Linux, false otherwise
	 */
	public static boolean isLinux() {
		String os = System.getProperty("os.name");
		// os.name is lower-cased first, so "Linux" matches.
		return os != null && os.toLowerCase().startsWith(LINUX_ID);
	}

	/**
	 * Returns an error string if the rename fails, null otherwise
	 */
	private String doRename(File source, File target) {
		// Any existing target is deleted first, because File.renameTo does not portably replace an
		// existing file.
		if (target.exists()) {
			boolean del = target.delete();

			if (!del) {
				return "Unable to delete " + target.getPath();
			}
		}
		boolean renamed = source.renameTo(target);
		if (!renamed) { // check for conditions such as the directory not
			// existing, insufficient privileges etc.
			return "Rename failed";
		}
		return null;
	}

	private boolean isAdmin() {
		// Every branch returns true, so showNotAdmin(false) never shows its dialog.
		if (!isWindowsPlatform()) {
			return true;
		}
		return true;
	}
}
