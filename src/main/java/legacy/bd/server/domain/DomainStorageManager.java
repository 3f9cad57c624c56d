/*
 * Maps domain-level operations onto keys inside a per-domain bucket of a ServerStorageManager:
 * sample items, raw data, uploaded and processed projects, and the user, group and virtual-disk
 * lists. Buckets are found in one of two ways: from a domain name through domainToInfo, or from
 * the prefix of a project or sample id before its first '-' through prefixToInfo. Project objects
 * sit under fixed key prefixes. moveProcessedProjects copies uploads to the originals area, moves
 * them to the projects area and stamps a GMT date in their metadata. Admin lists are read by
 * downloading them to temp files and parsing them, and written by serializing the whole collection
 * to a temp file and uploading it over the old key.
 */
package legacy.bd.server.domain;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.io.HierarchicalSettings;
import legacy.bd.io.TabbedHeaderOutputStream;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.net.DownloadableItem;
import legacy.bd.net.Group;
import legacy.bd.net.ServiceException;
import legacy.bd.net.User;
import legacy.bd.net.VirtualDisk;
import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBProjectInfo;
import legacy.bd.server.io.ServerStorageManager;
import legacy.bd.util.Maps;
import legacy.bd.util.Pair;

/**
 * Storage manager working on domain level.
 */
public class DomainStorageManager {

	/**
	 * Metadata key under which moveProcessedProjects stores the GMT time string and
	 * getProjectSubmissionDate reads it back.
	 */
	static final String DATE = "date";                                        // "date" of user's project submission
	private final ServerStorageManager underlying;
	private final String sampleBase;
	private final String rawBase;
	private final String uploadProjectBase;
	private final String originalsBase;
	private final String projectBase;
	private final String userListFile;
	private final String groupListFile;
	private final String virtualDiskListFile;
	/**
	 * Lookup from id prefix (the text before the first '-') to domain info, used by methods that
	 * receive only a project or sample id.
	 */
	private final Hashtable<String, DomainInfo> prefixToInfo;
	/**
	 * Lookup from domain name, used by every method taking a domain argument through getInfo.
	 */
	private final Hashtable<String, DomainInfo> domainToInfo;

	public DomainStorageManager(Hashtable<String, DomainInfo> domToInfo, Hashtable<String, DomainInfo> prefToInfo, ServerStorageManager underlyingManager) {
		this.underlying = underlyingManager;
		this.prefixToInfo = prefToInfo;
		this.domainToInfo = domToInfo;
		// All project-related keys share this leading directory, so project "abc-1" under
		// projectBase becomes "cn/projects/abc-1".
		final String copyNumber = "cn";
		this.sampleBase = copyNumber + "/" + "samples/";
		this.rawBase = copyNumber + "/" + "raw/";
		this.uploadProjectBase = copyNumber + "/" + "uploaded/";
		this.originalsBase = copyNumber + "/" + "originals/";
		this.projectBase = copyNumber + "/" + "projects/";
		// Admin lists sit outside the cn tree, one file of each kind per domain bucket.
		this.userListFile = "admin/users.txt";
		this.groupListFile = "admin/groups.txt";
		this.virtualDiskListFile = "admin/virtualdiscs.txt";
	}

	/**
	 * Resolves a bucket from an id alone: "abc-12" looks up prefix "abc" in prefixToInfo. An id
	 * without '-' fails in getPrefix, and an unknown prefix throws here.
	 */
	private String getBucket(String name) {
		DomainInfo info = prefixToInfo.get(getPrefix(name));
		if (info == null)
			throw new IllegalArgumentException("Unknown bucket for " + name);
		return info.bucket;
	}

	/**
	 * Get prefix from the project id.
	 * @return the part of the project id before the first '-'
	 * @throws IllegalArgumentException if the project id contains no '-'
	 */
	private String getPrefix(String name) {
		// Only the first '-' counts, so "ab-cd-3" gives "ab".
		int ind = name.indexOf('-');
		if (ind < 0)
			throw new IllegalArgumentException(name);
		return name.substring(0, ind);
	}

	/**
	 * Domain-keyed counterpart of getBucket; it throws instead of returning null, so callers can
	 * read .bucket directly.
	 */
	private DomainInfo getInfo(String domain) {
		DomainInfo info = domainToInfo.get(domain);
		if (info == null)
			throw new IllegalArgumentException("Unknown domain " + domain);
		return info;
	}

	/**
	 * The token targets cn/samples/<sample>/<item> in the bucket chosen by the sample name's
	 * prefix.
	 */
	public String clientSampleUploadToken(String sampleName, String item, long size) throws ServiceException {
		String s = sampleItemName(sampleName, item);
		return underlying.clientUploadToken(getBucket(sampleName), s, size);
	}

	public String clientProjectUploadToken(String projectName, long size, DBProjectInfo pinfo) throws ServiceException {
    // The project info goes along as upload metadata, so it is stored with the object and later
    // read back by downloadProjectsFromUrls and getUnuploadedProjectMetadata.
    return underlying.clientUploadToken(getBucket(projectName), uploadProjectBase + projectName, size, pinfo.toMap()); 
  }

	public String clientRawUploadToken(String projectName, long size) throws ServiceException {
    return underlying.clientUploadToken(getBucket(projectName), rawDataName(projectName), size); 
  }
  
	/**
	 * Returns null instead of a token when the item is absent; getBucket is resolved on each call,
	 * so the same prefix lookup runs up to three times.
	 */
	public DownloadableItem clientSampleDownloadToken(String sampleName, String item) throws ServiceException {
		String s = sampleItemName(sampleName, item);
		if (underlying.isFileAvailable(getBucket(sampleName), s)) {
			Long size = underlying.getContentLength(getBucket(sampleName), s);
			return new DownloadableItem(underlying.clientDownloadToken(getBucket(sampleName), s), size);
		}
		else
			return null;
	}

		public String clientRawDownloadToken(String projectName) throws ServiceException {
			return underlying.clientDownloadToken(getBucket(projectName), rawDataName(projectName));
		}

	/**
	 * Project ids become full keys under the upload area before download; the returned lists are
	 * parallel, with file i matching info i.
	 */
	public Pair<List<File>,List<DBProjectInfo>> downloadUploadedProjects(String domain, List<String> projectIDs) throws java.io.IOException, ServiceException {
		return downloadProjectsFromUrls(domain, fullNames(this.uploadProjectBase, projectIDs));
	}
	
	public Pair<List<File>,List<DBProjectInfo>> downloadProjects(String domain, List<String> projectIDs) throws java.io.IOException, ServiceException {
		return downloadProjectsFromUrls(domain, fullNames(this.projectBase, projectIDs));
	}
	
	/**
	 * Each metadata map from the download is wrapped in a DBProjectInfo in order, keeping index
	 * alignment with the file list.
	 */
	private Pair<List<File>,List<DBProjectInfo>> downloadProjectsFromUrls(String domain, List<String> urls) throws java.io.IOException, ServiceException {
		Pair<List<File>,List<Map<String, Object>>> values = download(getInfo(domain).bucket, urls);
		List<DBProjectInfo> info = new ArrayList<DBProjectInfo>(values.second.size());
		for (Map<String, Object> pi : values.second)
			info.add(new DBProjectInfo(pi));
		return Pair.create(values.first, info);
	}
	
	private String sampleItemName(String sampleName, String itemName) {
		return this.sampleBase + sampleName + "/" + itemName;
	}

	private String rawDataName(String projectID) {
		return this.rawBase + projectID;
	}
	
	/**
	 * The listing returns full keys, and lastNames strips everything through the last '/', so
	 * "cn/uploaded/abc-1" becomes "abc-1".
	 */
	public List<String> listUploadedProjects(String domain) throws ServiceException {
		return lastNames(this.underlying.list(getInfo(domain).bucket, this.uploadProjectBase));
	}
	
	public List<String> listProjects(String domain) throws ServiceException {
		return lastNames(this.underlying.list(getInfo(domain).bucket, this.projectBase));
	}
	
	/**
	 * A key without '/' gives lastIndexOf -1, so the whole key is kept.
	 */
	private String lastName(String key) {
		return key.substring(1 + key.lastIndexOf('/'));
	}
	
	private List<String> lastNames(List<String> keys) {
		List<String> result = new ArrayList<String>(keys.size());
		for (String key : keys)
			result.add(lastName(key));
		return result;
	}
	
	private List<String> fullNames(String base, List<String> keys) {
		List<String> result = new ArrayList<String>();
		for (String key : keys)
			result.add(base + key);
		return result;
	}

	/**
	 * One temp file is created per entry before the underlying download fills them, so files and
	 * metadata line up by index. An empty list returns two empty lists without calling the storage
	 * layer.
	 */
	private Pair<List<File>,List<Map<String, Object>>> download(String bucket, List<String> entries) throws IOException, ServiceException {
		List<File> result = new ArrayList<File>(entries.size());
		if (entries.size() == 0)
			return Pair.create(result, new ArrayList<Map<String, Object>>(0));
		for (int i = 0; i < entries.size(); i++)
			result.add(File.createTempFile("dsmf", "dsmf"));
		List<Map<String, Object>> metadata = this.underlying.download(bucket, entries, result);
		return Pair.create(result, metadata);
	}

	
	/**
	 * Single-item wrapper that takes element 0 of both the file list and the metadata list.
	 */
	private Pair<File,Map<String, Object>> download(String bucket, String item) throws IOException, ServiceException {
		List<String> entries = Arrays.asList(item);
		Pair<List<File>,List<Map<String, Object>>> result = download(bucket, entries);
		return Pair.create(result.first.get(0), result.second.get(0));
	}
	
	/**
	 * Builds three parallel key lists per project id: the upload source, the originals backup and
	 * the processed destination.
	 */
	public void moveProcessedProjects(String domain, List<String> projectIDs) throws ServiceException {
		ArrayList<String> fromKeys = new ArrayList<String>(projectIDs.size());
		ArrayList<String> backupKeys = new ArrayList<String>(projectIDs.size());
		ArrayList<String> toKeys = new ArrayList<String>(projectIDs.size());
		for (int i = 0; i < projectIDs.size(); i++) {
			final String pid = projectIDs.get(i);
			fromKeys.add(uploadProjectBase + pid);
			backupKeys.add(originalsBase + pid);
			toKeys.add(projectBase + pid);
		}
		DomainInfo info = getInfo(domain);
		// The copy runs before the move so the backup is taken while the uploaded keys still
		// exist; in the other order the copy would read keys already moved away.
		this.underlying.copy(info.bucket, fromKeys, info.bucket, backupKeys);
        this.underlying.move(info.bucket, fromKeys, info.bucket, toKeys);
        
    // DateFormat.getInstance gives the default locale's short date-time style; setting GMT keeps
    // the string independent of the server's time zone.
    DateFormat format = DateFormat.getInstance();
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    String gmTimeString = format.format(new Date());    
    // change upload date
    Map<String,Map<String,Object>> dates = new HashMap<String,Map<String,Object>>();
    // One immutable single-entry map is shared by all destination keys, since each one gets the
    // same timestamp.
    Map<String,Object> dateEntry = Collections.singletonMap(DATE, (Object)gmTimeString); 
    for (String id : toKeys) {
			dates.put(id, dateEntry);
    }
    this.underlying.updateMetadata(info.bucket, dates);
	}

/**
 * Metadata is written to keys in the processed projects area, not the upload area; each
 * DBProjectInfo is converted with toMap.
 */
public void updateProjectMetaData(String domain, Map<String, DBProjectInfo> projectIDMetadataMap) throws ServiceException {
	Set<String> projectIds = projectIDMetadataMap.keySet();
	Map<String, Map<String, Object>> itemMetadataMap = new HashMap<String, Map<String,Object>>();
	for (final String pid : projectIds)
		itemMetadataMap.put(projectBase + pid, projectIDMetadataMap.get(pid).toMap());
	this.underlying.updateMetadata(getInfo(domain).bucket, itemMetadataMap);
}


	/**
	 * Returns null when the list file is missing; otherwise returns a temp file holding the
	 * downloaded copy.
	 */
	public File getUsersFile(String domain) throws IOException, ServiceException {
		DomainInfo info = getInfo(domain);
		if (! this.underlying.isFileAvailable(info.bucket, userListFile))
			return null;
		return download(info.bucket, userListFile).first;
	}

	public List<User> loadUsers(String domain) throws IOException, ServiceException {
		File file = getUsersFile(domain);
		// When no users file exists, a single default admin account is returned in an immutable
		// list; it is not written back here.
		if (file != null && file.exists()) {
			Logger.getLogger(getClass().getName()).info("loading users.txt from S3.");
			return loadUsers(file);
		}
		Logger.getLogger(getClass().getName()).info("users.txt does not exist.");
		Logger.getLogger(getClass().getName()).info("Create users.txt with user admin.");
		return Collections.singletonList(new User("admin", "Administrator", "<ADMIN_PASSWORD>", "admin@company.example"));
	}

	/**
	 * Each row becomes a User through named columns. Missing status or acceptedtos columns default
	 * to 0, while a non-numeric value throws NumberFormatException.
	 */
	private List<User> loadUsers(File file) {
		TabbedKeyValueStream stream = new TabbedKeyValueStream(file);
		List<User> users = new ArrayList<User>();
		for (Map<String, String> entry : stream) {
			String status = entry.get("status");
			String tosAccepted = entry.get("acceptedtos");
			users.add(new User(
				entry.get("username"),
				entry.get("realname"),
				entry.get("passwordhash"),
				entry.get("salt"),
				entry.get("email"),
				entry.get("virtualdisk"),
				status != null ? Integer.parseInt(status) : 0,
				tosAccepted != null ? Integer.parseInt(tosAccepted) : 0)
				);
		}
		return users;
	}

	/**
	 * Writes the full user collection, so callers must pass every user, not only changed ones. The
	 * header order matches the values written per row and the column names read in loadUsers.
	 */
	public void updateUsersFile(String domain, Collection<User> users) throws IOException, ServiceException {
		List<String> entries = new ArrayList<String>();
		entries.add(this.userListFile);
		File uFile = File.createTempFile("ulf", ".txt");
		TabbedHeaderOutputStream outStream = new TabbedHeaderOutputStream(uFile);
		ArrayList<String> header = new ArrayList<String>();
		header.add("username");
		header.add("realname");
		header.add("passwordhash");
		header.add("salt");
		header.add("email");
		header.add("virtualdisk");
		header.add("status");
		header.add("acceptedtos");
		outStream.writeHeader(header.toArray(new String[0]));
		for (User user : users) {
			outStream.writeLine(new String[] {
				user.getUserName(),
				user.getRealName(),
				user.getPasswordHash(),
				user.getSalt(),
				user.getEmail(),
				user.getVirtualDisk(),
				Integer.toString(user.getStatus()),
				Integer.toString(user.getTOSStatus()),
			});
		}
		// The stream is closed before upload so the file content is complete on disk.
		outStream.close();
		List<File> files = new ArrayList<File>();
		files.add(uFile);
		DomainInfo info = getInfo(domain);
		this.underlying.upload(info.bucket, entries, files, null);
		uFile.delete();
	}
	
  /**
   * The shared map is updated before the upload, so it still holds the new user if writing the
   * file fails with IOException.
   */
  public void addUser(String domain, Map<String, User> users, String username, String realname, String password, String email, String virtualDisk) throws ServiceException {
    User user = new User(username, realname, password, email, virtualDisk, User.ACTIVE);
    users.put(username, user);
    try {
      updateUsersFile(domain, users.values());
    } catch (IOException ioe) {
      throw new RuntimeException("Failed to create user.", ioe);
    }
  }

	/**
	 * Rows whose username is already in the map are skipped; only newly added names are recorded,
	 * so they can be removed again if the upload fails.
	 */
	public void createUsers(String domain, Map<String, User> users, File file) throws ServiceException {
		TabbedKeyValueStream stream = new TabbedKeyValueStream(file);
		List<String> addUserList = new ArrayList<String>();
		for (Map<String, String> entry : stream) {
			String username = entry.get("username");
			if (users.get(username) == null) {
				users.put(username, new User(
					username,
					entry.get("realname"),
					entry.get("password"),
					entry.get("email")));
				addUserList.add(username);
			}
		}
		try {
			updateUsersFile(domain, users.values());
		}
		catch (IOException ioe) {
			// Removing the added names returns the map to its prior contents before the failure is
			// rethrown unchecked.
			for (String username : addUserList)
				users.remove(username);
			throw new RuntimeException("Failed to create users.", ioe);
		}
	}

	/**
	 * Puts or replaces the group's member list, then rewrites the whole groups file through
	 * saveGroups.
	 */
	public void addGroup(String domain, Map<Group, List<String>> groupUserMap, Group group, List<String> groupUsers) throws IOException, ServiceException {
		groupUserMap.put(group, groupUsers);
		saveGroups(domain, groupUserMap);
	}

	/**
	 * Saves the Group-keyed map directly with HierarchicalSettings, whereas saveGroups first
	 * converts each group to a name-keyed map of fields.
	 */
	public void updateGroupsFile(String domain, Map<Group, List<String>> groupUserMap) throws IOException, ServiceException {
		List<String> entries = new ArrayList<String>();
		entries.add(this.groupListFile);
		File gFile = File.createTempFile("glf", ".txt");
		HierarchicalSettings.saveFile(gFile,groupUserMap);
		List<File> files = new ArrayList<File>(); 
		files.add(gFile);
		this.underlying.upload(getInfo(domain).bucket, entries, files, null);
		gFile.delete();
	}

	public File getGroupsFile(String domain) throws IOException, ServiceException {
		DomainInfo info = getInfo(domain);
		if (! this.underlying.isFileAvailable(info.bucket, groupListFile) )
			return null;
		return download(info.bucket, groupListFile).first;
	}

	/**
	 * Each group becomes a map of its fields plus a copy of its member list, keyed by name, so two
	 * groups with the same name leave only the last one in the file.
	 */
	public void saveGroups(String domain, Map<Group,List<String>> groups) throws IOException, ServiceException {
		Map<String, HashMap<String, Object>> map = new HashMap<String, HashMap<String, Object>>();
		for (Group g : groups.keySet()) {
			HashMap<String, Object> groupMap = new HashMap<String, Object>();
			groupMap.put("desc", g.description);
			groupMap.put("owner", g.owner);
			groupMap.put("type", g.type);
			groupMap.put("pk", g.privateKey);
			groupMap.put("users requesting access", g.usersRequestingAccess);
			groupMap.put("users", new ArrayList<String>(groups.get(g)));
			map.put(g.name, groupMap);
		}
		File gFile = File.createTempFile("glf", ".txt");
		HierarchicalSettings.saveFile(gFile,map);
		this.underlying.upload(getInfo(domain).bucket, Collections.singletonList(this.groupListFile), Collections.singletonList(gFile), null);
		gFile.delete();
	}
	
	/**
	 * A missing file yields an immutable empty map, so callers must not add to the result.
	 */
	public Map<Group, List<String>> loadGroups(String domain) throws IOException, ServiceException {
		File file = getGroupsFile(domain);
		if (file == null) {
			return Collections.emptyMap();
		}
		Map<String,Object> map = HierarchicalSettings.loadFile(file);
		Set<String> groups = map.keySet();
		Map<Group, List<String>> result = new HashMap<Group, List<String>>(groups.size());
		for (String group : groups) {
			// An entry whose value is a bare list is the older format holding only member names;
			// it gets a Group with an empty description.
			if (map.get(group) instanceof List) { // Old-style
				List userList = Maps.getList(map, group);
				result.put(new Group(group, ""), userList);
			} else {
				Map groupMap = (Map)map.get(group);
				List userList = Maps.getList(groupMap, "users");
				// Newer entries carry the fields written by saveGroups; type is cast to Integer,
				// so a stored value of another type throws ClassCastException.
				result.put(new Group(group, (String)groupMap.get("desc"), (String)groupMap.get("owner"), (Integer)(groupMap.get("type")), (String)groupMap.get("pk"), (List)groupMap.get("users requesting access")), userList);
			}
		}
		return result;
	}
	
	/**
	 * The project object is deleted first; if that fails, false is returned and the sample and raw
	 * data are left in place.
	 */
	public boolean deleteProject(String domain, DBProject project) {
		List<String> projectUrls = Collections.singletonList(projectBase + project.id);
		DomainInfo info = getInfo(domain);
		try {
			this.underlying.delete(info.bucket, projectUrls);
		}
		catch (ServiceException se) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to delete the project " + project.id + 
				". Cause: " + se.getCause().getMessage());
			return false;
		}
		List<String> auxUrls = new ArrayList<String>();
		// For each sample index, both the coredata and the probedata items are queued, followed by
		// the raw data key.
		for (int i = 0; i < project.sampleCount; i++) {
			auxUrls.add(sampleItemName(project.sampleID(i), "coredata"));
			auxUrls.add(sampleItemName(project.sampleID(i), "probedata"));
		}
		auxUrls.add(rawDataName(project.id));
		try {
			// A failure deleting the auxiliary data is only logged; the method still returns true
			// because the project key itself was removed.
			this.underlying.delete(info.bucket, auxUrls);
		}
		catch (ServiceException se) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to delete data of project " + project.id + 
				". Cause: " + se.getCause().getMessage());
		}
		return true;
	}
	
	/**
	 * The bucket comes from the project id's prefix, not from a domain name.
	 */
	public Map getProjectMetadata(String projectId) throws ServiceException {
		return this.underlying.getMetadata(getBucket(projectId), this.projectBase + projectId);
	}
	
	public String getProjectSubmissionDate(String projectId) throws ServiceException {
		// Returns the timestamp stored by moveProcessedProjects, or null if the metadata lacks
		// that key.
		return (String)getProjectMetadata(projectId).get(DATE);
	}
	
	/**
	 * Same download-or-null pattern as getUsersFile, applied to the virtual-disk list.
	 */
	private File getVirtualDiskFile(String domain) throws IOException, ServiceException {
		DomainInfo info = getInfo(domain);
		if (! this.underlying.isFileAvailable(info.bucket, virtualDiskListFile))
			return null;
		return download(info.bucket, virtualDiskListFile).first;
	}

	public List<VirtualDisk> loadVirtualDisks(String domain) throws IOException, ServiceException {
		File file = getVirtualDiskFile(domain);
		// Returns an immutable empty list when the file is absent.
		if (file == null)
			return Collections.emptyList();
			
		TabbedKeyValueStream stream = new TabbedKeyValueStream(file);
		List<VirtualDisk> disks = new ArrayList<VirtualDisk>();
		for (Map<String, String> entry : stream) {
			// Quota and Used Space are parsed as longs, so a missing or non-numeric value throws.
			disks.add(new VirtualDisk(
				entry.get("Name"),
				Long.parseLong(entry.get("Quota")),
				entry.get("Notes"),
				Long.parseLong(entry.get("Used Space")))
				);
		}
		return disks;
	}

	/**
	 * Rewrites the whole disk list; the header names must match the column names read in
	 * loadVirtualDisks.
	 */
	public void updateVirtualDiskFile(String domain, Collection<VirtualDisk> disks) throws IOException, ServiceException {
		List<String> entries = new ArrayList<String>();
		entries.add(this.virtualDiskListFile);
		File dFile = File.createTempFile("vdf", ".txt");
		TabbedHeaderOutputStream outStream = new TabbedHeaderOutputStream(dFile);
		ArrayList<String> header = new ArrayList<String>();
		header.add("Name");
		header.add("Quota");
		header.add("Notes");
		header.add("Used Space");
		outStream.writeHeader(header.toArray(new String[0]));
		for (VirtualDisk disk : disks) {
			outStream.writeLine(new String[] {
				disk.getName(),
				Long.toString(disk.getQuota()),
				disk.getNotes(),
				Long.toString(disk.getUsedSpace()),
			});
		}
		outStream.close();
		List<File> files = new ArrayList<File>();
		files.add(dFile);
		DomainInfo info = getInfo(domain);
		this.underlying.upload(info.bucket, entries, files, null);
		dFile.delete();
	}

	/**
	 * Get metadata of a project still in the uploaded area.
	 * @param projectId
	 * @return metadata
	 * @throws ServiceException 
	 */
	public Map getUnuploadedProjectMetadata(String projectId) throws ServiceException {
		// Reads from the upload area, where the metadata is the project info attached when
		// clientProjectUploadToken issued the token.
		return this.underlying.getMetadata(getBucket(projectId), this.uploadProjectBase + projectId);
	}
	
}
