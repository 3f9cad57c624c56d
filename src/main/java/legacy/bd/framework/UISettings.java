/*
 * Reads and writes user interface preferences as string properties in the UI settings file through
 * BdPropertyManager: the annotation update schedule, the time of the last update, an upgrade block
 * flag, an annotation check at start flag and a recent projects list. autoUpdateNeeded combines
 * the stored schedule and last update time to decide whether an update is due. The recent projects
 * methods share one "|"-separated property, which is read back into a mutable list, edited and
 * written again.
 */
package legacy.bd.framework;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.StringUtil;

/**
 * Class that handles read/write of UI settings attributes
 * 
 *
 */
public class UISettings {

    /**
     * Schedule codes stored as integers under UpdateType.
     */
    public static final int ALWAYS = 0;
    public static final int NEVER = 1;
    public static final int DAILY = 2;
    public static final int WEEKLY = 3;
    public static final int MONTHLY = 4;

    /**
     * Property keys inside the UI settings file.
     */
    private static final String UPDATE_TYPE = "UpdateType";
    private static final String LAST_UPDATE = "LastUpdate";
    private static final String NOT_UPGRADE = "notUpgrade";
    private static final String UPDATE_ANNOTATIONS = "CheckAnnotationsAtStartup";
    
    public static GregorianCalendar getLastUpdate() {

        String lastUpdate = BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE, LAST_UPDATE);
        GregorianCalendar cal = new GregorianCalendar();
        // A missing or blank value stores the current time and returns a calendar still set to
        // now, so the first call seeds the setting.
        if(lastUpdate == null || "".equals(lastUpdate.trim()))
            setLastUpdate(new Date());
        else {
            try {
                // Parsing uses the same default DateFormat instance that setLastUpdate writes
                // with, so reading back depends on both running in the same locale.
                cal.setTime(DateFormat.getInstance().parse(lastUpdate));
            } catch (ParseException ex) {
                ex.printStackTrace();
                // On unparsable text cal still holds the current time, so now is written back over
                // the bad value and returned.
                setLastUpdate(cal.getTime());
            }
        }
        return cal;
    }

    public static int getUpdateType() {

        String updateTypeStr = BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE, UPDATE_TYPE);
        // Falls back to WEEKLY when the property is missing or blank; Integer.parseInt throws
        // NumberFormatException for stored text that is not a number.
        int updateType = WEEKLY;
        if(updateTypeStr != null && !"".equals(updateTypeStr.trim()))
            updateType = Integer.parseInt(updateTypeStr);
        return updateType;
    }

    public static void setLastUpdate(Date date) {

        BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, LAST_UPDATE, DateFormat.getInstance().format(date));
    }

    public static void setUpdateType(int updateType) {

        BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, UPDATE_TYPE, Integer.toString(updateType));
    }

    /**
     * Returns false when the key is absent; otherwise Boolean.parseBoolean, which is true only for
     * "true" in any case.
     */
    public static boolean checkAnnotAtStart() {

        String update = BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE, UPDATE_ANNOTATIONS);
        if (update == null) {
            return false;
        }
        return Boolean.parseBoolean(update);
    }
    
    /**
     * The stored flag is negated, so after blockUpgrades writes "true" this returns false.
     */
    public static boolean upgradeAllowed() {

        return !BdPropertyManager.getBoolean(UIConstants.UI_SETTINGS_FILE, NOT_UPGRADE);
    }
    
    public static void blockUpgrades() {
        
        BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, NOT_UPGRADE, Boolean.toString(true));
    }

    /**
     * Returns true for ALWAYS and false for NEVER without looking at the date; for DAILY, WEEKLY
     * and MONTHLY it adds one day, week or month to the last update and returns true once that
     * moment is not after now. Example: a weekly setting with the last update six days ago gives
     * false, seven days ago gives true.
     */
    public static boolean autoUpdateNeeded() {
        
        int updateSetting = UISettings.getUpdateType();
        // getLastUpdate runs before the ALWAYS and NEVER checks, so a missing or unparsable stored
        // date is written as now even for those settings.
        GregorianCalendar lastUpdate = UISettings.getLastUpdate();
        if (updateSetting == UISettings.ALWAYS) {
            return true;
        }
        if (updateSetting == UISettings.NEVER) {
            return false;
        }
        if (lastUpdate == null) {
            return true;
        }
        
        // The clone leaves the calendar returned by getLastUpdate unchanged while the interval is
        // added.
        GregorianCalendar nextUpdate = (GregorianCalendar)lastUpdate.clone();
        String s = "NONE";
        if (updateSetting == UISettings.DAILY) {
            nextUpdate.add(GregorianCalendar.DAY_OF_MONTH, 1);
            s = "DAILY";
        }
        if (updateSetting == UISettings.WEEKLY) {
            // Adding one to WEEK_OF_MONTH moves the date forward seven days.
            nextUpdate.add(GregorianCalendar.WEEK_OF_MONTH, 1);
            s = "WEEKLY";
        }
        if (updateSetting == UISettings.MONTHLY) {
            nextUpdate.add(GregorianCalendar.MONTH, 1);
            s = "MONTHLY";
        }

        GregorianCalendar today = new GregorianCalendar();

        return !nextUpdate.after(today);
    }
    
    public static void setRecentProjects(List<String> projNames) {
        
        // Only the first five names are saved, joined with "|"; a shorter list is saved whole.
        BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, "recent.projects", StringUtil.separate(projNames.subList(0, Math.min(projNames.size(), 5)), "|"));
    }
    
    public static List<String> getRecentProjects() {
        
        String projList = BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE, "recent.projects");
        if(projList == null)
            return new ArrayList<String>();
        else
            return new ArrayList<String>(Arrays.asList(StringUtil.split(projList, '|')));
    }
    
    /**
     * Moves projectPath to the front and removes its earlier copy, so entries stay unique.
     * Example: [a, b, c] with b gives [b, a, c]; a sixth entry drops off when saved.
     */
    public static void addRecentProject(String projectPath) {
        
        List<String> recentProjs = UISettings.getRecentProjects();
        int index = recentProjs.indexOf(projectPath);
        if(index != -1)
            recentProjs.remove(index);
        recentProjs.add(0, projectPath);
        UISettings.setRecentProjects(recentProjs);
    }
    
    /**
     * Removes the first matching entry and writes the list through StringUtil.concatenate rather
     * than setRecentProjects, so this path applies no five-entry limit.
     */
    public static void removeResentProject(String projectPath){
        List<String> recentProjects =  UISettings.getRecentProjects();
        recentProjects.remove(projectPath);
        String updated = StringUtil.concatenate(recentProjects, "|");
        BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE,"recent.projects", updated);
    }

}
