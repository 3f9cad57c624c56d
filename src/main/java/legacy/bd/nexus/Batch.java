/*
 * Runs the application without its window. It starts the framework, loads options, creates or
 * opens a project and adds samples from a config file; in batch mode it then runs the analysis and
 * can export the results table. run wraps runStarted and turns every failure into the return value
 * -1, with a message on stderr, and success into 0. runStarted performs its steps in a fixed
 * order: settings, behaviours and options first, then the project, then samples, then analysis and
 * export.
 */
package legacy.bd.nexus;

import java.io.File;
import java.io.IOException;
import java.util.List;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.FrameworkUtil;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.io.DataDescriptorLoader;
import legacy.bd.nexus.io.CNDataDescriptorLoader;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.CGHTableModel;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.ui.ConsoleUIClient;
import legacy.bd.ui.table.ColumnVisibilityModel;
import legacy.bd.ui.table.FilteredTableModel;
import legacy.bd.ui.table.TabDelimitedTableWriter;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.UserInputException;

public class Batch {

    /**
     * Input errors print only their message, while any other Throwable prints a full stack trace.
     * The second start-up argument is false only when -nolog was given.
     */
    public static int run(CommandLineOptions clOptions) {

        try {
            FrameworkUtil.startUp(new NexusAppInfo(), clOptions.divertIO(), false);
            runStarted(clOptions);
        } catch (UserInputException ex) {
            System.err.println("Batch run failed:");
            System.err.println("Input Error: " + ex.getMessage());
            return -1;
        } catch (Throwable t) {
            System.err.println("Batch run failed:");
            t.printStackTrace();
            return -1;
        }
        return 0;
    }
    
    /** What run does once the start-up (and its licence check) has passed. */
    static void runStarted(CommandLineOptions clOptions) throws UserInputException {
        // Created only for the effect of its constructor; the reference is not kept.
        new ConsoleUIClient(false);
        // The console start-up loads no UI settings file, yet a new project is listed in it.
        BdPropertyManager.initialize(UIConstants.UI_SETTINGS_FILE);

        ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
        
        OptionsData options = new OptionsData();
        options.addOptionsNode(new DisplayOptions());
        // Options are loaded before being installed as the shared instance, so nothing sees a
        // half-loaded set.
        options.load();
        OptionsData.setInstance(options);

        initializeProject(clOptions);
        
        addSamples(clOptions);
       
        // Without -batch the run stops once the project and samples are set up, and -exporttable
        // is then ignored as well.
        if (clOptions.batch()) {
            NexusCore.current().performAnalysis(new AbsorbingProgressDone());
            
            String exportPath = clOptions.exportTablePath();
            if (exportPath != null)
                exportResultsTable(exportPath, new AbsorbingProgressDone());
        }
    }

    /**
     * A relative path is resolved against the user's home directory, so "out/calls.txt" becomes
     * home/out/calls.txt. The success message prints the path as given, not the resolved one. An
     * IOException is only reported on stdout and is not rethrown, so run still returns 0.
     */
    private static void exportResultsTable(String filePath, AbsorbingProgressDone progr) {
        File tableFile = new File(filePath);
        if (!tableFile.isAbsolute())
            tableFile = new File(new File(System.getProperty("user.home")), filePath);
        CGHTableModel tableModel = NexusCore.current().results().getCGHTableModel(new AbsorbingProgressDone(), false);
        tableModel.setVisibilityModel(new ColumnVisibilityModel());
        final TabDelimitedTableWriter writer = new TabDelimitedTableWriter();
        try {
            writer.write(tableFile, new FilteredTableModel(tableModel, 1, Boolean.TRUE));
            System.out.println("Export of results to file " + filePath + " done");
        } catch (IOException ioe) {
            System.out.println("Unable to export. Cause: " + ioe.getMessage());
        }
    }

    /**
     * -newproject wins when both project options are given, and organism or build are passed on as
     * they are, even when null. With neither option, new File(null) throws NullPointerException,
     * which run catches and reports as -1.
     */
    private static void initializeProject(CommandLineOptions opts) throws UserInputException {
        String newProjectPath = opts.newProjectPath();
        if (newProjectPath != null) {
            String organism = opts.organism();
            String build = opts.build();
            NexusCore.current().newProject(new File(newProjectPath), organism, build);
        } else {
            String openProjectPath = opts.openProjectPath();
            NexusCore.current().loadProject(new File(openProjectPath));
        }
        // Applied after either branch, so batch runs never store UI state.
        NexusCore.current().setStoreUIState(false);
    }

    /**
     * When -samples is absent no samples are added. A read failure is wrapped in RuntimeException
     * so that it reaches run's Throwable handler and yields -1.
     */
    private static void addSamples(CommandLineOptions opts) {
        String sampleConfigPath = opts.samplesPath();
        if (sampleConfigPath != null) {
            DataDescriptorLoader loader = new CNDataDescriptorLoader(NexusCore.current().project());
            try {
                List<DataDescriptor> descs;
                descs = loader.loadDataDescriptors(new File(sampleConfigPath), "Sample Name", false);
                NexusCore.current().data().addSamples(descs, new AbsorbingProgressDone());
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }
    }
}
