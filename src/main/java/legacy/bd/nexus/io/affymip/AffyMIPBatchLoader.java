/*
 * Groups samples by the data file named in their parameters, and in matched mode also by their
 * matched file, then splits each file with the splitter that suits its name. The column-name
 * constants here are shared by both splitters. batchLoad sums all file sizes before any splitting,
 * so splitPartition can give each file a share of the progress range proportional to its size; the
 * two size fields are instance state that accumulate across these calls.
 */
package legacy.bd.nexus.io.affymip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.process.AbstractCGHProcess;
import legacy.bd.util.CompletionException;

public class AffyMIPBatchLoader {
	public static final String CHR_COL="Chrom";
	public static final String STD_FORMAT_CHROMOSOME_COL="Chromosome";
	
	public static final String POSITION_COL="Chrom.Pos";
	public static final String CALL_RATE_COL="Call Rate (%)";
	public static final String[] STD_FORMAT_CALL_RATE_COLS={"Call_Rate","Call_Rate (%)"};
	public static final String STDEV_COL="Copy_Rel_StDev";

	public static final String COPY_NUMBER="CopyNumber";
	public static final String ALLELE_RATIO="AlleleRatio";
	public static final String COPY_A="Copy_A";
	public static final String COPY_B="Copy_B";
	public static final String POS="Pos";
	
	private double totalFileSizes;
	private double readFileSizes;
	/**
	 * Appends the sample to the list keyed by its data file and creates the list on first use. A
	 * null or empty file name aborts with a field-not-specified message that names the sample's
	 * column.
	 */
	private void addSampleEntry(Map<String, List<Sample>> partitioned, Sample sample, boolean useMatched){
		sample.descriptor();
		
		
		String file = dataFileName(sample, useMatched);
		
		if(file==null||file.length()==0)
			throw new CompletionException(AbstractCGHProcess.fieldNotSpecifiedMessage("Affymetrix MIP", colName(sample, useMatched), "File"));

		List<Sample> samplesOfFile=partitioned.get(file);
		if(samplesOfFile==null){
			samplesOfFile=new ArrayList<Sample>();			
			partitioned.put(file, samplesOfFile);
		}
		samplesOfFile.add(sample);
	}
	

	/**
	 * In matched mode, Matched File is used, falling back to File when it is absent or empty. For
	 * example, a sample with File=a.txt and no Matched File reads a.txt in both passes.
	 */
	private String dataFileName(Sample sample, boolean useMatched ){
		if(useMatched){
			String file = sample.descriptor().parameters.get("Matched File");
			if(file==null || file.length()==0 )
				return sample.descriptor().parameters.get("File");
			else 
				return file;
		}else
			return sample.descriptor().parameters.get("File");
	}
	
	/**
	 * Name of the sample's columns in the data table: its own name normally, or its Matched Sample
	 * parameter in matched mode.
	 */
	public static String colName(Sample sample, boolean useMatched ){
		if(useMatched){
			return sample.descriptor().parameters.get("Matched Sample");
		}else
			return sample.name();
	}

	public static  String outputName( boolean useMatched){
		return useMatched?"matched_raw":"raw";
	}
	
	
	
	/**
	 * LinkedHashMaps key files by name, so each file is split once for all of its samples, in the
	 * order its first sample appears.
	 */
	public void batchLoad(List<Sample> samples, boolean matched, Progress progress) throws IOException{
		LinkedHashMap<String, List<Sample>> filePartitioned=new LinkedHashMap<String, List<Sample>>();
		LinkedHashMap<String, List<Sample>> matchedPartitioned=null;
		if(matched)
			matchedPartitioned=new LinkedHashMap<String, List<Sample>>();
		
		for(Sample sample:samples){
			addSampleEntry(filePartitioned, sample, false);
			if(matched)
				addSampleEntry(matchedPartitioned, sample, true);
		}
		
		// A file that appears in both partitions counts twice here, matching the two times it is
		// split.
		for(String fn: filePartitioned.keySet())
			totalFileSizes+=new File(fn).length();
		if(matched)
			for(String fn: matchedPartitioned.keySet())
				totalFileSizes+=new File(fn).length();
		
		splitPartition(filePartitioned, false, progress);
		if(matched){
			splitPartition(matchedPartitioned, true, progress);
		}
		progress.setText("Splitting finished");
	}

	
	
	
	private void splitPartition(LinkedHashMap<String, List<Sample>> filePartitioned, boolean useMatched, Progress progress){
		for(String filename:filePartitioned.keySet()){
			File file=new File(filename);
			progress.setText("Splitting file: "+file.getName());
			// The mapped progress gets the fraction already read and this file's fraction. For
			// example, files of 30 and 70 bytes get slices starting at 0 with width 0.3, then at
			// 0.3 with width 0.7.
			Progress mappedProgress=new MapProgress(progress, readFileSizes/totalFileSizes, file.length()/totalFileSizes);
			// Names whose base ends in a copy-number suffix go to the standard splitter, which
			// pairs them with an assay file; any other file is treated as one combined table.
			if(AffyMIPStandardSplitter.correctNameSuffix(file.getName())!=null){
				AffyMIPStandardSplitter splitter=new AffyMIPStandardSplitter(file, useMatched);
				splitter.split(filePartitioned.get(filename), mappedProgress);
			}else{	
				AffyMIP2DSplitter splitter=new AffyMIP2DSplitter(file, useMatched);
				splitter.split(filePartitioned.get(filename), mappedProgress);
			}
			readFileSizes+=file.length();
		}

	}
	
	
	
}
