package legacy.bd.client;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.io.Directory;
import legacy.bd.io.PropertiesUtil;
import legacy.bd.io.ZipUtils;
import legacy.bd.net.DownloadableItem;
import legacy.bd.net.ServiceException;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.io.DataDescriptorLoader;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.CNDataDescriptorLoader;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

/**
 * Downloads the project from {@link legacy.bd.client.NexusDBClient} and populates it locally. 
 *
 */
public class ProjectDownloader {
	/**
	 * Property key under which the database sample id is written into dbInfo.txt.
	 */
	public static final String DB_SAMPLE_ID = "ID";

	private NexusDBClient client;
	private boolean downloadWithoutModifications;
	private final List<String> renamedSamples = new ArrayList<String>();
	
	public ProjectDownloader(NexusDBClient sClient) {
		this(sClient, false);
	}

	public ProjectDownloader(NexusDBClient sClient, boolean downloadWithoutModifications) {
		client = sClient;
		this.downloadWithoutModifications = downloadWithoutModifications;
	}

    /**
     * Downloads the samples with the given "sampleIDs" into the samples folder of "project" and updates their metadata.
     * Samples already present in the project are skipped.
     * 
     * @param project the project to download the samples into
     * @param sampleIDs the database ids of the samples to download
     * @param owners the owner of each sample, in the same order as "sampleIDs"
     * @param progress receives the download progress
     * @param nexusDBTag tag stored as a factor of each sample, may be null
     * @return an empty list once the download has succeeded
     *
     * @throws ServiceException
     * @throws UserInputException
     */
    public List<String> download(Project project, List<String> sampleIDs, List<String> owners,
    					  Progress progress, String nexusDBTag) throws ServiceException, UserInputException {
    	// Entries are database ids here but are also used as folder names under the samples
    	// directory.
    	List<String> sampleNames = new ArrayList<String>(sampleIDs); // use local copy
    	// Until success this holds the ids already present in the project, which are skipped and
    	// protected from cleanup. It is cleared before returning.
    	final List<String> result = new ArrayList<String>(sampleNames.size()); // samples already in the project

        File destinationDir = project.samplesDir();
    	boolean success = false;
    	renamedSamples.clear();
    	try {
    		progress.setIndeterminate(true);
    		progress.setText("Initializing...");
    		List<Sample> samples = project.getSamples();
            for (Sample s : samples) {
                // Compares local sample names with database ids. Only samples still named by their
                // id count as present.
                if (sampleNames.contains(s.name())) {
                    result.add(s.name());
                }
            }
    
    		progress.setText("Preparing data...");
    		List<DownloadableItem> downloadableItems = client.getSamples(sampleNames);
    		progress.setIndeterminate(false);
    
    		List<String> urls = new ArrayList<String>();
    		List<Long> sizes = new ArrayList<Long>();
    		for (DownloadableItem item : downloadableItems) {
    			urls.add(item.url());
    			sizes.add(item.size());
    		}
    
    		progress.setText("Downloading...");
    		progress.setProgress(0.0);
    		// Files are expected in the same order as sampleNames, because index i below pairs
    		// them with owners and ids.
    		List<File> files = client.download(downloadableItems, progress);
    
    		progress.setText("Unzipping...");
    		progress.setProgress(0.0);
    		for (int i = 0; i < sampleNames.size(); i++) {
    			final String sample = sampleNames.get(i);
    			final String owner = owners.get(i);
    			
    			// The i-th file is still downloaded for skipped samples but is never unzipped.
    			if (result.contains(sample)) continue;
    
    			File f = files.get(i);
    			// Each sample gets an equal slice of the bar. For example, with 4 samples, sample
    			// 2 maps to the range 0.5 to 0.75.
    			double start = i / (1.0 * sampleNames.size());
    			ZipUtils.unzip(f, new File(destinationDir, sample), new MapProgress(progress, start, 1.0 / sampleNames.size()));
    			
    			if (!downloadWithoutModifications) {
    			    updateSampleFiles(destinationDir, sample, owner, nexusDBTag);
    			}
    		}
    
    		project.saveFactors();
    		result.clear();
			success = true;
	        return result;
    	} catch (IOException ioe) {
    		throw new CompletionException(ioe);
    	} finally {
    		// On any failure, every folder not already present is deleted, including ones unpacked
    		// successfully earlier in this call and renamed.
    		if (!success) {
    			sampleNames.addAll(renamedSamples);
    			for (String sName : sampleNames) {
					if (!result.contains(sName)) {
    					Directory sampleDir = new Directory(new File(destinationDir, sName));
    					if (sampleDir.exists()) {
    						sampleDir.cleanup();
    						sampleDir.delete();
    					}
    				}
    			}
    		}
    	}
    }

	private void updateSampleFiles(final File destinationDir, final String sample, final String owner, final String nexusDBTag)
		throws IOException {

        // Runs on the event thread and waits for it, so the project model is changed only from
        // that thread. IOExceptions are wrapped in CompletionException.
        Runnable r = new Runnable() {
			public void run() {
		        try {
					File sampleFile = new File(destinationDir, sample);
					String newSampleName = updateDescriptorFile(sampleFile, sample, owner, nexusDBTag);
					updateDBInfoFile(sampleFile, sample);

					// Rename folder to new sample name

					File newSampleFile = new File(destinationDir, newSampleName);
					// If a folder with the new name already exists, the freshly unzipped copy is
					// discarded instead of overwriting it. The rename result is not checked.
					if (newSampleFile.exists()) {
						FileUtil.deleteDirectory(sampleFile);
					} else {
						sampleFile.renameTo(newSampleFile);
						renamedSamples.add(newSampleName);
					}
				} catch (IOException ioe) {
					throw new CompletionException(ioe);
				}
			}
		};

		UIUtil.runOnEventThreadAndWait(r);
	}

	private void updateDBInfoFile(File sampleFile, String sampleID) {
		File file = new File(sampleFile, "dbInfo.txt");
		try {
			// Overwrites only the ID property and keeps any other properties in the file.
			Properties p = PropertiesUtil.load(file);
			p.setProperty(DB_SAMPLE_ID, sampleID);
			PropertiesUtil.save(p, file);
		} catch (IOException ioe) {
			throw new CompletionException(ioe);
		}
	}
	
	private String updateDescriptorFile(File sampleFile, String sample, String owner, String nexusDBTag)
		throws IOException {

		// Update descriptor.set file

		File descFile = new File(sampleFile, "descriptor.set");
		DataDescriptorLoader loader = new CNDataDescriptorLoader(Project.currentProject());
		List<DataDescriptor> descs = loader.loadDataDescriptors(descFile, "Sample Name", true);
		// Only the first descriptor in the file is used.
		DataDescriptor desc = descs.get(0);
	    if (nexusDBTag != null) {
			desc.factors.put("Nexus DB Tag", nexusDBTag);
		}
		// The id is appended so that, for example, "Tumor" with id 42 becomes "Tumor (42)". This
		// keeps names from different database samples distinct.
		String newSampleName = desc.name + " (" + sample + ")";

		// Add owner and database sample ID as extra columns

		Map<String, String> newExtra = new HashMap<String, String>(desc.extraColumns);
		newExtra.put("Owner", owner);
		newExtra.put("Database Sample Id", sample);
		DataDescriptor newDesc;
		{
			newDesc = new DataDescriptor(newSampleName,
										  desc.factors,
										  "Database Processing Type",
										  desc.auxilliaryInfo,
										  desc.parameters,
										  newExtra);
		}

		// The original descriptor is kept beside the new one before the rewritten file is saved
		// under the original name.
		descFile.renameTo(new File(descFile.getParentFile(), "original-" + descFile.getName()));
		DataDescriptorLoader.saveDataDescriptor(new File(sampleFile, "descriptor.set"), newDesc, "Sample Name");
		return newSampleName;
	}
}
