/*
 * Stores the miRNA analysis settings: the selected target database names and a target database
 * count starting at 1. getSettings and setSettings move both values through a map under two
 * private keys. The list is not copied on the way out or when it comes back in from a settings
 * map; only setSelected copies it.
 */
package legacy.bd.nexpr.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.io.HierarchicalSettable;

public class MIRnaAnalysisSettings implements HierarchicalSettable {

  private static final String SELECTION_LIST = "SelectionList";
  private static final String TARGET_DB_COUNT = "TargetDBCount";

  private List<String> selectedDBList = new ArrayList<String>();
  private int dbCount = 1;

  @Override
  public Map getSettings() {
    Map<String, Object> result = new HashMap<String, Object>();
    // Puts the live list into the map, so later changes to the list show through the map.
    result.put(SELECTION_LIST, selectedDBList);
    result.put(TARGET_DB_COUNT, dbCount);
    return result;
  }

  @Override
  public void setSettings(Map settings) {
    if (settings != null) {
      // A missing or null key leaves the current value unchanged. The unchecked casts throw
      // ClassCastException when a key holds another type, for example a count stored as a Long.
      if (settings.get(SELECTION_LIST) != null) {
        this.selectedDBList = (List<String>) settings.get(SELECTION_LIST);
      }
      if (settings.get(TARGET_DB_COUNT) != null) {
        this.dbCount = (Integer) settings.get(TARGET_DB_COUNT);
      }
    }
  }

  public void setSelected(List<String> values) {
    // Copies the values, so later changes to the caller's list do not affect these settings. A
    // null argument makes the ArrayList constructor throw NullPointerException.
    selectedDBList = new ArrayList<String>(values);
  }

  public List<String> getSelected() {
    // Returns the internal list itself, so a caller's edits change these settings directly.
    return selectedDBList;
  }

  public void setTargetDBCount(int value) {
    dbCount = value;
  }

  public int getTargetDBCount() {
    return dbCount;
  }
}
