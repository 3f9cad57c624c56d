/*
 * Starts the methylation application: command-line arguments are split by the -NX prefix into
 * license and application options, then the frame is built on the Swing event thread with the
 * methylation app info and behaviors.
 */
package legacy.bd.nexmeth;

import java.util.ArrayList;
import java.util.Locale;

import javax.swing.SwingUtilities;

import legacy.bd.client.NexusDBClient;
import legacy.bd.nexus.CommandLineOptions;
import legacy.bd.nexus.NexusFrame;
import legacy.bd.util.BdPropertyManager;

/**
 * Starts the methylation program: the copy-number frame run with the methylation app info and
 * behaviors.
 */
@SuppressWarnings("serial")
public class NexusMethFrame extends NexusFrame {

  private NexusMethFrame(CommandLineOptions opts) {
    super(opts);
  }

  public static void main(String[] args) {
    Locale.setDefault(Locale.US);
    ArrayList<String> licArgs = new ArrayList<String>();
    ArrayList<String> appArgs = new ArrayList<String>();
    for (String arg : args) {
      // The prefix test is case-sensitive, so an argument such as "-nxkey" stays an application
      // argument.
      if (arg.startsWith("-NX")) licArgs.add(arg);
      else appArgs.add(arg);
    }
    final CommandLineOptions opts = new CommandLineOptions(
      appArgs.toArray(new String[0]),
      licArgs.toArray(new String[0])
    );
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        mainEdt(opts, new NexusMethAppInfo(), new MethBehaviors());
        // Registered only after mainEdt returns, so properties are stored and the database client
        // is closed when the JVM later shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread() {
          @Override public void run() {
            BdPropertyManager.storeAll();
            NexusDBClient.close();
          }
        });
      }
    });
  }
}
