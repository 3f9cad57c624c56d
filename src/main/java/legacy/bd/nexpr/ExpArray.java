/*
 * Represents one expression array stored in its own directory under the project's arrays folder.
 * One constructor builds it from a new descriptor and writes descriptor.set. The other reloads it
 * from that file, so both paths share the same descriptor, processing type, factors and
 * parameters. After processing, save writes mean-centred values per probe to dpresults.txt and the
 * subtracted means to dpmeans.txt. isProcessed, means and reset work on those two files. Channel 1
 * always exists, and channel 2 exists only when a Channel 2 Sample name is present.
 */
package legacy.bd.nexpr;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.io.Directory;
import legacy.bd.io.HierarchicalSettings;
import legacy.bd.io.TabbedHeaderOutputStream;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.io.DataDescriptorLoader;
import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.settings.ArrayAnalysisSettings;
import legacy.bd.nexpr.settings.ExpProcessingType;
import legacy.bd.util.Algorithms;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;

public class ExpArray {
    
    public static final String PROBE_HEADER="probes";
    public static final String MEAN_HEADER="Value";
    public static final String CH1_HEADER="Channel 1";
    public static final String CH2_HEADER="Channel 2";
    
    /**
     * Per-array output files; isProcessed checks only the results file.
     */
    private static final String DP_RESULTS_FILE="dpresults.txt";
    private static final String DP_MEANS_FILE="dpmeans.txt";
    
    public static final String CH1_SAMPLE="Channel 1 Sample";
    public static final String CH2_SAMPLE="Channel 2 Sample";
    
    public static final String DESCRIPTOR_FILE="descriptor.set";
    public static final String SETTINGS_FILE="settings.xml";
    public static final String ARRAY_ANALYSIS_SETTING_FILE="analysisSettings.txt";
    
    /**
     * Older key name for the array type; correctAux and arrayType(DataDescriptor) map it to
     * ARRAY_TYPE.
     */
    private static final String LEGACY_ARRAY_TYPE = "Array Type:";
    public static final String ARRAY_TYPE = "Manufacturer/Array Type:";
    
    private final NexprProject project;
    private final Directory baseDir;
    private final String name;
    private final Map<String,String> factors;
    private final String processingType;
    
    /**
     * Auxiliary descriptor entries identifying the array, including its array type.
     */
    private final Map<String,String> auxilliaryInfo;
    private final Map<String,String> processingParameters;
    private final ExpArrayType arrayType;
    
    /**
     * Validation runs before any field is set or the directory is touched, so a rejected
     * descriptor creates nothing on disk.
     */
    ExpArray(NexprProject proj, DataDescriptor desc) throws IOException, DataCheckException {
        validateArray(desc.parameters);
        project = proj;
        name = desc.name;
        baseDir = new Directory(new File(project.arraysDir(), name));
        baseDir.create();
        factors = desc.factors;
        processingType = desc.processingType;
        
        auxilliaryInfo = correctAux(desc.auxilliaryInfo);
        processingParameters = desc.parameters;
        // Resolves the type through the current project, so a project must already be active.
        arrayType = ExpArrayType.getArrayType(auxilliaryInfo.get(ARRAY_TYPE));
        // Persists the descriptor so the reload constructor can rebuild this array later.
        DataDescriptorLoader.saveDataDescriptor(descriptorFile(),desc,"Array");
    }
    
    /**
     * correctedTypeNamesMapping is passed to the loader, and its values are the accepted
     * processing-type names. Only the first descriptor in the file is used.
     */
    ExpArray(NexprProject proj, String aname, Map<String,String> correctedTypeNamesMapping) throws IOException, DataCheckException {
        project = proj;
        name = aname;
        baseDir = new Directory(new File(project.arraysDir(), name));
        if(!descriptorFile().exists()) {
            throw new CompletionException("Array "+aname+" is corrupted");
        }

        DataDescriptorLoader loader = new DataDescriptorLoader(correctedTypeNamesMapping);
        List<DataDescriptor> descs = loader.loadDataDescriptors(descriptorFile(),"Array",false);
        DataDescriptor desc = descs.get(0);
        this.factors = desc.factors;
        this.processingType = desc.processingType;
        // Checked against the mapping's values, not its keys.
        if(!correctedTypeNamesMapping.containsValue(processingType)) {
            throw new CompletionException("Processing type '"+processingType+"' is not defined for the current Nexus installation.");
        }
        
        auxilliaryInfo = correctAux(desc.auxilliaryInfo);
        arrayType = ExpArrayType.getArrayType(auxilliaryInfo.get(ARRAY_TYPE));
        this.processingParameters = desc.parameters;
        // Unlike the other constructor, validation here runs after every field is loaded.
        validateArray(processingParameters);
    }
    
    /**
     * Returns the input map unchanged if it already has the new key. Otherwise it returns a copy
     * with the legacy entry renamed. For example, {"Array Type:"->"X"} becomes
     * {"Manufacturer/Array Type:"->"X"}, with the new key placed last. If neither key is present,
     * the copy maps ARRAY_TYPE to null.
     */
    private static Map<String,String> correctAux(Map<String,String> entries) {
        if(entries.containsKey(ARRAY_TYPE)) {
            return entries;
        }
        Map<String,String> result = new LinkedHashMap<String,String>(entries);
        result.put(ARRAY_TYPE, entries.get(LEGACY_ARRAY_TYPE));
        result.remove(LEGACY_ARRAY_TYPE);
        return result;
    }
    
    /**
     * Reads the type without changing the descriptor, and prefers the new key over the legacy one.
     */
    public static String arrayType(DataDescriptor desc) {
        if(desc.auxilliaryInfo.containsKey(ARRAY_TYPE)) {
            return desc.auxilliaryInfo.get(ARRAY_TYPE);
        }
        return desc.auxilliaryInfo.get(LEGACY_ARRAY_TYPE);
    }

    private void validateArray(Map<String, String> params) throws DataCheckException {
        // The old channel keys are rejected with a CompletionException rather than a
        // DataCheckException.
        if(params.get("Exp Channel")!=null || params.get("Exp Sample")!=null || params.get("Cnt Channel")!=null || params.get("Cnt Sample")!=null) {
            throw new CompletionException("You are using an older discontinued array descriptor format.\nPlease update the array descriptor or contact support@vendor.example");
        }
        
        if (params.get(CH1_SAMPLE) == null) {
            throw new DataCheckException("Channel 1 Sample must be specified");
        }
        // A second sample is required only when a "Channel 2" parameter is present.
        if(params.get(CH2_HEADER)!=null && params.get(CH2_SAMPLE) == null) {
            throw new DataCheckException("Channel 2 Sample must be specified");
        }
        
    }
    
    private File descriptorFile() {
        return new File(baseDir.getPath(), DESCRIPTOR_FILE);
    }
    
    /**
     * Rebuilds a descriptor from the stored fields, with the array type held under the corrected
     * key.
     */
    public DataDescriptor descriptor() {
        return new DataDescriptor(name,factors,processingType,auxilliaryInfo,processingParameters, null);
    }
    
    public void saveDescriptor() throws IOException{
        DataDescriptorLoader.saveDataDescriptor(descriptorFile(), descriptor(), "Array");
    }
    
    public String name() {
        return name;
    }
    
    public ExpArrayType getArrayType() {
        return arrayType;
    }
    
    public Map<String,String> factors() {
        return factors;
    }
    
    public String getProcessingParamVal(String param) {
        return processingParameters.get(param);
    }
    
    public Map<String,String> getProcessingParams() {
        return processingParameters;
    }
    
    public String getProcessingType() {
        return processingType;
    }
    
    /**
     * Returns null on success, or the first failure message from the permission check, the
     * cleanup, or the final directory delete.
     */
    public String delete() {
        String cause = baseDir.canDelete();
        if(cause!=null) return cause;
        
        cause = baseDir.cleanup();
        if(cause!=null) return cause;
        
        if(baseDir.delete()) return null;
        return baseDir.nodelMsg();
    }
    
    /**
     * Deletes only the processed outputs, so isProcessed becomes false; descriptor and settings
     * files are kept.
     */
    public void reset() {
        dpResultsFile().delete();
        meansFile().delete();
    }
    
    public boolean isProcessed() {
        return dpResultsFile().exists();
    }

    public void saveProcessingInfo(ExpProcessingType pt) {
        // ############ saves processing type
        File sf = new File(baseDir.getPath(), SETTINGS_FILE);
        try {
            // Any IOException is rethrown unchecked as a CompletionException.
            ProcessingTypeStorage.save(pt.save(null), new BufferedOutputStream(new FileOutputStream(sf)));
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }

        // ############ Save Analysis Settings ########
        File asFile = new File(baseDir.getPath(), ARRAY_ANALYSIS_SETTING_FILE);
        // Analysis settings come from the current project, not from the project this array was
        // built with.
        ArrayAnalysisSettings aas = NexprProject.currentProject().settings().arrayAnalysis();
        HierarchicalSettings.saveFile(asFile, aas.getSettings());
    }
    
    public void deleteProcessingInfo() {
        new File(baseDir.getPath(), SETTINGS_FILE).delete();
        new File(baseDir.getPath(), ARRAY_ANALYSIS_SETTING_FILE).delete();
    }
    
    /**
     * Each channel is centred on its own mean before writing. For example, values [1,2,3] have
     * mean 2 and are stored as [-1,0,1], with 2 written to the means file.
     */
    public void save(String[] probes, float[] expValues, float[] cntValues) {
        // No control values means a single-channel array.
        if(cntValues==null) {
            save(probes,expValues);
        } else {
        
            //first -- calculate means
            float expMean = Array.finiteMean(expValues);
            float cntMean = Array.finiteMean(cntValues);
            
            save(dpResultsFile(), PROBE_HEADER, probes, Array.subtract(expValues,expMean), Array.subtract(cntValues,cntMean));
            // The means file has a single row keyed "Mean", with one value per channel.
            save(meansFile(),MEAN_HEADER,new String[]{"Mean"},new float[]{expMean},new float[]{cntMean});
        }
    }
    
    public void save(String[] probes, float[] expValues) {
        //first -- calculate means
        float expMean = Array.finiteMean(expValues);
        
        save(dpResultsFile(), PROBE_HEADER, probes, Array.subtract(expValues,expMean), null);
        save(meansFile(),MEAN_HEADER,new String[]{"Mean"},new float[]{expMean},null);
    } 
    
    /**
     * names, expValues and cntValues must be index-aligned. Rows are written in the sorted order
     * of names given by Algorithms.sort, while each row keeps its own values. A null cntValues
     * gives a two-column file.
     */
    private void save(File f, String header, String[] names, float[] expValues, float[] cntValues) {
        
        int[] indexes = Algorithms.sort(names);
        
        TabbedHeaderOutputStream outStream = new TabbedHeaderOutputStream(f);
        if(cntValues==null) {
            outStream.writeHeader(new String[]{header,CH1_HEADER});
            for(int i: indexes) {
                outStream.writeLine(new String[]{names[i], Float.toString(expValues[i])});
            }
        } else {
            outStream.writeHeader(new String[]{header, CH1_HEADER, CH2_HEADER});
            for(int i: indexes) {
                outStream.writeLine(new String[]{names[i], Float.toString(expValues[i]), Float.toString(cntValues[i])});
            }
        }
        
        outStream.close();
    }
    
    /**
     * Reads the first row of the means file and returns one value, or two when a Channel 2 column
     * exists.
     */
    public double[] means() {
        TabbedKeyValueStream stream = new TabbedKeyValueStream(meansFile());
        try {
            Map<String,String> vs = stream.iterator().next();
            if(vs.containsKey(CH2_HEADER)) {
                return new double[]{StringUtil.toDouble(vs.get(CH1_HEADER)), StringUtil.toDouble(vs.get(CH2_HEADER))};
            } else {
                return new double[]{StringUtil.toDouble(vs.get(CH1_HEADER))};
            }
        } finally {
            stream.close();
        }
    }

    
    public Sample getCh1Sample() {
        String sampleName = ch1SampleName();
        if (sampleName != null) {
            return project.getSampleDataModel().getSample(sampleName);
        } else {
            return null;
        }
    }
 
    public Sample getCh2Sample() {
        String sampleName = ch2SampleName();
        if (sampleName != null) {
            return project.getSampleDataModel().getSample(sampleName);
        } else {
            return null;
        }
    }
    
    /**
     * Counts an empty sample name as a second channel, unlike the instance method, which also
     * requires a non-empty name.
     */
    public static boolean hasChannel2(DataDescriptor desc){
        return desc.parameters.get(CH2_SAMPLE)!=null;
    }
    
    public boolean hasChannel2(){
        String sampleName = ch2SampleName();      
        return sampleName != null && !"".equals(sampleName);
    }
    
    public Sample getSample(boolean isCh1){
        return isCh1 ? getCh1Sample() : getCh2Sample();
    }
    
    public ExpChannel channel1() {
        return new ExpChannel(this, ExpChannel.CH1_CHANNEL);
    }
    
    /**
     * Returns null for single-channel arrays, so callers such as channels() must check.
     */
    public ExpChannel channel2() {
        if(hasChannel2()) {
            return new ExpChannel(this, ExpChannel.CH2_CHANNEL);
        } else {
            return null;
        }
    }
    
    /**
     * Always lists channel 1 first, then channel 2 if there is one.
     */
    public List<ExpChannel> channels() {
        List<ExpChannel> result = new ArrayList<ExpChannel>(2);
        result.add(channel1());
        ExpChannel cc = channel2();
        if(cc!=null) result.add(cc);
        return result;
    }
    
    public File dpResultsFile() {
        return new File(baseDir.getPath(), DP_RESULTS_FILE);
    }
    
    public File meansFile() {
        return new File(baseDir.getPath(), DP_MEANS_FILE);
    }
    
    /**
     * Compares with both sample names, ignoring case; a null name never matches.
     */
    public boolean usesSample(String sampleName) {
        if(sampleName==null) return false;
        String cSampleName = ch2SampleName();
        String eSampleName = ch1SampleName();
        
        return (sampleName.equalsIgnoreCase(cSampleName) || sampleName.equalsIgnoreCase(eSampleName));
    }
    
    public String ch2SampleName() {
        return processingParameters.get(CH2_SAMPLE);
    }
    
    public String ch1SampleName() {
        return processingParameters.get(CH1_SAMPLE);
    }
    
    /**
     * A null flag gives the bare array name. true gives "name.ch1" only when the array has a
     * second channel, and otherwise the bare name. false always gives "name.ch2". For example,
     * array "A" with two channels and flag true gives "A.ch1".
     */
    public static String channelName(Pair<ExpArray,Boolean> channel) {
        if(channel.second == null) {
            return channel.first.name;
        } else if (channel.second) {
            if (channel.first.hasChannel2()) {
                return channel.first.name + ".ch1";
            }
            else
            {
                return channel.first.name;
            }
        } else {
            return channel.first.name + ".ch2";
        }
    }
    
    public static List<String> channelNames(List<Pair<ExpArray,Boolean>> channels) {
        List<String> result = new ArrayList<String>(channels.size());
        for(Pair<ExpArray,Boolean> ch : channels) {
            result.add(channelName(ch));
        }
        return result;
    }

    /**
     * Delegates to the array type, which loads and caches the list.
     */
    public String[] getControls()
    {
        return arrayType.getControls();
    }
    
}
