/*
 * Builds on local disk the files that one project upload sends: a project description file and,
 * for each selected sample, a coredata.zip and optionally a probedata.zip, all under the project's
 * "upload" folder. markStart must run first to fix the project and create that folder, and
 * setFactors must run before prepareFiles, which reads the factor list while building sample
 * records. prepareFiles checks call counts twice, first from each sample's extra info and then
 * from its loaded call genomes. Any sample over the limit is listed in hugeSamples and stops file
 * writing. In hidden-name mode, every record and descriptor for a sample uses the same replacement
 * name.
 */
package legacy.bd.client.upload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.client.CallInfoBuilder;
import legacy.bd.client.CallValuesBuilder;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.Progress;
import legacy.bd.io.HierarchicalSettings;
import legacy.bd.io.PropertiesUtil;
import legacy.bd.io.ZipUtils;
import legacy.bd.net.DomainInterface;
import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBProjectData;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.DBSampleData;
import legacy.bd.net.cn.OrganismBuild;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.io.DataDescriptorLoader;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.ExtraSampleInfo;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Lists;
import legacy.bd.util.Maps;
import legacy.bd.util.ToStringMap;
import legacy.bd.util.Triple;
import legacy.bd.util.UserInputException;

/**
 * Collects data to upload from current project.
 * Creates all necessary data on local disk.
 */
public class ProjectUploadData {
    public static final String HAS_PROBE_DATA = "hasProbeData";
    public static final String HAS_SNP_DATA = "hasSnpData";
	/**
	 * Maps a data tag to the zip name written in each sample's temp folder.
	 */
	private static final Map<String, String> tagToFile =
		Maps.create(Lists.create(new String[] {"coredata", "probedata"}),
				Lists.create(new String[] {"coredata.zip", "probedata.zip"}));
    /**
     * Only counts strictly above this reject a sample: 10000 passes, 10001 does not.
     */
    private static final int MAX_CALLS_ALLOWED = 10000;
	private Project project;
	private File tmpUploadDir;
	List<File> sampleDirs;
	private boolean hideSamples;
	private boolean hasProbeData;
	private boolean hasSnpData;
	private List<String> factors;
	/**
	 * Next number for a hidden sample name; it starts at 1 and only grows within this instance.
	 */
	private int descNumber;
	/**
	 * Real sample name to its replacement, so the project record and the descriptor for one sample
	 * get the same hidden name.
	 */
	private HashMap<String, String> sampleRenaming;
	/**
	 * Names of samples over the call limit; once it is non-empty, prepareFiles returns false and
	 * no sample zips are written.
	 */
	private ArrayList<String> hugeSamples;

	public ProjectUploadData(DomainInterface dom, boolean hidedSampleNames,
			boolean includeProbes, boolean includeSnps) {
        this.hideSamples = hidedSampleNames;
		this.hasProbeData = includeProbes;
		this.hasSnpData = includeSnps;
		descNumber = 1;
            sampleRenaming = new HashMap<String, String>();
            hugeSamples = new ArrayList<String>();
	}

	public void setFactors(List<String> factors) {
		this.factors = factors;
	}

	public List<String> hugeSamples(){
		return hugeSamples;
	}

	public List<File> sampleDirs() {
		return sampleDirs;
	}

	public void markStart(Project project) {
		this.project = project;
		tmpUploadDir = new File(project.getFile(), "upload");
		FileUtil.createDirectory(tmpUploadDir);
	}

	public File tempUploadDir() {
		return tmpUploadDir;
	}

	public Project project() {
		return project;
	}

	//Depending on hideSamples option, either returns proper name or a
	//sequentially numbered replacement, kept the same for each sample.
	private String sampleName(Sample s) {
		if (!hideSamples)
			return s.name();
		// Example: with names hidden, samples A, B and then A again get sample_1, sample_2 and
		// sample_1.
		String ren = sampleRenaming.get(s.name());
		if (ren == null) {
			ren = "sample_" + descNumber++;
			sampleRenaming.put(s.name(), ren);
		}
		return ren;
	}


	private List<File> createFiles(List<Sample> selectedSamples, Progress progress)
		throws UserInputException 
	{
		try {
			progress.setText("Compressing data...");
			tmpUploadDir.mkdirs();
			// Building the project record loads every sample's calls and may add to hugeSamples;
			// the check below then returns an empty list before the project file or any zip is
			// written.
			DBProjectData projData = createProjectData(project, selectedSamples);
			ArrayList<File> result = new ArrayList<File>();
			if (!hugeSamples.isEmpty())
				return result;
			HierarchicalSettings.saveFile(projInfoFile(), projData.toMap());		
			int totalSampleCnt = selectedSamples.size();
			// A double counter keeps the ratio fractional: with 4 samples, progress reads 0.25,
			// 0.5, 0.75 and then 1.0.
			double cnt = 0;
			progress.setProgress(cnt);
			for (Sample sample: selectedSamples) {
				result.add(createFiles(sample, hasProbeData, hasSnpData));
				cnt++;
				double completion = cnt / totalSampleCnt;
				progress.setProgress(completion);
				// On cancel, returns only the sample folders finished so far.
				if (progress.isCancelled())
					return result;
			}
			return result;
		} catch (IOException ioe) {
			// IO failures are rethrown wrapped in CompletionException, which needs no throws
			// clause here.
			throw new CompletionException(ioe);
		}
	}

	public void deleteTmpDir(){
		// Removes the whole folder, including the project file and every sample zip, and does
		// nothing when the folder is already gone.
		if(tmpUploadDir.exists())
			FileUtil.deleteDirectory(tmpUploadDir);
	}

	private File projInfoFile() {
		return new File(tmpUploadDir, "project");
	}

	public boolean prepareFiles(List<Sample> selectedSamples, Progress progress)
		throws UserInputException 
	{
        // The first pass uses the counts cached in each sample's extra info, so oversized samples
        // are caught before any call data is loaded; null counts are skipped.
        for(Sample sample : selectedSamples) {
           ExtraSampleInfo extraInfo = sample.extraInfo();
            if(extraInfo.getTotalAberration() != null && extraInfo.getTotalAberration() > MAX_CALLS_ALLOWED ||
                    extraInfo.getLoh() != null && extraInfo.getLoh() > MAX_CALLS_ALLOWED)
                hugeSamples.add(sample.name());
       }
        if(!hugeSamples.isEmpty())
            return false;

		this.project = project;
		// createFiles can still add huge samples found in the loaded calls, hence the second check
		// after it.
		sampleDirs = createFiles(selectedSamples, progress);
		if (!hugeSamples.isEmpty()) return false;
		return sampleDirs != null;
	}

	/**
	 * Creates files for single sample ready for upload to Nexus DB server.
	 */
	private File createFiles(Sample sample,
		boolean includeProbeData, boolean includeSnpData) throws IOException {
		File sampleDir =
			new File(sample.path());
		// Each sample's temp folder is samples/<name of the sample's own folder> under the upload
		// folder, whatever name is shown for the sample.
		File tmpSampleDir = new File(new File(tmpUploadDir, "samples"),
			sampleDir.getName());
		tmpSampleDir.mkdirs();
		// SNP data is flagged only when it was requested and the sample has an snps results file;
		// archiving snps.ivg depends on the request alone.
		boolean sampleHasSnpData = includeSnpData &&
			sample.getResultsFile("snps").exists();
		// Short-circuit: when probes are not requested, no probe zip is attempted; otherwise the
		// flag is true only when at least one probe file existed.
		boolean sampleHasProbeData =
			includeProbeData && createProbeDataFile(tmpSampleDir, sampleDir, includeSnpData) != null;

		createBasicFile(sample, tmpSampleDir, sampleHasProbeData, sampleHasSnpData);
		return tmpSampleDir;
	}

	private DBProjectData createProjectData(
		Project project, List<Sample> selectedSamples) throws IOException {
		Organism organism = project.getOrganism();
		OrganismBuild org = new OrganismBuild(organism.species(), organism.build());
		Map<String, String> projectProperties = new HashMap<String, String>();
		projectProperties.put("projectname", project.getName());
		Properties pProp = project.getProperties();
		projectProperties.put("description", pProp.getProperty("description"));
		projectProperties.put("keywords", pProp.getProperty("keywords"));
		projectProperties.put("platforms", pProp.getProperty("platforms"));
		projectProperties.put("Product version", AppInfo.version());
		projectProperties.put("Product build", AppInfo.buildVersion());
		
		// The sample count in the project record is the number of selected samples.
		DBProject proj = new DBProject("",
			org, selectedSamples.size(), projectProperties);
		List<DBSampleData> sampleData = new ArrayList<DBSampleData>();
		for (int i = 0; i < selectedSamples.size(); i++) {
			DBSampleData data = 
				createSampleData(proj, i, selectedSamples.get(i));
			if (hugeSamples.isEmpty())
				sampleData.add(data);
		}
		return new DBProjectData(proj, sampleData);
	}

    /**
     * Creates data instance for single sample with its call information.
     */
    private DBSampleData createSampleData(
        DBProject proj, int ind, Sample sample) 
    {
        ToStringMap properties = new ToStringMap();
        // The name goes through sampleName, so hidden mode stores the replacement here.
        properties.put("Name", sampleName(sample));
        properties.put("Data Type", sample.processingType());
        ExtraSampleInfo extraInfo = sample.extraInfo();
        properties.putFloat("Quality", extraInfo.getQuality());
        properties.putFloat("Ploidy", extraInfo.getAscatPolidy());
        properties.putFloat("Contamination %", extraInfo.getPctAscatContaamination());
        properties.putInt("One copy gain", extraInfo.getOneGain());
        properties.putInt("One copy loss", extraInfo.getOneLoss());
        properties.putInt("Two or more copy gain", extraInfo.getTwoMoreGains());
        properties.putInt("Two copy loss", extraInfo.getTwoMoreLosses());
	HashMap<String,String> toUpload = new HashMap<String,String> (sample.factors().size() * 2);
        // Keeps only factor names present in the list given to setFactors; an empty list drops
        // them all.
        for (String fn: sample.factors().keySet()) {
            if (factors.contains(fn))
                toUpload.put(fn, sample.factors().get(fn));
        }

	DBSample dbsample = new DBSample
            (proj.sampleID(ind), properties.justMap(), toUpload);

        // Loads the sample's copy-number and zygosity calls; if either has more entries than the
        // limit, the sample is marked huge and no record is returned for it.
        Triple<ValuedGenome<Integer>, ValuedGenome<Integer>, Integer> result = CGHResults.loadResults(sample);
        ValuedGenome<Integer> cnCalls = result.first;
        ValuedGenome<Integer> zygCalls = result.second;
        if(cnCalls.size() > MAX_CALLS_ALLOWED || zygCalls.size() > MAX_CALLS_ALLOWED)
            hugeSamples.add(sample.name());

        if(hugeSamples.isEmpty())
        return new DBSampleData(
            dbsample,
            CallValuesBuilder.buildCallValues(cnCalls),
            CallValuesBuilder.buildCallValues(zygCalls),
            CallInfoBuilder.buildCallInfoMap(sample.loadCNCallInfo()),
            CallInfoBuilder.buildCallInfoMap(sample.loadZygosityInfo()));
        else
            return null;
    }

	private File createBasicFile(Sample sample,
		File sampleDestDir, boolean sampleHasProbeData, boolean sampleHasSnpData) throws IOException {
		File sampleDir = new File(sample.path());
	    //Store prop file with some information about the sample's upload properties.
		Properties p = new Properties();
	    // Records whether this sample's probe zip was produced and whether its SNP data was
	    // flagged.
	    p.setProperty(HAS_PROBE_DATA, Boolean.toString(sampleHasProbeData));
	    p.setProperty(HAS_SNP_DATA, Boolean.toString(sampleHasSnpData));
		// Written to the shared upload folder and overwritten for every sample, so each
		// coredata.zip captures the version made just before it was zipped.
		File propFile = new File(tmpUploadDir, "dbInfo.txt");
		PropertiesUtil.save(p, propFile);
		DataDescriptor dd = sample.descriptor();
		File descFile = new File(tmpUploadDir, "descriptor.set");
		// The descriptor is saved with its Sample Name set to the name from sampleName, which may
		// be hidden.
		DataDescriptorLoader.saveDataDescriptor(descFile, dd,
			"Sample Name", sampleName(sample));
		String[] fileNames = new String[] 
			{"calls.txt", "callthresholds.txt", "segments.ivg", "settings.xml",
			"snpsegments.ivg", "zygosity.txt", "zygositythresholds.txt",
			"call notes.txt", "zygosity notes.txt"};
		// Files missing from the sample folder are skipped rather than causing a failure.
		ArrayList<File> files = toFiles(sampleDir, fileNames);
		files.add(propFile);
		files.add(descFile);
		// Zip entries use bare file names, so the two generated files sit beside the sample's own
		// files inside the archive.
		File result = new File(sampleDestDir, tagToFile.get("coredata"));
		createZipFile(result, files);
		return result;
	}

	private static ArrayList<File> toFiles(File dir, String[] fileNames) {
		ArrayList<File> result = new ArrayList<File>();
		for (String fname: fileNames) {
			File file = new File(dir, fname);
			if (file.exists())
				result.add(file);
		}
		return result;
	}

	/**
	 * Compresses the probe level data files of a sample.
	 * 
	 * @return the created zip file if any files with raw data were available,
	 * otherwise null.
	 */
	private File createProbeDataFile(
		File sampleDestDir, File sample, boolean includeSnps) throws IOException {
		// snps.ivg is added only when SNPs were requested.
		String[] fileNames = includeSnps ?
			new String[] {"probes.ivg", "snps.ivg", "combinedprobes.ivg"} :
			new String[] {"probes.ivg", "combinedprobes.ivg"};
		File result = new File(sampleDestDir, tagToFile.get("probedata"));
		boolean exists = createZipFile(result, toFiles(sample, fileNames));
		if (exists)
			return result;
		return null;
	}

	/** @return true if at least one of provided files exists. */
	private static boolean createZipFile(File zipFile, List<File> files) throws IOException {
		List<String> names = new ArrayList<String>();
		for (File f: files)
			names.add(f.getName());
		// Each entry is named after its file's own name, without any folder path.
		return ZipUtils.zip(zipFile, files, names, new AbsorbingProgressDone());
	}
}
