/*
 * Turns chosen data files into DataDescriptors for samples not yet in the project, covering
 * Illumina final reports, Affymetrix MIP, custom processing types and Agilent SNP files. Each
 * accepted sample is recorded in the shared sampleIDs and descriptors lists and passed to the
 * subclass through addTableEntry. Illumina files are parsed here, and their failures are grouped
 * into per-kind error messages. The other types delegate parsing to their processing type or use
 * the file name as the sample name.
 */
package legacy.bd.nexus.ui.loader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.io.IlluminaKeyValueStream;
import legacy.bd.nexus.settings.affy.AffyMIPProcessType;
import legacy.bd.nexus.settings.custom.CustomProcessingType;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;

abstract class DescriptorGenerator {

	/**
	 * Column headings that identify the sample; the ID heading is preferred over the name heading
	 * when a file has both.
	 */
	private static final String ILLUM_NAME = "Sample Name";
	private static final String ILLUM_ID = "Sample ID";

	/**
	 * Accumulated across all add calls on one generator; sampleIDs holds the sample names already
	 * accepted.
	 */
	private ArrayList<DataDescriptor> descriptors;
	private ArrayList<String> sampleIDs;
	private Project project;
	
	DescriptorGenerator(Project project) {
		this.project = project;	
		sampleIDs=new ArrayList<String>();
		descriptors=new ArrayList<DataDescriptor>();
	}
	
	/**
	 * Called once per accepted sample, right after it is added to the lists.
	 */
	abstract void addTableEntry(String sampleName, DataDescriptor descriptor);

	/**
	 * Returns an empty string when every file parses; otherwise one paragraph per failure kind
	 * lists the affected file names, while samples from good files are still added.
	 */
	public String addIlluminaDescriptors(File[] files, String dataType) {
		String errors = "";
		ArrayList<String> fileFormatException = new ArrayList<String>();
		ArrayList<String> columnFormatException = new ArrayList<String>();
		ArrayList<String> columnOrderException = new ArrayList<String>();
		for (File file : files) {
			try {
				Pair<String, List<String>> entries = getIlluminaSampleIDsOrNames(file);
				//TODO make sure headings match what's in the final report file.
				String nameIdHead = entries.first;
				for (String nameId : entries.second) {
					// Samples already present in the project are skipped.
					if (project.getSample(nameId) == null) {
						sampleIDs.add(nameId);
						HashMap<String, String> procParams = new HashMap<String, String>();
						procParams.put(DescriptorGenerator.ILLUM_NAME, nameId);
						procParams.put("File", file.getPath());
						//keep copy to make easier using procParams
						procParams.put("File " + nameIdHead,nameId);
						// The sample name doubles as the descriptor name; only the processing
						// parameters are filled, and the other three maps start empty.
						DataDescriptor dd = new DataDescriptor(nameId, new HashMap(),dataType, new HashMap(),procParams, new HashMap());
						descriptors.add(dd);
						addTableEntry(nameId, dd);
					}
				}
			} catch (DataCheckException e) {
				// The exception message has the form kind:fileName; its second colon-separated
				// field, the file name, is collected for the report.
				if (e.getMessage().startsWith("FileFormatException:")) {
					fileFormatException.add(e.getMessage().split(":")[1]);
				} else if (e.getMessage().startsWith("ColumnFormatException:")) {
					columnFormatException.add(e.getMessage().split(":")[1]);
				} else if (e.getMessage().startsWith("ColumnOrderException:")) {
					columnOrderException.add(e.getMessage().split(":")[1]);
				}
			}
		}
		// Messages are joined in a fixed order: file format, then missing column, then ordering,
		// each with comma-separated file names.
		if (!fileFormatException.isEmpty()) {
			errors = "Following files are not illumina final report files.\n"
					+ StringUtil.separate(fileFormatException, ", ") + "\n\n";
		}
		if (!columnFormatException.isEmpty()) {
			errors += "Following files are not in the expected Illumina format.\nOne of columns "
						+ DescriptorGenerator.ILLUM_ID + " or "	+ DescriptorGenerator.ILLUM_NAME + " should be there.\n"
						+ StringUtil.separate(columnFormatException, ", ") + "\n\n";
		}
		if (!columnOrderException.isEmpty()) {
			errors += "Following files are not in the expected Illumina format. Not ordered by "
						+ DescriptorGenerator.ILLUM_ID + " or " + DescriptorGenerator.ILLUM_NAME + ".\n"
						+ StringUtil.separate(columnOrderException, ", ");
		}
		
		return errors;
	}
	
	//returned Pair.first = column head to take id or name, Pair.second select ids or name values.
	private static Pair<String,List<String>> getIlluminaSampleIDsOrNames(File file) throws DataCheckException {
		LinkedHashSet<String> samplesOfThisFile = new LinkedHashSet<String>();
		String nameIdHead = null;
		Iterator<Map<String, String>> kvIterator = null;
		IlluminaKeyValueStream kvStream = null;
		try {
			kvStream = new IlluminaKeyValueStream(file);
		} catch (CompletionException cex) {
			// A file the stream cannot open as a final report counts as a file format error.
			throw new DataCheckException("FileFormatException:" + file.getName());
		}
		Set<String> keys = kvStream.keys();

		if (keys.contains(ILLUM_ID)) {
			nameIdHead = ILLUM_ID;
		} else if (keys.contains(ILLUM_NAME)) {
			nameIdHead = ILLUM_NAME;
		} else {
			throw new DataCheckException("ColumnFormatException:" + file.getName());
		}
		kvIterator = kvStream.iterator();
		
		// Rows must be grouped by sample; a sample reappearing after another one is an ordering error.
		String currentId = null;
		while (kvIterator.hasNext()) {
			// Values are trimmed, and blank sample cells are skipped without ending the current
			// run, so A, blank, A stays valid.
			String nameId = kvIterator.next().get(nameIdHead).trim();			
			if ("".equals(nameId)) {
				continue;
			}
			// E.g. rows A, A, B, A: the first A is added, the second skipped, B added, then A
			// differs from B and was already seen, so the file fails.
			if (currentId != null && !currentId.equals(nameId) && samplesOfThisFile.contains(nameId)) {
				throw new DataCheckException("ColumnOrderException:" + file.getName());
			}
			if (currentId != null && currentId.equals(nameId)) {
				continue;
			}			
			samplesOfThisFile.add(nameId);
			currentId = nameId;
		}
		List<String> samples = new ArrayList<String>(samplesOfThisFile);
		return Pair.create(nameIdHead, samples);
	}
	
	/**
	 * Files whose name without suffix ends in _Assays are skipped; other files are parsed by the
	 * processing type, and only samples new to both this generator and the project are kept.
	 */
	public void addAffyMIPDescriptors(File[] files, AffyMIPProcessType procType){
		for (File file : files) {
			String sampleName=FileUtil.removeSuffixFromFilename(file.getName());
			if(sampleName.endsWith("_Assays")) continue;
			boolean added=false;
			List<DataDescriptor> created=procType.browseSamples(file);
			for(DataDescriptor dataDesc: created){
				String sName=dataDesc.name;
				if(!sampleIDs.contains(sName) && project.getSample(sName) == null){
					   added=true;
					   sampleIDs.add(sName);
					   descriptors.add(dataDesc);
					   addTableEntry(sName,dataDesc);
				}
			}	
		}
	}	

	public void addCustomDescriptors(File[] files, CustomProcessingType procType, String probeType){
		for (File file : files) {
			List<DataDescriptor> created=procType.browseSamples(file);
			for(DataDescriptor dd : created){
				String sName=dd.name;
				if(!sampleIDs.contains(sName) && project.getSample(sName) == null){
					// The probe type is set only on kept descriptors and only when one is given.
					if(probeType!=null)dd.parameters.put("Probe Type", probeType);
					sampleIDs.add(sName);
					descriptors.add(dd);
					addTableEntry(sName,dd);
				}
			}			
		}
	}
	/**
	 * Each file is one sample named after the file without its suffix; the reference path is
	 * stored on every new descriptor.
	 */
	public void addAgilentSNPDescriptors(File[] files, String dataType, String referenceFile){
		for (File file : files) {
			String nameId = FileUtil.removeSuffixFromFilename(file.getName());
			if (project.getSample(nameId) == null) {
				sampleIDs.add(nameId);
				HashMap<String, String> procParams = new HashMap<String, String>();
				procParams.put(DescriptorGenerator.ILLUM_NAME, nameId);
				procParams.put("File", file.getPath());
				procParams.put("ReferenceGenotype", referenceFile);
				DataDescriptor dd = new DataDescriptor(nameId, new HashMap(),dataType, new HashMap(),procParams, new HashMap());
				descriptors.add(dd);
				addTableEntry(nameId, dd);
			}
		}
	}
}
