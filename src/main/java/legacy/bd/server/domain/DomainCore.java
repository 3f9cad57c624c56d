/*
 * Contract for user, group, virtual-disk and copy-number project operations, implemented by
 * DefaultDomainCore over its EntityManager and QueryManager. Most operations take the requesting
 * user. In DefaultDomainCore some of them use it to restrict results by project ownership, group
 * membership or sample visibility, and others ignore it. Bad input is reported as
 * UserInputException and failed logins as AuthenticationException.
 */
package legacy.bd.server.domain;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.net.AuthenticationException;
import legacy.bd.net.Group;
import legacy.bd.net.User;
import legacy.bd.net.VirtualDisk;
import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBProjectInfo;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.OrganismBuild;
import legacy.bd.server.cn.query.DBProjectQueryData;
import legacy.bd.util.Pair;
import legacy.bd.util.UserInputException;

public interface DomainCore {
    /**
     * In DefaultDomainCore this returns the user only when it exists, is ACTIVE and the password
     * matches. Otherwise the exception message names the reason.
     */
    public User authenticate(String userName, String password) throws AuthenticationException;
    public boolean addUser(User user, User requestingUser) throws UserInputException;
    public boolean editUser(String username, String realname, String password, String email, String virtualDisk, int status) throws UserInputException;
    public void changeUserPassword(String username, String newPwd) throws UserInputException;
    public List<User> listUsers(String group, User requestingUser) throws UserInputException;
    public List<User> listUsers();
    public List<User> getUsers(List<String> userNames, User requestingUser);    
    /**
     * The two overloads differ only in how the owner is given: here it is the requester, whose
     * user name DefaultDomainCore uses. Both return false when the group name is already taken.
     */
    public boolean addGroup(String groupName, List<String>  users, String description, int accessLevel, User requestingUser) throws UserInputException;
    public boolean addGroup(String groupName, List<String>  users, String description, int accessLevel, String groupOwner) throws UserInputException;
    public void addUsersToGroup(List<String> userNames, String group) throws UserInputException;
    public void removeUsersFromGroup(List<String> userNames, String group, User requestingUser) throws UserInputException;
    public void modifyGroupUsers(String group, String descripton, String groupOwner,
                                List<String> addedNames, List<String> removedNames,
                                User requestingUser) throws UserInputException;
  
    public void removeGroups(List<String> groupNames, User requestingUser);
    public Map<Group,List<String>> listGroups(User requestingUser); // returns group followed by member names
    public Map<Group,List<String>> listGroups();
    public List<Group> listGroupsOnly();

    public List<Group> memberOf(User requestingUser);
    public boolean isMember(User user, String group);
    public List<Group> getGroups(List<String> groupNames);
    public List<Group> getGroupsOwnedBy(String user);
    public String getGroupOwner(String groupName) throws UserInputException;
    
    public void addCNProject(DBProjectQueryData project, DBProjectInfo info);

    /**
     * DefaultDomainCore applies changes only to projects the requester owns, and only to allow and
     * visible-only groups the requester belongs to.
     */
    public void updateCNProjectsGroups(List<String> projectIDs, List<String> allowGroups, List<String> denyGroups, List<String> visibleOnlyGroups, User requestingUser);
    public List<DBProject> getProjects(List<String> projectIDs, User requestingUser);
    public List<DBSample> getSamples(DBProject project);
    public Map<DBSample,Double> cnQuery(String query, OrganismBuild build, User requestingUser);
    public List<DBProject> listOwnProjects(User requestingUser);
    public List<DBProject> listVisibleProjects(User requestor);
    public Map dump();

    /**
     * Lists the projects visible to the requestor, including the requestor's own,
     * filtered for a given organism
     *
     * @param requestor
     * @param species
     * @return
     */
    public List<DBProject> listVisibleProjects(User requestor, String species);

    public List<DBProject> listAllProjects();
    public List<DBProjectQueryData> getProjectQueryData(List<String> projectIDs);
    /**
     * The result is parallel to sampleIDs: index i answers for sampleIDs.get(i).
     */
    public boolean[] canSeeSamples(List<String> sampleIDs, User requestingUser);
    /**
     * Both download checks return the project names the user may not download. An empty set means
     * everything may be downloaded.
     */
    public Set<String> canDownloadAllSamples(List<String> sampleIDs, User requestingUser);
    public Set<String> canDownloadAllProjects(Set<String> projectIds, User requestingUser);
    /**
     * Only projects the requester owns are deleted.
     */
    public List<DBProject> deleteProjects(List<String> projectIDs, User requestingUser);
    public DBProjectInfo getProjectInfo(String projectID);
    public boolean containsProject(String projectId);
    /**
     * Splits the ids the user owns into publicly visible and not publicly visible lists. Ids the
     * user does not own are left out of both.
     */
    public Pair<List<String>,List<String>> partitionPublicPrivate(Collection<String> projectIDs, User user);
    public boolean addVirtualDisk(VirtualDisk disk) throws UserInputException;
    public List<VirtualDisk> listVirtualDisks();
    public void editVirtualDisk(String diskname, long newQuota, String notes) throws UserInputException;
    public VirtualDisk getVirtualDisk(String diskname);
    public User getUser(String username);
    /**
     * The result is keyed by sample id rather than by DBSample.
     */
    public Map<String,double[]> callsForSamples(List<String> sampleIds, String callType, String chr, double start, double end);
    public Map<String, Map<String, List<String>>> retrieveCallNotes(Map<String, List<String>> sampleRegions, String callType);

}
