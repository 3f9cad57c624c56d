/*
 * Splits one tab-separated table, where each sample has its own value columns beside shared
 * position and quality columns, into per-sample result files. split checks that the shared columns
 * exist, lists them, and picks the value-column suffixes from the first sample's layout. It then
 * passes these to ColumnBasedFileSplitter, together with split definitions built by
 * NXSplitDefinition. The input stream is opened in split and closed in its finally block, so
 * splitByColumns runs only while the stream is open.
 */
package legacy.bd.nexus.io.affymip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import legacy.bd.framework.Progress;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexcommon.io.ColumnBasedFileSplitter;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.NXSplitDefinition;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;
import legacy.bd.util.StringUtil;

public class AffyMIP2DSplitter{
	
	/**
	 * Suffix that is added to a sample's column name to find its copy-number column; it is the
	 * first entry of every suffix map built in split.
	 */
	private String cnSuffix="_CopyNumber";
	
	File file;
	boolean useMatched;
	private String resultsFileName;
	
	
	
	
	public AffyMIP2DSplitter(File file, boolean matched){
		this.file=file;
		this.useMatched=matched;
		resultsFileName=AffyMIPBatchLoader.outputName(useMatched);
	}

	/**
	 * Needs at least one sample, because the first sample's column name is read. Missing shared
	 * columns abort with a CompletionException before any output is written.
	 */
	public void split(List<Sample> samples, Progress progress){
		TabbedKeyValueStream in= new TabbedKeyValueStream(file);
		try{
		    Set<String> headers=in.keys();
			
			ArrayList<String> headerList=new ArrayList<String>();
			// Position may come from either Chrom.Pos or Pos, but the chromosome column is
			// required.
			if (!headers.contains(AffyMIPBatchLoader.CHR_COL) ||
					!(headers.contains(AffyMIPBatchLoader.POSITION_COL) || headers.contains(AffyMIPBatchLoader.POS))) 
				throw new CompletionException(in.getSource()+
					"\ndoesn't contain some or all columns defining chromosomal position.");						
			if(!headers.contains(AffyMIPBatchLoader.CALL_RATE_COL))
				throw new CompletionException(in.getSource()+" doesen't contain "+AffyMIPBatchLoader.CALL_RATE_COL);
			if(!headers.contains(AffyMIPBatchLoader.STDEV_COL))
				throw new CompletionException(in.getSource()+" doesen't contain "+AffyMIPBatchLoader.STDEV_COL);

			headerList.add(AffyMIPBatchLoader.CHR_COL);
			
			// When both position columns exist, Chrom.Pos is used.
			headerList.add(headers.contains(AffyMIPBatchLoader.POSITION_COL)?AffyMIPBatchLoader.POSITION_COL:AffyMIPBatchLoader.POS);
			headerList.add(AffyMIPBatchLoader.CALL_RATE_COL);
			headerList.add(AffyMIPBatchLoader.STDEV_COL);
			
			String copyASuffix="_Copy_A";
			String copyBSuffix="_Copy_B";
			String bAllFreqSuffix="_AlleleRatio";
			
			// Maps each input column suffix to the header name used in the output; the
			// LinkedHashMap keeps copy number first, followed by the optional value columns.
			LinkedHashMap<String, String> suffixToHeader=new LinkedHashMap<String, String>(6);
			suffixToHeader.put(cnSuffix, AffyMIPBatchLoader.COPY_NUMBER);
			
			// The column layout of the first sample decides which value columns are split out
			String smpName = AffyMIPBatchLoader.colName(samples.get(0), useMatched);
			// A/B copy columns take precedence over allele ratio; when neither exists, only copy
			// number is split.
			if(headers.contains(smpName+copyASuffix)&& headers.contains(smpName+copyBSuffix)){
				suffixToHeader.put(copyASuffix, AffyMIPBatchLoader.COPY_A);
				suffixToHeader.put(copyBSuffix, AffyMIPBatchLoader.COPY_B);					
			}
			else if(headers.contains(smpName+bAllFreqSuffix)){
				suffixToHeader.put(bAllFreqSuffix, AffyMIPBatchLoader.ALLELE_RATIO);
			}
			splitByColumns(in, samples, headerList, suffixToHeader, progress);
			
		}finally{
			in.close();
		}
		
	}
	
	private void splitByColumns(TabbedKeyValueStream in, List<Sample> samples,
			List<String> headers,LinkedHashMap<String, String> suffixToHeader, Progress progr) {
		Map<String, String> commons=Maps.identityMap(headers);
		List<ColumnBasedFileSplitter.SplitDef> splitDefs = NXSplitDefinition.createSplitDefinitions(in.keys(), samples, useMatched,suffixToHeader);

		
		ColumnBasedFileSplitter splitter=new ColumnBasedFileSplitter(commons, suffixToHeader, '\t');
		try{
			splitter.split(in, splitDefs, progr);
			// Missing sample columns are collected rather than thrown one at a time. The TreeSet
			// sorts them, and a single CompletionException then fails the whole file, even if only
			// one sample is absent.
			List<String> abs=splitter.getAbsentCols();
			
			if(abs!=null && !abs.isEmpty()){
				TreeSet<String> s=new TreeSet<String>(abs);
				System.out.println("Ignoring "+abs);
				throw new CompletionException(in.getSource()+" has no entries for Samples "+StringUtil.separate(s, ", "));
			}
		}catch(IOException ioe){
			// IO failures are wrapped so that callers see only the unchecked CompletionException.
			throw new CompletionException(ioe);
		}
		
	}


	/**
	 * Keeps, in input order, the names whose copy-number column exists, e.g. S1 is kept when
	 * S1_CopyNumber is a column.
	 */
	private List<String> getAvailableSampleNames(Set<String> columns, List<String> sampleNames, String cnSuffix){
		List<String> available=new ArrayList<String>();
		for(String name: sampleNames)
			if(columns.contains(name+cnSuffix))
				available.add(name);
		return available;
	}
	
	
	

}
