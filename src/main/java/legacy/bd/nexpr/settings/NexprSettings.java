/*
 * Application-wide settings kept as a lazily created single instance and stored in settings.txt
 * under the user's application directory. The first currentSettings call creates the object and
 * loads the file into the comparison, clustering, image saving and miRNA analysis sub-settings.
 * save writes their maps back under the same four keys.
 */
package legacy.bd.nexpr.settings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.framework.AppInfo;
import legacy.bd.io.HierarchicalSettable;
import legacy.bd.io.HierarchicalSettings;
import legacy.bd.nexcommon.ui.CommonOptions;
import legacy.bd.nexcommon.ui.options.ImageSavingOptions;

public class NexprSettings implements HierarchicalSettable, CommonOptions{
    private static final String COMPARISONS = "comparisons";
    private static final String CLUSTERING = "clustering";
    private static final String IMAGE_SAVING = "image saving";
    private static final String MIRNA_ANALYSIS = "miRNA analysis";
    
    /**
     * Null until the first currentSettings call, which creates and loads it.
     */
    private static NexprSettings currentSettings;
    
    private ComparisonSettings comparisons = new ComparisonSettings();
    private ClusteringSettings clustering = new ClusteringSettings();
    private ImageSavingOptions imageSavingOptions = new ImageSavingOptions();
    private MIRnaAnalysisSettings miRNAAnalysisOptions = new MIRnaAnalysisSettings();
    
    /**
     * Private so that instances come only from currentSettings.
     */
    private NexprSettings(){}
    
    public static NexprSettings currentSettings(){
        if(currentSettings == null){
            currentSettings = new NexprSettings();
            currentSettings.load();
        }
        return currentSettings;
    }
    
    
    public Map getSettings(){
        HashMap result = new HashMap();
        result.put(COMPARISONS, comparisons.getSettings());
        result.put(CLUSTERING, clustering.getSettings());
        result.put(IMAGE_SAVING, imageSavingOptions.getSettings());
        result.put(MIRNA_ANALYSIS, miRNAAnalysisOptions.getSettings());
        return result;
    }
    
    /**
     * A null map is ignored. Otherwise every sub-object receives its section even when that key is
     * absent, so its setSettings gets null for a missing section.
     */
    public void setSettings(Map settings){
        if(settings != null){
            comparisons.setSettings((Map)settings.get(COMPARISONS));
            clustering.setSettings((Map)settings.get(CLUSTERING));
            imageSavingOptions.setSettings((Map)settings.get(IMAGE_SAVING));
            miRNAAnalysisOptions.setSettings((Map)settings.get(MIRNA_ANALYSIS));
        }
    }
    
    public ComparisonSettings comparisons(){
        return comparisons;
    }
    
    public ClusteringSettings clustering(){
        return clustering;
    }
    
    public ImageSavingOptions imageSavingOptions(){
        return imageSavingOptions;
    }
    
    public MIRnaAnalysisSettings miRNAAnalysisOptions(){
        return miRNAAnalysisOptions;
    }
    
    public void save(){
        HierarchicalSettings.saveFile(settingsFile(), getSettings());
    }
    
    public void load(){
        setSettings(HierarchicalSettings.loadFile(settingsFile()));
    }
    
    /**
     * Built from AppInfo.appUserDir on each call, so load and save resolve the same path.
     */
    private File settingsFile(){
        return new File(AppInfo.appUserDir(), "settings.txt");
    }
}
