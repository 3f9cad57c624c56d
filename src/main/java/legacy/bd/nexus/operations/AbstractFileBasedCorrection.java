/*
 * Loads correction terms from a tab-separated text file into a region list of float arrays, and
 * gives subclasses a forward-only lookup of those terms by region. The first header cell picks how
 * each row's location is read: "Location" parses region text directly, while "probe:<type>" maps
 * probe names through the current organism's probe mapper. The last parsed list is held in a
 * static soft reference keyed by file name and shared by every instance, so a later load of the
 * same name reuses it while memory allows. Only the File constructor reads at once; the others
 * leave readyTerms null until termsCached or cacheTerms fills it.
 */
package legacy.bd.nexus.operations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.organsim.ProbeMapper;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;

/** Contains common functionality of corrections that come from files.
 */
public abstract class AbstractFileBasedCorrection implements Correction {
    public static final String FILE = "File";
    public static final String NOT_SELECTED = "not selected";

    /**
     * Pairs a file name with its parsed terms; static, so all instances share one entry, and the
     * collector may clear it under memory pressure.
     */
    private static SoftReference<Pair<String,ValuedRegionList<float[]>>> cachedCorrection;

    protected String correctionFileName;
    private InputStream fileInputStream;
    protected ValuedRegionList<float[]> readyTerms;

    /**
     *  Create an autosome indicator for each chromosome index.
     *  @param organism
     */
    boolean[] createIsAutosome(OrganismInfo organism) {
        // Indexed by chromosome index; chromosomes not named as autosomes stay false.
        boolean[] isAutosome = new boolean[organism.chromosomes().length];
        for (String autosomeName : organism.autosomeChromosomeNames()) {
            isAutosome[organism.getChromosomeIndex(autosomeName)] = true;
        }
        return isAutosome;
    }

    /**
     * Fills readyTerms and returns true only while the cache still holds terms for this same file
     * name; a cleared or mismatched entry is dropped. Matching is by name alone, so files with one
     * name in different folders share the entry.
     */
    public boolean termsCached() {
        if (cachedCorrection == null) {
            return false;
        } else {
            Pair<String,ValuedRegionList<float[]>> cached = cachedCorrection.get();
            if (cached != null && correctionFileName.equals(cached.first)) {
                readyTerms = cached.second;
                return true;
            } else {
                cachedCorrection = null;
                return false;
            }
        }
    }

    /**
     * Loads from the given stream, unless terms for this file name are already cached, in which
     * case the stream is not read.
     */
    public void cacheTerms(InputStream is) {
        fileInputStream = is;
        readyTerms = loadTerms();
    }

    /**
     * Opens and reads the file right away (or takes its cached terms); a missing file fails at
     * construction.
     */
    protected AbstractFileBasedCorrection(File f) {
        correctionFileName = f.getName();
        try {
            fileInputStream = new FileInputStream(f);
        } catch (IOException ioe) {
            throw new CompletionException(ioe,ioe.getMessage());
        }
        readyTerms = loadTerms();
    }

    /**
     * readyTerms stays null until termsCached or cacheTerms fills it.
     */
    protected AbstractFileBasedCorrection(String fileName) {
        correctionFileName = fileName;
    }


    /**
     * Stores the stream without reading it; readyTerms stays null until termsCached or cacheTerms
     * runs.
     */
    protected AbstractFileBasedCorrection(String filename,InputStream fileInputStream) {
        correctionFileName = filename;
        this.fileInputStream = fileInputStream;
    }

    /**
     * The next load reads its file again.
     */
    public static void clearCache() {
        cachedCorrection = null;
    }

    /**
     * Reuses cached terms when the file name matches; otherwise the stale entry is dropped before
     * parsing.
     */
    private ValuedRegionList<float[]> loadTerms() {
        if (cachedCorrection != null) {
            Pair<String,ValuedRegionList<float[]>> cached = cachedCorrection.get();
            if (cached != null && correctionFileName.equals(cached.first)) {
                return cached.second;
            } else {
                cachedCorrection = null;
            }
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(fileInputStream));
            ValuedRegionList<float[]> terms = loadTextFile(in);
            // The cache is only written after a successful parse; on an IOException it stays empty
            // and the failure is rethrown as CompletionException.
            cachedCorrection = new SoftReference
                <Pair<String,ValuedRegionList<float[]>>>(Pair.create(correctionFileName,terms));
            return terms;
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        } finally {
            // On success readTextValues has already closed the reader; closing a BufferedReader
            // twice has no effect. A close failure is printed, not rethrown.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    private ValuedRegionList<float[]> loadTextFile(BufferedReader in) throws IOException {
        // The header is required, and its column count fixes how many cells each data row must
        // have.
        String header = in.readLine();
        if (header == null) {
            throw new IOException("Empty file");
        }

        String[] headers = StringUtil.split(header,'\t');
        LocationReader locReader;
        String PROBES = "probe:";
        // Matched case-insensitively, but the probe type keeps the header's case. Example: header
        // "Probe:ABC\tgc\tsize" gives probe type "ABC" and two value columns.
        if (headers[0].equalsIgnoreCase("Location")) {
            locReader = new StraightLocationReader();
        } else if (headers[0].toLowerCase().startsWith(PROBES)) {
            String probeType = headers[0].substring(PROBES.length());
            ProbeMapper mapper = Organism.current().probeMappingManager().getMapperOrThrow(probeType);
            locReader = new ProbesLocationReader(mapper.getMapping());
        } else {
            // Any other first header cell rejects the file.
            throw new CompletionException("Invalid format for " + correctionFileName);
        }
        return readTextValues(in,locReader,headers.length);
    }

    private ValuedRegionList<float[]> readTextValues(BufferedReader in,
                                                     LocationReader locReader,
                                                     int columnCount) throws IOException {
        OrganismInfo org = ChromosomeRegion.getStaticOrganism();
        ValuedRegionListBuilder<float[]> result = ValuedRegionLists.create(org);
        // The first column is the location; the rest become values. Example: three header columns
        // give each row a float[2].
        int valueCount = columnCount-1;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] entries = StringUtil.split(line,'\t');
            // Rows with a different cell count are skipped silently, as are rows whose location
            // reads as null or whose values fail to parse.
            if (entries.length == columnCount) {
                try {
                    ChromosomeRegion position = locReader.location(org,entries[0]);
                    if (position != null) { // TODO: warning?
                        float[] vals = new float[valueCount];
                        for (int i = 0;i < vals.length;i++) {
                            // Parsed as double, then narrowed to float.
                            vals[i] = (float)Double.parseDouble(entries[i+1]);
                        }
                        result.add(ValuedRegions.create(position,vals));
                    }
                } catch (NumberFormatException e) {
                    // TODO: Warning to user?
                }
            }
        }
        in.close();
        return result.extract();
    }

    /**
     * Turns a row's first cell into a region, or null when it cannot be placed.
     */
    private interface LocationReader {
        public ChromosomeRegion location(OrganismInfo org,String str);
    }

    private static class StraightLocationReader implements LocationReader {
        public ChromosomeRegion location(OrganismInfo org,String str) {
            return ChromosomeRegion.create(org,str);
        }
    }

    private static class ProbesLocationReader implements LocationReader {

        private Map<String,ChromosomeRegion> mapping;
        public ProbesLocationReader(Map<String,ChromosomeRegion> map) {
            mapping = map;
        }

        /**
         * Probe names missing from the mapping give null, so their rows are skipped.
         */
        public ChromosomeRegion location(OrganismInfo org,String str) {
            return mapping.get(str);
        }
    }

    /**
     * Walks the terms with a cursor that only moves forward, assuming the terms are in ascending
     * region order and that lookups arrive in ascending order too. Call reset before a new pass,
     * since a region below the cursor is never found again.
     */
    protected class SequentialAccessor {

        private ValuedRegionList<float[]> terms;
        private int currentInd = 0;

        SequentialAccessor(ValuedRegionList<float[]> t) {
            terms = t;
        }

        /**
         * Skips terms below the region, then returns an exact region match if the cursor is on
         * one. Otherwise it weighs the term before the cursor and the term at it, keeping those
         * for which containsMidpoint(region) holds. The nearer midpoint wins, and a tie keeps the
         * earlier term; null if neither qualifies. Example: if both qualify, term midpoints 50 and
         * 145 against region midpoint 100 give distances 50 and 45, so the later term wins.
         */
        public float[] lookup(ChromosomeRegion region) {
            while (currentInd < terms.size() &&
                   terms.get(currentInd).getRegion().compareTo(region) < 0) {
                currentInd++;
            }
            // Past the end, only the last term can still qualify.
            if (currentInd == terms.size()) {
                if (currentInd-1 >= 0 && terms.get(currentInd-1).getRegion().containsMidpoint(region)) {
                    return terms.get(currentInd-1).getValue();
                } else {
                    return null;
                }
            } else { // terms.get(currentInd) >= region
                ValuedRegion<float[]> t = terms.get(currentInd);
                if (t.getRegion().equals(region)) { // Perfect match
                    return t.getValue();
                } else { // t > region

                    double dist = Double.POSITIVE_INFINITY;
                    float[] result = null;

                    // Previous term may also contain the region's midpoint
                    if (currentInd-1 >= 0) {
                        ValuedRegion<float[]> vr = terms.get(currentInd-1);
                        if (vr.getRegion().containsMidpoint(region)) {
                            dist = Math.abs(vr.midpoint()-region.midpoint());
                            result = terms.get(currentInd-1).getValue();
                        }
                    }

                    ValuedRegion<float[]> vr = terms.get(currentInd);
                    if (vr.getRegion().containsMidpoint(region)) {
                        double altDist = Math.abs(vr.midpoint()-region.midpoint());
                        if (altDist < dist) {
                            result = vr.getValue();
                        }
                    }

                    return result;
                }
            }
        }

        public void reset() {
            currentInd = 0;
        }
    }
}
