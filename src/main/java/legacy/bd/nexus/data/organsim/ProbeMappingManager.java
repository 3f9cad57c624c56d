/*
 * Keeps two registries of probe mappers, built from descriptor tables under
 * parentDir/ProbeMappings: the shipped table and an optional user table. Lookups check the shipped
 * registry first; if its file is missing they download it, and mark the mapper empty when the
 * download fails. Loading takes two steps. loadingNeeded or bdiDownLoadNeeded first fill pending
 * lists from the given names, or from the selected probe types in options. loadProbeMappings then
 * loads the pending mappings with progress in proportion to file size, and clears the list.
 */
package legacy.bd.nexus.data.organsim;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.framework.SwallowException;
import legacy.bd.io.TabbedIO;
import legacy.bd.nexus.data.ProbeTypeValuedGenomePair;
import legacy.bd.ui.UIClient;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Maps;
import legacy.bd.util.StringUtil;

/**
 * This class manages internal and external probe AnnotationManager.
 */
public class ProbeMappingManager {
    private static final String BASE = "ProbeMappings"; // File(parentDir, BASE) is the place holding BDI maps
    private static final String BDI_DESCRIPTORS = "probemappingdescriptors.txt";
    private static final String USER_DESCRIPTORS = "customprobetypes.txt";

    // column names of descriptor files
    private static final String NAME = "Name";
    private static final String FILE_NAME = "File Name";
    private static final String KIND = "Kind";
    private static final String PROBE = "Probe";
    private static final String FULL_LOCATION = "Full Location";
    private static final String CHROMOSOME = "Chromosome";
    private static final String START = "Start";
    private static final String END = "End";

    // column Kind values
    public static final String TAB = "TAB";

    // Probe descriptor file properties,
    public static final String SEARCH_URL = "SearchURL";
    public static final String SEARCH_FIELD = "SearchField";
    public static final String HEADER_START = "Header Starts";

    // Probe.java properties
    public static final String PROBE_TYPE = "Probe Type";
    public static final String COLOR = "Color";
    public static final String GROUP = "Group";
   private static final String ADDITIONAL_TRACKS = "Additional Tracks";


    // user-chose probes => file
    private Map<String, ProbeMapper> bdiNameToMapper  ;
    private Map<String, ProbeMapper> userNameToMapper;

    // If delayed download is needed , it is stored in toBeBdiDownLoaded.
    private ArrayList<String> toBeLoaded, toBeBdiDownLoaded, failedMappings;
    private File dir; // base directory where probe annotation files are deployed
    private OrganismOptions options;  // options are needed for map of "selected probes" for reload and for active CNV for user calibrations

    /**
     * An unknown name throws a CompletionException that lists every valid name; a mapper marked
     * empty is cleared and SwallowException is thrown, so callers stop.
     */
    public ProbeMapper getMapperOrThrow(String name){
        ProbeMapper result = getMapperOrNull(name);
        if(result == null) throw new CompletionException("\"" +name + "\" is not a valid probe mapping.\n" +
                "Valid values are,\n" + StringUtil.separate(availableMappings(), "\n"));
        if(result.isEmpty()){
            result.clear();
            throw new SwallowException();
        }
        return result;
    }

    public ProbeMapper getMapperOrNull(String name){
        // A shipped mapping takes precedence over a user mapping with the same name.
        ProbeMapper result= bdiNameToMapper.get(name);
        if(result != null){
            // A download is tried only when the file is missing and the mapper is not already
            // empty, so a failed download is not retried on later lookups.
            if(!result.fileExists() && !result.isEmpty())  {
                ProbeMappingDownloader downloader = new ProbeMappingDownloader();
                boolean success = downloader.download(result.path());
                if(!success) {
                    List<String> errors = downloader.getError();
                    StringBuilder msgBuf = new StringBuilder("Failed to download probe mapping \"" + name+ "\". The causes are:\n");
                    for(String err: errors) {
                        msgBuf.append("- ");
                        msgBuf.append(err);                            
                    }
                    msgBuf.append("\n Contact support@vendor.example");
                    UIClient.getInstance().displayMessage(msgBuf.toString(), "DownLoad Failed");
                    // Once empty, the mapper is skipped by getOrderedProbeRegions and
                    // loadingNeeded, and rejected by getMapperOrThrow.
                    result.setEmpty();
                }
                
            }
            return  result;
        }
        result= userNameToMapper.get(name);
        return result;
    }

    public List<ProbeTypeValuedGenomePair<String>> getOrderedProbeRegions(){
        String[] selectedProbeTypes = options.getSelectedProbeTypes();
        ArrayList<ProbeTypeValuedGenomePair<String>>  genomes = new ArrayList<ProbeTypeValuedGenomePair<String>>(selectedProbeTypes.length);
        for(String probeType : selectedProbeTypes){
            ProbeMapper mapper = getMapperOrNull(probeType);
            // Unknown or empty types are skipped, so the list can be shorter than the selected
            // types; the lookup itself may start a download.
            if(mapper != null && !mapper.isEmpty()){
                ValuedGenome<String> vg = mapper.orderedRegionsToProbe();
                genomes.add(new ProbeTypeValuedGenomePair<String>(probeType, vg));
            }
        }
        return genomes;
    }

    public static ProbeMappingManager load( File parentDir, OrganismOptions options){
        return new ProbeMappingManager(parentDir, options);
    }

    public Set<String> availableMappings(){
        // The TreeSet gives a sorted union of both registries with no duplicates.
        Set<String> result = new TreeSet<String>(bdiNameToMapper.keySet());
        result.addAll(userNameToMapper.keySet());
        return result;
    }

    /**
     * @return a tree map is described below.
     * Each key is the value of GROUP column is the descriptor table. If it is empty, "ADDITIONAL_TRACKS" is used instead.
     * Each value of mapping contains list of mapping names that are related to the group.
     */
    public Map<String, List<String>> getGroupMappings() {
        Map<String, List<String>> map = new TreeMap<String, List<String>>();
        Map<String, ProbeMapper> allNameToMapper = new HashMap<String, ProbeMapper>(bdiNameToMapper);
        // Here a user mapper replaces a shipped one of the same name, the reverse of lookup
        // precedence.
        allNameToMapper.putAll(userNameToMapper);
        for (Map.Entry<String, ProbeMapper> entry : allNameToMapper.entrySet()) {
            String group = entry.getValue().getGroup();
            // A null or blank group goes under "Additional Tracks"; groups are sorted by the
            // TreeMap, while names within a group follow hash iteration order.
            group = group != null && !"".equals(group.trim())? group: ADDITIONAL_TRACKS;
            List<String> mappings = map.get(group);
            if (mappings == null) {
                mappings = new ArrayList<String>();
                map.put(group, mappings);
            }
            mappings.add(entry.getKey());
        }
        return map;
    }

    
    // private methods
    /**
     * Should be used only by load()
     */
    private ProbeMappingManager(File parentDir, OrganismOptions organismOptions) {

        dir = new File(parentDir, BASE);
        options = organismOptions;
        toBeLoaded = new ArrayList<String>();
        toBeBdiDownLoaded = new ArrayList<String>();
        bdiNameToMapper = new HashMap<String, ProbeMapper>();
        userNameToMapper = new HashMap<String, ProbeMapper>();
        failedMappings = new ArrayList<String>();
        // With no ProbeMappings directory both registries stay empty; the user table is read only
        // if its file exists.
        if (dir.exists()) {
            parseDescriptorFile(BDI_DESCRIPTORS, bdiNameToMapper);
            if (new File(dir, USER_DESCRIPTORS).exists()) {
                parseDescriptorFile(USER_DESCRIPTORS, userNameToMapper);
            }
        }

    }

    private void parseDescriptorFile(String file, Map<String, ProbeMapper> mapper) {
        LineNumberReader in = null;
        try {
            in = new LineNumberReader(new FileReader(new File(dir, file)));
            String line = in.readLine();
            // The first line maps column names to indexes, and it must contain all eight listed
            // columns.
            Map<String, Integer> index = Maps.indexMap(TabbedIO.split(line));
            try {
                TabbedIO.verifyHeader(index, new String[]{NAME, FILE_NAME, KIND, PROBE, FULL_LOCATION,
                        CHROMOSOME, START, END});
            } catch (DataCheckException e) {
                throw new CompletionException("Corrupted hedader of \"" + file + "\"\n" + e.getMessage());
            }

            for (line = in.readLine(); line != null; line = in.readLine()) {
                String[] entries = TabbedIO.split(line);
                // Each row's cells are keyed by header name, with "" passed as the fill value.
                Map<String, String> values = Maps.compose(index, entries, "");
                // Rows whose name starts with "#" are comments, and blank names are skipped; a
                // repeated name replaces the earlier mapper.
                if (!values.get(NAME).startsWith("#")) {
                    try {
                        String name = values.get(NAME).trim();
                        if (name.length() > 0) mapper.put(name, createMapping(values));
                    } catch (DataCheckException e) {
                        // One bad row aborts the whole file with a CompletionException that shows
                        // the row.
                        throw new CompletionException("Corrupted line in " + file + "\n" + line);
                    }
                }
            }

        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        } finally {
            // Close failures are ignored so they cannot replace an exception thrown during
            // parsing.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                }
            }

        }
    }

    private ProbeMapper createMapping(Map<String, String> values) throws DataCheckException {
        File file = new File(dir, values.get(FILE_NAME));
        String probe = values.get(PROBE);
        String fullLocation = values.get(FULL_LOCATION);
        // A non-empty Full Location column selects the single-column location constructor;
        // otherwise the separate chromosome, start and end columns are used.
        boolean useFullLocation = !"".equals(fullLocation);
        String chromosome = values.get(CHROMOSOME);
        String start = values.get(START);
        String end = values.get(END);
        String searchUrl = values.get(SEARCH_URL);
        String searchField = values.get(SEARCH_FIELD);
        String headerLineNumber = values.get(HEADER_START);
        String color = values.get(COLOR);
        String group = values.get(GROUP);
        // A missing file is recorded, but the mapper is still built, so getMapperOrNull can
        // download the file later.
        if(!file.exists()) failedMappings.add(file.getName());
        if (TAB.equals(values.get(KIND))) {
            TabbedProbeMapper tpm; 
            if(useFullLocation)
                tpm =  new TabbedProbeMapper(file.getPath(), probe, fullLocation, headerLineNumber,
                    color,group);
            else tpm = new TabbedProbeMapper(file.getPath(), probe, chromosome, start, end,
                    headerLineNumber, color, group);
            tpm.setSearchParams(searchUrl, searchField);
            return tpm;
        }

        // Any Kind other than TAB is rejected, which aborts parseDescriptorFile.
        throw new CompletionException("Currrently probe mapping with Kind '" + values.get(KIND) + "' is not supported");
    }
    
    public boolean loadProbeMappings(Progress progr){
        String pref = "Loading probe mapping ";
        boolean cancelled = false;
        long totalLines = 0, loadedLines = 0;
        // The first pass adds up file sizes so each mapping gets a share of the progress bar in
        // proportion to its size, e.g. sizes 300 and 100 give start 0 with span 0.75, then start
        // 0.75 with span 0.25.
        for(String name : toBeLoaded) {
            ProbeMapper mapper = getMapperOrThrow(name);
            totalLines += mapper.fileSize();
        }
        for(String name : toBeLoaded) {
            ProbeMapper mapper = getMapperOrThrow(name);
            double start = (double)loadedLines/(double)totalLines;
            double span  = (double)mapper.fileSize()/(double)totalLines;
            MapProgress mp = new MapProgress(progr, start, span);
            progr.setText( pref + name);
            // A cancelled load stops the loop; toBeLoaded is still cleared, so loadingNeeded must
            // run again before retrying.
            if(!mapper.loadAndProcess(mp)) {
                cancelled = true;
                break;
            }
            loadedLines += mapper.fileSize();
        }
        progr.setProgress(0.0);
        toBeLoaded.clear();
        progr.setText("Probe mappings loaded");
        return !cancelled;
    }

    /**
     * A null list means the selected probe types from options are used.
     */
    private String[] neededMappingNames(List<String> neededNames) {
        String[] newNames;
        if(neededNames != null) {
            newNames = neededNames.toArray(new String[0]);
        } else newNames = options.getSelectedProbeTypes();
        return newNames;
    }

    public boolean bdiDownLoadNeeded(List<String> neededNames){
        // Only shipped mappings with a missing file are queued; user mappings are never added.
        toBeBdiDownLoaded.clear();
        String[] names = neededMappingNames(neededNames);
        for(String pmName:names){
            ProbeMapper pm  = bdiNameToMapper.get(pmName);
            if(pm != null && !pm.fileExists()){
                toBeBdiDownLoaded.add(pmName);
            }
        }
        return !toBeBdiDownLoaded.isEmpty();
    }


    public boolean loadingNeeded(List<String> needed) {
        String[] newNames = neededMappingNames(needed);
        toBeLoaded.clear();
        for(String pmName: newNames)
            if (pmName!= null){     ///to avoid "all probes"
                ProbeMapper  mapper = getMapperOrNull(pmName);
                if(mapper != null  && !mapper.isEmpty() && !mapper.isLoaded(true)) toBeLoaded.add(pmName);
            }
        return !toBeLoaded.isEmpty();
    }
}
