/*
 * Splits a copy-number table and its companion assay table, read row by row in step, into
 * per-sample result files. The assay file is found by replacing the copy-number suffix in the file
 * name with _Assays. Each output line starts with that file's chromosome, position, call-rate and
 * deviation values, followed by the sample's copy number and either its Copy_A/Copy_B or
 * allele-ratio values. Writers are opened before reading and closed in a finally block, and every
 * output is deleted if anything fails. The first error raised is rethrown only after both input
 * streams are closed.
 */
package legacy.bd.nexus.io.affymip;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.framework.Progress;
import legacy.bd.io.KeyValueStream;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.Lists;
import legacy.bd.util.StringUtil;

public class AffyMIPStandardSplitter{
	
	/**
	 * Suffix that is added to a sample's column name to find its copy-number column, which every
	 * sample must have.
	 */
	private String cnSuffix="_CopyNumber";
	
	private String resultFile;
	private File file;
	private boolean useMatched;
	
	
	public AffyMIPStandardSplitter(File file, boolean matched){
		this.file=file;
		this.useMatched=matched;
		resultFile=AffyMIPBatchLoader.outputName(useMatched);
	}

	/**
	 * Callers pass files whose name passes correctNameSuffix, as splitPartition does.
	 */
	public void split(List<Sample> samples, Progress progress){
		// Holds the first exception raised anywhere below; later ones are only printed, so the
		// root cause is what reaches the caller.
		RuntimeException orig=null;
		
		///Finding corresponding assay file
		String replaceString=correctNameSuffix(file.getName());
		
		// replaceAll reads the suffix as a regular expression; none of the accepted suffixes
		// contain special characters. For example, run1_CopyNumber.txt maps to run1_Assays.txt.
		File assayFile=new File(file.getParent(), file.getName().replaceAll(replaceString, "_Assays"));
		if(!assayFile.exists())
			throw new CompletionException("Assay file corresponding to copy number file "+file.getName()+" could not be found.");
		
		KeyValueStream cnFileStream= new TabbedKeyValueStream(file);
		KeyValueStream assayFileStream= new TabbedKeyValueStream(assayFile);

		try{
			/////Assay file checks 
			Set<String> headers=assayFileStream.keys();
			
			// Finds a header that is one of the accepted call-rate spellings; null means neither
			// spelling is present.
			String callRateHeader=Lists.find(headers, new Fun<String, Boolean>(){

				@Override
				public Boolean eval(String val) {
					return Array.find(AffyMIPBatchLoader.STD_FORMAT_CALL_RATE_COLS, val)!=-1;
				}
				
			});
			
			if ((!headers.contains(AffyMIPBatchLoader.STD_FORMAT_CHROMOSOME_COL)) ||
					!(headers.contains(AffyMIPBatchLoader.POSITION_COL) || headers.contains(AffyMIPBatchLoader.POS))) 
				throw new CompletionException(assayFileStream.getSource()+
					"\ndoesn't contain some or all columns defining chromosomal position.");						
			if(callRateHeader==null)
				throw new CompletionException(assayFileStream.getSource()+" doesen't contain "+StringUtil.separate(AffyMIPBatchLoader.STD_FORMAT_CALL_RATE_COLS, " or"));
			if(!headers.contains(AffyMIPBatchLoader.STDEV_COL))
				throw new CompletionException(assayFileStream.getSource()+" doesen't contain "+AffyMIPBatchLoader.STDEV_COL);
			
			
			// Column order here is the order in which values are written. They appear under the
			// fixed header names written below, e.g. values from Chromosome go under Chrom.
			ArrayList<String> assayHeaderList=new ArrayList<String>();
			assayHeaderList.add(AffyMIPBatchLoader.STD_FORMAT_CHROMOSOME_COL);
			assayHeaderList.add(headers.contains(AffyMIPBatchLoader.POSITION_COL)?AffyMIPBatchLoader.POSITION_COL:AffyMIPBatchLoader.POS);
			assayHeaderList.add(callRateHeader);
			assayHeaderList.add(AffyMIPBatchLoader.STDEV_COL);
			
			ArrayList<String> cnHeaderListAllRatio=new ArrayList<String>(2);
			cnHeaderListAllRatio.add(AffyMIPBatchLoader.COPY_NUMBER);
			cnHeaderListAllRatio.add(AffyMIPBatchLoader.ALLELE_RATIO);
			
			ArrayList<String> cnHeaderListABCopy=new ArrayList<String>(3);
			cnHeaderListABCopy.add(AffyMIPBatchLoader.COPY_NUMBER);
			cnHeaderListABCopy.add(AffyMIPBatchLoader.COPY_A);
			cnHeaderListABCopy.add(AffyMIPBatchLoader.COPY_B);			
			///////////////////////End of assay file checks
			
			
			///////////////////////File format evaluation
			String bAllFreqSuffix="_AlleleRatio";
			String copyASuffix="_Copy_A";
			String copyBSuffix="_Copy_B";
			
			

			ArrayList<String> sampleNames=new ArrayList<String>();
			
			// Several samples can share one column name, e.g. two samples with the same Matched
			// Sample. Each gets its own output file, and both are filled from the same columns.
			LinkedHashMap<String, List<File>> outputFiles=new LinkedHashMap<String, List<File>>();
			for(Sample sample: samples){
				String colName = AffyMIPBatchLoader.colName(sample, useMatched);
				sampleNames.add(colName);
				
				List<File> colFiles=outputFiles.get(colName);
				if(colFiles==null){
					colFiles=new ArrayList<File>();
					outputFiles.put(colName, colFiles);
				}
				colFiles.add(sample.getResultsFile(this.resultFile));
			}
			
			headers=cnFileStream.keys();
			// Indexed by each distinct column name's position in outputFiles key order; the later
			// loops walk writers, which has the same key order, so the indices line up.
			boolean[] abForSmp=new boolean[outputFiles.keySet().size()];
			int smpInd=0;
			for(String sampleName :outputFiles.keySet()){
				if(!headers.contains(sampleName +cnSuffix))
					throw new CompletionException("Missing header. Expected "+sampleName+cnSuffix);
				// A/B columns take precedence over allele ratio. A sample with only copy number
				// fails here, naming the allele-ratio column it expected.
				if(headers.contains(sampleName +copyASuffix)&&headers.contains(sampleName +copyBSuffix))
					abForSmp[smpInd++]=true;
				else if(headers.contains(sampleName +bAllFreqSuffix))
					smpInd++;
				else
					throw new CompletionException("Missing header. Expected "+sampleName +bAllFreqSuffix);
			}
			
			///////Creating writers

			LinkedHashMap<String, String> headerToSuffix=new LinkedHashMap<String, String>();
			// Maps each output header back to its input suffix, so an input column is the sample
			// name plus the suffix, e.g. S1 with Copy_A reads S1_Copy_A.
			headerToSuffix.put(AffyMIPBatchLoader.COPY_NUMBER, cnSuffix);
			headerToSuffix.put(AffyMIPBatchLoader.ALLELE_RATIO, bAllFreqSuffix);
			headerToSuffix.put(AffyMIPBatchLoader.COPY_A, copyASuffix);
			headerToSuffix.put(AffyMIPBatchLoader.COPY_B, copyBSuffix);
			
			
			// Each column's list is put into the map before its files are opened, so the finally
			// block reaches the writers added so far.
			LinkedHashMap<String, List<BufferedWriter>> writers=new LinkedHashMap<String, List<BufferedWriter>>();
			
			boolean success= false;
			try{ 
				smpInd=0;
				for(String s:outputFiles.keySet()){
					List<File> filesForCol = outputFiles.get(s);
					ArrayList<BufferedWriter> writersOfColumn=new ArrayList<BufferedWriter> (filesForCol.size());
					writers.put(s, writersOfColumn);
					
					boolean abForSmpValue = abForSmp[smpInd++];
					for(File f:filesForCol){
						BufferedWriter w=new BufferedWriter(new FileWriter(f));
						if(abForSmpValue)
							w.write(StringUtil.separate(new String[]{"Chrom", "Chrom.Pos", "Call Rate (%)", "Copy_Rel_StDev", "CopyNumber","Copy_A", "Copy_B"}, "\t"));
						else
							w.write(StringUtil.separate(new String[]{"Chrom", "Chrom.Pos", "Call Rate (%)", "Copy_Rel_StDev", "CopyNumber","AlleleRatio"}, "\t"));
						w.newLine();
						
						writersOfColumn.add(w);
					}
				}
				Iterator<Map<String, String>> assayStreamIterator = assayFileStream.iterator();
				Iterator<Map<String, String>>cnStreamIterator = cnFileStream.iterator();
				
				Map<String, String> assayStreamValues=null;
				Map<String, String>cnStreamValues=null;

				List<String> cnHeaderList = null;

				// Both iterators advance together, pairing the n-th assay row with the n-th
				// copy-number row.
				while(true){
					if(assayStreamIterator.hasNext() && cnStreamIterator.hasNext()){
						assayStreamValues=assayStreamIterator.next();
						cnStreamValues=cnStreamIterator.next();
						
						smpInd=0;
						for(String s: writers.keySet()){
							boolean abForSmpValue=abForSmp[smpInd++];
							List<BufferedWriter> writersOfCol = writers.get(s);
							for(BufferedWriter w:writersOfCol ){
								for(String key:assayHeaderList){
									w.write(assayStreamValues.get(key));
									w.write("\t");
								}
								// Counts the values written so that tabs go only between values,
								// with no trailing tab before the newline.
								int i=0;
								cnHeaderList =abForSmpValue?cnHeaderListABCopy: cnHeaderListAllRatio;
								for(String key:cnHeaderList){
									w.write(cnStreamValues.get(s+headerToSuffix.get(key)));
									i++;
									if(i<cnHeaderList.size())
										w.write("\t");
								}
								w.newLine();
							}
						}

						// On cancel the loop stops without the length check, and
						// success is still set, so partial files are kept.
						if(!progress.isCancelled()){
							// Progress follows the copy-number stream, which is read in step with
							// the assay stream.
							progress.setProgress(cnFileStream.getProgress());
							continue;
						}
						break;
					}
					// Reached when either stream runs out; if one stream still has
					// rows, the files differ in length.
					if(assayStreamIterator.hasNext()||cnStreamIterator.hasNext())
						throw new CompletionException("Copy number file "+ file.getPath()+" and its assay file have different number of lines");
					break;
				}
				success=true;
			}catch (IOException ioe){
				orig=new CompletionException(ioe);
			}catch (RuntimeException ex){
				orig=ex;
			}finally{
				// Every writer is closed even after a failure; a close error also marks the run as
				// failed, so its outputs are deleted below.
				try{
					
					for(List<BufferedWriter> wl:writers.values())
						for(BufferedWriter w:wl){
							try{
								w.close();
							}catch(IOException ioe){
								if(orig==null)
									orig=new CompletionException(ioe);
								else
									ioe.printStackTrace();
								success=false;
							}
						}
						// On failure, every output file of this call is deleted, including those
						// that were completely written.
						if(!success){
							for(List<File> rawFiles:outputFiles.values())
								for(File raw: rawFiles)
									raw.delete();
						}
				}catch (RuntimeException ex){
					if(orig==null)
						orig=ex;
					else
						ex.printStackTrace();
				}
			}
		}finally{		
			try{
				cnFileStream.close();
				assayFileStream.close();					
			}catch (RuntimeException ex){
				if(orig==null)
					orig=ex;
				else
					ex.printStackTrace();				
			}
		}	
		// Thrown only after both input streams are closed, so no stream is left open on error.
		if(orig!=null)
			throw orig;
	}
		
	/**
	 * Returns the copy-number suffix at the end of the name once FileUtil has removed its suffix,
	 * or null when none matches. For example, a base name ending in _Copy_Numbers gives
	 * _Copy_Numbers.
	 */
	public static String correctNameSuffix(String fileName){
		String fileWithoutSuffix = FileUtil.removeSuffixFromFilename(fileName);
		return 
		fileWithoutSuffix.endsWith("_Copy_Numbers")?"_Copy_Numbers":
		fileWithoutSuffix.endsWith("_Copy_Number")?"_Copy_Number":
		fileWithoutSuffix.endsWith("_CopyNumbers")?"_CopyNumbers":
		fileWithoutSuffix.endsWith("_CopyNumber")?"_CopyNumber":
		null;
	}

}
