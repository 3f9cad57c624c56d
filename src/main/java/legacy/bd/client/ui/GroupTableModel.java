/*
 * Table model that keeps group rows as five parallel lists, one per attribute, indexed by row.
 * populate and populateGroups replace all five lists and then fill them through addEntry, which
 * appends one value to each list so that all five stay the same length. The visible columns are
 * chosen once in the constructor. When the access-key column is hidden, keys are still stored but
 * column 4 is never requested.
 */
package legacy.bd.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import legacy.bd.net.Group;

public class GroupTableModel extends AbstractTableModel{
	
	public static final String ACCESS_KEY = "Access Key";
	public static final String GROUP_NAME = "Group Name";
	public static final String DESCRIPTION = "Description";
	
	private static final String GROUP_LEADER = "Group Leader";
	private static final String ACCESS_LEVEL = "Access Level";
	private String[] columns;
	private List<String> groupNames;
	private List<String> descriptions;
	private List<String> groupLeaders;
	private List<Integer> accessLevels;
	private List<String> keys;
	
	public GroupTableModel(){
		this(false);
	}
	
	public GroupTableModel(boolean hideAccessKeyColumn){
		hideAccessKeyColumn(hideAccessKeyColumn);
		groupNames = new ArrayList<String>();
		descriptions = new ArrayList<String>();
		groupLeaders = new ArrayList<String>();
		accessLevels = new ArrayList<Integer>();
		keys = new ArrayList<String>();
	}
	
	/**
	 * getValueAt maps columns by position: 0 name, 1 description, 2 leader, 3 access level, 4 key.
	 * Hiding the key drops only the last column, so the other indices stay valid.
	 */
	private void hideAccessKeyColumn(boolean value){
		if(value)
			columns = new String[]{GROUP_NAME, DESCRIPTION, GROUP_LEADER, ACCESS_LEVEL};
		else columns = new String[]{GROUP_NAME, DESCRIPTION, GROUP_LEADER, ACCESS_LEVEL, ACCESS_KEY};
		fireTableStructureChanged();
	}
	
	/**
	 * The new lists are sized to the input and replace the old ones, so rows from an earlier call
	 * are dropped rather than appended to. An empty list gives an empty table.
	 */
	public void populate(List<Group> groups){
		int size = groups.size();
		groupNames = new ArrayList<String>(size);
		descriptions = new ArrayList<String>(size);
		groupLeaders = new ArrayList<String>(size);
		accessLevels = new ArrayList<Integer>(size);
		keys = new ArrayList<String>(size);
		for(Group gr : groups)
			addEntry(gr.name, gr.description, gr.owner, gr.type, gr.privateKey);
		fireTableDataChanged();
	}
		
	public int getRowCount() {
		return groupNames != null ? groupNames.size() : 0;
	}

	public int getColumnCount() {
		return columns.length;
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		return columns[columnIndex];
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if(rowIndex >= 0 && rowIndex < groupNames.size() && 
				columnIndex >= 0 && columnIndex < columns.length){
			// The bounds check makes an out-of-range row or column fall through to the final null
			// instead of throwing.
			if(columnIndex == 0)
				return groupNames.get(rowIndex);
			else if(columnIndex == 1)
				return descriptions.get(rowIndex);
			else if(columnIndex == 2)
				return groupLeaders.get(rowIndex);
			else if(columnIndex == 3)
				return Group.accessLevels[accessLevels.get(rowIndex)];
			else if(columnIndex == 4)
				return keys.get(rowIndex);
		}
		return null;
	}

	/**
	 * Each map key is a group name whose inner map supplies "desc", "owner", "type" and "pk". The
	 * casts require type to be an Integer and the rest Strings, or a ClassCastException is thrown.
	 * Row order follows the map's key-set iteration order.
	 */
	public void populateGroups(
			Map<String, Map<String, Object>> dataMap) {
		int size = dataMap.keySet().size();
		groupNames = new ArrayList<String>(size);
		descriptions = new ArrayList<String>(size);
		groupLeaders = new ArrayList<String>(size);
		accessLevels = new ArrayList<Integer>(size);
		keys = new ArrayList<String>(size);
		for(String gname : dataMap.keySet()){
			addEntry(gname, (String)dataMap.get(gname).get("desc"), 
					(String)dataMap.get(gname).get("owner"), 
					(Integer)dataMap.get(gname).get("type"), 
					(String)dataMap.get(gname).get("pk"));
		}
	}
	
	/**
	 * Appends without firing any change event, so code adding rows to a table already on screen
	 * must fire one itself, as JoinGroupDialog does. Duplicate names are not checked.
	 */
	public void addEntry(String groupName, String description, String groupLeader, Integer accessLevel, String key){
		groupNames.add(groupName);
		descriptions.add(description);
		groupLeaders.add(groupLeader);
		accessLevels.add(accessLevel);
		keys.add(key);
	}
}
