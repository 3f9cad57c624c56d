/*
 * Keeps a domain's users, groups, virtual disks and copy-number projects in memory. An
 * EntityManager (em) handles entities and the links between them, and a QueryManager (index)
 * handles sample search, sample lists and call retrieval. The constructor loads disks, then users,
 * then groups. addCNProject writes a project to both stores, and deleteProjects removes it from
 * both. Access checks combine project ownership, group membership and the group named "Public".
 * Visible-only groups also limit downloads. Several methods take a requesting user but ignore it
 * and pass straight through to em.
 */
package legacy.bd.server.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.net.AuthenticationException;
import legacy.bd.net.Group;
import legacy.bd.net.User;
import legacy.bd.net.VirtualDisk;
import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBProjectInfo;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.OrganismBuild;
import legacy.bd.server.cn.query.DBProjectQueryData;
import legacy.bd.server.cn.query.QueryManager;
import legacy.bd.util.Pair;
import legacy.bd.util.Sets;
import legacy.bd.util.UserInputException;

public class DefaultDomainCore implements DomainCore { 
    /**
     * Sample index built from the synonym map. Projects enter it only through addCNProject and
     * leave it only through deleteProjects, which keeps it in step with em.
     */
    QueryManager index;
    /**
     * Holds users, groups, disks and projects, plus membership, ownership, disk and
     * group-visibility links. Most methods here delegate to it directly.
     */
    EntityManager em;

    public DefaultDomainCore(
            Collection<User> initialUsers,
            Map<Group, List<String>> initialGroups,
            List<VirtualDisk> virtualDisks,
            Map<String,String> synonyms          
    ) {
        index = new QueryManager(synonyms);
        em = new EntityManager();
        try {
            // Disks are added before users because a user's disk link is made only when em.disk
            // finds that disk.
            for (VirtualDisk disk : virtualDisks)
                em.addDisk(disk);
            for (User u : initialUsers) {
                em.addUser(u);
                String diskName = u.getVirtualDisk();
                // A user whose disk name is null, blank or unknown is still added, just without a
                // disk link, so loading never fails on that point.
                if (diskName != null && !"".equals(diskName.trim()) && em.disk(diskName) != null)
                    em.addUserToDisk(u.getUserName(),diskName);
            }
            for (Group g : initialGroups.keySet()) {
                em.addGroup(g);
                em.addUsersToGroup(g.name,initialGroups.get(g));
                // The owner recorded on the Group object is also registered in em, so owner
                // lookups through em see initially loaded groups.
                em.setGroupOwner(g.name,g.owner);
            }

        } catch (UserInputException uie) {
            // can't throw UserInputException here
            throw new RuntimeException("Failed to load domain",uie);
        }
    }

    @Override public void addCNProject(legacy.bd.server.cn.query.DBProjectQueryData project, DBProjectInfo info) {

        // Loading is idempotent by project id: a second call for an already known id changes
        // nothing and only logs at FINER.
        if (em.project(project.project.id) == null) {
            try {
                // em and the index are updated together, and both before owner and groups are set,
                // because those later em calls refer to the project by id.
                em.addProject(project.project,info);
                index.add(project);
            } catch (UserInputException uie) {
                // can't throw UserInputException here
                throw new RuntimeException(uie);
            }
            String owner = info.owner;
            // A null owner skips setProjectOwner and only logs.
            if (owner != null) {
                logger().log(Level.FINER,"setting owner to " + owner);
                em.setProjectOwner(project.project.id,owner);
            } else
                logger().log(Level.FINER,"no owner data ");

            List<String> groups = info.groups;

            // Null or empty group lists are skipped. Visible-only groups go through their own em
            // method and are not added as ordinary groups here, unlike updateCNProjectsGroups.
            if (groups != null && groups.size() > 0)
                em.addProjectsToGroups(Collections.singletonList(project.project.id),groups);

            groups = info.visibleOnlyGroups;

            if (groups != null && groups.size() > 0)
                em.addProjectsToVisibleOnlyGroups(Collections.singletonList(project.project.id),groups);

        } else {
            logger().log(Level.FINER,"Project " + project.project.id + " already loaded");           
        }
    }


    /**
     * Starts from the index's scores for every matching sample, then removes entries in place:
     * first those em finds inaccessible to the user, then, when build is non-null, those whose
     * project organism differs from build.
     */
    @Override public Map<DBSample,Double> cnQuery(String query, OrganismBuild build, User requestingUser) {
        Map<DBSample,Double> result = index.sampleQuery(query);
        // keySet() is a view of result, so any key em removes from it also drops that map entry.
        em.dropInaccessibleSamples(result.keySet(),requestingUser.getUserName());
        Iterator<DBSample> iter = result.keySet().iterator();
        // Removal goes through the iterator so the loop can keep walking the key set while entries
        // are dropped. A null build keeps every organism.
        while (iter.hasNext()) {
            DBSample s = iter.next();
            DBProject p = em.project(s.projectID);
            if (build != null && !p.organism.equals(build))
                iter.remove();
        }

        return result;
    }

    /**
     * Succeeds only for an existing user with ACTIVE status whose password matches.
     */
    public User authenticate(String userName, String password) throws AuthenticationException {
        User u = em.user(userName);
        if (u != null && User.ACTIVE == u.getStatus() && u.passwordMatches(password))
            return u;
        else {
            String msg;

            // The message reflects the first failing check. An unknown name gives "Invalid User"
            // and INACTIVE gives the deactivation text. Any other case, including a wrong password
            // or a status that is neither ACTIVE nor INACTIVE, gives "Invalid Password".
            if (u == null)
                msg = "Invalid User";
            else if (User.INACTIVE == u.getStatus())
                msg = "Your account has been deactivated.";
            else msg = "Invalid Password";
            throw new AuthenticationException(msg);
        }        
    }

    /**
     * requestingUser is not consulted.
     */
    public boolean addUser(User user, User requestingUser) throws UserInputException {
        return addUser(user);
    }

    /**
     * Unlike the constructor, an unknown disk is an error here rather than skipped. A duplicate
     * user name is rejected before the disk is checked.
     */
    private boolean addUser(User user) throws UserInputException {
        if (em.user(user.getUserName()) != null) {
            throw new UserInputException("User " + user.getUserName() + " already exists.");
        }
        if (em.disk(user.getVirtualDisk()) == null) {
            throw new UserInputException("Virtual Disk \"" + user.getVirtualDisk() + "\" does not exist.");
        }
        em.addUser(user);
        em.addUserToDisk(user.getUserName(), user.getVirtualDisk());
        return true;
    }


    /**
     * The user must exist and the disk name must be known. Real name, email, disk and status are
     * overwritten on the stored User object.
     */
    public boolean editUser(String username, String realname, String password, String email, String virtualDisk, int status) throws UserInputException {
        if (em.user(username) == null) {
            throw new UserInputException("User " + username + " does not exist.");
        }
        if (em.disk(virtualDisk) == null) {
            throw new UserInputException("Virtual Disk \"" + virtualDisk + "\" does not exist.");
        }
        User user = em.user(username);
        // The password changes only when it is non-null and non-empty. The complexity check runs
        // before the hash is set, so a rejected password leaves every field unchanged.
        if (password != null && !"".equals(password)) {
            PwdPhrase.assureSufficientComplexity(password);
            user.setPasswordHashFromPassword(password);
        }
        user.setRealName(realname);
        user.setEmail(email);
        user.setVirtualDisk(virtualDisk);
        user.setStatus(status);
        // The disk was validated above, so this link always targets an existing disk.
        em.addUserToDisk(user.getUserName(), user.getVirtualDisk());
        return true;
    }

    /**
     * Replaces the password hash without asking for the old password. The user must exist and the
     * new password must pass the complexity check first.
     */
    public void changeUserPassword(String username, String newPwd) throws UserInputException {
        User user = em.user(username);

        if (user == null) {
            throw new UserInputException("User " + username + " does not exist.");
        }

        PwdPhrase.assureSufficientComplexity(newPwd);
        user.setPasswordHashFromPassword(newPwd);

    }
        

    public List<User> listUsers(String group, User requestingUser) throws UserInputException {
        // A null group lists every user. A named group must exist, or UserInputException is
        // thrown.
        if (group == null)
            return listUsers();
        else {
            Group g = em.group(group);
            if (g == null)
                throw new UserInputException("No such group: " + group);
            return em.members(group);
        }        
    }

    public List<User> listUsers() {
        return em.users();
    }
    
    public List<User> getUsers(List<String> userNames,User requestingUser) {
        return getUsers(userNames);
    }
    
    private List<User> getUsers(Collection<String> userNames) {
        return em.getUsers(userNames);
    }

    public boolean addGroup(String groupName, List<String>  users, String description, int accessLevel, User requestingUser) throws UserInputException {
        // The requesting user's name becomes the group owner.
        return addGroup(groupName, users, description, accessLevel, requestingUser.getUserName());
    }

    public boolean addGroup(String groupName, List<String>  users, String description, int accessLevel, String groupOwner) throws UserInputException {
        // An existing name returns false with no changes. Otherwise the group is created first, so
        // the member adds below have a group to attach to.
        if (em.group(groupName) != null)
            return false;
        
        em.addGroup(new Group(groupName,description,groupOwner,accessLevel));
        em.addUsersToGroup(groupName,users);

        return true;
        
    }

    public void addUsersToGroup(List<String> userNames, String group) throws UserInputException {
        if (em.group(group) == null)
            throw new UserInputException("No such group: " + group);

        em.addUsersToGroup(group,userNames);
        // Names just added are also taken out of the group's pending access requests, so an
        // approved request does not stay listed.
        em.group(group).usersRequestingAccess.removeAll(userNames);
    }

    public void removeUsersFromGroup(List<String> userNames, String group, User requestingUser) throws UserInputException {
        if (em.group(group) == null)
            throw new UserInputException("No such group: " + group);
        
        em.removeUsersFromGroup(group,userNames);
    }
    
    public void modifyGroupUsers(String group, String descripton, String groupOwner,
                                List<String> addedNames, List<String> removedNames,
                                User requestingUser) throws UserInputException {
        Group theGroup = em.group(group);
        if (theGroup == null)
            throw new UserInputException("No such group: " + group);
        // descripton must be non-null. An empty string keeps the current description.
        if (descripton.length() > 0)
            theGroup.description = descripton;
        if (groupOwner != null && !"".equals(groupOwner.trim())) {
            // The new owner must be a known user. The owner is then set both on the Group object
            // and in em, matching how the constructor records owners.
            List<User> users = em.getUsers(Collections.singletonList(groupOwner));
            if (users.isEmpty())
                throw new UserInputException("Failed to add user " + groupOwner + " as owner of group "
                                                + group + ".\nUser does not exist.");
            theGroup.owner = groupOwner;
            em.setGroupOwner(group,groupOwner);
        }
        // Additions run before removals. For example, a name present in both addedNames and
        // removedNames is added and then removed.
        em.addUsersToGroup(group,addedNames);
        em.removeUsersFromGroup(group,removedNames);
    }

    public void removeGroups(List<String> groupNames, User requestingUser) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Map<Group,List<String>> listGroups(User requestingUser) {
        return listGroups();
    }

    /**
     * Maps each group to its member names, taken from em's name-keyed membership map. The sets are
     * copied into new lists.
     */
    public Map<Group,List<String>> listGroups() {
        List<Group> groups = em.groups();
        Map<Group,List<String>> result = new HashMap<>();
        Map<String,Set<String>> groupMembers = em.groupMembers();
        for (Group g : groups) {
            Set<String> users = groupMembers.get(g.name);
            // A group with no membership entry gets Collections.EMPTY_LIST, which is immutable, so
            // callers must not add to that list.
            List<String> u = users == null ? Collections.EMPTY_LIST : new ArrayList<>(users);
            result.put(g,u);
        }
        return result;
    }

    public List<Group> listGroupsOnly() {
        return em.groups();
    }

    public List<Group> getGroups(List<String> groupNames) {
        return em.getGroups(groupNames);
    }

    public List<Group> memberOf(User requestingUser) {
        return em.groupMemberships(requestingUser);
    }

    public boolean isMember(User user, String group) {
      return em.isMember(user.getUserName(),group);
    } 

    public List<Group> getGroupsOwnedBy(String user) {
        return em.groupsOwnedBy(user);
    }

    public String getGroupOwner(String groupName) throws UserInputException {
        Group g = em.group(groupName);
        if (g == null)
            throw new UserInputException("No such group: " + groupName);
        return g.owner;
    }

    public void updateCNProjectsGroups(List<String> projectIDs, List<String> allowGroups, List<String> denyGroups, List<String> visibleOnlyGroups, User requestingUser) {
        // Input is narrowed without notice: only projects the requester owns are changed. For
        // example, if the requester owns P1 but not P2, only P1 is touched.
        projectIDs = em.keepOwned(projectIDs,requestingUser.getUserName());


        // Only allow and visible-only groups the requester belongs to are kept. denyGroups is used
        // as given.
        allowGroups = em.keepHasMembership(allowGroups,requestingUser.getUserName());
        visibleOnlyGroups = em.keepHasMembership(visibleOnlyGroups,requestingUser.getUserName());

        // Allow groups are added before deny groups are removed. Visible-only groups are then
        // added as ordinary project groups too.
        em.addProjectsToGroups(projectIDs,allowGroups);
        em.removeProjectsFromGroups(projectIDs, denyGroups);

        em.addProjectsToGroups(projectIDs,visibleOnlyGroups);

        // Run last, with the filtered allow and visible-only lists, so it sees the final group
        // assignments.
        em.addRemoveProjectsFromVisibleOnlyGroups(projectIDs,allowGroups,visibleOnlyGroups);

        return;
    }

    /**
     * requestingUser is not consulted. Ids are passed straight to em.
     */
    public List<DBProject> getProjects(List<String> projectIDs, User requestingUser) {
        return em.getProjects(projectIDs);
    }

    public List<DBSample> getSamples(DBProject project) {
       // Samples come from the index, keyed by the project's id.
       return index.getSamples(project.id);
    }

    public List<DBProject> listOwnProjects(User requestingUser) {
        return em.ownedBy(requestingUser.getUserName());
    }

    /**
     * list projects that are visible to @param requestor through a group to which
     * the requestor has membership or through public access, excluding the
     * projects owned by the requestor
     * @param requestor
     * @return
     */
    public List<DBProject> listVisibleProjects(User requestor) {
        // A HashSet collapses a project reached through several groups and Public into one entry.
        // Result order follows set iteration.
        HashSet<DBProject> projSet = new HashSet<>();
        List<DBProject> ownedProjects = em.ownedBy(requestor.getUserName());

        List<Group> groups = em.groupMemberships(requestor);
        for (Group gr : groups) {
            projSet.addAll(em.seenByGroup(gr.name));
        }
        
        // Projects in the "Public" group are added whether or not the requestor is a member.
        projSet.addAll(em.seenByGroup("Public"));

        // Owned projects are removed after the union, so they are left out even when shared
        // through a group or Public.
        projSet.removeAll(ownedProjects);

        return new ArrayList<>(projSet);
    }


    /**
     * Gets list of Visible Projects, including the requestor's own, that match a given organism
     * (and naively assumes organism, but not subspecies)
     * @param requestor - user information
     * @param species - organism project must match. If null, then all species are returned.
     * @return
     */
    @Override
    public List<DBProject> listVisibleProjects(User requestor, String species) {
        HashSet<DBProject> projSet = new HashSet<>();
        // Unlike the one-argument form, the requestor's own projects are included.
        projSet.addAll(em.ownedBy(requestor.getUserName()));

        List<Group> groups = em.groupMemberships(requestor);
        for (Group gr : groups) {
            projSet.addAll(em.seenByGroup(gr.name));
        }
        
        projSet.addAll(em.seenByGroup("Public"));
        
        List<DBProject> result = new ArrayList<>(projSet.size());
        for (DBProject pr : projSet) {
            // Only pr.organism.species() is compared, so projects on different builds of the same
            // species all pass.
            if (species != null && !pr.organism.species().equals(species))
                continue;
            result.add(pr);
        }

        return result;
    }

    public List<DBProject> listAllProjects() {
        return em.projects();
    }


    /**
     * see if given collection of Samples can be downloaded by the given user.
     */
    public Set<String> canDownloadAllSamples(List<String> sampleIDs, User requestingUser) {
        // Each sample id is reduced to its project id. The set makes each project checked once,
        // however many of its samples are listed.
        Set<String> projectIds = new HashSet<>();
        for (int i = 0; i < sampleIDs.size(); i++) {
            projectIds.add(DBSample.projectID(sampleIDs.get(i)));
        }
        return canDownloadAllProjects(projectIds, requestingUser);
    }

    public Set<String> canDownloadAllProjects(Set<String> projectIds, User requestingUser) {
        // Collects the projectname property of each project the user may not download. An empty
        // result means every project is allowed.
        Set<String> result = new HashSet<>();
        for (String projectId : projectIds) {
            boolean allowDownload = false;
            // Rebuilt for every project because the removeAll below changes it per project.
            Set<String> userGroups = new HashSet<>(em.groupMembershipNames(requestingUser));
            // Every id must be known to em, since the lookup result is dereferenced directly.
            // Because names are stored in a set, two blocked projects with the same name appear
            // once.
            String projectName = em.project(projectId).properties.get("projectname");
            Set<String> visibleOnlyGroups = em.projectVisibleOnlyGroups(projectId);
            Set<String> projectGroups = em.projectGroups(projectId);
            // Allowed at once if the project is in Public and Public is not visible-only for it,
            // or if the user owns it.
            if (projectGroups.contains("Public") && !visibleOnlyGroups.contains("Public")
                || em.projectOwner(projectId).equals(requestingUser.getUserName()))
                continue;
            // Otherwise the user needs a shared group that is not visible-only. For example,
            // project groups {Public, Lab}, visible-only {Public} and user groups {Lab}: the
            // Public check fails, Lab remains and matches, so the project is allowed. With user
            // groups {Other}, its name is returned.
            userGroups.removeAll(visibleOnlyGroups);
            for (String uGroup : userGroups)
                if (projectGroups.contains(uGroup)) {
                    allowDownload = true;
                    break;
                }
            if (!allowDownload) {
                result.add(projectName);
            }
        }
        return result;
    }

   /**
     * for each id in sampleIDs, check if coresponding sample should be visible
     * to @param requestingUser
     *
     * @param sampleIDs
     * @param requestingUser
     * @return boolean array parallel to sampleIDs array
     */
    public boolean[] canSeeSamples(List<String> sampleIDs, User requestingUser) {
       // result[i] answers for sampleIDs.get(i). Visible-only groups are not subtracted here, so a
       // shared visible-only group still makes the sample visible.
       boolean[] result = new boolean[sampleIDs.size()];
       // Fetched once outside the loop because, unlike in canDownloadAllProjects, it is never
       // changed here.
       Set<String> userGroups = em.groupMembershipNames(requestingUser);
       for (int i = 0; i < sampleIDs.size(); i++) {
            String projectID = DBSample.projectID(sampleIDs.get(i));
            // The user name is on the left of equals, so a project with no owner simply fails the
            // ownership test.
            result[i] = requestingUser.getUserName().equals(em.projectOwner(projectID))
                    ||  Sets.containsAny(userGroups, em.projectGroups(projectID)) ;
        }
        return result;
    }


    /**
     * Delete the given projects.
     */
    public List<DBProject> deleteProjects(List<String> projectIDs, User requestingUser) {
        // Ids of projects the requester does not own are dropped without notice.
        projectIDs = em.keepOwned(projectIDs,requestingUser.getUserName());

        List<DBProject> result = em.getProjects(projectIDs);

        for (DBProject proj : result) {

            // Null entries from em.getProjects are skipped here. The returned list is that same
            // list, so it may still hold them.
            if (proj == null) {
                continue;
            }

            // Project info is read from em before em.deleteProjects removes it.
            DBProjectInfo projInfo = this.getProjectInfo(proj.id);
            // Space goes back to the disk the owner is assigned to at delete time.
            VirtualDisk disk =  getVirtualDisk(getUser(projInfo.owner).getVirtualDisk());
            disk.reclaimSpace(projInfo.totalSize);
        }

        // Both stores are cleared using the same filtered id list.
        em.deleteProjects(projectIDs);
        index.removeAll(projectIDs);

        return result;
    }
        
            
    public DBProjectInfo getProjectInfo(String projectID) {
        return em.projectInfo(projectID);
    }

    public boolean containsProject(String projectId) {
        return em.containsProject(projectId);
    }

    public Pair<List<String>,List<String>> partitionPublicPrivate(Collection<String> projectIDs, User user) {
        List<String> publiclyVisible = new ArrayList<>();
        List<String> notPubliclyVisible = new ArrayList<>();
        // Ids the user does not own go into neither list. Owned ids are split by em.isPublic,
        // keeping input order within each list.
        for (String s : projectIDs)
            if (em.owns(user.getUserName(), s)) {
                if (em.isPublic(s)) {
                    publiclyVisible.add(s);
                } else {
                    notPubliclyVisible.add(s);
                }
            }

        return Pair.create(publiclyVisible,notPubliclyVisible);
    }

    private Logger logger() {
        // The name comes from the runtime class's package, so a subclass in another package logs
        // under that package.
        return Logger.getLogger(this.getClass().getPackage().getName());
    }

    public List<DBProjectQueryData> getProjectQueryData(List<String> projectIDs) {
        List<DBProjectQueryData> result = new ArrayList<>(projectIDs.size());
        // Positions in the result match positions in projectIDs.
        for (String pID : projectIDs)
            result.add(index.getProjectQueryData(pID));
        return result;
    }

    public boolean addVirtualDisk(VirtualDisk disk) throws UserInputException {
        // The name must be non-null and non-empty (whitespace-only passes), and the quota must be
        // zero or more. A duplicate name returns false instead of throwing.
        if (disk.getName() == null || "".equals(disk.getName()))
            throw new UserInputException("Virtual disk name cannot be empty.");
        if (disk.getQuota() < 0)
            throw new UserInputException("Virtual disk quota must not be less than zero.");
        if (em.disk(disk.getName()) != null)
            return false;
        em.addDisk(disk);
        return true;       
    }

    public List<VirtualDisk> listVirtualDisks() {
        return em.getDisks();
    }

    public void editVirtualDisk(String diskname, long newQuota, String notes)
            throws UserInputException {
        VirtualDisk disk = em.disk(diskname);
        if (disk == null) {
            throw new UserInputException("Virtual disk " + diskname + " does not exist.");
        }
        // Changes the stored VirtualDisk in place. Notes are overwritten even when null.
        disk.setQuota(newQuota);
        disk.setNotes(notes);
    }

    public VirtualDisk getVirtualDisk(String diskname) {
        return em.disk(diskname);
    }

    public User getUser(String username) {
        return em.user(username);
    }

    public Map dump() {
        // Raw map with keys "em" and "index", each holding that store's own dump.
        Map result = new HashMap();
        result.put("em",em.dump());
        result.put("index", index.dump());
        return result;
    }

    public Map<String, double[]> callsForSamples(List<String> sampleIds, String callType, String chr, double start, double end) {
        List<DBSample> samples = new ArrayList<>(sampleIds.size());
        // Each id is wrapped in a DBSample whose other two fields are null, so the lookup works
        // from the id alone.
        for (String id : sampleIds)
            samples.add(new DBSample(id,null,null));
        Map<DBSample,double[]> calls = index.retrieveCallsForSamples(samples,callType,chr,start,end);
        Map<String, double[]> result = new HashMap<>();
        // Results are re-keyed by sample id, so duplicate ids in sampleIds collapse to one entry.
        for (Map.Entry<DBSample,double[]> entry : calls.entrySet())
            result.put(entry.getKey().id,entry.getValue());
        return result;
    }

    public Map<String, Map<String, List<String>>> retrieveCallNotes(Map<String, List<String>> sampleRegions, String callType) {
        return index.retrieveCallNotes(sampleRegions, callType);
    }

}
