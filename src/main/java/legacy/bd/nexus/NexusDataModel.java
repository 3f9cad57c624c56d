/*
 * Keeps one open Project and applies user edits to its samples and factors (named per-sample
 * values), telling a listener after each change. Samples enter through addSamples, which asks
 * before replacing conflicting samples, adds the rest, and then hands them all to one batch loader
 * chosen by the first sample's processing type. If loading fails, the new samples are taken out
 * again. The factor operations walk every sample, change its values and report progress as a
 * fraction. adjustFactorDataType infers a factor's type from its values, and testSourcesExist
 * checks that each sample's input files exist.
 */
package legacy.bd.nexus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import legacy.bd.framework.Progress;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.io.DataDescriptorLoader;
import legacy.bd.nexus.data.Factor;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.CustomBatchLoader;
import legacy.bd.nexus.io.affymip.AffyMIPBatchLoader;
import legacy.bd.nexus.process.IlluminaBatchLoader;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.nexus.settings.custom.CustomDataTypes;
import legacy.bd.nexus.settings.custom.CustomProcessingType;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Interactive;
import legacy.bd.util.Sets;

import org.w3c.dom.Node;

public class NexusDataModel {

    /**
     * The single project every operation reads and writes; each constructor also installs it as
     * the current project.
     */
    private final Project project;
    /**
     * Receives factorAdded, updateStructure, structureChanged and dataChanged calls after edits,
     * so views can refresh.
     */
    private NexusSampleDataModelListener dmListener;
    /**
     * Used only in addSamples, to ask whether existing samples should be replaced.
     */
    private final Interactive interactive;

    /**
     * Opens an existing project from the file's absolute path, showing progress while it loads,
     * and then makes it current.
     */
    NexusDataModel(File f, NexusSampleDataModelListener listener, ProgressDone progress, Interactive interactive) {
        this.dmListener = listener;
        this.interactive = interactive;

        progress.setText("Loading project");
        project = new Project(f.getAbsolutePath(), progress);

        Project.setCurrentProject(project, progress);
    }

    /**
     * Creates a project for the given species and build; the progress object is used only when the
     * project is made current.
     */
    NexusDataModel(File f, String species, String build, NexusSampleDataModelListener listener, ProgressDone progress, Interactive interactive) {
        this.dmListener = listener;
        this.interactive = interactive;

        project = new Project(f.getAbsolutePath(), species, build);
        Project.setCurrentProject(project, progress);
    }

    public Project getProject() {
        return project;
    }



    /**
     * A null or empty name throws IllegalArgumentException with no message, and a name already in
     * use throws CompletionException. The lookup uses the name as given, while the message shows
     * it trimmed.
     */
    private void validateFactorName(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException();
        } else {
            if (project.getFactor(name) != null) {
                throw new CompletionException("Factor named '" + name.trim() + "' already exists.");
            }
        }
    }

    /**
     * Gives every sample an empty value under the new name. Progress is the fraction of samples
     * done: with 4 samples it reports 0.25, 0.5, 0.75 and 1.0, and with no samples it reports
     * nothing.
     */
    public void addFactor(String name, Progress progr) {
        validateFactorName(name);
        double total = project.getSamples().size();
        double done = 0;
        for (Sample sample : project.getSamples()) {
            sample.setFactorValue(name, "");
            progr.setProgress((++done) / total);
        }
    }

    /**
     * Adds samples, asking before replacing existing ones, and batch loads their data.
     */
    public void addSamples(List<DataDescriptor> descs, Progress progress) {
        // descriptors collects samples to add, both new ones and accepted replacements, and
        // toRemove holds the names being replaced. The factor-name snapshot lets factors brought
        // in by the new samples be found later.
        final ArrayList<DataDescriptor> descriptors = new ArrayList<DataDescriptor>(descs.size());
        final ArrayList<String> toRemove = new ArrayList<String>();
        final Set<String> factorNamesBefore = project.getFactorNames();
        // A null choice means the next conflict prompts. Yes (0) and No (1) apply to one sample
        // and reset to null, while Yes to All (2) and No to All (3) stay for every later conflict.
        // Answering 3 once skips all remaining conflicts without asking.
        Integer choice = null;
        for (DataDescriptor desc : descs) {
            Sample s = project.getSample(desc.name);
            if (s == null) {
                descriptors.add(desc);
                continue;
            }
            // The same descriptor means the sample is already present as requested, so it is
            // skipped with no prompt.
            if (s.descriptor().equals(desc)) {
                continue;
            }
            if (choice == null) {
                String[] options = {"Yes", "No", "Yes to All", "No to All"};
                choice = interactive.displayChoice("Sample " + desc.name + " already exists.  Replace?", "Replace?", options);
            }
            if (choice == 0 || choice == 2) {
                // Yes or Yes to All
                toRemove.add(desc.name);
                descriptors.add(desc);
            }
            if (choice == 0 || choice == 1) {
                choice = null;
            }
        }
        // Replaced samples are removed before re-adding, so addSample gets a fresh sample under
        // the old name.
        if (toRemove.size() > 0) {
            removeSamples(toRemove);
        }
        if (descriptors.size() > 0) {
            // actually create sample data objects
            for (DataDescriptor desc : descriptors) {
                project.addSample(desc);
            }
            // The result is the set of factors that appeared with the new samples. For example,
            // before {Age} and after {Age, Stage} fires factorAdded("Stage") only.
            Set<String> factorsAfter = project.getFactorNames();
            factorsAfter.removeAll(factorNamesBefore);
            for (final String fn : factorsAfter) {
                dmListener.factorAdded(fn);
            }

            dmListener.updateStructure(true);


            boolean completed = false;
            // Only the first descriptor's processing type picks the loader, and all descriptors go
            // to that loader.
            final String name = descriptors.get(0).processingType;
            try {
                if (name.equals("Illumina") || name.equals("PennCNV Illumina")) {
                    batchLoadIllumina(descriptors, false, progress);
                } else if (name.equals("Illumina ASCAT")) {
                    batchLoadIllumina(descriptors, true, progress);
                } else if (name.equals("Affymetrix MIP")) {
                    // A matched load happens if the first descriptor merely has a "Matched Sample"
                    // key, whatever its value; the ASCAT variant is always matched.
                    boolean matched = descriptors.get(0).parameters.containsKey("Matched Sample");
                    batchLoadAffyMIP(descriptors, matched, progress);
                } else if (name.equals("Affymetrix MIP ASCAT")) {
                    batchLoadAffyMIP(descriptors, true, progress);
                } else {
                    // A custom type is batch loaded here only if it is multi-sample columned or
                    // names a sample column. Otherwise nothing is loaded, yet the run still counts
                    // as completed.
                    CustomProcessingType pt = CustomDataTypes.getCustomDataType(name);
                    if (pt != null && (pt.isMultiSampleColumned() || pt.sampleColumn().length() > 0)) {
                        batchLoadCustom(descriptors, pt.settings(), progress);
                    }

                }
                // This is reached only if the loader returns normally. An IOException is rethrown
                // as CompletionException, and any exception leaves completed false.
                completed = true;
            } catch (IOException ioe) {
                throw new CompletionException(ioe);
            } finally {
                if (completed) {
                    dmListener.structureChanged();
                } else {
                    // On failure, every sample added in this call is removed and the factors are
                    // saved. Samples removed earlier for replacement are not restored. The
                    // listener then gets dataChanged if samples remain, or updateStructure(false)
                    // if the project is empty.
                    for (DataDescriptor desc : descriptors) {
                        if (project.getSample(desc.name) != null) {
                            project.removeSample(desc.name);
                        }
                    }
                    project.saveFactors();
                    if (project.getSamples().size() > 0) {
                        dmListener.dataChanged();
                    } else {
                        dmListener.updateStructure(false);
                    }
                }
            }
        }
    }

    private void batchLoadIllumina(List<DataDescriptor> descriptors, boolean matchRequired, Progress progress) throws IOException {
        final List<Sample> samples = getSamples(descriptors);
        // A false return from the Illumina loader triggers a cleanup of samples whose results were
        // not produced.
        if (!new IlluminaBatchLoader().batchLoad(samples, matchRequired, progress)) {
            removeIncompleteIlluminaSamples(samples);
        }
    }

    private void removeIncompleteIlluminaSamples(final List<Sample> samples) {
        // The check is queued to run later on the Swing event thread, not before this method
        // returns.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                boolean removed = false;
                for (final Sample s : samples) {
                    boolean hasMatch = IlluminaBatchLoader.hasMatch(s.descriptor().parameters);
                    // A sample is dropped if its "raw" results file is missing, or if its
                    // parameters call for a match and "matched_raw" is missing. The listener is
                    // told only if something was removed.
                    if (!s.getResultsFile("raw").exists() || (hasMatch && !s.getResultsFile("matched_raw").exists())) {
                        project.removeSample(s.name());
                        removed = true;
                    }
                }
                if (removed) {
                    dmListener.updateStructure(true);
                }
            }
        });
    }

    /**
     * Looks up each descriptor's sample in order; a name with no sample gives a null entry.
     */
    private List<Sample> getSamples(List<DataDescriptor> descriptors) {
        final List<Sample> samples = new ArrayList<Sample>(descriptors.size());
        for (DataDescriptor desc : descriptors) {
            samples.add(project.getSample(desc.name));
        }
        return samples;
    }

    /**
     * An empty list does nothing and sends no notification; otherwise one structure update follows
     * all removals.
     */
    public void removeSamples(List<String> sampleNames) {
        if (sampleNames.size() > 0) {
            for (String sampleName : sampleNames) {
                project.removeSample(sampleName);
            }
            dmListener.updateStructure(true);
        }
    }

    private void batchLoadAffyMIP(List<DataDescriptor> descriptors, boolean matched, Progress progress) throws IOException {
        List<Sample> samples = new ArrayList<Sample>(descriptors.size());
        for (DataDescriptor desc : descriptors) {
            samples.add(project.getSample(desc.name));
        }
        AffyMIPBatchLoader loader = new AffyMIPBatchLoader();
        loader.batchLoad(samples, matched, progress);
    }

    /**
     * The custom loader is built from the first descriptor's processing type and the type's
     * settings, and it receives every sample.
     */
    private void batchLoadCustom(List<DataDescriptor> descriptors, Map<String, String> settings, Progress progr) throws IOException {
        List<Sample> samples = new ArrayList<Sample>(descriptors.size());
        for (DataDescriptor desc : descriptors) {
            samples.add(project.getSample(desc.name));
        }
        CustomBatchLoader ldr = new CustomBatchLoader(descriptors.get(0).processingType, settings);
        ldr.batchLoad(samples, progr);
    }

    /**
     * The project does the copying, after which the listener is told the structure changed.
     */
    public void copySamples(List<String> selectedSampleNames, Progress progress) {
        project.copySamples(selectedSampleNames, progress);
        dmListener.updateStructure(false);
    }

    public void renameFactorColumn(String oldFactorName, String newFactorName, Progress progr) {
        // Returning early matters because validateFactorName would otherwise reject the name as
        // already existing.
        if (oldFactorName.equals(newFactorName)) {
            return;
        }
        validateFactorName(newFactorName);
        List<Sample> samples = project.getSamples();
        double total = samples.size();
        double done = 0;
        for (Sample sample : samples) {
            // Each sample gets the old value under the new name, loses the old name and saves its
            // descriptor. Renaming to Gender or Control Gender also makes the sample recheck its
            // gender information.
            sample.setFactorValue(newFactorName, sample.factors().get(oldFactorName));
            sample.removeFactor(oldFactorName);
            if ("Gender".equals(newFactorName) || "Control Gender".equals(newFactorName)) {
                sample.testGenderInfoChanged();
            }
	    sample.saveSampleDescriptor("Rename Factor");
            progr.setProgress((++done) / total);
        }
        // The clustering node is read from the old factor while it still exists, so removeFactor
        // must come last.
        Factor factor = project.getFactor(newFactorName);
        Node node = project.getFactor(oldFactorName).getClusteringAlgo();
        if (node != null) {
            factor.setClusteringAlgo(node);
        }
        project.removeFactor(oldFactorName);
    }

    /**
     * Every name must belong to an existing sample, since getSample's result is used without a
     * null check.
     */
    public void resetSamples(List<String> sampleNames) {
        for (String sampleName : sampleNames) {
            Sample s = project.getSample(sampleName);
            s.resetAnalysis();
        }
        dmListener.dataChanged();
    }

    /**
     * Progress starts at 0. Each sample loses all the given factors and saves once, and only then
     * are the factors dropped from the project. No listener is notified here.
     */
    public void removeFactors(String[] factorNames, Progress progr) {
        List<Sample> samples = project.getSamples();
        progr.setText("Deleting ...");
        double total = samples.size();
        double done = 0;
        progr.setProgress(0);
        for (Sample sample : samples) {
            for (String factor : factorNames) {
                sample.removeFactor(factor);
            }
            sample.saveSampleDescriptor("Delete");
            progr.setProgress((++done) / total);
        }
        for (String factor : factorNames) {
            project.removeFactor(factor);
        }
    }

    public void setFactors(List<Map<String, String>> entries, boolean replace) {
        if (entries.isEmpty()) {
            return;
        }
        // The first row's keys set the factor columns. A "Sample" column names the samples.
        // Without it, "Sample Name" does, and only then is "Sample Name" kept out of the factors;
        // if both exist, "Sample Name" loads as a factor. For example, keys {Sample Name, Age,
        // Stage} give factors {Age, Stage}, with rows matched by "Sample Name".
        final Set<String> factorsToLoad = new HashSet<String>(entries.get(0).keySet());
        boolean useSampleColumn = factorsToLoad.remove("Sample");
        if (!useSampleColumn) {
            factorsToLoad.remove("Sample Name");
        }
        // These are factors that already exist. When replace is false they are left alone and only
        // new columns are written.
        Set<String> intersection = Sets.intersect(factorsToLoad, project.getFactorNames());
        for (Map<String, String> line : entries) {

            String sampleName = line.get(useSampleColumn ? "Sample" : "Sample Name");
            // If the chosen column is missing or empty in a row, "Sample" is tried instead.
            if (sampleName == null || sampleName.length() == 0) {
                sampleName = line.get("Sample");
            }
            if (sampleName != null) {
                // Names are passed through correctedName before lookup, and rows for unknown
                // samples are skipped.
                Sample s = project.getSample(DataDescriptor.correctedName(sampleName));
                if (s != null) {
                    for (String factor : factorsToLoad) {
                        if (replace || !intersection.contains(factor)) {
                            s.factors().put(factor, line.get(factor));
                            project.updateFactorMap(factor, line.get(factor));
                            s.testGenderInfoChanged();
                            s.testDiploidRegionChanged();
                        }
                    }
                }
            }
        }
        project.updateFactorMap(null, null);

        // factorAdded fires for every loaded column, including ones that already existed.
        for (String factor : factorsToLoad) {
            dmListener.factorAdded(factor);
        }

        dmListener.updateStructure(true);

    }

    /**
     * Merges per-sample types: Integer and Double give Double, and any other mismatch gives
     * String. For example, "3", "4.5" and "x" go Integer, then Double, then String, while "3" and
     * "true" go straight to String. Empty values are ignored, and if every value is empty the type
     * is String. Returns true if the factor had no type before or its type changed.
     */
    public boolean adjustFactorDataType(String factorName) {
        Factor fact = project.getFactor(factorName);
        Class initial = fact.getDataType();
        Class calcClass = null;
        Class dt;
        for (Sample sample : project.getSamples()) {
            dt = getClosestType(sample.getFactorValue(factorName));
            if (dt == null) {
                continue;
            }

            if (calcClass == null) {
                calcClass = dt;
            } else {
                if (Integer.class.equals(calcClass) && Double.class.equals(dt)) {
                    calcClass = dt;
                } else if (Double.class.equals(calcClass) && Integer.class.equals(dt)) {
                    //no change
                } else if (String.class.equals(calcClass) || calcClass.equals(dt)) {
                    // no change                
                } else {
                    calcClass = String.class;
                }
            }
        }
        if (calcClass == null) {
            // all values were null
            calcClass = String.class;
        }
        fact.setDataType(calcClass);
        if (initial == null) {
            return true;
        }
        return !initial.equals(calcClass);
    }

    /**
     * Tries int, then double, then true/false in any case. "2147483648" overflows int and so
     * becomes Double; "1e3" and "NaN" also parse as Double.
     */
    private Class getClosestType(String value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        try {
            Integer.parseInt(value);
            return Integer.class;
        } catch (NumberFormatException nfe) {
            try {
                Double.parseDouble(value);
                return Double.class;
            } catch (NumberFormatException nfe2) {
                if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                    return Boolean.class;
                }
                return String.class;
            }
        }
    }

    /**
     * Each name must resolve to a sample. Samples are checked grouped by processing type, so
     * failures come back in group order, not input order.
     */
    public List<String> testSourcesExist(List<String> sampleNames) {
        ArrayList<String> failing = new ArrayList<String>();
        ArrayList<Sample> samples = new ArrayList<Sample>(sampleNames.size());
        for (String sampleName : sampleNames) {
            samples.add(project.getSample(sampleName));
        }
        Map<DNAProcessingType, List<Sample>> byProcType = group(samples);
        for (DNAProcessingType pType : byProcType.keySet()) {
            List<Sample> forPt = byProcType.get(pType);
            for (Sample s : forPt) {
                Map<String, String> params = s.processingParameters();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Only parameters whose key is a file tag are checked. The first missing file
                    // adds the sample once and stops checking it.
                    if (!DataDescriptorLoader.isFileTag(entry.getKey())) {
                        continue;
                    }
                    String fn = entry.getValue();
                    if (!new File(fn).exists()) {
                        failing.add(s.name());
                        break;
                    }
                }
            }

        }
        return failing;
    }

    /**
     * The map keys are each sample's processing type as mapped by the current program's defaults.
     * LinkedHashMap keeps them in the order first seen.
     */
    Map<DNAProcessingType, List<Sample>> group(Collection<Sample> samples) {
        Map<DNAProcessingType, List<Sample>> result = new LinkedHashMap<DNAProcessingType, List<Sample>>();
        for (Sample sample : samples) {
            DNAProcessingType pt = ProgramSpecificBehaviors.current().getDefaultProcessingType(sample.processingType());
            if (!result.containsKey(pt)) {
                result.put(pt, new ArrayList<Sample>());
            }
            result.get(pt).add(sample);
        }
        return result;
    }
}
