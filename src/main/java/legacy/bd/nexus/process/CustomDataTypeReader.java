/*
 * Turns rows of column-name-to-string maps into chromosome regions paired with values. Each row is
 * located in one of three ways: by a single "chr:start-end" column, by separate chromosome, start
 * and end columns, or by a probe id looked up in the mapping given to setProbeMapping. The
 * constructor rejects header sets that support none of these layouts. getRegions yields one list
 * of parsed doubles, while getRegionsAndBAlleleFreqences fills copy-number and B-allele-frequency
 * lists in a single pass over the stream. Rows whose location or value cannot be parsed are
 * dropped rather than failing the read, and the probe mapping only takes effect if it is set
 * before a getter is called.
 */
package legacy.bd.nexus.process;

import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Fun;
import legacy.bd.util.Misc;
import legacy.bd.util.StringUtil;

/**Reads a stream of string maps under the assumption that it is formatted according to
 * a CustomDataTypeDefinition, with specific column names.
 */
public class CustomDataTypeReader {

    private CustomDataTypeDefinition dtDef;
    private Iterable<Map<String, String>> stream;
    private Set<String> headers;
    /**
     * Null until setProbeMapping is called; once set, getRegions locates rows by probe id even
     * when location columns are also present.
     */
    private Map<String, ChromosomeRegion> probeMapping;

    public CustomDataTypeReader(CustomDataTypeDefinition cdtdef,
            Iterable<Map<String, String>> stream, Set<String> headers)
            throws DataCheckException {
        dtDef = cdtdef;
        this.stream = stream;
        this.headers = headers;
        // At least one location layout must be usable with these headers, so a file with none
        // fails here instead of later yielding an empty list.
        if (!dtDef.useFullLocation(headers) && !dtDef.useChrStartEnd(headers)
                && !dtDef.useProbeId(headers)) {
            throw new DataCheckException("Data doesn't contain proper location columns.");
        }
    }

    public void setProbeMapping(Map<String, ChromosomeRegion> mapping) {
        probeMapping = mapping;

    }

    /**
     * Each value string is parsed by extractValue, so a blank or non-numeric value becomes null
     * and that row is left out of the result.
     */
    public ValuedRegionList<Double> getRegions() {
        Fun<String, Double> f = new Fun<String, Double>() {

            @Override
            public Double eval(String s) {
                return extractValue(s);
            }
        };
        return getRegions(f);
    }

	/**
	 * Picks one location strategy in a fixed priority: full location column, then
	 * chromosome/start/end columns, then probe id (only if a mapping is set). If none applies it
	 * returns null. Column names are read from the definition once, when the function is built.
	 */
	private Fun<Map<String, String>, ChromosomeRegion> chromRegionFunction() {
        Fun<Map<String, String>, ChromosomeRegion> chrFun = null;
        if (dtDef.useFullLocation(headers)) {
            chrFun = new Fun<Map<String, String>, ChromosomeRegion>() {

                private String fullLocCol = dtDef.fullLocation();

                @Override
                public ChromosomeRegion eval(Map<String, String> entry) {
                    return extractRegion(entry.get(fullLocCol));
                }
            };
        } else if (dtDef.useChrStartEnd(headers)) {
            chrFun = new Fun<Map<String, String>, ChromosomeRegion>() {

                String chromCol = dtDef.chromosomeCol();
                String startCol = dtDef.bpStartCol();
                String endCol = dtDef.bpEndCol();

                @Override
                public ChromosomeRegion eval(Map<String, String> entry) {
                    String chr = entry.get(chromCol);
                    Double start = extractValue(entry.get(startCol));
                    Double end = extractValue(entry.get(endCol));
                    // A missing or non-numeric chromosome, start or end makes the row unlocatable,
                    // and the caller then skips it.
                    if (chr != null && start != null && end != null) {
                        try {
                            return ChromosomeRegion.create(chr, start, end);
                        } catch (DataCheckException dcex) {
                            // Values that ChromosomeRegion.create rejects are treated like missing
                            // ones, giving null.
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            };
        } else if (dtDef.useProbeId(headers) && probeMapping != null) {
            chrFun = new Fun<Map<String, String>, ChromosomeRegion>() {

                private String probeCol = dtDef.probeCol();

                @Override
                public ChromosomeRegion eval(Map<String, String> entry) {
                    String probeId = entry.get(probeCol);
                    // An unknown or absent probe id gives null from the map, so that row is
                    // skipped.
                    return probeMapping.get(probeId);
                }
            };
        }
		return chrFun;
	}

    /**
     * Both lists share each row's region, but each value is added only when it is finite. For
     * example, a row with a finite copy-number value and a non-finite BAF contributes only to cns.
     * Rows without a region contribute to neither list.
     */
    public SingleChannel getRegionsAndBAlleleFreqences() {
        Fun<Map<String, String>, ChromosomeRegion> chrFun = chromRegionFunction();
        ValuedRegionListBuilder<Double> cns = ValuedRegionLists.create(10000);
        ValuedRegionListBuilder<Double> snps = ValuedRegionLists.create(10000);

        String valueCol = dtDef.cnValueCol();
        String bAllFreqCol = dtDef.bafCol();
        for (Map<String, String> entry : stream) {
            ChromosomeRegion region = chrFun.eval(entry);
            if (region != null) {
                double cnVal = StringUtil.toDouble(entry.get(valueCol));
                if(Misc.isFinite(cnVal)) {
                	cns.add(ValuedRegions.create(region, cnVal));
                }
                double snpVal = StringUtil.toDouble(entry.get(bAllFreqCol));
                if(Misc.isFinite(snpVal)) {
                	snps.add(ValuedRegions.create(region, snpVal));
                }
            }
        }
        return new SingleChannel(cns.extract(), snps.extract());
    }

    /**
     * Priority differs from chromRegionFunction: a probe mapping wins whenever it is set, then the
     * full location column, and otherwise the separate chromosome/start/end columns are required.
     */
    private <T> ValuedRegionList<T> getRegions(Fun<String,T> valueFun) {
        //use probe column and probe mapping -- or full location
        // or use chrom and startCol endCol

    	String fullLocationCol = dtDef.fullLocation();
		// The full location path is chosen only when the headers contain that column.
		if (probeMapping != null || (fullLocationCol != null && headers.contains(fullLocationCol))) {
    		return getProbeOrFullLocationRegions(valueFun);
    	}else {
    		return getMultiColumnRegions(valueFun);
    	}
    }

	/**
	 * Validates the needed columns before reading any row; a blank value-column name falls back to
	 * "LogRatio".
	 */
	private <T> ValuedRegionList<T> getProbeOrFullLocationRegions(Fun<String, T> valueFun) {
		String mismatchCol = null;
		int nomap = 0;
		int succ = 0;
		String probeIdCol = dtDef.probeCol();
		String fullLocationCol = dtDef.fullLocation();
		String valueCol = dtDef.cnValueCol();
		if (valueCol== null || valueCol.length() == 0){
			valueCol = "LogRatio";
		}
		// In probe mode only the probe column is checked against the headers; the value column is
		// not.
		if (probeMapping != null){
			if(probeIdCol == null){
				throw new CompletionException("No Probe column defined.");
			}else if(!headers.contains(probeIdCol)){
				throwMisMatchColumnException(probeIdCol);
			}
		}else{
			// In full-location mode only the first missing column is reported, location before
			// value.
			if (!headers.contains(fullLocationCol)) {
				mismatchCol = "Full Location";
			}else if( !headers.contains(valueCol)){
				mismatchCol = "LogRatio";
			}
			if (mismatchCol != null){
				throwMisMatchColumnException(mismatchCol);
			}
		}
        ValuedRegionListBuilder<T> result = ValuedRegionLists.create(10000);
        for (Map<String, String> entry: stream) {
            ChromosomeRegion region = null;
            if (probeMapping != null) {
                // Unmapped probes are counted and skipped. Rows that do map but have an unusable
                // value are dropped without being counted.
                region = probeMapping.get(entry.get(probeIdCol));
                if (region == null) {
                	nomap++;
                	continue;
                }else{
                	succ ++;
                }
            }else{
            	region = extractRegion(entry.get(fullLocationCol));
            }
            T d = valueFun.eval(entry.get(valueCol));
            if (region != null && d != null) {
            	result.add(ValuedRegions.create(region, d));
            }
        }
        // Fails only after the whole stream has been read. Example: 6 unmapped of 100 gives derr
        // 0.06 and pcerr 6, which exceeds 5 and throws. 59 of 1000 gives 5.9, truncated to 5,
        // which passes.
        if (probeMapping != null && (succ + nomap) != 0){
        	double derr = (double)(nomap)/(succ + nomap) ;
        	int pcerr = (int)(derr*100);
        	if (pcerr > 5){
        		throw new CompletionException ("Unable to map " + pcerr + "% of probe ids");
        	}
        }
        return result.extract();
	}

	/**
	 * Requires every column to be present, reporting the first one missing in the order
	 * chromosome, BP start, BP end, value. Rows with any unparseable field are dropped.
	 */
	private <T> ValuedRegionList<T> getMultiColumnRegions(Fun<String,T> valueFun) {
		String chromCol = dtDef.chromosomeCol();
        String startCol = dtDef.bpStartCol();
        String endCol = dtDef.bpEndCol();
        String valueCol = dtDef.cnValueCol();
        if (valueCol== null || valueCol.length() == 0){
        	valueCol = "LogRatio";
        }
		String absentCol = null;
        if (!headers.contains(chromCol)) {
        	absentCol = "Chromosome";
        }else if (!headers.contains(startCol)) {
        	absentCol = "BP Start";
        }else if (!headers.contains(endCol)) {
        	absentCol = "BP End";
        }else if( !headers.contains(valueCol)){
        	absentCol = "LogRatio";
        }
		if (absentCol != null){
			throwMisMatchColumnException(absentCol);
		}

        ValuedRegionListBuilder<T> result = ValuedRegionLists.create(10000);
        for (Map<String, String> entry: stream) {
            String chrom = entry.get(chromCol);
            Double start = extractValue(entry.get(startCol));
            Double end = extractValue(entry.get(endCol));
            T value = valueFun.eval(entry.get(valueCol));
            if (chrom != null & start != null & end != null && value !=null) {
                try {
					result.add(ValuedRegions.create(
								chrom, start, end, value));
				} catch (DataCheckException  e) {
					// invalid regions are skipped
				}
            }
        }
        return result.extract();
	}


    /**
     * Never returns normally. The message names the column label and customdatatypes.txt, so
     * callers can treat the call as the end of the method.
     */
    private void throwMisMatchColumnException(String mismatchCol) {

		throw new CompletionException(mismatchCol + " column specified in "
				+ "customdatatypes.txt" +
				" does not match\nany column in the data file.");
	}
    /**Extracts a region from a string of the form "chr:start-end".
     */
    private ChromosomeRegion extractRegion(String region) {
        // Example: "chr1:100-200" splits on ':' into "chr1" and "100-200", then on '-' into 100.0
        // and 200.0, which go to ChromosomeRegion.create. Any input that does not split into
        // exactly two parts at both steps gives null, as does any number the parser or create
        // rejects.
        String vals[] = StringUtil.split(region, ':');
        if (vals.length != 2) {
            return null;
        } else {
            String chrom = vals[0];
            String locs[] = StringUtil.split(vals[1], '-');
            if (locs.length != 2) {
                return null;
            } else {
                try {
                    double start = Double.parseDouble(locs[0]);
                    double end = Double.parseDouble(locs[1]);
                    return ChromosomeRegion.create(chrom, start, end);
                } catch (NumberFormatException nfe) {
                    return null;
                } catch (DataCheckException dcex) {
                    return null;
                }
            }
        }
    }

    /**
     * Double.parseDouble throws NullPointerException for a null input and NumberFormatException
     * for text it cannot parse; both are mapped to null. Strings such as "NaN" and "Infinity"
     * parse and are returned as they are.
     */
    private Double extractValue(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NullPointerException npe) {
            return null;
        } catch (NumberFormatException nfe) {
            return null;
        }
    }
}
