/*
 * Parses the program's command-line switches with jopt-simple and exposes them as accessors;
 * licence arguments are stored exactly as passed. Six switches take one required argument, and
 * -nolog and -batch are plain flags. Batch reads the path accessors and treats null as "option not
 * given".
 */
package legacy.bd.nexus;

import java.io.IOException;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import legacy.bd.util.StringUtil;

public class CommandLineOptions {
    private static final String NO_LOG = "nolog";
    private static final String NEW_PROJECT = "newproject";    
    private static final String SAMPLES = "samples";    
    private static final String ORGANISM = "organism";    
    private static final String BUILD = "build";    
    private static final String OPEN_PROJECT = "openproject";

    private static final String BATCH = "batch";

    
    private static final String EXPORT_TABLE = "exporttable";
    
    private OptionSet oset;
    
    private String[] licenseArgs;

        
    /**
     * Same as the two-argument form with an empty licence-argument array, never null.
     */
    public CommandLineOptions(String[] options) {
        this(options, new String[0]);
    }

    public CommandLineOptions(String[] options, String[] licenseArgs) {
        this.licenseArgs = licenseArgs;
        
        OptionParser op = new OptionParser();

        op.accepts(NO_LOG,
                "sends output messages to stdout instead of log file");
        op.accepts(NEW_PROJECT, "creates a new project at the location specified").withRequiredArg();
        op.accepts(ORGANISM, "specifies the organism type").withRequiredArg();
        op.accepts(BUILD, "specifies the build version").withRequiredArg();
        op.accepts(SAMPLES, "specifies the sample config file to load").withRequiredArg();
        op.accepts(OPEN_PROJECT, "opens an existing project at the location specified.").withRequiredArg();

        op.accepts(BATCH, "process all samples and then shuts off");
        op.accepts(EXPORT_TABLE, "exports calls table after processing to a file and then shuts off").withRequiredArg();        
        
        // Any parse failure, such as an unknown switch or a missing argument, prints the stack
        // trace and the help text and then exits the JVM with -1, so the constructor does not
        // return in that case.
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
            } catch (IOException e) {
            }
            System.exit(-1);
        }
    }
    
    public String newProjectPath() {
        // argumentOf gives null when the switch is absent; the quotes are stripped from the value
        // before it is returned.
        return StringUtil.stripQuotes(oset.argumentOf(NEW_PROJECT));
    }
    
    public String samplesPath() {
        return StringUtil.stripQuotes(oset.argumentOf(SAMPLES));
    }
    
    public String organism() {
        return StringUtil.stripQuotes(oset.argumentOf(ORGANISM));        
    }
    
    public String build() {
        return StringUtil.stripQuotes(oset.argumentOf(BUILD));
    }
    
    /**
     * The logic is inverted: output is diverted to the log unless -nolog was given.
     */
    public boolean divertIO() {
        return !oset.wasDetected(NO_LOG);
    }
    
    /**
     * Only presence matters, since -batch takes no argument.
     */
    public boolean batch() {
        return oset.wasDetected(BATCH);
    }
    
    public String openProjectPath() {
        return StringUtil.stripQuotes(oset.argumentOf(OPEN_PROJECT));
    }
    
    public String exportTablePath() {
        return StringUtil.stripQuotes(oset.argumentOf(EXPORT_TABLE));
    }

    /**
     * Returns the stored array itself, so changes made by a caller are visible here.
     */
    public String[] getLicenseArgs() {
        return licenseArgs;
    }
}
