/*
 * Stores user choices for organism, build, probe type, processing type and the last browsed
 * location as string properties in the UI settings file named by UIConstants, through
 * BdPropertyManager. Each getter and setter pair uses the same key constant, so a setter's value
 * is what the matching getter reads back. Every method is static, and the class itself holds no
 * state.
 */
package legacy.bd.nexus.solo;

import legacy.bd.framework.UISettings;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.util.BdPropertyManager;

public class SoloUISettings extends UISettings {
    /**
     * These strings are the property keys in the settings file; renaming one leaves values saved
     * under the old key unread by these getters.
     */
    static final String ORGANISM = "Organism";
    static final String BUILD = "Build";
    static final String PROBE_TYPE = "Probe Type";
    static final String PROCESSING_TYPE = "Processing Type";
    /**
     * The dotted style differs from the other keys, but it is only a property name, shared by
     * setLastBrowseLocation and getLastBrowseLocation.
     */
    static final String LAST_BROWSE_LOC = "last.browse.dir";

    public static String getOrganism() {
        return BdPropertyManager .get(UIConstants.UI_SETTINGS_FILE, ORGANISM);
    }

    public static void setOrganism(String org) {
        BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, ORGANISM, org);
    }

    public static String getBuild() {
        return BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE, BUILD);
    }

    public static void setBuild(String build) {
        BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, BUILD, build);
    }

    public static String getProbeType() {
        return BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE, PROBE_TYPE);
    }

    public static void setProbeType(String probeType) {
        BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, PROBE_TYPE, probeType);
    }

    public static String getProcessingType() {
        return BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE, PROCESSING_TYPE);
    }

    public static void setProcessingType(String processingType) {
        BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, PROCESSING_TYPE, processingType);
    }

    public static void setLastBrowseLocation(String location) {
        BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, LAST_BROWSE_LOC, location);
    }

    public static String getLastBrowseLocation() {
        return BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE, LAST_BROWSE_LOC);
    }

}
