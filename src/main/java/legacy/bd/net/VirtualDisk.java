/*
 * Tracks a disk quota, the space already used against it, and per-project reservations that count
 * as taken until they are turned into used space or expire. claimDiskSpace reserves space when
 * enough is free. maintainClaimedSpace marks a reservation as still alive, and adjustClaimedSpace
 * drops any reservation left unmarked since its previous call. removeUploadedProject moves a
 * reservation's size into usedSpace. The claim methods and the quota and usedSpace accessors
 * synchronize on the instance; name and notes do not. toMap and fromMap carry only name, quota,
 * used space and notes.
 */
package legacy.bd.net;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import legacy.bd.util.StringUtil;
import legacy.bd.util.UserInputException;

public class VirtualDisk {
    public static final String NAME = "Name";
    public static final String QUOTA = "Quota";
    public static final String NOTES = "Notes";
    public static final String USED_SPACE = "Used Space";

    private String name;
    private long quota;
    private String notes;
    private long usedSpace;
    /**
     * Project id to reserved space. toMap leaves it out, so a disk rebuilt by fromMap starts with
     * no claims.
     */
    private Map<String, ClaimedDiskSpace> claimedDiskSpaceMap;

    public VirtualDisk(String diskName, long diskQuota, String diskNotes,
                       long diskUsedSpace) {
        name = diskName;
        quota = diskQuota;
        notes = diskNotes;
        usedSpace = diskUsedSpace;
        claimedDiskSpaceMap = new HashMap<String, ClaimedDiskSpace>();
    }

    public String getName() {
        return name;
    }

    public synchronized long getQuota() {
        return quota;
    }

    public synchronized void setQuota(long value) {
        quota = value;
    }

    public void setNotes(String value) {
        notes = value;
    }

    public String getNotes() {
        return notes;
    }

    public synchronized long getUsedSpace() {
        return usedSpace;
    }

    /**
     * Sets the used space for this virtual disk. It doesn't take into account
     * the claimedDiskSpaceMap.
     */
    public synchronized void setUsedSpace(long value) {
        usedSpace = value;
    }

    /**
     * The duplicate check comes first, so a project holds at most one claim. Example: quota 100,
     * used 60, claims 30 gives free 10, so a claim of 10 succeeds and a claim of 11 throws.
     */
    public synchronized void claimDiskSpace(String projectId, long size)
            throws UserInputException {
        long freeSpace = getFreeSpace();
        if (claimedDiskSpaceMap.containsKey(projectId)) {
            throw new UserInputException("Project " + projectId +
                    " has already claimed space.");
        }
        else if (freeSpace >= size) {
            claimedDiskSpaceMap.put(projectId, new ClaimedDiskSpace(size));
        }
        else {
            throw new UserInputException("Project requires " +
                    StringUtil.getAbbreviatedLongString(size) +
                    " but available free space for your account is " +
                    StringUtil.getAbbreviatedLongString(freeSpace));
        }
    }
    
    /**
     * Returns false when the project has no claim. Otherwise it sets the flag so the next
     * adjustClaimedSpace keeps the claim.
     */
    public synchronized boolean maintainClaimedSpace(String projectId) {
        
        ClaimedDiskSpace cds = claimedDiskSpaceMap.get(projectId);
        if (cds != null) {
            cds.setFlag((byte)1);
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Two-step expiry: a claim whose flag is 0 is removed, and any other flag is reset to 0. A
     * claim therefore survives only if maintainClaimedSpace is called between two runs.
     */
    public synchronized void adjustClaimedSpace() {
        
        Iterator<Map.Entry<String, ClaimedDiskSpace>> iter =
                claimedDiskSpaceMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ClaimedDiskSpace> entry = iter.next();
            byte flag = entry.getValue().getFlag();
            if (flag == 0) {
                // Removing through the iterator lets the loop keep walking the map.
                iter.remove();
                Logger.getLogger(getClass().getName())
                      .warning("Removed the claim on disk space" +
                               " for project " + entry.getKey() +
                               " in virtual disk " + name +
                               "It is expected that the client" +
                               " hasn't accomplished project submission.");
            }
            else {
                entry.getValue().setFlag((byte)0);
            }
        }
    }
    
    /**
     * Free space does not change here, because the claim was already subtracted. With no claim,
     * usedSpace stays as it is and only a severe log entry is made.
     */
    public synchronized void removeUploadedProject(String projectId) {
        
        ClaimedDiskSpace cds = claimedDiskSpaceMap.get(projectId);
        if (cds != null) {
            usedSpace += cds.getSize();
            claimedDiskSpaceMap.remove(projectId);
        }
        else {
            Logger.getLogger(getClass().getName())
                  .severe("No claimed disk space found for the project "
                          + projectId
                          + " in virtual disk "
                          + name);
        }
    }

    public synchronized long getFreeSpace() {
        Collection<ClaimedDiskSpace> cdsCollection = 
                claimedDiskSpaceMap.values();
        long claimedSpace = 0;
        for (ClaimedDiskSpace cds : cdsCollection) {
            claimedSpace += cds.getSize();
        }
        // Example: quota 100, used 50, claims 20 and 10 gives 20. The result goes negative if
        // setQuota lowers the quota below usage plus claims.
        return (quota - (usedSpace + claimedSpace));
    }

    public synchronized void reclaimSpace(long size) {
        // A drop below zero is logged, but the negative value is kept.
        usedSpace -= size;
        if (usedSpace < 0) {
            Logger.getLogger(getClass().getName())
                  .warning("Used Space for virtual disk "
                           + name
                           + " dropped below 0.");
        }
    }

    public Map toMap() {
        Map<Object, Object> result = new HashMap<Object, Object>();
        result.put(NAME, name);
        // quota and usedSpace are boxed as Long, which is the type fromMap casts back to.
        result.put(QUOTA, quota);
        result.put(USED_SPACE, usedSpace);
        result.put(NOTES, notes);
        return result;
    }

    public static VirtualDisk fromMap(Map m) {
        if (m == null) {
            return null;
        }
        String name = (String) m.get(NAME);
        // A missing QUOTA or USED_SPACE entry fails on unboxing, and a value that is not a Long
        // fails on the cast.
        long quota = ((Long) m.get(QUOTA)).longValue();
        long usedSpace = ((Long) m.get(USED_SPACE)).longValue();
        String notes = (String) m.get(NOTES);
        return new VirtualDisk(name, quota, notes, usedSpace);
    }
}
