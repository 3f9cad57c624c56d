/*
 * Wraps one open project's NexusDataModel, forwarding most sample and factor edits to it and
 * adding file checks, factor-file parsing, downloading and batch processing. One constructor opens
 * an existing project directory and the other creates a new one. Both pass along the listener that
 * later refreshes the sample table. processAll is the main path: it applies the licence rule,
 * loads probe mappings, groups unprocessed samples by processing type, runs each group and saves
 * each sample's processing settings, then reports errors and warnings. close saves options and
 * closes the project, after which NexusCore drops its reference.
 */
package legacy.bd.nexus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.client.NexusDBClient;
import legacy.bd.client.ProjectDownloader;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.UISettings;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.net.ServiceException;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.process.MultipleSampleDNAProcess;
import legacy.bd.nexus.process.NormalProcessFailureException;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.nexus.settings.MultipleSampleDNAProcessingType;
import legacy.bd.ui.EventQ;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

public class NexusDataCore {

    private final NexusDataModel nexusDataModel;
    /**
     * Package-private; processAll also calls it to refresh the table after each sample or group.
     */
    NexusSampleDataModelListener dmListener;


    /**
     * A null file is treated as a programming error (IllegalArgumentException), while a
     * non-project directory is a user error. The interactive handler comes from the shared
     * NexusCore instance and is null if setInteractive was never called.
     */
    NexusDataCore(File f, NexusSampleDataModelListener dmListener, ProgressDone progress) throws UserInputException {
        if (f == null)
            throw new IllegalArgumentException();
        if (!Project.isProject(f))
            throw new UserInputException("Not a Nexus project directory");

        this.dmListener = dmListener;

        nexusDataModel = new NexusDataModel(f, dmListener, progress, NexusCore.current().interactive());
        progress.setText("Building UI");
    }

    /**
     * Rejects, in order, an existing path, a filesystem root and a directory that mkdirs cannot
     * create; mkdirs also creates any missing parents. Progress from the data model is discarded.
     */
    NexusDataCore(File f, String species, NexusSampleDataModelListener dmListener, String build) throws UserInputException {
        if (f == null)
            throw new IllegalArgumentException();
        if (f.exists())
            throw new UserInputException("File already exists where project was supposed to be created");
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent == null)
            throw new UserInputException("Root directory cannot be a Nexus project directory");
        if (!f.mkdirs())
            throw new UserInputException("Unable to create project files.  May be a file permission issue");

        this.dmListener = dmListener;
        nexusDataModel = new NexusDataModel(f, species, build, dmListener, new AbsorbingProgressDone(), NexusCore.current().interactive());
        UISettings.addRecentProject(f.getPath());
    }

    public void addFactor(String name, Progress progr) {
        nexusDataModel.addFactor(name, progr);
    }

    public void addSamples(List<DataDescriptor> descs, Progress progress) {
        nexusDataModel.addSamples(descs, progress);
    }

    public void copySamples(List<String> selectedSampleNames, Progress progress) {
        nexusDataModel.copySamples(selectedSampleNames, progress);
    }

    public void removeFactors(String[] factorNames, Progress progr) {
        nexusDataModel.removeFactors(factorNames, progr);
    }

    public void renameFactorColumn(String oldFactorName, String newFactorName, Progress progr) {
        nexusDataModel.renameFactorColumn(oldFactorName, newFactorName, progr);
    }

    public void resetSamples(List<String> sampleNames) {
        nexusDataModel.resetSamples(sampleNames);
    }

    public List<String> testSourcesExist(List<String> sampleNames) {
        return nexusDataModel.testSourcesExist(sampleNames);
    }

    /**
     * Writes each value straight into the sample's factor map rather than going through the data
     * model, then has the sample recheck its gender and diploid-region information.
     */
    public void setFactorValue(List<Sample> samples, String factorName, String factorValue) {
        for(Sample sample : samples){
            sample.factors().put(factorName, factorValue);
            sample.testGenderInfoChanged();
            sample.testDiploidRegionChanged();
        }
    }

    public boolean adjustFactorDataType(String factorName) {
        return nexusDataModel.adjustFactorDataType(factorName);
    }

    public void setFactors(List<Map<String, String>> entries, boolean replace) {
        nexusDataModel.setFactors(entries, replace);
    }

    /**
     * Rejects a file that has neither a "Sample Name" nor a "Sample" column; either one is enough.
     * Each row comes back as a key-to-value map cleaned by trimAll.
     */
    public List<Map<String, String>> loadFactorFile(File file) throws UserInputException {
        TabbedKeyValueStream in = new TabbedKeyValueStream(file);

        if (!in.keys().contains("Sample Name") && !in.keys().contains("Sample")) {
            throw new UserInputException("Unable to load factor file " + file + ".\nFile must contain a column named \"Sample Name\" or \"Sample\".");
        }

        List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
        for (Map<String, String> line : in) {
            entries.add(trimAll(line));
        }
        return entries;
    }

    /**
     * Example: {" Sample ":" A1 ", " ":"x", "Age":null} becomes {"Sample":"A1", "Age":""}. Keys
     * that are equal after trimming collide, and the one iterated last wins.
     */
    private static Map<String, String> trimAll(Map<String, String> orig) {
        //remove null keys, empty keys, and trim all keys and values
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> e : orig.entrySet()) {
            if (e.getKey() != null) {
                String key = e.getKey().trim();
                if (key.length() > 0) {
                    String val = e.getValue();
                    if (val == null) {
                        val = "";
                    } else {
                        val = val.trim();
                    }
                    result.put(key, val);
                }
            }
        }
        return result;
    }

    public void removeSamples(List<String> sampleNames) {
        nexusDataModel.removeSamples(sampleNames);
    }

    public Project project() {
        return nexusDataModel.getProject();
    }

    /**
     * Options are saved before the project closes, and the results-view listeners are removed
     * last.
     */
    public void close(Progress progr) {
        progr.setText("Saving options and UI state");
        OptionsData.getInstance().save();
        project().close(progr);
        OptionsData.getInstance().removeAllResViewOptionsListeners();
    }

    /**
     * Returns null when the downloader returns null. It returns the names already present when
     * there is a clash, or an empty list after a successful download, which also refreshes the
     * project. Both checked failures are rethrown as CompletionException; a service failure
     * carries only a generic cause string.
     */
    public List<String> downloadSamples(List<String> samples, NexusDBClient client, List<String> owners, Progress progress, boolean invalidateResults, String nexusDBTag) {
        ProjectDownloader pDownloader = new ProjectDownloader(client);
        try {
            List<String> existing = pDownloader.download(project(), samples, owners, progress, nexusDBTag);
            if (existing == null) {
                return null;
            }
            if (existing.isEmpty()) {
                project().refresh();
            }
            return existing;
        } catch (UserInputException uie) {
            throw new CompletionException(uie);
        } catch (ServiceException re) {
            throw new CompletionException("Download failed. " + ServiceException.simpleCauseString());
        }
    }

    public boolean processAll(Collection<Sample> samples, Progress progr) {
        List<String> warnings = new ArrayList<String>();

        // Checked before any work: under a reader licence a single unprocessed sample aborts the
        // whole call, while samples that are already processed are allowed.
        for(Sample s : samples){
            if(!s.isProcessed() && !CapabilityManager.isWriter()){
                throw new CompletionException("You cannot process samples with a reader license.");
            }
        }

        // If probe mappings fail to load, the call returns false with nothing processed.
        if (!project().getOrganism().probeMappingManager().loadProbeMappings(progr)) return false;

        List<Sample> unprocessedSamples = unprocessed(samples);

        // Each unprocessed sample gets an equal share of progress: four samples give 0.25 each, so
        // the third starts at 0.5. With none, this is infinity but is never used, because the
        // block below is skipped.
        double scale = 1.0 / (double) unprocessedSamples.size();
        int count = 0;

        List<String> errors = new ArrayList<>();
        if (unprocessedSamples.size() > 0) {
            progr.setText("Analyzing Data");

            Runnable tableUpdate = new Runnable() {
                @Override public void run() { dmListener.dataChanged(); }
            };

            // Grouping by processing type lets multi-sample types handle a whole group in one
            // call.
            Map<DNAProcessingType, List<Sample>> groupedEntries = nexusDataModel.group(unprocessedSamples);
            for(DNAProcessingType pt : groupedEntries.keySet()){
                List<Sample> relevantSamples = groupedEntries.get(pt);

                // A multi-sample group uses one progress slice for all its samples, and count
                // jumps by the group size afterwards. Settings are saved only for samples reached
                // while not cancelled. A cancel inside the group shows up only in the final
                // result.
                if(pt instanceof MultipleSampleDNAProcessingType){
                    if (progr.isCancelled()) return false;
                    MultipleSampleDNAProcess proc = ((MultipleSampleDNAProcessingType) pt).getMultiProcess(project().getOrganism());
                    proc.process(relevantSamples, new MapProgress(progr, scale * count, scale * relevantSamples.size()));
                    for (Sample s : relevantSamples) {
                        if (!progr.isCancelled()) {
                            File sf = s.getSettingsFile();
                            ProcessingTypeStorage.save(pt.save(null), sf);
                        }
                    }
                    count += relevantSamples.size();
                    EventQ.runAndYield(tableUpdate);
                }else{
                    // A NormalProcessFailureException is recorded as an error prefixed with the
                    // sample name, and the loop moves on. A cancel returns false at once, without
                    // showing the messages collected so far.
                    for (Sample s : relevantSamples) {
                        if (progr.isCancelled()) return false;
                        try {
                            warnings.addAll(processSingleSample(pt, s, new MapProgress(progr, scale * (count++), scale)));
                            EventQ.runAndYield(tableUpdate);
                        } catch (NormalProcessFailureException npf) {
                            errors.add(s.name() + ": " + npf.getMessage());
                        }
                    }
                }
            }
        }

        progr.setProgress(1.0);

        EventQ.showWarningsLater("Errors", errors);
        EventQ.showWarningsLater(null, warnings);

        // True only if the run was not cancelled and no sample failed; warnings alone do not cause
        // failure.
        return !progr.isCancelled() && errors.size() <= 0;
    }

    /**
     * Keeps the input order and returns an empty list when every sample is already processed.
     */
    public static List<Sample> unprocessed(Collection<Sample> samples) {
        List<Sample> toAnal = new ArrayList<Sample>();
        for (Sample s : samples) {
            if (!s.isProcessed()) {
                toAnal.add(s);
            }
        }
        return toAnal;
    }

    /**
     * Settings are saved only if the run was not cancelled. Warnings are returned either way.
     */
    private List<String> processSingleSample(DNAProcessingType pt, Sample sample, Progress progress) {
        DNAProcess process = pt.getDefinedProcess(sample.organism());
        process.run(sample, progress);
        if (!progress.isCancelled()) {
            File sf = sample.getSettingsFile();
            ProcessingTypeStorage.save( pt.save(null), sf );
        }
        return process.getWarnings();
    }
}
