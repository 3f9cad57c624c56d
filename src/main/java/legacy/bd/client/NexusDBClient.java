/*
 * Client-side gateway to a remote domain service: most methods forward their arguments, with the
 * credentials map `info` appended, to a DomainInterface proxy that dom() creates on first use.
 * Remote replies arrive as maps and lists and are converted here into User, Group, VirtualDisk and
 * DownloadableItem objects. A static shared instance is kept by get() and is rebuilt whenever the
 * requested user, password or domain differ; close() signs that instance off and drops it. The
 * constructor reads host, port and storage settings but makes no network call. The static
 * registration helpers use a separate proxy and send no credentials.
 */
package legacy.bd.client;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.client.io.ClientStorageManager;
import legacy.bd.client.io.FileClientStorageManager;
import legacy.bd.client.upload.ProjectUploadData;
import legacy.bd.client.upload.ProjectUploadTransfer;
import legacy.bd.framework.Progress;
import legacy.bd.net.AuthenticationException;
import legacy.bd.net.DomainInterface;
import legacy.bd.net.DownloadableItem;
import legacy.bd.net.Group;
import legacy.bd.net.ServiceException;
import legacy.bd.net.User;
import legacy.bd.net.VirtualDisk;
import legacy.bd.net.cn.DBProjectWithInfoAndFactor;
import legacy.bd.net.cn.OrganismBuild;
import legacy.bd.net.cn.protocol.ProjectListResponse;
import legacy.bd.net.cn.protocol.SampleAndProjectListResponse;
import legacy.bd.nexus.data.Organism;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

/**
 * Each instance carries one user's credentials; file downloads go through the storage manager
 * instead of the remote proxy.
 */
public class NexusDBClient {
    /**
     * Shared instance handed out by get(); close() sets it back to null.
     */
    private static NexusDBClient currentInstance;
    /**
     * Cached remote proxy, null until dom() first runs and again after a failed authenticate().
     */
    private DomainInterface domain;
    private ClientStorageManager csm;
    private User user;
    /**
     * Credentials sent as the last argument of each remote call, under the keys domain, user,
     * password and build; the password entry is replaced when the logged-in user's password
     * changes.
     */
    private Map<String,String> info;
    private String host;
    private int port;

    /**
     * Reuses the shared instance only when all three credentials match; for example, the same user
     * and domain with a different password yields a fresh instance with a fresh info map.
     */
    public static NexusDBClient get(User u) {
        if (currentInstance == null || !currentInstance.infoMatches(u.getUserName(), u.getPassword(), u.getDomain())) {
            currentInstance = new NexusDBClient(u);
        }

        return currentInstance;
    }

    /**
     * Sends bye with the current credentials if a proxy was ever created; a RemoteException is
     * only printed, and the finally block clears the shared instance either way, so the next get()
     * builds a new one.
     */
    public static void close() {
      try {
        if (currentInstance != null && currentInstance.domain != null) {
          currentInstance.domain.bye(currentInstance.info);
        }
      } catch (RemoteException re) {
        re.printStackTrace();
      } finally {
        currentInstance = null;
      }
    }

    /**
     * Fills the credentials map, then loads ClientSettings for host and port; an IOException while
     * loading is rethrown unchecked as a CompletionException.
     */
    public NexusDBClient(User u) {
      user = u;

      info = new HashMap<String, String>();
      info.put("domain", u.getDomain());
      info.put("user", u.getUserName());
      info.put("password", u.getPassword());

      // send the client build along with the other info
      String packageVersion = getClass().getPackage().getImplementationVersion();
      // Provisional build value; it is overwritten below once the version has been checked as
      // numeric.
      info.put("build", packageVersion == null ? "999999" : packageVersion);

      // if the build can't be parsed as an integer, use a high build number instead
      try {
    	  // A missing version also lands in the catch, because parsing null throws
    	  // NumberFormatException; a value such as "1.2" likewise becomes "999999", while "1234"
    	  // is kept.
    	  Integer.parseInt(packageVersion);
      } catch (RuntimeException re) {
    	  packageVersion = "999999";
      }
      info.put("build", packageVersion);
      
      try {
        ClientSettings clientSettings = new ClientSettings();
        clientSettings.load();

        host = clientSettings.getHost();
        port = clientSettings.getPort();

        // Only file-based storage is supported; any other setting makes construction fail with
        // IllegalStateException.
        if (clientSettings.useFile()) {
          csm = new FileClientStorageManager();
        } else {
          throw new IllegalStateException();
        }
      } catch (IOException ioe) {
        throw new CompletionException(ioe);
      }
    }

	/**
	 * Lazily looks up the proxy for the domain named in the credentials and caches it, so later
	 * calls reuse one lookup until authenticate() clears it.
	 */
	private DomainInterface dom() throws RemoteException, UserInputException {
		if (domain == null) {
			domain = getRemoteDomain(info.get("domain"));
		}

		return domain;
	}

	private DomainInterface getRemoteDomain(String domain) throws RemoteException {
		return (DomainInterface) RemoteProxy.get(DomainInterface.class, domain, host, port);
	}

	/**
	 * On a false result the cached proxy is discarded, so the next remote call looks the domain up
	 * again.
	 */
	public boolean authenticate() throws RemoteException, UserInputException {
		boolean ok = dom().authenticate(info);
		if (!ok) {
			domain = null;
		}
		return ok;
	}

	public boolean authenticateAdmin() throws RemoteException, UserInputException {
		return dom().authenticateAdmin(info);
	}

	public void addGroup(String name, List<String> usernames, String description, int accessLevel) throws RemoteException, UserInputException {
		dom().addGroup(name, usernames, description, accessLevel, info);
	}

	public void addGroup(String name, List<String> usernames, String description, int accessLevel, String groupOwner) throws RemoteException, UserInputException {
		dom().addGroup(name, usernames, description, accessLevel, groupOwner, info);
	}

	public void addGroupUsers(String groupName, List<String> usernames) throws RemoteException, UserInputException {
		dom().addGroupUsers(groupName, usernames, info);
	}

	public void addGroupUsers(String groupName, List<String> usernames, boolean emailUsers) throws RemoteException, UserInputException {
		dom().addGroupUsers(groupName, usernames, emailUsers, info);
	}

	public void removeGroupUsers(String groupName, List<String> usernames) throws RemoteException, UserInputException {
		dom().removeGroupUsers(groupName, usernames, info);
	}

	public void modifyGroupUsers(String groupName, String description, List<String> addedNames, List<String> removedNames) throws RemoteException, UserInputException {
		dom().modifyGroupUsers(groupName, description, addedNames, removedNames, info);
	}

	public void modifyGroupUsers(String groupName, String description, String groupOwner, List<String> addedNames, List<String> removedNames) throws RemoteException, UserInputException {
		dom().modifyGroupUsers(groupName, description, groupOwner, addedNames, removedNames, info);
	}

	public void addUser(String username, String realname, String password, String email, String virtualDisk) throws RemoteException, UserInputException {
		dom().addUser(username, realname, password, email, virtualDisk, info);
	}

	/**
	 * The old password must equal the stored one, and null never matches, giving
	 * AuthenticationException. The remote change runs before the local update, so if it throws,
	 * user and info keep the old password.
	 */
	public void changeUserPassword(String oldPwd, String newPwd) throws RemoteException, UserInputException {
		if (oldPwd != null && oldPwd.equals(info.get("password"))) {
			dom().changeUserPassword(newPwd, info);
			user.setPlainTextPassword(newPwd);
			info.put("password", newPwd);
		} else {
			throw new AuthenticationException("Old password is not correct");
		}
	}

	/**
	 * Local credentials change only when the edited account is the logged-in one and a non-empty
	 * password was given; otherwise only the server is updated. username must not be null.
	 */
	public void editUser(String username, String realname, String password, String email, String virtualDisk, int status) throws RemoteException, UserInputException {
		dom().editUser(username, realname, password, email, virtualDisk, status, info);
		if (username.equals(info.get("user")) && password != null && !"".equals(password)) {
			// if the logged in user's password is changed the new password needs to be updated in user and info for further calls
			user.setPlainTextPassword(password);
			info.put("password", password);
		}
	}

	public void deleteProjects(List<String> projectIDs) throws RemoteException, UserInputException {
		dom().deleteProjects(projectIDs, info);
	}
	 
	/**
	 * Delegates to the storage manager set up in the constructor; no remote proxy is involved.
	 */
	public List<File> download(List<DownloadableItem> tokens, Progress progress)
			throws ServiceException {
		return csm.download(tokens, progress);
	}

	/**
	 * Converts each server entry into a DownloadableItem, keeping the server's order.
	 */
	public List<DownloadableItem> getSamples(List<String> samples) throws RemoteException, UserInputException {
		List<Map> entries = dom().requestSamplesDownload(samples, info);
		List<DownloadableItem> result = new ArrayList<DownloadableItem>(entries.size());
		for (Map e : entries) {
			result.add(DownloadableItem.fromMap(e));
		}

		return result;
	}

	public DownloadableItem getSampleProbes(String sampleID) throws RemoteException, UserInputException {
		return DownloadableItem.fromMap(dom().requestSampleProbesDownload(sampleID, info));
	}
	
	/**
	 * Fetches the whole owned-project list on every call and scans it for an exact id match; an
	 * empty list returns false.
	 */
	public boolean isProjectOwned(String projectId) throws RemoteException, UserInputException {
		List<DBProjectWithInfoAndFactor> projects = listOwnedProjects();
		for (DBProjectWithInfoAndFactor proj : projects) {
			if (proj.project.id.equals(projectId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null group name is passed through as is, which listUsers() relies on. A missing status
	 * becomes 0 and a non-numeric one throws NumberFormatException; the password is never filled
	 * in.
	 */
	public List<User> listGroupUsers(String groupName) throws RemoteException, UserInputException {
		List<Map<String, String>> userInfo = dom().listUsers(groupName, info);
		List<User> users = new ArrayList<User>();
		for (Map<String, String> entry : userInfo) {
			String status = entry.get("status");
			users.add(new User(entry.get("username"), entry.get("realname"), null, entry.get("email"), entry.get("virtualdisk"), status == null ? 0 : Integer.parseInt(status)));
		}
		return users;
	}

	public Map<String, Map<String, Object>> listGroupsAndMembers() throws RemoteException, UserInputException {
		return dom().listAllGroupInfo(info);
	}

	public List<DBProjectWithInfoAndFactor> listOwnedProjects() throws RemoteException, UserInputException {
		return new ProjectListResponse(dom().ownedProjects(info)).projects();
	}

    public List<DBProjectWithInfoAndFactor> listVisibleProjects() throws RemoteException, UserInputException {
        return new ProjectListResponse(dom().visibleProjects(info)).projects();
    }

	/**
	 * Passes a null group name to the server.
	 */
	public List<User> listUsers() throws RemoteException, UserInputException {
		return listGroupUsers(null);
	}

	/**
	 * Builds one Group per key of the server map, reading desc, owner, type, pk and the requesting
	 * users from each entry; type must arrive as an Integer or the cast fails.
	 */
	public List<Group> memberOf() throws RemoteException, UserInputException {
		List<Group> result = new ArrayList<Group>();

		Map<String,Map<String,Object>> groupMap = dom().listMembershipGroups(info);
		for (String s : groupMap.keySet()) {
			result.add(new Group(s, (String)groupMap.get(s).get("desc"), (String)groupMap.get(s).get("owner"), (Integer)groupMap.get(s).get("type"),
					(String)groupMap.get(s).get("pk"), (List<String>)groupMap.get(s).get("users requesting access")));
		}

		return result;
	}

	/**
	 * Same conversion as memberOf(), but key and requester list are left null because only name,
	 * desc, owner and type are read.
	 */
	public List<Group> notMemberOf() throws RemoteException, UserInputException {
		List<Group> result = new ArrayList<Group>();

		Map<String,Map<String,Object>> groupMap = dom().listNonMembershipGroups(false, info);
		for (String s : groupMap.keySet()) {
			result.add(new Group(s, (String)groupMap.get(s).get("desc"), (String)groupMap.get(s).get("owner"), (Integer)groupMap.get(s).get("type"), null, null));
		}

		return result;
	}

	/**
	 * The returned Group carries no key and no requesters.
	 */
	public Group getPrivateGroup(String accessKey) throws UserInputException, RemoteException {
		Map<String, Object> result = dom().getPrivateGroup(accessKey, info);

		return new Group((String)result.get("name"), (String)result.get("desc"), (String)result.get("owner"), (Integer)result.get("type"), null, null);
	}

	public String requestGroupAccess(List<String> groups) throws UserInputException, RemoteException {
		return dom().requestGroupAccess(groups, info);
	}

	public Map<String, List<String>> listUsersRequestingGroupAccess() throws UserInputException, RemoteException {
		return dom().getUsersRequestingGroupAccess(info);
	}

	public void declineGroupAccess(String groupName, List<String> users) throws UserInputException, RemoteException {
		dom().declineGroupAccess(groupName, users, info);		
	}

	/**
	 * Converts the organism into an OrganismBuild from its species and build, then runs the other
	 * query() overload.
	 */
	public SampleAndProjectListResponse query(Organism organism, String query, List<String> fromIds, boolean fromPublic) throws RemoteException, UserInputException {
		OrganismBuild organismBuild = new OrganismBuild(organism.species(), organism.build());
		return query(organismBuild, query, fromIds, fromPublic);
	}

	/**
	 * Lowercases the chromosome before sending, so "Chr1" and "chr1" request the same region; chr
	 * must not be null.
	 */
	public Map<String, double[]> retrieveCalls(List<String> sampleIds, String call, String chr, double start, double end) throws RemoteException, UserInputException {
		return dom().callsForSamples(sampleIds, call, chr.toLowerCase(), start, end, info);
	}
	
	public Map<String, Map<String, List<String>>> retrieveCallNotes(Map<String, List<String>> sampleRegions, String callType) throws RemoteException, UserInputException {
		return dom().retrieveCallNotes(sampleRegions, callType, info);
	}

	/**
	 * With a null fromIds every project in the reply is kept; otherwise removeOtherProjects()
	 * trims the response to the listed ids.
	 */
	public SampleAndProjectListResponse query(OrganismBuild organismBuild, String query, List<String> fromIds, boolean fromPublic) throws RemoteException, UserInputException {
		SampleAndProjectListResponse response = new SampleAndProjectListResponse(dom().cnQuery(query, OrganismBuild.toMap(organismBuild), fromPublic, info));
		if (fromIds != null) {
			response.removeOtherProjects(fromIds);
		}

		return response;
	}

	/**
	 * A null organism sends a null map.
	 */
	public int visibleSampleCount(Organism organism, boolean fromPublic) throws RemoteException, UserInputException {
		OrganismBuild orgBuild = null;
		if (organism != null) {
			orgBuild = new OrganismBuild(organism.species(), organism.build());
		}

		return dom().visibleSampleCount(orgBuild != null ? OrganismBuild.toMap(orgBuild) : null, fromPublic, info);
	}

	/**
	 * Copies each set into a new list before sending, so none of the three sets may be null.
	 */
	public void updateProjectGroups(List<String> projectIDs, Set<String> allowGroups, Set<String> denyGroups, Set<String> visibleOnlys) throws RemoteException, UserInputException {
		dom().updateProjectGroups(projectIDs, new ArrayList<String>(allowGroups), new ArrayList<String>(denyGroups), new ArrayList<String>(visibleOnlys), info);
	}

	/**
	 * Passes the cached proxy field directly, so it is null unless a remote call such as
	 * authenticate() has already run dom().
	 */
	public ProjectUploadData createProjectUploadData(boolean hideSampleNames, boolean uploadProbes, boolean uploadSnps) {
		return new ProjectUploadData(domain, hideSampleNames, uploadProbes, uploadSnps);
	}

	/**
	 * Like createProjectUploadData, this uses the cached proxy field rather than dom(), so the
	 * same call order applies.
	 */
	public ProjectUploadTransfer createUploadTransfer() {
		return new ProjectUploadTransfer(info, domain, csm);
	}

	/**
	 * Both checked exceptions are rethrown as CompletionException, so callers need no throws
	 * clause.
	 */
	public List<String> getSuggestedKeywords(int maxNumber, String species) {
		try {
			return dom().mostCommonKeywords(maxNumber, species, info);
		} catch (RemoteException re) {
			throw new CompletionException(re);
		} catch (UserInputException rie) {
			throw new CompletionException(rie);
		}
	}

	/**
	 * Compares against the stored credentials; any null argument throws NullPointerException
	 * before a comparison is made.
	 */
	private boolean infoMatches(String username, String password, String domain) {
		return username.equals( info.get("user") ) && password.equals( info.get("password") ) && domain.equals( info.get("domain") );
	}

	public List<VirtualDisk> listVirtualDisks() throws UserInputException, RemoteException {
		List<Map> entries = dom().listVirtualDisks(info);
		List<VirtualDisk> result = new ArrayList<VirtualDisk>(entries.size());
		for (Map m : entries) {
			result.add(VirtualDisk.fromMap(m));
		}

		return result;
	}

	/**
	 * Sends the map form of a new VirtualDisk built from the name, quota and notes.
	 */
	public void addVirtualDisk(String diskname, long quota, String notes) throws UserInputException, RemoteException {
		dom().addVirtualDisk(new VirtualDisk(diskname, quota, notes, 0L).toMap(), info);
	}

	public void editVirtualDisk(String diskname, long newQuota, String notes) throws UserInputException, RemoteException {
		dom().editVirtualDisk(diskname, newQuota, notes, info);
	}

	public VirtualDisk getVirtualDisk(String username) throws UserInputException, RemoteException {
		Map m = dom().getVirtualDisk(username, info);
		return VirtualDisk.fromMap(m);
	}

	public boolean projectUploadInProgress(String projectId) throws UserInputException, RemoteException {
		return dom().projectUploadInProgress(projectId, info);
	}

	public void recomputeVirtualDiskSpace() throws UserInputException, RemoteException {
		dom().recomputeVirtualDiskSpace(info);
	}

	public String getRandomPassword() throws UserInputException, RemoteException {
		return dom().getRandomPassword(info);
	}

	public void sendEmail(String realname, String username, String pwd, String email, String subject, String message) throws UserInputException, RemoteException {
		dom().sendEmail(realname, username, pwd, email, subject, message, info);
	}

	public String getMaintenanceMessage() throws UserInputException, RemoteException {
		return dom().getMaintenanceMessage(info);
	}

	public String showTOS() throws RemoteException, UserInputException {
		return dom().showTOS(info);
	}

	public void tosAccepted() throws RemoteException, UserInputException {
		dom().tosAccepted(info);
	}

	public Set<String> undownloadableProjects(Set<String> projectIds) throws RemoteException, UserInputException {
		return dom().undownloadableProjects(projectIds, info);
	}

    public String getUsername() {
        return user.getUserName();
    }

  /**
   * Reloads ClientSettings on every call and builds a proxy that is not cached. A null proxy
   * becomes a UserInputException naming the domain, and an IOException while loading settings
   * becomes a CompletionException.
   */
  private static DomainInterface getDomain(String domainStr) throws UserInputException {
    try {
      ClientSettings clientSettings = new ClientSettings();
      clientSettings.load();

      DomainInterface dom = (DomainInterface)RemoteProxy.get(DomainInterface.class, domainStr , clientSettings.getHost(), clientSettings.getPort());

      if (dom == null) {
        throw new UserInputException("Unable to find Domain " + domainStr);
      }

      return dom;
    } catch (IOException ioe) {
      throw new CompletionException(ioe);
    }
  }

  /**
   * Runs without the credentials map, so it works before any client instance exists; resetPassword
   * and getDemoUserInfo below do the same.
   */
  public static void registerAccount(String domainStr, Map<String,String> map) throws UserInputException, RemoteException {
    getDomain(domainStr).registerAccount(map);
  }

  public static void resetPassword(String domainStr, String username) throws UserInputException, RemoteException {
    getDomain(domainStr).resetPassword(username);
  }

  public static String getDemoUserInfo(String domainStr) throws UserInputException, RemoteException {
    return getDomain(domainStr).getDemoUserInfo();
  }
}
