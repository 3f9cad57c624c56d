/*
 * Reads a tab-separated feature table and pairs each row's parsed location with a string from a
 * chosen column. It then writes either per-probe GC-content corrections or a value-to-location
 * mapping. buildStrngValuedGenome must run first: it fills valuedGenome, which printStringGenome
 * and createAndPrint then walk chromosome by chromosome in index order. For corrections, each
 * chromosome's probe sequences are painted onto a byte array of GC/AT codes. GC fractions over a 2
 * kb window, the probe and the contiguous covered fragment are then read back from that array.
 */
package legacy.bd.nexus.tool;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.io.TabbedHeaderOutputStream;
import legacy.bd.io.TabbedStringArrayInputStream;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.util.StringUtil;

public class AgilentFECorrectionBuilder {
	
	/**
	 * Indices into each row as reordered by the column mapping in buildStrngValuedGenome:
	 * location, probe name, then the chosen value column.
	 */
	private static final int LOC_COL = 0;
	private static final int PROBE_COL = 1;
	private static final int VAL_COL = 2;
	
	/**
	 * Slots of the four-value score array built per probe; createAndPrint writes them in this
	 * order as gc2kb, gcprobe, gcfragment and fraglength.
	 */
	private static final int TWOK_IND = 0;
	private static final int PROBE_IND = 1;
	private static final int FRAGM_IND = 2;
	private static final int FRAGM_LEN_IND = 3;
	
	/**
	 * Per-base codes in the chromosome array. Because EMPTY is 0 and new byte arrays start zeroed,
	 * every base not covered by a probe sequence stays EMPTY, and getScore skips it.
	 */
	private static final byte EMPTY = 0;
	private static final byte GC = 1;
	private static final byte AT = 2;
	
	private static final String LOC_HEADER = "SystematicName";
	private static final String PNAME_HEADER = "ProbeName";
	private static final String SEQ_HEADER = "Sequence";
	
	/**
	 * When true, main writes the correction file from the Sequence column; when false, it writes
	 * probe names with their locations.
	 */
	private static boolean corr = true;
	
	private String filePath;
	private ValuedGenome<String> valuedGenome;
	
	public AgilentFECorrectionBuilder(String path) {
		filePath = path;
	}
	
	public static void main(String[] args) {
		// Regions are made with the static organism; the chromosome numbering below is human.
		ChromosomeRegion.setOrganism(Organism.getFor("Human", "NCBI Build 36.1", new OptionsData()));
		AgilentFECorrectionBuilder cb = new AgilentFECorrectionBuilder("Y:\\Development\\Nexus CN\\Waved aCGH\\Partner FFPE\\US23502418_251469310855_S01_CGH-v4_9x_010207.txt");
		if(corr){
			cb.buildStrngValuedGenome(SEQ_HEADER);
			cb.createAndPrint("C:\\TestcorrectionFile.txt");
		}
		else{
			cb.buildStrngValuedGenome(PNAME_HEADER);
			cb.printStringGenome("C:\\ProbMapping.txt", PNAME_HEADER, LOC_HEADER);
		}
	}
	
	/**
	 * Inverse of the numbering in createRegion, from 0-based index to label: 0 gives chr1, 21
	 * gives chr22, 22 gives chrX and 23 gives chrY; an index above 23 is rejected.
	 */
	private String toChromString(int chrom) {
		if(chrom < 22) {
			return "chr" + (chrom + 1);
		}
		if(chrom == 22) {
			return "chrX";
		}
		if(chrom == 23) {
			return "chrY";
		}
		
		throw new IllegalArgumentException("" + chrom);
	}
	
	/**
	 * Parses chrN:start-end. A wrong shape, a non-numeric bound or a start greater than end yields
	 * null, so the row is skipped; a NaN bound also fails the start <= end test. Example:
	 * chr2:100-160 gives chromosome 1 spanning 100 to 160, and chrX:5-9 gives 22.
	 */
	private ChromosomeRegion createRegion(String region) {
		String[] vals = StringUtil.split(region, ':');
		if(vals.length == 2 && vals[0].startsWith("chr")) {
			String[] locs = StringUtil.split(vals[1], '-');
			if(locs.length != 2) {
				return null;
			}
			try{
				double start = Double.parseDouble(locs[0]);
				double end = Double.parseDouble(locs[1]);
				if(! (start <= end)) {
					return null;
				}
				int chrNum =0;
				// Lowercasing lets CHRX and chrX map alike. Digits sort below 'x', so numeric
				// names take the parseInt branch, and a letter below 'x' fails parseInt and
				// returns null through the catch.
				String justChr = vals[0].substring(3).toLowerCase();
				char firstChar = justChr.charAt(0);
				if(firstChar < 'x') {
					chrNum = Integer.parseInt(justChr) - 1;
				}
				else if (firstChar == 'x'){
					chrNum = 22;
				}
				else if (firstChar == 'y'){
					chrNum = 23;
				}
				else {
					throw new IllegalArgumentException(vals[0]);
				}
				return new ChromosomeRegion(chrNum, start, end);
			}
			catch(NumberFormatException nfe) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * builds String valued genome
	 */
	public void buildStrngValuedGenome(String valCol) { 
		TabbedStringArrayInputStream stream = new TabbedStringArrayInputStream(new File(filePath), false);
		stream.parseHeader("FEATURE");
		// The mapping reorders every row to location, probe name and value, so LOC_COL, PROBE_COL
		// and VAL_COL index it correctly.
		stream.setColumnMapping(new String[] { LOC_HEADER, PNAME_HEADER, valCol });
		
		ValuedRegionListBuilder<String> builder = ValuedRegionLists.create();
		for(String[] vals : stream) {
			String loc = vals[LOC_COL];
			// Rows without a location, with an unparsable one, or without a value are dropped
			// silently.
			if(loc != null) {
				ChromosomeRegion chrReg = createRegion(loc);
				if(chrReg != null) {
					String seq = vals[VAL_COL];
					if(seq != null) {
						builder.add(ValuedRegions.create(chrReg, seq));
					}
				}
			}
		}
		// Replaces any genome from an earlier call; both output methods read this field and need
		// it set.
		valuedGenome = new ValuedGenome<String>(builder.extract());
	}
	
	/**
	 * prints the built genome
	 */
	public void printStringGenome(String path, String valTitle, String fullLocTitle) { 
		// Each line is the value, a tab, then chrN:start-end, with the coordinates truncated to
		// int.
		TabbedHeaderOutputStream stream = new TabbedHeaderOutputStream(new File(path));
		stream.writeHeader(new String[] { valTitle, fullLocTitle});
		
		Set<Integer> chromSet = valuedGenome.availableChromosomes();
		Integer[] chrArr = chromSet.toArray(new Integer[0]);
		// Sorting the indices puts chr1 to chr22 first, then X, then Y in the output.
		Arrays.sort(chrArr);
		
		for(Integer chrInd : chrArr) {
			String chr = toChromString(chrInd);		
			ValuedRegionList<String> forChrom = valuedGenome.get(chrInd);
			if(forChrom != null) {
				for(ValuedRegion<String> vRegion : forChrom) {
					ChromosomeRegion reg = vRegion.getRegion();
					String val = vRegion.getValue();
					StringBuilder sb = new StringBuilder(val);
					sb.append('\t');
					sb.append(chr);
					sb.append(":");
					sb.append(Integer.toString((int)reg.start()));
					sb.append("-");
					sb.append(Integer.toString((int)reg.end()));
					
					stream.writeString(sb.toString());
				}
			}
		}
		stream.close();
	}
	
	/**
	 * Fraction of G/C among covered bases in the inclusive range start..end; uncovered bases count
	 * toward neither total. Example: the codes GC, AT, EMPTY, GC give 2/3. If no base is covered,
	 * 0/0 as float gives NaN.
	 */
	private float getScore(byte[] gcValues, int start, int end) {
		int gcCnt = 0;
		int totalCnt = 0;
		for(int pos = start; pos <= end; pos++) {
			if(gcValues[pos] != EMPTY) {
				totalCnt++;
				if(gcValues[pos] == GC) {
					gcCnt++;
				}
			}
		}
		return gcCnt/(float)totalCnt;
	}
	
	private ValuedRegionList<float[]> correctionsForChromosome(ValuedRegionList<String> seqList) {
		
		double last = seqList.get(seqList.size()-1).end();   // end of the last region should be the last one
		for(int i = 0; i < seqList.size(); i++) {
			if(last < seqList.get(i).end()) {
				last = seqList.get(i).end();
			}
		}
		// One slot per base from 0 to the largest end minus one; a sequence covers start..end-1,
		// so the largest end needs no slot of its own.
		byte[] gcValues = new byte[(int)last];
		
		for(int i = 0; i < seqList.size(); i++) {
			ValuedRegion<String> seqVR = seqList.get(i);
			int start = (int)seqVR.getRegion().start();
			int end = (int)seqVR.getRegion().end();
			String seqString = seqVR.getValue();
			// The sequence needs exactly one character per base of the region. The Sequence column
			// can meet this, but probe names generally cannot.
			if(seqString.length() != (end - start)) {
				throw new IllegalStateException("" + seqString.length() + " != " + (end - start));
			}
			for(int  pos = 0; pos < (end - start); pos++) {
				char val = seqString.charAt(pos);
				// Only uppercase G and C count as GC; any other character, including lowercase
				// letters or N, is coded AT.
				byte bv = (val == 'G' || val == 'C') ? GC : AT;
				// Overlapping probes that disagree on a base are reported, and the later region in
				// list order wins.
				if(gcValues[start+pos] != EMPTY && gcValues[start+pos] != bv) {
					System.out.println("changed " + (start + pos));
				}
				gcValues[start+pos] = bv;
			}
		}
		
		ValuedRegionListBuilder<float[]> builder = ValuedRegionLists.create();
		for(int i =0; i < seqList.size(); i++ ) {
			// 2k, probe, fragment, fragment length
						
			float[] scores = new float[4];
			ChromosomeRegion region = seqList.get(i).getRegion();
			int midpoint = (int)region.midpoint();
			// The 2 kb window is centred on the midpoint and clipped to the array. Example:
			// midpoint 130 gives left 0, and right 1130 if the array is longer than 1130.
			int left = (midpoint - 1000) > 0 ? (midpoint - 1000) : 0;
			int right = ((midpoint + 1000) < gcValues.length) ? (midpoint + 1000) : gcValues.length - 1;
			
			scores[TWOK_IND] = getScore(gcValues, left, right);
			
			// The sequence end is exclusive, so the probe's own bases are start..end-1.
			scores[PROBE_IND] = getScore(gcValues, (int)region.start(), (int)region.end() - 1);
			
			// These loops extend left and right while neighbouring bases are covered, so probes
			// that overlap or abut merge into one fragment; they stop at index 0 and at the
			// array's last index.
			for(left = (int)region.start(); left > 0 && gcValues[left-1] != EMPTY; left--) {
				// do nothing	
			}
			for(right = (int)region.end() - 1; right < gcValues.length - 1 && gcValues[right+1] != EMPTY; right++) {
				// do nothing
			}
			scores[FRAGM_IND] = getScore(gcValues, left, right);
			// Inclusive length, stored as a float beside the scores. Example: left 100 and right
			// 219 give 120.
			scores[FRAGM_LEN_IND] = (right - left + 1);
			builder.add(ValuedRegions.create(region, scores));
		}
		
		return builder.extract();
	}
	
	/**
	 * creates NeX correction file
	 */
	public void createAndPrint(String path){ 
		TabbedHeaderOutputStream stream = new TabbedHeaderOutputStream(new File(path));
		stream.writeHeader(new String[] { "Location", "gc2kb", "gcprobe", "gcfragment", "fraglength"});
		
		Set<Integer> chromSet = valuedGenome.availableChromosomes();
		Integer[] chrArr = chromSet.toArray(new Integer[0]);
		Arrays.sort(chrArr);
				
		for(Integer chrInd : chrArr) {
		
			String chr = toChromString(chrInd);
			
			ValuedRegionList<String> forChrom = valuedGenome.get(chrInd);
			if(forChrom != null) {
				// Corrections are computed per chromosome, so windows and fragments never span two
				// chromosomes.
				ValuedRegionList<float[]> corr = correctionsForChromosome(forChrom);
				for(ValuedRegion<float[]> vRegion : corr) {
					ChromosomeRegion reg = vRegion.getRegion();
					float[] val = vRegion.getValue();
					// Each line is the location first, then the four scores in slot order,
					// separated by tabs.
					StringBuilder sb = new StringBuilder(chr);
					sb.append(":");
					sb.append(Integer.toString((int)reg.start()));
					sb.append("-");
					sb.append(Integer.toString((int)reg.end()));
					
					sb.append('\t');
					sb.append(Float.toString(val[TWOK_IND]));
					sb.append('\t');
					sb.append(Float.toString(val[PROBE_IND]));
					sb.append('\t');
					sb.append(Float.toString(val[FRAGM_IND]));
					sb.append('\t');
					sb.append(Float.toString(val[FRAGM_LEN_IND]));
					
					stream.writeString(sb.toString());
				}
			}
		}
		stream.close();
	}
}
