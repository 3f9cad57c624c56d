/*
 * Describes one chromosome through its name, size and cytogenetic bands, with flags that the
 * constructor derives once from the name and the band stains. Instances come from
 * loadChromosomeInfo, which groups the rows of a tab-separated band table by chromosome id and
 * sorts the result with chromComparator. The band queries map positions to band names, and band
 * names back to regions.
 */
package legacy.bd.cgh.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.util.TabbedReader;

public class ChromosomeInfo {

    /**
     * The loader sets this to the end of the last band read for the chromosome, which equals
     * maxEnd only when that band ends furthest.
     */
    public final int size; // of the chromosome in base pairs!
    public final Band[] bands;
    public final String name;
    /**
     * Smallest band start and largest band end, computed in the constructor; with no bands they
     * stay Integer.MAX_VALUE and 0. Both fields are public and mutable.
     */
    public int minStart;
    public int maxEnd;
	/**
	 * e.g. "X" in case of "chrX"
	 */
	private final String shortName;

	private final boolean isX;

	private final boolean isY;

	private final boolean isM;

	private final boolean isAcrocentric;

	/**
	 * Any name other than chrX, chrY, chrM or chrMT, compared ignoring case, counts as an
	 * autosome.
	 */
	private final boolean isAutosome;


    public ChromosomeInfo(String cname, int sz, Band[] bnds) {
        name = cname;        
        size = sz; 
        bands = bnds;
        minStart = Integer.MAX_VALUE;
        maxEnd = 0;
        shortName = createShortName(cname);
        isAutosome = isAutosome(cname);
        isX = "chrX".equalsIgnoreCase(cname);
        isY = "chrY".equalsIgnoreCase(cname);
        isM = "chrM".equalsIgnoreCase(cname) || "chrMT".equalsIgnoreCase(cname);
        isAcrocentric = isAcrocentric(bands);
        for(Band b : bnds){
            if(minStart > b.start)
                minStart = b.start;
            if(maxEnd < b.end)
                maxEnd = b.end;
        }
            
    }

    /**
     * @return the name without a leading "chr" prefix
     */
    public String shortName() {
    	return shortName;
    }
    
	private static String createShortName(String fullName) {
		if (fullName.startsWith("chr"))
			return fullName.substring(3);
		else return fullName;
	}

	public boolean isAutosome() {
		return isAutosome;
	}
	
	private static boolean isAutosome(String cname) {
		return !"chrX".equalsIgnoreCase(cname) && !"chrY".equalsIgnoreCase(cname)&& !"chrM".equalsIgnoreCase(cname) && !"chrMT".equalsIgnoreCase(cname);
	}
	  

	public boolean isX() {
		return isX;
	}    
	
	public boolean isY() {
		return isY;
	}
	
	public boolean isXorY() {
		return isX || isY;
	}
	  

	public boolean isM() {
		return isM;
	}
	
	public boolean isAcrocentric() {
		return this.isAcrocentric;
	}
	
	private static boolean isAcrocentric(Band[] bands) {
		return Arrays.stream(bands).anyMatch(b -> b.type == STALK);
	}

	/**
	 * Returns the end of the first band typed ACEN, or NaN when the chromosome has no such band.
	 */
	public double centromereLocation() {
		for (int i = 0; i < bands.length; i++) {
			if (bands[i].type == ACEN) {
				return bands[i].end;
			}
		}
		return Double.NaN;
	}


	public ChromosomeRegion getBandRegion(String bname) {
		int start = -1;
		// Matching on the name or the name plus a dot also takes in sub-bands: "p11" matches "p11"
		// and "p11.2" but not "p112".
		String dotAfter = bname + ".";
		for(int i = 0; i < bands.length; i++) {
			if(bands[i].name.equals(bname) || bands[i].name.startsWith(dotAfter)) {
				start = i;
				break;
			}
		} 
		if(start == -1)
			return null;
		int end = start;
		// The region covers only the run of matching bands directly after the first match; a later
		// match that follows a non-matching band is left out.
		for(int i = start +1; i < bands.length && (bands[i].name.equals(bname) || bands[i].name.startsWith(dotAfter)); i++)
			end=i;
		return new ChromosomeRegion(ChromosomeRegion.chrToIndex(this.name), bands[start].start, bands[end].end); 

	}


	public String getBandName(final double loc) {
		if(bands == null || bands.length == 0) {
			return "";
		}
		// Positions before the first band, or at or past the last band's end, clamp to the outer
		// band names. Inside, bands are half-open, so a position equal to a band's end belongs to
		// the next band, and a position in a gap between bands reaches the IllegalStateException.
		if(loc < bands[0].start)
			return bands[0].name;
		if(loc >= bands[bands.length -1].end)
			return bands[bands.length -1].name;
		for(int i = 0; i < bands.length; i++){
			if(bands[i].start <= loc && (bands[i].end > loc)){
				return bands[i].name;
			}
		}
		throw new IllegalStateException();
	}
	
    /**
     * Returns a string describing the cytoband position: the short name followed by the
     * band at start and, if different, " - " and the band at end.
     */
    public String getCytoband(double start, double end) {
		// Example: with short name "1", bands "p36.33" at start and "p36.32" at end give "1p36.33
		// - p36.32"; equal bands give just "1p36.33".
		String startCBL = getBandName(start);
		String endCBL = getBandName(end);
		String cytoband;
		if(startCBL.equals(endCBL))
			cytoband = shortName() + startCBL;
		else
			cytoband = shortName() + startCBL + " - " + endCBL;	
		return cytoband;
	}




    /**
     * Special band kinds use zero and negative codes, which keeps them apart from gpos bands,
     * whose type is the stain number that getBand parses.
     */
    public static final int GNEG = 0;
    public static final int GVAR = -1;
    public static final int ACEN = -2;
    public static final int STALK = -3;

    public static class Band {
        public final int start;
        public final int end;
        public final String name;
        public final int type; // 0: gneg, gpos: stain value, -1: gvar, -2: acen, -3: stalk

        public Band(int bstart, int bend, String bname, int btype) {
            start = bstart; end = bend; name = bname; type = btype;
        }
    }

	public static ChromosomeInfo[] loadChromosomeInfo(File file) throws IOException {
		return loadChromosomeInfo(new BufferedReader(new FileReader(file)));
	}
	
	
	public static ChromosomeInfo[] loadChromosomeInfo(Reader r) throws IOException {
		String[][] info = TabbedReader.getAll(r);
		// The reader is closed here, including one supplied by the caller.
		r.close();
		List<ChromosomeInfo> l = new LinkedList<ChromosomeInfo>();
		// Rows are grouped by runs of equal first columns, so all rows for a chromosome need to be
		// adjacent. For ids chr1, chr1, chr2 this builds chr1 with two bands and chr2 with one.
		for (int current = 0, next; current < info.length; current = next) {
			String id = info[current][0];
			next = current + 1;
			while (next < info.length && id.equals(info[next][0])) {
				next = next + 1;
			}
			Band[] bands = new Band[next - current];
			for (int i = 0; i < next - current; i++) {
				bands[i] = getBand(info[i + current]);
			}
			l.add(new ChromosomeInfo(id, bands[bands.length - 1].end, bands));
		}
		ChromosomeInfo[] result = new ChromosomeInfo[l.size()];
		l.toArray(result);
		java.util.Arrays.sort(result,chromComparator);
		return result;
	}
	
    private static Band getBand(String[] vals) {
        // Columns 1 to 4 hold start, end, band name and stain. A shorter row raises
        // RuntimeException listing its values, and an unknown stain raises
        // IllegalArgumentException.
        if (vals.length < 5)
            throw new RuntimeException(Arrays.toString(vals));
        int start = Integer.parseInt(vals[1]);
        int end = Integer.parseInt(vals[2]);
        String name = vals[3];
        String kind = vals[4].trim().toLowerCase();
        int type;
        if ("gneg".equals(kind)) {
            type = GNEG;
        }
        else if (kind.startsWith("gpos")) {
            // Example: "gpos75" yields type 75.
            type = Integer.parseInt(kind.substring(4));
        }
        else if ("gvar".equals(kind)) {
            type = GVAR;
        }
        else if ("acen".equals(kind)) {
            type = ACEN;
        }
        else if ("stalk".equals(kind)) {
            type = STALK;
        }
        else {
            throw new IllegalArgumentException();
        }
        return new Band(start,end,name,type);

    }
	
	/**
	 * Orders numbered chromosomes first, followed by X, Y and mitochondrial ones.
	 */
	private static final Comparator<ChromosomeInfo> chromComparator = new Comparator<ChromosomeInfo>(){
		public int compare(final ChromosomeInfo c1, final ChromosomeInfo c2) {
			String n1 = c1.shortName();
			String n2 = c2.shortName();
			// Names starting with M sort last, then Y, then X. Other names sort by length and then
			// lexically, so "9" comes before "10" and "10" before "12", which gives 1, 2, ..., 22,
			// X, Y, M.
			if(n1.startsWith("M")) return 1;
			if(n2.startsWith("M")) return -1;
			if(n1.equals("Y")) return 1; 
			if(n2.equals("Y")) return -1;
			if(n1.equals("X")) return 1; 
			if(n2.equals("X")) return -1;
			if(n1.length() == n2.length()) return n1.compareTo(n2);
			if(n1.length() < n2.length()) return -1;
			return 1;
		}
	};

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(this.getClass().getSimpleName());
        sb.append("[name"+ name);
        sb.append(", minStart="+ minStart);
        sb.append(", maxEnd="+ maxEnd);
        sb.append(", size="+ size);
        sb.append("]");
        return sb.toString();
    }

}
