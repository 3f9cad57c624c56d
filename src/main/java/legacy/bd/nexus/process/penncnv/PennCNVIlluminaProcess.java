/*
 * Runs CNV detection for samples taken from Illumina final report files and saves the results for
 * each sample. process groups samples by the report named in each sample's "File" parameter, then
 * groups reports by a model name derived from the report header, and handles each group in turn.
 * For a group, each report is split into per-sample files in a temp directory under an index
 * prefix. Each Sample is matched to its file through its "File Sample ID" parameter, and detection
 * runs once over all of those files. The parsed states are saved as "calls" and "zygosity", and
 * the raw probe data is converted to binary.
 */
package legacy.bd.nexus.process.penncnv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.IntRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.process.MultipleSampleDNAProcess;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.Maps;

public class PennCNVIlluminaProcess implements MultipleSampleDNAProcess {

    /**
     * The descriptor parameter whose value must name a sample inside the report, because
     * getSingleFiles looks for a split file called "<index>_<value>".
     */
    private static final String FILE_SAMPLE_ID = "File Sample ID";


    /**
     * A single sample is handled as a one-element batch.
     */
    public void run(Sample sample, Progress progress) {
        process(Collections.singletonList(sample), progress);
    }

    public void process(List<Sample> samples, Progress progress) {
        Map<String, Map<File, Set<Sample>>> structure = getStructure(samples);
        double position = 0;
        // With two model groups, weight is 0.5 and progress reads 0.5, then 1.0. An empty sample
        // list gives size 0 and a weight of Infinity, but the loop never runs, so progress is
        // never set.
        double weight  = 1.0 / structure.size();
        for(String modelName: structure.keySet()) {
            // Groups run one after another, and an exception in one group stops the groups after
            // it.
            processSingleModel(modelName, structure.get(modelName));
            position += weight;
            progress.setProgress(position);
        }

    }


    private void processSingleModel(String modelName, Map<File, Set<Sample>> fileSamples) {
        File destDir = null;
        try {
            // createTempFile reserves a unique name; that file is then deleted and recreated as a
            // directory.
            destDir = File.createTempFile(modelName + "___", "___" + modelName);
            destDir.delete();
            destDir.mkdir();

            // splitFiles uses positions in this list as prefixes, and getSingleFiles finds files
            // through index. Both must give the same number for each report.
            List<File> files = new ArrayList<File>(fileSamples.keySet());
            splitFiles(destDir, files);
            Map<File, Integer> index = Maps.indexMap(files);
            Map<Sample, File> singleFiles = getSingleFiles(destDir, index, fileSamples);

            // Throws IllegalArgumentException if the model's hmm or pfb file is missing from
            // penncnv/lib.
            PennCNVModel model = new PennCNVModel(modelName, "hg18");
            File outputFile = File.createTempFile("output", "bazoo", destDir);

            // Passing null for the sex mapping means no sex file is written.
            PennCNV.detectCNV(model, new ArrayList<File>(singleFiles.values()), null, outputFile);

            saveOutput(outputFile, singleFiles);

        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        } finally {
            // Runs on success and on failure. It deletes the files directly inside the directory,
            // then the directory itself; listFiles returns null if the directory cannot be listed.
            if(destDir != null) {
                File[] files = destDir.listFiles();
                if(files != null) {
                    for(File f: files) {
                        f.delete();
                    }
                }
                destDir.delete();
            }
        }
    }

    /**
     * Looks up states by split-file path. A match needs the path written in the output to equal
     * the File's path, since File equality compares paths. A sample with no lines gets empty calls
     * and zygosity.
     */
    private void saveOutput(File resultFile, Map<Sample, File> sampleFiles) {
        Map<File, ValuedRegionList<Integer>> states = PennCNV.parseResults(resultFile);
        for(Sample sample: sampleFiles.keySet()) {
            File f = sampleFiles.get(sample);
            ValuedRegionList<Integer> pstates = states.get(f);

            if(pstates == null) {
                pstates = ValuedRegionLists.createEmpty();
            }

            ValuedRegionList<Integer> calls = stateToCN(pstates);
            sample.save("calls", calls, ValuedRegionIO.intColumnizer);

            ValuedRegionList<Integer> zygosity = stateToZygosity(pstates);
            sample.save("zygosity", zygosity, ValuedRegionIO.intColumnizer);

            // Probes are converted per sample, after both call sets for that sample have been
            // saved.
            createProbes(sample);      
        }
    }

    /**
     * Converts "raw" to binary "probes" and "raw_snps" to binary "snps". A result that does not
     * exist is skipped.
     */
    private void createProbes(Sample sample) {
        rawToBinary(sample, "raw", "probes", ValuedRegionIO.doubleDeColumnizer(false));
        rawToBinary(sample, "raw_snps", "snps", bafDecolumizer());

    }

    /**
     * Takes the value from the "B Allele Freq" column. If the column is missing, parseDouble
     * receives null and throws NullPointerException.
     */
    private Fun<Map<String, String>, ValuedRegion<Double>> bafDecolumizer() {
        return new ValuedRegionIO.VRDeColumnizer<Double>(new Fun<Map<String, String>, Double>() {

            public Double eval(Map<String, String> val) {
                String valStr = val.get("B Allele Freq");
                return Double.parseDouble(valStr);
            }
        });
    }

    /**
     * The raw file is deleted only after the binary save succeeds; an IOException is wrapped in
     * CompletionException and leaves the raw file in place.
     */
    private void rawToBinary(Sample sample, String rawName, String binaryName, Fun<Map<String, String>, ValuedRegion<Double>> decolumizer) {        
        if(sample.getResultsFile(rawName).exists()) {
            ValuedRegionList<Double> vals  = sample.load(rawName, decolumizer);
            try {
                sample.saveDoubleGenomeValues(new ValuedGenome<Double>(vals), binaryName);
            } catch (IOException ioe) {
                throw new CompletionException(ioe);
            }
            sample.getResultsFile(rawName).delete();
        }
    }


    /**
     * Regions mapping to 0 (states 3 and 4) are dropped. For example, a state 1 region is kept
     * with the value -2.
     */
    private ValuedRegionList<Integer> stateToCN(ValuedRegionList<Integer> pstates) {
        ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create();

        for(ValuedRegion<Integer> region: pstates) {
            int call = PennCNV.stateToCN(region.getValue());
            if(call == 0) {

            } else {
                result.add(new IntRegion(region.getRegion(), call));
            }
        }

        return result.extract();
    }

    /**
     * Only zygosity 2 (state 3) is dropped, so a state 4 region is kept with the value 1.
     */
    private ValuedRegionList<Integer> stateToZygosity(ValuedRegionList<Integer> pstates) {
        ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create();

        for(ValuedRegion<Integer> region: pstates) {
            int call = PennCNV.stateToZygosity(region.getValue());
            if(call == 2) {

            } else {
                result.add(new IntRegion(region.getRegion(), call));
            }
        }

        return result.extract();
    }

    /**
     * Takes a report at index 1 and a sample whose id is "A", and expects dir/1_A. It throws if
     * the id parameter is missing or no such split file exists.
     */
    private Map<Sample, File> getSingleFiles(File dir, Map<File, Integer> index, Map<File, Set<Sample>> fileSamples) {
        Map<Sample, File> result = new HashMap<Sample, File>();

        for(File f: fileSamples.keySet()) {
            String prefix = "" + index.get(f) + "_";
            Set<Sample> samples = fileSamples.get(f);
            for(Sample s: samples) {
                String isample = s.descriptor().parameters.get(FILE_SAMPLE_ID);
                if(isample == null) {
                    throw new RuntimeException("Sample " + s.name() + " must specify " + FILE_SAMPLE_ID + " to use penncnv");
                }
                File sampleFile = new File(dir, prefix + isample);
                if(!sampleFile.exists()) {
                    throw new RuntimeException("Sample " + s.name() + " specifies " + FILE_SAMPLE_ID + " as " + isample +
                                               " but file " + f.getAbsolutePath() + " has no such sample id");
                }
                result.put(s, sampleFile);
            }
        }

        return result;
    }

    /**
     * Report i is split with the prefix "<i>_", for example "0_" for the first report.
     */
    private void splitFiles(File destDir, List<File> files) {
        for(int i = 0; i < files.size(); i++) {
            PennCNV.splitIllumina(files.get(i), destDir, "" + i + "_");            
        }
    }

    /**
     * Builds a map from model name to report file to samples. Samples that share a report land
     * under one file. A sample without a "File" parameter makes new File(null) throw
     * NullPointerException.
     */
    private Map<String, Map<File, Set<Sample>>> getStructure(List<Sample> samples) {
        Map<Sample, File> reports = new HashMap<Sample, File>();
        for(Sample s: samples) {
            reports.put(s, new File(s.descriptor().parameters.get("File")));
        }

        Map<File, Set<Sample>> reportSamples = Maps.invert(reports);

        Map<File, String> reportModelTypes = new HashMap<File, String>();
        for(File f: reportSamples.keySet()) {
            reportModelTypes.put(f,  getModelType(f));
        }

        Map<String, Set<File>> modelReports = Maps.invert(reportModelTypes);

        Map<String, Map<File, Set<Sample>>> result = new HashMap<String, Map<File, Set<Sample>>>();
        for(String m: modelReports.keySet()) {
            Map<File, Set<Sample>> fileToSamples = new HashMap<File, Set<Sample>>();
            for(File f: modelReports.get(m)) {
                fileToSamples.put(f, reportSamples.get(f));
            }
            result.put(m, fileToSamples);
        }

        return result;

    }

    private String getModelType(File f) {
        String chip = getChip(f);
        return modelFromChip(chip);
    }

    /**
     * Returns the trimmed text after "Content" on the first header line that starts with it, or
     * null if no header line does.
     */
    private String getChip(File f) {
        final String key = "Content";
        try {
            for(String line: readHeader(f)) {
                if(line.startsWith(key)) {
                    return line.substring(key.length()).trim();
                }
            }
        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        }
        return null;
    }

    /**
     * The first line, trimmed, must be "[Header]". After that, trimmed lines are collected until
     * "[Data]". If the file ends before "[Data]", readLine returns null and trim throws. The
     * reader is closed in every case.
     */
    private List<String> readHeader(File f) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(f));
        List<String> result = new ArrayList<String>();
        try {
            String first = reader.readLine().trim();
            if(!"[Header]".equals(first)) {
                throw new RuntimeException(f.getCanonicalPath() + " is not an Illumina final report file");
            }

            for(String line = reader.readLine().trim(); !"[Data]".equals(line); line = reader.readLine().trim()) {
                result.add(line);
            }

        } finally {
            reader.close();
        }
        return result;
    }

    /**
     * Because the chip is ignored, even a null chip is accepted, and getStructure produces a
     * single model group.
     */
    private String modelFromChip(String chip) {
    	// every chip currently maps to the same model
    	return "hhall";
    }

	/**
	 * No warnings are ever reported.
	 */
	@Override
	public List<String> getWarnings() {
		return Collections.EMPTY_LIST;
	}
}
