/*
 * Keeps a registry of processing types, keyed by exact name, with case-insensitive alias names
 * used for lookup, and loads saved settings from a per-user settings.xml. Subclasses register
 * types through addProcType and aliases through addReplacementName. get and getIfThere resolve a
 * requested name through the aliases and exact names before looking it up. loadProcessingSettings
 * reads the file, records the last selected type, and restores each stored ProcessingType element
 * whose name is registered. loadUserProcessingSettings puts a heading over the joined reports.
 */
package legacy.bd.nexcommon.settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import legacy.bd.framework.AppInfo;
import legacy.bd.util.CompletionException;
import legacy.bd.util.HtmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class AbstractProcessingTypes<T extends ProcessingType> implements ProcessingTypes<T> { 

    private static final String PROCT = "ProcessingType";
    
    /**
     * Naturally ordered keys, so lookups here are case-sensitive and getProcessingTypeNames
     * returns sorted names.
     */
    private Map<String, T> processingTypes = new TreeMap<String, T>();
    
    /**
     * Case-insensitive map from older or variant names to current ones.
     */
    private Map<String, String> replacementNames = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    private String lastType;
    
    protected AbstractProcessingTypes() {
    }
    
    protected void addReplacementName(String oldName, String newName) {
        replacementNames.put(oldName, newName);
    }
    
    protected void clearTypes() {
        processingTypes.clear();
    }
    
    protected void addProcType(T pt) {
        // A type whose name is already registered replaces the earlier entry.
        processingTypes.put(pt.getName(), pt);
    }

    public void validateAllTypeSettings() {
        for(ProcessingType pt: processingTypes.values()) {
            pt.validateState();
        }
    }

    /**
     * A file that cannot be opened returns an empty report and restores nothing. Last_Selected is
     * read only when exactly one such element exists. Stored types whose names are not registered
     * are skipped, and the reports are joined with <BR>.
     */
    public String loadProcessingSettings(File f) throws FileNotFoundException, SAXException {
        Document doc = null;
        try {
            BufferedInputStream is = 
                new BufferedInputStream(new FileInputStream(f));
            doc = ProcessingTypeStorage.getDocument(is);
        }
        catch(FileNotFoundException fnf) {
            return "";
        }
        String messages = "";
        Element docRoot = doc.getDocumentElement();
        NodeList last = docRoot.getElementsByTagName("Last_Selected");
        if(last.getLength() == 1) {
            Element le = (Element)last.item(0);
            lastType = le.getAttribute("type");
        }
        NodeList types = docRoot.getElementsByTagName(PROCT);
        for(int i = 0; i < types.getLength(); i++) {
            Element pte = (Element)types.item(i);
            String tn = pte.getAttribute("name");
            T pt = processingTypes.get(tn);
            if(pt != null) {
                String msg = pt.restore(pte);
                if(msg != null && msg.length() > 0) {
                    if(messages.length() > 0) {
                        messages += "<BR>";
                    }
                    messages += msg;
                }
            }
        }
        return messages;
    }
    
    /**
     * Returns an empty string when no type reported changes; otherwise it returns an H3 heading
     * followed by the reports. A parse failure is rethrown as CompletionException naming the
     * settings file path.
     */
    public String loadUserProcessingSettings(){
        try {
            String msg = "";
            String messages = loadProcessingSettings(settingsFile());
            if(messages.length() > 0) {
                    msg = "Parameter sets of some operations have been changed<BR>";
                    msg += "in current version of software product";
                    msg = HtmlUtil.tag("H3", msg);
                    msg += messages;
            }
            return msg;
        }
        catch(FileNotFoundException fnf) {
            throw new CompletionException(fnf);
        }
        catch(SAXException se) {
            se.printStackTrace();
            throw new CompletionException(se, "Parsing of file " + settingsFile().getPath() + 
                    " failed.\n" + "Delete the file to restore default settings or contact\n" +
                    "support@helpdesk.example for assistance");
        }
    }

    public String[] getProcessingTypeNames() {
        return processingTypes.keySet().toArray(new String[0]);
    }
    
    /**
     * @param type - Processing type name, which can be different than exact name, in capitals, etc
     */
    public T get(String type) throws CompletionException {
        // Unlike getIfThere, a name that resolves to no registered type throws instead of
        // returning null.
        T result = processingTypes.get(getCorrectedType(type));
        if(result == null) {
            throw new CompletionException("Processing type '" + type + 
                "' is not defined for the current Nexus installation.");
        }
        return result;
    }

    public void set(T pt) {
        addProcType(pt);
    }
    
    /**
     * @param type - Processing type name, which can be different than exact name, in capitals, etc
     */
    public T getIfThere(String type) {
        return processingTypes.get(getCorrectedType(type));
    }
           
    public String getLastSelectedType() {
        return lastType;
    }
    
    /**
     * Built on each call from the application user directory, so it follows any change in that
     * directory.
     */
    public File settingsFile() {
        return new File(AppInfo.appUserDir(), "settings.xml");
    }
    
    public String getCorrectedType(String type) {
        return getCorrectedType(getCorrectedTypeMapping(), type);
    }
    
    /**
     * Rebuilt on every call. Exact names are added after aliases, so an alias that matches a
     * registered name ignoring case is overridden. For example, with alias old->New and type Blur,
     * "BLUR" gives "Blur" and "OLD" gives "New".
     */
    public Map<String, String> getCorrectedTypeMapping() {
        Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        result.putAll(replacementNames);
        for(String type: processingTypes.keySet()) {
            result.put(type, type);
        }
        return result;
    }
    
    /**
     * A name with no mapping is returned unchanged, and the later exact lookup then decides
     * whether it exists.
     */
    public static String getCorrectedType(Map<String, String> mapping, String type) {
        String result = mapping.get(type);
        if(result != null) {
            return result;
        }
        return type;
    }
       
    /**
     * Returns a sorted copy, so callers cannot change the registry through it.
     */
    public Set<String> validPtNames() {
        return new TreeSet<String>(processingTypes.keySet());
    }

    public void clearAllParamValues() {
        for(ProcessingType pt: processingTypes.values()) {
            pt.clearParamValues();
        }
    }
}
