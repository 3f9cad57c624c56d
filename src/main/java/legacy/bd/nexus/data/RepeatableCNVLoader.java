/*
 * Reads a tab-separated table of copy-number variations into a ValuedGenome of regions, each
 * tagged with its variation type and a map of annotation columns. loadFromStream looks at the
 * header to pick the older or newer column layout. It then checks that the four required columns
 * are present and passes each row through the chosen parser's evaluate. Annotation columns are
 * always stored under the older layout's names, and the names actually filled are added to
 * usedColumns, which grows across loads.
 */
package legacy.bd.nexus.data;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.io.FileFormatException;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.util.Fun;
import legacy.bd.util.MappingIterable;
import legacy.bd.util.SmallMap;

public class RepeatableCNVLoader {

	private final OrganismInfo organism;
	
	/**
	 * Set by each loadFromStream call from the header of the file being read.
	 */
	private boolean isV2;
	
	/**
	 * Grows over every load made by this loader; columns() returns this same set, not a copy.
	 */
	private TreeSet<String> usedColumns;
	
	public RepeatableCNVLoader(OrganismInfo org){
		this.organism = org;
		usedColumns = new TreeSet<String>();
	}
	
	/**
	 * Converts rows lazily and keeps each non-null region, so rows that evaluate rejects are
	 * dropped. loadFromStream passes false for checkKeyUniqueness, so no row is skipped as a
	 * duplicate.
	 */
	private ValuedGenome<AnnotatedRegions.RegionData> create(Iterable<Map<String, String>> iter, Fun<Map<String, String>, ValuedRegion<AnnotatedRegions.RegionData>> rowConverter, boolean checkKeyUniqueness) 

    {
        MappingIterable<Map<String, String>, ValuedRegion<AnnotatedRegions.RegionData>> source = MappingIterable.create(iter, rowConverter);
        Set<String> alreadyUsed = new HashSet<String>(1000);
        ValuedRegionListBuilder<AnnotatedRegions.RegionData> regions = ValuedRegionLists.create(organism, 1000);
        for(ValuedRegion<AnnotatedRegions.RegionData> entry : source) {
            if(entry != null) {
            	if(checkKeyUniqueness && alreadyUsed.contains(entry.getValue()))
            		continue;
            	regions.add(entry);
    			if(checkKeyUniqueness)	
    				alreadyUsed.add(entry.getValue().type);
            }
        }
        return new ValuedGenome<AnnotatedRegions.RegionData>(regions.extract());
    }

	/**
	 * Subclasses differ only in how the chromosome value is turned into an index and in extra
	 * annotations added per row.
	 */
	private static abstract class CnvParser {
		private final String nameChr;
		private final String nameStart;
		private final String nameEnd;
		private final String nameVariationType;
		
		protected OrganismInfo organism;
		/**
		 * columnsIn and columnsOut are parallel: the value read from columnsIn[i] is stored under
		 * columnsOut[i].
		 */
		protected String[] columnsIn;
		protected String[] columnsOut;
		
		/**
		 * Starts with the four required column names; loadFromStream removes those found in the
		 * header, and anything left is an error.
		 */
		protected Set<String> missingColumns;
		
		/**
		 * Indexed like columnsOut; set to true once any row has a value in that column.
		 */
		private boolean[] usedColumnInds;
		
		// shares one String instance per distinct variation type
		private Map<String, String> typesMap = new HashMap<String, String>(20);
		
		private CnvParser(OrganismInfo organism, String[] columnsIn, String[] columnsOut, String nameChr, String nameStart, String nameEnd, String nameVariationType) {
			this.organism = organism;
			this.columnsIn = columnsIn;
			this.columnsOut = columnsOut;
			this.nameChr = nameChr;
			this.nameStart = nameStart;
			this.nameEnd = nameEnd;
			this.nameVariationType = nameVariationType;
			this.usedColumnInds = new boolean[columnsOut.length];
			
			this.missingColumns = new TreeSet<String>(Arrays.asList(nameChr, nameStart, nameEnd, nameVariationType));
			
		}
		
		abstract Integer getChromosomeIndex(Map<String, String> val, String chrom);

		abstract void putExtra(Map<String, String> annots);
		
		/**
		 * Returns null for an unknown chromosome, after printing it to standard error. A start or
		 * end that is not a number makes Double.parseDouble throw NumberFormatException, which is
		 * not caught here.
		 */
		private ValuedRegion<AnnotatedRegions.RegionData> evaluate(Map<String, String> val) {
			Integer intChr = getChromosomeIndex(val, nameChr);
			if(intChr==null || intChr.intValue()<0) {
				System.err.println("Rep SNV Loader: wrong chromosome " + nameChr + " = " + val.get(nameChr));
				return null;
			}
			
			
			String type = val.get(nameVariationType);
			// The first instance of each type string is kept and reused for later rows with the
			// same text, so equal types share one object.
			String internType = this.typesMap.get(type);
			if(internType==null) typesMap.put(type, type);
			else type = internType;
			
			Map<String, String> annots = new HashMap<String, String>();
			for(int i = 0; i<columnsIn.length; i++) {
				String v = val.get(columnsIn[i]);
				if(v!=null) {
					annots.put(columnsOut[i], v);
					usedColumnInds[i] = true;
				}
			}
			// Runs after the column copy, so any value it sets replaces the one from the row.
			putExtra(annots);
			
			AnnotatedRegions.RegionData data = new AnnotatedRegions.RegionData(type, new SmallMap<String, String>(annots));
			return ValuedRegions.create(organism, intChr.intValue(),  
					Double.parseDouble(val.get(nameStart)), 
				    Double.parseDouble(val.get(nameEnd)),
				    data);
			
		}
		
		
		
		private Fun<Map<String, String>, ValuedRegion<AnnotatedRegions.RegionData>> createParser() 
	    {
	        return new Fun<Map<String, String>, ValuedRegion<AnnotatedRegions.RegionData>>(){
				public ValuedRegion<AnnotatedRegions.RegionData> eval(Map<String, String> val) {
					return evaluate(val);
				}
	        };
	    }
	}
	
	private static class CnvParserV1 extends CnvParser
	{
		
		public CnvParserV1(OrganismInfo organism, String[] columnsIn, String[] columnsOut, String nameChr, String nameStart, String nameEnd, String nameVariationType) {
			super(organism, columnsIn, columnsOut, nameChr, nameStart, nameEnd, nameVariationType);
		}

		@Override
		Integer getChromosomeIndex(Map<String, String> val, String chrom) {
			return this.organism.getChromosomeIndex(val.get(chrom));
		}

		@Override
		void putExtra(Map<String, String> annots) {
			
		}
	}
	
	
	private static class CnvParserV2 extends CnvParser
	{
		public CnvParserV2(OrganismInfo organism, String[] columnsIn, String[] columnsOut, String nameChr, String nameStart, String nameEnd, String nameVariationType) {
			super(organism, columnsIn, columnsOut, nameChr, nameStart, nameEnd, nameVariationType);
		}

		@Override
		Integer getChromosomeIndex(Map<String, String> val, String chrom) {
			// The newer layout's chromosome values are prefixed before lookup; for example, "7" is
			// looked up as "chr7".
			return this.organism.getChromosomeIndex("chr" + val.get(chrom));
		}

		@Override
		void putExtra(Map<String, String> annots) {
			// Always adds an empty TotalGainLossInv annotation to newer-layout rows.
			annots.put("TotalGainLossInv", "");
		}
		
		
	}
	
	public Set<String> columns()
	{
		return this.usedColumns; 
	}
	
	
	private ValuedGenome<AnnotatedRegions.RegionData> loadFromStream(String id, TabbedKeyValueStream stream) throws FileFormatException {
		
		final Set<String> headerKeys = stream.keys();
		
		// the newer file format is recognised by its "variantaccession" column
		this.isV2 = headerKeys.contains("variantaccession");
		
		
		// Parallel arrays: the newer layout's columns map position by position to the older names,
		// for example "observedgains" to "Gain".
		String[] columnsV1 = {"Reference","Method/platform","Gain", "Loss", "TotalGainLossInv", "PubMedID", "VariationID", "SampleSize"};
		String[] columnsV2 = {"reference", "method", "observedgains", "observedlosses", "TotalGainLossInv", "pubmedid", "variantaccession", "samplesize"};
		
		// Both parsers write annotations under the columnsV1 names, so later code sees one column
		// vocabulary whichever layout was read.
		CnvParser parser = this.isV2 ? 
				new CnvParserV2(this.organism, columnsV2, columnsV1, "chr", "start", "end", "varianttype") : 
					new CnvParserV1(this.organism, columnsV1, columnsV1, "Chr", "Start", "End", "VariationType");
		
		parser.missingColumns.removeAll(headerKeys);
		
		if(!parser.missingColumns.isEmpty()) {
				throw new FileFormatException("Incorrect format for CNV " +
						'"' + id + '"' + ".\nMissing required column(s) " + parser.missingColumns +
						".\nDelete the file from the customcnv folder or correct it and restart Nexus");
		}
		
		ValuedGenome<AnnotatedRegions.RegionData> result = create(stream, parser.createParser(), false);
		
		// Runs only after create has gone through every row, so the flags cover the whole file.
		for(int i = 0; i<parser.usedColumnInds.length; i++) {
			if(parser.usedColumnInds[i])
				usedColumns.add(parser.columnsOut[i]);
		}
		
		// The newer layout always fills TotalGainLossInv through putExtra, so it is listed even
		// when no row had the column.
		if(this.isV2) {
			this.usedColumns.add("TotalGainLossInv");
		}
		
		return result;		
	}
	
	/**
	 * Returns null, not an error, when the file doesn't exist; the stream is closed even if
	 * parsing throws.
	 */
	public ValuedGenome<AnnotatedRegions.RegionData> loadCNVs(File f) throws FileFormatException {
		if(!f.exists())
			return null;
		TabbedKeyValueStream stream = new TabbedKeyValueStream(f, true);
		try {
			return loadFromStream(f.getPath(), stream);
		} finally {
			stream.close();
		}
	}
	
	public ValuedGenome<AnnotatedRegions.RegionData> loadCNVs(InputStream is) throws FileFormatException {
		// "stream" stands in for a file path in the missing-column error message.
		TabbedKeyValueStream stream = new TabbedKeyValueStream(-1, new InputStreamReader(is), null, true);
		try {
			return loadFromStream("stream", stream);
		} finally {
			stream.close();
		}
	}
	

	
}
