/*
 * Parses the application's command line with jopt-simple, accepting a nolog flag plus the
 * newproject and arrays options that each require an argument, and exposes the results through
 * three accessors.
 */
package legacy.bd.nexpr;

import java.io.IOException;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import legacy.bd.util.StringUtil;

public class NexprCommandLineOptions {
    private static final String NO_LOG = "nolog";
    private static final String NEW_PROJECT = "newproject";
    private static final String ARRAYS = "arrays";


    private OptionSet oset;

    public NexprCommandLineOptions(String[] options) {
        OptionParser op = new OptionParser();
        op.accepts(NO_LOG, "sends output messages to stdout instead of log file");
        op.accepts(NEW_PROJECT, "creates a new project at the location specified").withRequiredArg();
        op.accepts(ARRAYS, "specifies the array config file to load").withRequiredArg();

        // On any parse failure the stack trace and the allowed options are printed and the process
        // exits with -1, so an instance never holds a null option set.
        try {
            oset = op.parse(options);
        } catch (Throwable t) {
            t.printStackTrace();
            System.err.println("\n\n");
            try {
                System.err.println("Bad command line option");
                System.err.println("Allowed options:");
                op.printHelpOn(System.err);
                System.err.println("Unable to continue");
            } catch (IOException e) {}
            System.exit(-1);
        }
    }

    public boolean divertIO() {
        // Output goes to the log file unless nolog was given.
        return !oset.wasDetected(NO_LOG);
    }

    public String newProjectPath() {
        return StringUtil.stripQuotes(oset.argumentOf(NEW_PROJECT));
    }

    public String arraysPath() {
        return StringUtil.stripQuotes(oset.argumentOf(ARRAYS));
    }
}
