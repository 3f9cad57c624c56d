/*
 * Holds the owner, full and visible-only group lists, replaced project id, total size and
 * submission date recorded for a project. It round-trips through a map of strings: lists are
 * comma-joined and the size is decimal text. The date string is the only field that can change
 * after construction.
 */
package legacy.bd.net.cn;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import legacy.bd.util.StringUtil;

/**
 * Class that hold some data about a project. These data do not come from the RealProject, but are
 * rather associated with the project on submission.
 */
public class DBProjectInfo {

	public static final String OWNER= "project-owner";
	private static final String GROUPS= "groups";
	private static final String VISIBLE_ONLY= "visible-only-groups";
	private static final String REPLACING_PROJECT= "replacing";
	private static final String DATE= "date";
	private static final String GMT= "GMT";
	//This property indicates the total size of project when uploaded.
	private static final String TOTAL_SIZE = "total-size";
	
	public final String owner;
	public final List<String> groups;
	public final List<String> visibleOnlyGroups;
	private String gmTimeString;
	public final String replacingProjectId;
	public final long totalSize;

	public DBProjectInfo(String projectOwner, List<String> projectGroups) {
		// No replaced project, and a total size of 0.
		this(projectOwner, projectGroups, null, 0);
	}

	public DBProjectInfo(String projectOwner,
			List<String> projectGroups, String replacingProjId, long totalSize) {
		this(projectOwner, projectGroups, new ArrayList<String>(), replacingProjId, totalSize);
	}
	
	public DBProjectInfo(String projectOwner,
			List<String> projectGroups, List<String> visibleOnlyGroups,
			String replacingProjId, long totalSize) {
		this.owner = projectOwner;
		this.groups = projectGroups;
		this.replacingProjectId = replacingProjId;
		// The date stays an empty string until setSubmissionUniversalDate is called.
		gmTimeString = "";
		this.totalSize = totalSize;
		this.visibleOnlyGroups = visibleOnlyGroups;
	}

	public DBProjectInfo(Map<String, Object> entries) {
		owner= (String)entries.get(OWNER);
		String groupsString= (String)entries.get(GROUPS);
		if (groupsString != null) {
			// Arrays.asList gives a fixed-size list, and an empty string gives a list holding one
			// empty string.
			groups= Arrays.asList(groupsString.split(","));
		}
		else {
			groups= Collections.emptyList();
		}
		gmTimeString= (String)entries.get(DATE);
		replacingProjectId= (String)entries.get(REPLACING_PROJECT);
		String sizeStr= (String)entries.get(TOTAL_SIZE);
		if (sizeStr != null) {
			// Text that is not a number throws NumberFormatException.
			totalSize= Long.parseLong(sizeStr);
		}
		else {
			totalSize= 0L;
		}
		String visibleOnly= (String)entries.get(VISIBLE_ONLY);
		if (visibleOnly != null) {
			visibleOnlyGroups= Arrays.asList(visibleOnly.split(","));
		}
		else {
			visibleOnlyGroups= Collections.emptyList();
		}
		
	}

	public boolean isPublic() {
		// Exact, case-sensitive match on "Public".
		return groups.contains("Public");
	}

	public void setSubmissionUniversalDate(String date) {
		gmTimeString= date;
	}

	public String getSubmissionUniversalDate() {
		return gmTimeString;
	}
	
	public Date getSubmissionDate() {
		DateFormat format= DateFormat.getInstance();
		format.setTimeZone(TimeZone.getTimeZone(GMT));
		try {
			// A null date gives the epoch. Unparsable text, including the empty string the value
			// constructors set, gives Long.MAX_VALUE, a date later than any real one.
			return (gmTimeString != null)? format.parse(gmTimeString): new Date(0L);
		}
		catch(ParseException pe) {
			return new Date(Long.MAX_VALUE);
		}
	}
	
	public Map<String, Object> toMap() {
		Map<String, Object> result= new HashMap<String, Object>();
		result.put(OWNER, owner);
		result.put(GROUPS, StringUtil.separate(groups, ","));
		// Left out when empty; reading the map back then gives an empty list.
		if (!visibleOnlyGroups.isEmpty()) {
			result.put(VISIBLE_ONLY, StringUtil.separate(visibleOnlyGroups, ","));
		}
		if (replacingProjectId != null) {
			result.put(REPLACING_PROJECT, replacingProjectId);
		}
		// Written even when null or empty.
		result.put(DATE, gmTimeString);
		// Stored as text, which the map constructor reads back with Long.parseLong.
		result.put(TOTAL_SIZE, Long.toString(totalSize));
		return result;
	}
}
