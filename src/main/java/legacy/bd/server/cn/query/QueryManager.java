/*
 * Keeps searchable indexes of projects and their samples and answers free-text, field, factor and
 * genomic-region queries against them. add tokenizes every project and sample property with a
 * Lucene ClassicAnalyzer and maps each token to its canonical synonym. It stores the token sets
 * per field, plus a combined "_^_" field, in two hash indexes, while region calls go to a region
 * oracle and per-sample notes into two maps. Deletion has two phases: removeAll hides projects and
 * marks their samples pending, add of a pending project restores it, and purge later removes
 * pending entries from every index. sampleQuery splits a query string into elements, turns them
 * into word, factor, copy-number or LOH terms, and sums log-scaled relevance scores per matching
 * sample.
 */
package legacy.bd.server.cn.query;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBSample;
import legacy.bd.server.index.HashIndex;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.ClassicAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class QueryManager {

    private static final String PROJECT_ID = "projectid";
    private static final String SAMPLE_ID = "sampleid";
    private static final String FACTOR = "_factor_";
    /**
     * Field key under which the union of all tokens of a project or sample is stored; unqualified
     * query words search this field.
     */
    private static final String ALL = "_^_";
    /**
     * Only used by CNTerm.toString to print region bounds with locale grouping.
     */
    private static final NumberFormat nf = NumberFormat.getInstance();

    /**
     * Both indexes receive an item with a map from field name to token set, and later answer
     * matches(field, token) lookups.
     */
    private final HashIndex<String, DBProject> projectIndex;
    private final HashIndex<String, DBSample> sampleIndex;
    /**
     * Live projects by id; removeAll moves entries from here to deletedProjects, and undelete
     * moves them back.
     */
    private final Map<String, DBProjectQueryData> queryData;
    /**
     * Samples of live projects only; its size is the total used by computeRelevance, so removed
     * samples stop counting immediately, before purge.
     */
    private Set<DBSample> allSamples;
    /**
     * Projects and samples pending deletion: they stay in the indexes until purge, and
     * QueryTerm.matches filters deletedSamples out of query results.
     */
    private Map<String, DBProjectQueryData> deletedProjects;
    private Set<DBSample> deletedSamples;

    private RegionOracle<DBSample> regionIndex;
    private Analyzer analyzer = new ClassicAnalyzer();
    /**
     * Maps a token to its canonical form; it is applied both when indexing and when querying, so
     * that both sides use the same spelling.
     */
    private Map<String, String> canonicalSynonym;

    /**
     * sampleID -> termName -> notes
     */
    private Map<String, Map<String, List<String>>> cnNotes;
    /**
     * sampleID -> termName -> notes
     */
    private Map<String, Map<String, List<String>>> zygosityNotes;

    /**
     * The synonym map is stored by reference, not copied, so entries later added to it affect
     * subsequent queries but not tokens already indexed.
     */
    public QueryManager(Map<String, String> synonyms) {
        projectIndex = new HashIndex<String, DBProject>();
        sampleIndex = new HashIndex<String, DBSample>();
        queryData = new HashMap<String, DBProjectQueryData>();
        allSamples = new HashSet<DBSample>();
        deletedProjects = new HashMap<String, DBProjectQueryData>();
        deletedSamples = new HashSet<DBSample>();


        regionIndex = new RegionOracle<DBSample>();

        this.canonicalSynonym = synonyms;

        this.cnNotes = new HashMap<String, Map<String, List<String>>>();
        this.zygosityNotes = new HashMap<String, Map<String, List<String>>>();
    }

    /**
     * Returns null for an unknown id and for a project removed by removeAll.
     */
    public DBProjectQueryData getProjectQueryData(String projectID){
        return queryData.get(projectID);
    }

    /**
     * An unknown or removed id makes queryData.get return null, so this throws
     * NullPointerException.
     */
    public List<DBSample> getSamples(String projectID) {
        return queryData.get(projectID).samples;
    }

    /**
     * Adds a project to this QueryManager. If the project is in the process of being deleted, it
     * is rescued.
     *
     * @param projData A DBProjectQueryData version of the project to add.
     */
    public void add(DBProjectQueryData projData) {
        // Adding an id that is already live does nothing; the stored data is not replaced by the
        // argument.
        if (!queryData.containsKey(projData.project.id)) {
            if (deletedProjects.containsKey(projData.project.id)) { // undelete!
                undelete(projData);
            } else {
                addProject(projData.project);
                // samples, samplesData, cnNotes and zygosityNotes are parallel lists: entry i of
                // each belongs to sample i, so the other three must be at least as long as
                // samples.
                for (int i = 0; i < projData.samples.size(); i++) {
                    DBSample s = projData.samples.get(i);
                    addSample(s);
                    regionIndex.add(s, projData.samplesData.get(i));
                    // Null or empty note maps are skipped, so the note maps only hold samples that
                    // actually have notes.
                    if (projData.cnNotes.get(i) != null && !projData.cnNotes.get(i).isEmpty()){
                        cnNotes.put(s.id, projData.cnNotes.get(i));
                    }
                    if (projData.zygosityNotes.get(i) != null && !projData.zygosityNotes.get(i).isEmpty()) {
                        zygosityNotes.put(s.id, projData.zygosityNotes.get(i));
                    }
                }
                queryData.put(projData.project.id, projData);
            }
        }
    }

    /**
     * Marks samples associates with the project IDs for deletion.
     *
     * @param projectIDs IDs of projects that are deleted
     */
    public void removeAll(Collection<String> projectIDs) {
        // Ids that are not live, including ones already pending deletion, are skipped.
        for (String projectID : projectIDs) {
            if (queryData.containsKey(projectID)) {
                // The project data is kept so that a later add of the same id can restore it
                // without re-indexing.
                deletedProjects.put(projectID, queryData.get(projectID));
                List<DBSample> s = queryData.get(projectID).samples;
                deletedSamples.addAll(s);
                allSamples.removeAll(s);
            }
        }
        // Live entries are dropped only after the loop, because the loop reads them from
        // queryData.
        queryData.keySet().removeAll(projectIDs);
    }

    /**
     * "Saves" a project that was deleted, but is undeleted before any deletions are executed.
     *
     * @param projData the DBProjectQueryData that was deleted, but is added back on.
     */
    private void undelete(DBProjectQueryData projData) {
        // The stored data from the earlier add is reinstated, not the argument; its index entries
        // are still present because purge has not yet run, so nothing is tokenized again.
        queryData.put(projData.project.id, deletedProjects.get(projData.project.id));
        deletedProjects.remove(projData.project.id);
        deletedSamples.removeAll(projData.samples);
        allSamples.addAll(projData.samples);
    }

    /**
     * Actually does the deletion.
     */
    public void purge() {
        // Collects the project objects because projectIndex is keyed by DBProject, while
        // deletedProjects is keyed by id.
        Set<DBProject> delProjs = new HashSet<DBProject>();
        for (DBProjectQueryData dp : deletedProjects.values()) {
            delProjs.add(dp.project);
        }

        projectIndex.removeAll(delProjs);
        sampleIndex.removeAll(deletedSamples);
        regionIndex.removeAll(deletedSamples);
        for (DBSample s : deletedSamples){
            cnNotes.remove(s.id);
            zygosityNotes.remove(s.id);
        }

        // Clearing both sets ends the grace period: a later add of these ids goes through the full
        // indexing path again.
        deletedSamples.clear();
        deletedProjects.clear();
    }

    /**
     * Builds the field map for one project: each property value is tokenized (the analyzer
     * lowercases and splits it), mapped to synonyms and stored under its property key. The id is
     * stored whole under "projectid", without tokenizing. For example, a property value "Breast
     * Cancer" is stored as the tokens breast and cancer.
     */
    private void addProject(DBProject proj) {
        HashMap<String, Set<String>> info = new HashMap<String, Set<String>>();
        for (Map.Entry<String, String> prop : proj.properties.entrySet()) {
            Set<String> vals = new HashSet<String>(tokenize(prop.getValue()));
            vals = toSynonyms(vals);
            info.put(prop.getKey(), vals);
        }
        info.put(PROJECT_ID, Collections.singleton(proj.id));
        // No factor tokens for projects, so "_^_" is the union of the property tokens and the id.
        addEverything(info, new HashSet<String>(0));
        logger().log(Level.FINER, "adding tokens for proj: " + new ArrayList(new TreeSet(info.get(ALL))));
        projectIndex.add(proj, info);
    }

    /**
     * Returns a new set in which each value is replaced by its canonical synonym if it has one;
     * values that map to the same canonical form collapse into one entry. For example, {tumour,
     * tumor} with tumour mapped to tumor becomes {tumor}.
     */
    private Set<String> toSynonyms(Set<String> vals) {
        HashSet<String> synSet = new HashSet<String>();
        for (String val : vals) {
            if (canonicalSynonym.get(val) != null) {
                val = canonicalSynonym.get(val);
            }
            synSet.add(val);
        }
        return synSet;
    }

    /**
     * Unlike toSynonyms, this keeps the original values and adds their canonical forms, changing
     * the given set in place.
     */
    private void addSynonyms(Set<String> vals) {
        Set<String> synonyms = new HashSet<String>();
        for (String v : vals) {
            String syn = canonicalSynonym.get(v);
            if (syn != null) {
                synonyms.add(syn);
            }
        }
        vals.addAll(synonyms);
    }

    /**
     * Puts under "_^_" the union of every set already in entries plus factorEntries; sets put into
     * entries after this call are not included in it.
     */
    private void addEverything(Map<String, Set<String>> entries, Set<String> factorEntries) {
        HashSet<String> everything = new HashSet<String>(factorEntries);
        for (Set<String> s : entries.values()) {
            everything.addAll(s);
        }
        entries.put(ALL, everything);
    }

    /**
     * Builds the field map for one sample: the whole id under "sampleid", and the tokenized,
     * synonym-mapped property values under each property key. Factors are indexed in three ways,
     * described at the factor loop below.
     */
    private void addSample(DBSample sample) {
        HashMap<String, Set<String>> info = new HashMap<String, Set<String>>();
        info.put(SAMPLE_ID, Collections.singleton(sample.id));
        for (Map.Entry<String, String> prop : sample.properties.entrySet()) {
            Set<String> vals = new HashSet<String>(tokenize(prop.getValue()));
            vals = toSynonyms(vals);
            info.put(prop.getKey(), vals);
        }
        Set<String> factorNames = new HashSet<String>();
        Map<String, Set<String>> factorValues = new HashMap<String, Set<String>>();
        Set<String> factorTokens = new HashSet<String>();

        // For each factor, the lowercased name and value are each mapped whole through the synonym
        // map. The value is stored untokenized under "_factor_" + name, the name is added to the
        // "_factor_" set, and the tokens of both go into "_^_". For example, Tissue=Liver yields
        // _factor_tissue={liver}, tissue in _factor_, and the tokens tissue and liver in "_^_".
        for (Map.Entry<String, String> factor : sample.factors.entrySet()) {
            String key = factor.getKey().toLowerCase();
            String value = factor.getValue().toLowerCase();
            String syn = canonicalSynonym.get(key);
            if (syn != null) {
                key = syn;
            }
            syn = canonicalSynonym.get(value);
            if (syn != null) {
                value = syn;
            }
            Set<String> s = new HashSet<String>(1);
            s.add(value);
            s = toSynonyms(s);
            factorNames.add(key);
            String factorName = FACTOR + key;
            factorValues.put(factorName, s);
            factorValues.put(FACTOR + key, s);
            factorTokens.addAll(tokenize(key));
            factorTokens.addAll(tokenize(value));
            // Re-mapping the accumulated token set on each pass keeps every token in canonical
            // form.
            factorTokens = toSynonyms(factorTokens);
        }
        // "_^_" is built before the per-factor fields are added, so it holds the factor tokens but
        // not the untokenized factor values.
        addEverything(info, factorTokens);
        info.putAll(factorValues);
        info.put(FACTOR, factorNames);

        logger().log(Level.FINER, "factor names: " + factorNames);
        logger().log(Level.FINER, "factor values :" + factorValues);

        sampleIndex.add(sample, info);
        allSamples.add(sample);
    }

    /**
     * Executes a query of items
     *
     * @return Map. Keys are samples that were matched, values are provide indication of how well each terms matched  the sample.
     */
    public Map<DBSample, Double> sampleQuery(String query) {
        // The constructor lowercases and parses the query; execute then scores the matching
        // samples.
        QueryGroup q = new QueryGroup(query);
        logger().log(Level.FINER, q.toString());
        return q.execute();
    }

    public Map<DBSample, double[]> retrieveCallsForSamples(List<DBSample> samples, String callType, String chr, double start, double end) {
        return regionIndex.retrieveCallsForSamples(samples, callType, chr, start, end);
    }

    /**
     * @return sampleID -> chr:start-end -> notes
     */
    public Map<String, Map<String, List<String>>> retrieveCallNotes(Map<String, List<String>> sampleRegions, String callType){
        // Only samples and regions that have notes appear in the result, and the note lists are
        // returned as stored, not copied. The region strings must equal the stored keys exactly.
        Map<String, Map<String, List<String>>> result = new HashMap<String, Map<String, List<String>>>();
        Map<String, Map<String, List<String>>> notesMap;

        // "gain" and "loss", in any case, read copy-number notes; every other call type, including
        // null, reads zygosity notes.
        if ("gain".equalsIgnoreCase(callType) || "loss".equalsIgnoreCase(callType)){
            notesMap = cnNotes;
        } else {
            notesMap = zygosityNotes;
        }

        for (Map.Entry<String, List<String>> entry: sampleRegions.entrySet()){
            Map<String, List<String>> regionNotes = notesMap.get(entry.getKey());
            if (regionNotes != null){
                for (String regionStr: entry.getValue()){
                    List<String> notes = regionNotes.get(regionStr);
                    if (notes != null){
                        Map<String, List<String>> regionNotesMap = result.get(entry.getKey());
                        if (regionNotesMap == null){
                            regionNotesMap = new HashMap<String, List<String>>();
                            result.put(entry.getKey(), regionNotesMap);
                        }
                        regionNotesMap.put(regionStr, notes);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Holds the parsed terms of one query, sorted into required, forbidden and normal lists by
     * each term's requirement code.
     */
    private class QueryGroup {

        List<QueryTerm> required = new ArrayList<QueryTerm>();
        List<QueryTerm> forbidden = new ArrayList<QueryTerm>();
        List<QueryTerm> normal = new ArrayList<QueryTerm>();

        public QueryGroup(String query) {
            // The query is lowercased before it is split, so operator names and region options are
            // matched in lower case.
            this(createQueries(breakUp(query.toLowerCase())));
            logger().log(Level.FINER, "required : " + required);
            logger().log(Level.FINER, "forbidden : " + forbidden);
            logger().log(Level.FINER, "normal : " + normal);
        }

        public QueryGroup(List<QueryTerm> terms) {
            // Maps each requirement code to its list so that each term is appended to the list
            // matching its code.
            Map<Integer, List<QueryTerm>> queryTerms = new HashMap<Integer, List<QueryTerm>>();
            queryTerms.put(QueryTerm.REQUIRED, required);
            queryTerms.put(QueryTerm.FORBIDDEN, forbidden);
            queryTerms.put(QueryTerm.NORMAL, normal);

            for (QueryTerm t : terms) {
                queryTerms.get(t.requirement()).add(t);
            }
        }


        /**
         * The first required term seeds the result; every further required term intersects with it
         * and adds its score, and normal terms only add to samples already present. Without
         * required terms, normal terms form a union with summed scores. Finally, forbidden terms
         * remove their matches. For "+liver cancer -male", liver seeds, cancer raises the scores
         * of liver samples, and male samples are dropped.
         */
        public Map<DBSample, Double> execute() {
            Map<DBSample, Double> result = new HashMap<DBSample, Double>();

            if (required.size() > 0) {
                processAll(result, required.subList(0, 1), false, false);
                processAll(result, required.subList(1, required.size()), true, true);
                processAll(result, normal, true, false);
            } else {
                processAll(result, normal, false, false);
            }




            Set<DBSample> keys = result.keySet();
            for (QueryTerm q : forbidden) {
                // Removing from the keySet view removes those entries from the map itself;
                // forbidden terms use matches(), so their scores do not matter.
                keys.removeAll(q.matches());
            }

            return result;
        }

        /**
         * For each term, intersect first drops result samples the term does not match;
         * requireExisting then skips term matches that are not already in the result. Scores of
         * the same sample are summed across terms.
         */
        private void processAll(Map<DBSample, Double> result, List<QueryTerm> terms, boolean requireExisting, boolean intersect) {
            for (QueryTerm qt : terms) {
                Map<DBSample, Double> vals = qt.matchesWithRelevance();
                if (intersect) {
                    result.keySet().retainAll(vals.keySet());
                }
                for (Map.Entry<DBSample, Double> e : vals.entrySet()) {
                    DBSample key = e.getKey();

                    if (requireExisting) {
                        if (!result.containsKey(key)) {
                            continue;
                        }
                    }

                    Double currentValue = result.get(key);
                    double addedValue = e.getValue();
                    double newValue = currentValue == null ? addedValue : currentValue + addedValue;
                    result.put(key, newValue);
                }
            }
        }

        public String toString() {
            return "required: " + required + "\n" + "forbidden: " + forbidden + "\n" + "normal: " + normal;
        }
    }

    /**
     * Gives every sample the same score, boxed once and shared.
     */
    private Map<DBSample, Double> scoreMap(Collection<DBSample> samples, double score) {
        Map<DBSample, Double> result = new HashMap<DBSample, Double>();
        Double sc = score;
        for (DBSample s : samples) {
            result.put(s, sc);
        }
        return result;
    }

    /**
     * Scores log((total+5)/(found+5)), so rarer terms score higher. For example, 5 matches out of
     * 95 samples give log(100/10) ≈ 2.30, and a term matching every sample scores 0. The smoother
     * keeps the division defined and the score finite when found is 0.
     */
    private double computeRelevance(int found, int total) {
        double smoother = 5;
        return Math.log((total + smoother) / (found + smoother));
    }

    /**
     * A null text yields an empty list.
     */
    private List<String> tokenize(String text) {
        if (text == null) {
            return new ArrayList<String>(0);
        }
        try {
            // The analyzer is shared, so each stream is reset before reading and ended and closed
            // afterwards, as Lucene's TokenStream contract requires before the next tokenStream
            // call.
            TokenStream stream = analyzer.tokenStream("", text); // Currently ignoring field.
            CharTermAttribute termAttr = stream.addAttribute(CharTermAttribute.class);
            ArrayList<String> result = new ArrayList<String>();
            stream.reset();

            while (stream.incrementToken()) {
                result.add(termAttr.toString());
            }
            stream.end();
            stream.close();

            return result;
        } catch (IOException ioe) {
            logger().log(Level.SEVERE, null, ioe);
            // Analyzer failures are logged and rethrown unchecked, so they abort the whole add or
            // query.
            throw new RuntimeException(ioe);
        }
    }

    /**
     * One query term; its requirement() returns NORMAL, REQUIRED or FORBIDDEN, which decides the
     * list it joins in QueryGroup.
     */
    private abstract class QueryTerm {

        public static final int NORMAL = 0;
        public static final int REQUIRED = 1;
        public static final int FORBIDDEN = 2;

        abstract Map<DBSample, Double> matchesWithRelevance();

        abstract Collection<DBSample> matchesWithDeletes();

        /**
         * The indexes still hold samples pending deletion, so these are filtered out here; when
         * nothing is pending, the raw collection is returned without copying.
         */
        Collection<DBSample> matches() {
            Collection<DBSample> m = matchesWithDeletes();
            if (deletedSamples.size() == 0) {
                return m;
            }

            Set<DBSample> result = new HashSet<DBSample>(m);
            result.removeAll(deletedSamples);

            return result;
        }

        abstract int requirement();
    }

    /**
     * Region term of the form chrN:start-end, optionally followed by
     * [queryCompleteOverlaps,regionsize<N]. Its matches come from the region oracle for the call
     * type given by getGainString.
     */
    private class CNTerm extends QueryTerm {

        private String gainString;
        private String chr;

        private double start;
        private double end;

        private int req;
        private boolean queryCompleteOverlaps;
        private int sizeLimit = -1;


        /**
         * For example, "chr1:1,000-2,000[regionsize<500]" yields chr1, start 1000, end 2000 and
         * sizeLimit 500. Any text that does not parse leaves chr null.
         */
        public CNTerm(boolean gain, String region, int requirement) {
            String[] vals = StringUtil.split(region, ':');
            if (vals.length == 2 && vals[0].startsWith("chr")) {
                if (vals[1].indexOf("[") != -1){
                  // Takes the text between the '[' and the last character, expecting the bracket
                  // to close the element; unknown options are ignored.
                  String regionFilterQueryStr = vals[1].substring(vals[1].indexOf("[") + 1, vals[1].length() - 1);
                  String[] regionFilterQueryVals = regionFilterQueryStr.split(",");
                  for (String s: regionFilterQueryVals){
                      if ("queryCompleteOverlaps".equalsIgnoreCase(s)){
                          queryCompleteOverlaps = true;
                      } else if (s.toLowerCase().startsWith("regionsize<")){
                          // This parse is outside the try below, so a non-integer size limit
                          // throws NumberFormatException out of the constructor.
                          sizeLimit = Integer.parseInt(s.substring(s.indexOf("<") + 1, s.length()));
                      }
                  }
                  vals[1] = vals[1].substring(0, vals[1].indexOf("["));
                }
                String[] locs = StringUtil.split(vals[1], '-');
                if (locs.length == 2 && vals[0] != null) {
                    try {
                        start = parseDouble(locs[0]);
                        end = parseDouble(locs[1]);
                        // chr is assigned only after both bounds parse, so a bad bound leaves chr
                        // null even if start was already set.
                        chr = vals[0];
                    } catch (NumberFormatException nfe) {
                    }
                }

            }
            if (chr == null) {
                logger().log(Level.FINER, "Wrong region " + region);
            }

            // getGainString is overridden by LOHTerm and runs during construction, so an override
            // must not depend on subclass fields.
            gainString = getGainString(gain);
            this.req = requirement;
        }

        protected String getGainString(boolean gain) {
            return gain ? "gain" : "loss";
        }

        public Map<DBSample, Double> matchesWithRelevance() {
            // A term whose region did not parse matches nothing when scored.
            if (this.chr == null){
                System.out.print("r is null");
                return new HashMap<DBSample, Double>();
            }
            Collection<DBSample> matches = matches();
            logger().log(Level.FINER, "matches: " + matches);
            double relevance = computeRelevance(matches.size(), allSamples.size());
            return scoreMap(matches, relevance);
        }

        public Collection<DBSample> matchesWithDeletes() {
            return regionIndex.overlaps(chr, start, end, gainString, queryCompleteOverlaps, sizeLimit);
        }

        public int requirement() {
            return req;
        }

        public String toString() {
            String requirementStr = (req == QueryTerm.REQUIRED ? "+, " : (req == QueryTerm.FORBIDDEN ? "-, " : ""));
            String chrRegion = chr + ":" + nf.format(Math.round(start)) + "-" + nf.format(Math.round(end));
            return getName() + "(" + requirementStr + gainString + ", " + chrRegion + ")";
        }

        protected String getName() {
            return "CNTerm";
        }

        /**
         * Strips thousands separators before parsing, so "1,500,000" parses as 1500000.
         */
        private double parseDouble(String text) {
            if (text.indexOf(',') < 0) {
                return Double.parseDouble(text);
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch != ',') {
                    sb.append(ch);
                }
            }
            return Double.parseDouble(sb.toString());
        }
    }

    /**
     * Same region parsing as CNTerm, but matches the call types "Imbalance" (gain true) or "loh"
     * (gain false).
     */
    private class LOHTerm extends CNTerm {

        public LOHTerm(boolean gain, String region, int requirement) {
            super(gain, region, requirement);
        }

        @Override
        protected String getGainString(boolean gain) {
            return gain ? "Imbalance" : "loh";
        }

        @Override
        protected String getName() {
            return "LOHTerm";
        }
    }

    /**
     * Matches one token in one field: "_^_" for plain words, a property key for field operators,
     * "_factor_" for factor names, or "_factor_"+name for factor values.
     */
    private class WordTerm extends QueryTerm {

        final String group;
        final String term;
        final int req;

        public WordTerm(String g, String t, int requirement) {
            this.group = g;
            this.term = t;
            this.req = requirement;
        }

        public Map<DBSample, Double> matchesWithRelevance() {
            Collection<DBSample> matches = matches();

            double relevance = computeRelevance(matches.size(), allSamples.size());
            return scoreMap(matches, relevance);
        }

        /**
         * The same field and token are looked up in both indexes; a project hit stands for all of
         * that project's live samples.
         */
        public Collection<DBSample> matchesWithDeletes() {
            Pair<String, String> trans = toSynonyms();
            Collection<DBSample> sampleMatches = sampleIndex.matches(trans.first, trans.second);
            Collection<DBSample> projectMatches = toSamples(projectIndex.matches(trans.first, trans.second));

            return mergeMatches(sampleMatches, projectMatches);
        }

        /**
         * The "_factor_" prefix is removed so that the bare factor name gets synonym mapping, as
         * it did at index time, and is then put back. For example, "_factor_tumour" with tumour
         * mapped to tumor becomes "_factor_tumor". An empty name skips the lookup.
         */
        private Pair<String, String> toSynonyms() {
            String gs = null;
            String ts = null;
            boolean isFactor = false;

            if (group.startsWith(FACTOR)) {
                isFactor = true;
                gs = group.substring(FACTOR.length());
            } else {
                gs = group;
            }

            if (gs.length() > 0) {
                String candSyn = canonicalSynonym.get(gs);
                if (candSyn != null) {
                    gs = candSyn;
                }
            }

            ts = canonicalSynonym.get(term);
            if (ts == null) {
                ts = term;
            }

            return Pair.create(isFactor ? FACTOR + gs : gs, ts);
        }

        /**
         * Projects pending deletion are still in projectIndex but not in queryData, so they
         * contribute no samples here.
         */
        Collection<DBSample> toSamples(Collection<DBProject> projectMatches) {
            if (projectMatches.isEmpty()) {
                return Collections.emptyList();
            }

            ArrayList<DBSample> result = new ArrayList<DBSample>();
            for (DBProject proj : projectMatches) {
                DBProjectQueryData qd = queryData.get(proj.id);
                if (qd != null) {
                    result.addAll(qd.samples);
                }
            }
            return result;
        }

        /**
         * When one side is empty, the other is returned without copying; otherwise a set union
         * drops samples found through both the sample and the project.
         */
        Collection<DBSample> mergeMatches(Collection<DBSample> sampleMatches, Collection<DBSample> projectMatches) {
            if (sampleMatches.isEmpty()) {
                return projectMatches;
            }
            if (projectMatches.isEmpty()) {
                return sampleMatches;
            }

            HashSet<DBSample> result = new HashSet<DBSample>(sampleMatches);
            result.addAll(projectMatches);
            return result;
        }

        public int requirement() {
            return req;
        }

        @Override
        public String toString() {
            String requirementStr = (req == QueryTerm.REQUIRED ? "+, " : (req == QueryTerm.FORBIDDEN ? "-, " : ""));
            return "WordTerm(" + requirementStr + group + ", " + term + ")";
        }
    }

    /**
     * Elements ending in ':' are operators that may consume the elements after them; parseOperator
     * reports the next index to read. Any other element is a plain word.
     */
    private List<QueryTerm> createQueries(List<String> elements) {
        int currentInd = 0;
        List<QueryTerm> result = new ArrayList<QueryTerm>();

        while (currentInd < elements.size()) {
            String current = elements.get(currentInd);
            if (current.endsWith(":")) {
                Pair<List<QueryTerm>, Integer> ops = parseOperator(currentInd, elements);
                result.addAll(ops.first);
                currentInd = ops.second;
            } else {
                result.addAll(normalTerms(elements.get(currentInd)));
                currentInd++;
            }
        }
        return result;
    }

    /**
     * A leading '+' or '-' marks every token of the element as required or forbidden; each token
     * becomes a "_^_" WordTerm. For example, "-male" gives one forbidden term for male.
     */
    private List<QueryTerm> normalTerms(String string) {
        List<QueryTerm> result = new ArrayList<QueryTerm>();
        int req = QueryTerm.NORMAL;
        if (string.startsWith("+") || string.startsWith("-")) {
            req = string.startsWith("+") ? QueryTerm.REQUIRED : QueryTerm.FORBIDDEN;
            string = string.substring(1);
        }
        List<String> strs = tokenize(string);
        for (String s : strs) {
            result.add(new WordTerm(ALL, s, req));
        }
        return result;
    }

    /**
     * Returns the terms built from the operator and the index just after the last element it used.
     * For example, with ["gain:", "chr1:", "100-200", "liver"] starting at 0, the region is
     * "chr1:100-200" and the next index is 3.
     */
    private Pair<List<QueryTerm>, Integer> parseOperator(int currentInd, List<String> elements) {
        String base = elements.get(currentInd);
        String operatorWithColon;
        int req = QueryTerm.NORMAL; // default requirement

        if (base.startsWith("+") || base.startsWith("-")) {
            operatorWithColon = base.substring(1);
            req = base.startsWith("+") ? QueryTerm.REQUIRED : QueryTerm.FORBIDDEN;
        } else {
            operatorWithColon = base;
        }

        // Drops the trailing colon, so "+gain:" gives the operator gain with REQUIRED.
        String operator = operatorWithColon.substring(0, operatorWithColon.length() - 1);
        List<QueryTerm> result = new ArrayList<QueryTerm>();
        if ("gain".equalsIgnoreCase(operator) || "loss".equalsIgnoreCase(operator) || "loh".equalsIgnoreCase(operator) || "Imbalance".equalsIgnoreCase(operator)) {
            String region;

            if (elements.size() > currentInd + 1) {
                currentInd++;
                region = elements.get(currentInd);
                // breakUp ends an element after each colon, so "chr1:" and "100-200" arrive
                // separately and are joined here.
                if (region.endsWith(":") && elements.size() > currentInd + 1) {
                    currentInd++;
                    region = region + elements.get(currentInd);
                }
            } else {
                // With nothing after the operator, the term is built from an empty region and
                // therefore matches nothing when scored.
                region = "";
            }

            boolean isGain = "gain".equalsIgnoreCase(operator) || "Imbalance".equalsIgnoreCase(operator);

            if ("Imbalance".equalsIgnoreCase(operator) || "LOH".equalsIgnoreCase(operator)) {
                result.add(new LOHTerm(isGain, region, req));
            } else {
                result.add(new CNTerm(isGain, region, req));
            }
        } else if ("factor".equals(operator)) {
            // "factor:name" matches samples that have a factor with that name; "factor:name =
            // value" matches that whole value under the factor; a bare "factor:" gives an empty
            // name.
            if (elements.size() > currentInd + 1) {
                String name;
                currentInd++;
                name = normalize(elements.get(currentInd));

                if (elements.size() > currentInd + 1 && elements.get(currentInd + 1).equals("=")) {
                    currentInd++;
                    String factorValue = "";
                    if (elements.size() > currentInd + 1) {
                        currentInd++;
                        factorValue = normalize(elements.get(currentInd));
                    }
                    result.add(new WordTerm(FACTOR + name, factorValue, req));
                } else {
                    result.add(new WordTerm(FACTOR, name, req));
                }
            } else {
                result.add(new WordTerm(FACTOR, "", req));
            }
        } else if (elements.size() > currentInd + 1) {
            List<String> tokens;

            currentInd++;
            tokens = tokenize(elements.get(currentInd));

            for (String s : tokens) {
                result.add(new WordTerm(operator, s, req));
            }
        }

        return Pair.create(result, currentInd + 1);
    }

    /**
     * Only values that start with a quote are changed: the first and last characters are dropped,
     * and a backslash followed by a character keeps only that character, so \" becomes a quote. A
     * trailing lone backslash is kept.
     */
    private static String normalize(String value) {
        if (!value.startsWith("\"")) {
            return value;
        }
        String noQuotes = value.substring(1, value.length() - 1);
        if (noQuotes.indexOf('\\') < 0) {
            return noQuotes;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < noQuotes.length(); i++) {
            if (noQuotes.charAt(i) == '\\' && i + 1 < noQuotes.length()) {
                i++;
            }
            sb.append(noQuotes.charAt(i));
        }

        return sb.toString();
    }

    /**
     * Splits the query into elements: quoted strings (quotes kept), a lone "=", and words ending
     * at whitespace or '=' or just after ':'. For example, "factor:tissue=liver" gives "factor:",
     * "tissue", "=", "liver". Empty or blank input gives an empty list, so the query matches
     * nothing.
     */
    private static List<String> breakUp(String input) {
        int currentInd = 0;
        List<String> result = new ArrayList<String>();
        while (currentInd < input.length()) {
            // Skip whitespace
            for (; currentInd < input.length() && Character.isWhitespace(input.charAt(currentInd)); currentInd++);

            int end;
            if (currentInd < input.length()) {
                if (input.charAt(currentInd) == '\"') {
                    end = getQuotedString(input, currentInd);
                } else {
                    end = getNormalTerm(input, currentInd);
                }

                result.add(input.substring(currentInd, end));
                currentInd = end;
            }
        }

        return result;
    }

    /**
     * Returns the index just after the closing quote; a backslash makes the next character
     * literal, so an escaped quote does not end the string. An unterminated quote runs to the end
     * of the text.
     */
    private static int getQuotedString(String text, int currentInd) {
        boolean isEscaped = false;
        currentInd++;
        for (; currentInd < text.length(); currentInd++) {
            if (isEscaped) {
                isEscaped = false;
                continue;
            }

            char ch = text.charAt(currentInd);
            if (ch == '\"') {
                return currentInd + 1;
            }
            if (ch == '\\') {
                isEscaped = true;
            }
        }

        return currentInd;
    }

    /**
     * An '=' at the start is an element of its own; otherwise the word ends before whitespace or
     * '=', or just after a ':', which stays part of the word.
     */
    private static int getNormalTerm(String text, int currentInd) {
        if (text.charAt(currentInd) == '=') {
            return currentInd + 1;
        }
        for (; currentInd < text.length(); currentInd++) {
            char ch = text.charAt(currentInd);
            if (Character.isWhitespace(ch) || ch == '=') {
                return currentInd;
            }
            if (ch == ':') {
                return currentInd + 1;
            }
        }

        return currentInd;
    }

    /**
     * Inner classes call this on the enclosing instance, so all classes here log to the same
     * logger, named after the package.
     */
    private Logger logger() {
        return Logger.getLogger(getClass().getPackage().getName());
    }

    /**
     * Only live projects are dumped; projects pending deletion are left out, and the synonym map
     * is returned as stored, not copied.
     */
    public Map dump() {
        Map result = new HashMap();
        List projDump = new ArrayList();

        for (DBProjectQueryData pqd : queryData.values()) {
            Map projectData = new HashMap();
            projectData.put("project", pqd.project.toMap(true));
            List sampleData = new ArrayList();
            for (DBSample s : pqd.samples) {
                sampleData.add(s.toMap(false));
            }
            projectData.put("samples", sampleData);
            projDump.add(projectData);
        }

        result.put("projects", projDump);
        result.put("synomyms", canonicalSynonym);

        return result;
    }
}
