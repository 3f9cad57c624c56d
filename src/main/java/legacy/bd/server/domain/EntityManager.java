/*
 * Keeps the server's users, groups, projects and virtual disks in one MiniDB, each stored under
 * its string key with its value held in the OBJECT field, and links them through named relations
 * for membership, project visibility, ownership and disk access. Public methods add entities, with
 * duplicate checks, and read them back, while package-level methods change which groups can see a
 * project and who owns it. A relation link is meaningful only once its keys exist as entities, and
 * addUsersToGroup is the only link method here that checks this. dropInaccessibleSamples joins
 * membership, ownership and visibility to filter a caller's samples.
 */
package legacy.bd.server.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.net.Group;
import legacy.bd.net.User;
import legacy.bd.net.VirtualDisk;
import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBProjectInfo;
import legacy.bd.net.cn.DBSample;
import legacy.bd.util.Triple;
import legacy.bd.util.UserInputException;

/** This class manages the in-memory entity database */
public class EntityManager {

    // entities
    private static final String USERS       = "users";
    private static final String GROUPS      = "groups";
    private static final String PROJECTS    = "projects";

    // relationships
    private static final String MEMBER_OF   = "member_of";          // Users -> Groups (many-to-many)
    /**
     * CAN_SEE grants a group sight of a project; VISIBLE_ONLY is a separate link set that is
     * edited alongside it and reported in projectInfo.
     */
    private static final String CAN_SEE     = "can see";            // Groups -> Projects (many-to-many)
    private static final String VISIBLE_ONLY= "visible only";       // Groups -> Projects (many-to-many)

    /**
     * Registered as one-to-many below, which lets projectOwner resolve a project to a single user
     * with strictReverse.
     */
    private static final String OWNS        = "owns";               // Users -> Projects (one to many)

    // fields
    private static final String OBJECT      = "object";
    /**
     * Field names inside a stored project's value map, read back by projectInfo.
     */
    private static final String SUBMISSION_DATE = "date";
    private static final String SIZE        = "Size";

    // virtual disks
    private static final String VIRTUAL_DISK= "virtualDisk";

    /**
     * One-to-many from a disk name to the user names it serves.
     */
    private static final String HAS         = "has";

    /**
     * One-to-many from a user name to the names of the groups that user owns.
     */
    private static final String GROUP_OWNER = "groupOwns";
    
    /**
     * The second list holds many-to-many relations and the third one-to-many ones, each written as
     * (name, first entity, second entity). The relation names used in later calls must be among
     * these, and the entity names must be in the first list.
     */
    MiniDB db = new MiniDB(Arrays.asList(USERS, GROUPS, PROJECTS, VIRTUAL_DISK),
        Arrays.asList(Triple.create(MEMBER_OF, USERS, GROUPS),
                      Triple.create(CAN_SEE, GROUPS, PROJECTS),
                      Triple.create(VISIBLE_ONLY, GROUPS, PROJECTS)),
        Arrays.asList(Triple.create(OWNS, USERS, PROJECTS),
                      Triple.create(HAS, VIRTUAL_DISK, USERS),
                      Triple.create(GROUP_OWNER, USERS, GROUPS)));

    /* =======================================
     * Entity Constructors
     * ======================================= */

    public void addUser(User u) throws UserInputException {
        // Duplicate names are rejected before storing, so an existing user is never replaced.
        if (db.containsObject(USERS, u.getUserName()))
            throw new UserInputException("User " + u.getUserName() + " already exists");

        // MiniDB copies this map into its own HashMap, so the immutable singleton map is only used
        // as input.
        db.addObject(USERS, Collections.singletonMap(OBJECT, (Object)u), u.getUserName());
    }

    public void addProject(DBProject project, DBProjectInfo info) throws UserInputException {
        if (db.containsObject(PROJECTS, project.id))
            throw new UserInputException("Project " + project.id + " already exists");

        // A project carries three fields: the object itself, the submission date and the total
        // size.
        Map<String, Object> projectValues = new HashMap();
        projectValues.put(OBJECT, (Object)project);
        projectValues.put(SUBMISSION_DATE, info.getSubmissionUniversalDate());
        projectValues.put(SIZE, info.totalSize);

        db.addObject(PROJECTS, projectValues, project.id);
    }

    public void addGroup(Group group) throws UserInputException {
        if (db.containsObject(GROUPS, group.name))
            throw new UserInputException("Group " + group + " already exists");

        db.addObject(GROUPS, Collections.singletonMap(OBJECT, (Object)group), group.name);

        // The owner link is added after the group is stored; the owner name is not checked against
        // the stored users.
        setGroupOwner(group.name, group.owner);
    }

    public void addUsersToGroup(String group, Collection<String> users) throws UserInputException {
        // Only a missing group raises an error. Unknown user names are skipped quietly, so for
        // users ["a", "ghost"] where only "a" exists, one link is added.
        if (db.containsObject(GROUPS, group)) {
            Set<String> actualUsers = db.getKeys(USERS);
            
            for (String u : users) {
                if (actualUsers.contains(u)) {
                    db.addRelationship(MEMBER_OF, u, group);
                }
            }            
        } else {
            throw new UserInputException("No such group: " + group);
        }
    }

    public void removeUsersFromGroup(String group, Collection<String> users) throws UserInputException {
        // Mirrors addUsersToGroup: a missing group throws and unknown users are skipped.
        if (db.containsObject(GROUPS, group)) {
            Set<String> actualUsers = db.getKeys(USERS);
            
            for (String u : users) {
                if (actualUsers.contains(u)) {
                    db.removeRelationship(MEMBER_OF, u, group);
                }
            }            
        } else {
            throw new UserInputException("No such group: " + group);
        }
    }

    /* ====================================
     * Entity Getters
     * ==================================== */

    public User user(String username) {
        return (User)db.get(USERS, username, OBJECT);
    }

    public Group group(String groupname) {
        return (Group)db.get(GROUPS, groupname, OBJECT);
    }

    public DBProject project(String projectID) {
        return (DBProject)db.get(PROJECTS, projectID, OBJECT);
    }
    
    public List<DBProject> projects() {
        return db.getAll(PROJECTS, OBJECT);
    }

    /**
     * Rebuilds the info from the relations and the stored fields. The group sets are copied into
     * new lists, and the fourth constructor argument is passed as null.
     */
    public DBProjectInfo projectInfo(String projectID) {
        String owner = projectOwner(projectID);
        List<String> groups = new ArrayList(projectGroups(projectID));
        List<String> visibleOnly = new ArrayList(projectVisibleOnlyGroups(projectID));

        DBProjectInfo info = new DBProjectInfo(owner, groups, visibleOnly, null,
            (Long)db.get(PROJECTS, projectID, SIZE));

        info.setSubmissionUniversalDate((String)db.get(PROJECTS, projectID, SUBMISSION_DATE));

        return info;
    }

    public boolean isPublic(String projectID) {
        Set<String> groups = projectGroups(projectID);

        // Public means the group literally named "Public" has a CAN_SEE link to the project.
        return groups.contains("Public");
    }

    public List<User> members(String group) {
        ArrayList<User> result = new ArrayList();

        db.populateFromDB(db.reverse(MEMBER_OF, group), USERS, OBJECT, result);

        return result;
    }

    public boolean isMember(String u, String group) {
        Set<String> groups = db.forward(MEMBER_OF).get(u);

        // Any user name, even an unknown one, counts as a member of "Public". For other groups the
        // forward map is read directly, and a user with no memberships gives null there, hence the
        // check.
        return "Public".equals(group) || ((groups != null) && groups.contains(group));
    }

    public List<User> users() {
        return db.getAll(USERS, OBJECT);
    }

    public List<Group> groups() {
        return db.getAll(GROUPS, OBJECT);
    }

    public List<User> getUsers(Collection<String> names) {
        ArrayList<User> result = new ArrayList(names.size());
        db.populateFromDB(names, USERS, OBJECT, result);
        return result;
    }

    public List<Group> getGroups(Collection<String> names) {
        ArrayList<Group> result = new ArrayList(names.size());
        db.populateFromDB(names, GROUPS, OBJECT, result);
        return result;
    }

    public Set<String> groupMembershipNames(User u) {
        // The keyed forward lookup gives an empty set rather than null when the user has no
        // memberships.
        return db.forward(MEMBER_OF, u.getUserName());
    }

    public List<Group> groupMemberships(User u) {
        List<Group> result = new ArrayList();

        db.populateFromDB(groupMembershipNames(u), GROUPS, OBJECT, result);
            
        return result;
    }

    public List<DBProject> getProjects(Collection<String> ids) {
        ArrayList<DBProject> result = new ArrayList(ids.size());
        db.populateFromDB(ids, PROJECTS, OBJECT, result);
        return result;
    }
    
    public List<DBProject> ownedBy(String user) {
        ArrayList<DBProject> result = new ArrayList();

        db.populateFromDB(db.forward(OWNS, user), PROJECTS, OBJECT, result);

        return result;
    }

    public Map<String, Set<String>> groupMembers() {
        return db.reverse(MEMBER_OF);
    }

    public List<DBProject> seenByGroup(String group) {
        ArrayList<DBProject> result = new ArrayList();

        db.populateFromDB(db.forward(CAN_SEE, group), PROJECTS, OBJECT, result);

        return result;
    }

    public Set<String> projectGroups(String projectID) {
        return db.reverse(CAN_SEE, projectID);
    }

    public Set<String> projectVisibleOnlyGroups(String projectID) {
        return db.reverse(VISIBLE_ONLY, projectID);
    }

    public String projectOwner(String projectID) {
        // Reads the single owner from the one-to-many OWNS relation.
        return db.strictReverse(OWNS, projectID);
    }

    void addProjectsToGroups(List<String> projectIDs, List<String> allowGroups) {
        for (String pid : projectIDs) {
            for (String group : allowGroups) {
                // Null and blank group names are skipped. For 2 projects and groups ["A", " "], 2
                // CAN_SEE links are added.
                if ((group != null) && (!"".equals(group.trim()))) {
                    db.addRelationship(CAN_SEE, group, pid);
                }
            }
        }
    }

    void addProjectsToVisibleOnlyGroups(List<String> projectIDs, List<String> visibleGroups) {
        for (String pid : projectIDs) {
            for (String group : visibleGroups) {
                if ((group != null) && (!"".equals(group.trim()))) {
                    db.addRelationship(VISIBLE_ONLY, group, pid);
                }
            }
        }
    }

    /**
     * For each project, visible-only links are added first and then removed for every allowed
     * group, so a group in both lists ends without the link. For example, visibleOnly ["A", "B"]
     * with allow ["B"] leaves only A.
     */
    void addRemoveProjectsFromVisibleOnlyGroups(List<String> projectIDs, List<String> allowGroups, List<String> visibleOnlyGroups) {
        for (String pid : projectIDs) {
            for (String group : visibleOnlyGroups) {
                if ((group != null) && (!"".equals(group.trim()))) {
                    db.addRelationship(VISIBLE_ONLY, group, pid);
                }
            }

            for (String group : allowGroups) {
                if ((group != null) && (!"".equals(group.trim()))) {
                    db.removeRelationship(VISIBLE_ONLY, group, pid);
                }
            }
        }
    }

    /**
     * Keeps the input order; "Public" always passes because isMember treats it as a group every
     * user belongs to.
     */
    List<String> keepHasMembership(List<String> groupIDs, String userName) {
        List<String> result = new ArrayList();

        for (String id : groupIDs) {
            if (isMember(userName, id)) {
                result.add(id);
            }
        }

        return result;
    }

    List<String> keepOwned(List<String> projectIDs, String userName) {
        List<String> result = new ArrayList();

        for (String id : projectIDs) {
            if (owns(userName, id)) {
                result.add(id);
            }
        }

        return result;
    }

    boolean owns(String userName, String projectID) {
        return db.containsRelationship(OWNS, userName, projectID);
    }

    /**
     * Denying a group drops both its CAN_SEE and its VISIBLE_ONLY link; unlike the add methods,
     * blank names are not filtered here.
     */
    void removeProjectsFromGroups(List<String> projectIDs, List<String> denyGroups) {
        for (String pid : projectIDs) {
            for (String group : denyGroups) {
                db.removeRelationship(CAN_SEE, group, pid);
                db.removeRelationship(VISIBLE_ONLY, group, pid);
            }
        }
    }

    void setProjectOwner(String projectID, String owner) {
        db.addRelationship(OWNS, owner, projectID);
    }

    /**
     * MiniDB removes the keys and then calls remove on every relation registered for projects,
     * which covers CAN_SEE, VISIBLE_ONLY and OWNS.
     */
    void deleteProjects(List<String> projectIDs) {
        db.removeObjects(PROJECTS, projectIDs);
    }

    boolean containsProject(String id) {
        return db.containsObject(PROJECTS, id);
    }
    
    /**
     * Keeps only those samples in samples that the given user can see. A
     * sample is visible to a user either if (1) the user is a member of a group
     * that can see the project of the sample or (2) the user is the owner of
     * the project of the sample
     * @param samples The mutable set of samples to be filtered
     * @param username The user to filter with respect to
     */
    public void dropInaccessibleSamples(Set<DBSample> samples, String username) {
        // The set is filtered in place through its iterator, so the caller must pass a mutable
        // set.
        Iterator<DBSample> iter = samples.iterator();
        Set<String> groups = db.forward(MEMBER_OF, username);
        if (groups == null) groups = Collections.emptySet();
        Set<String> ownedProjects = db.forward(OWNS, username);
        if (ownedProjects == null) ownedProjects = Collections.emptySet();

        while (iter.hasNext()) {
            DBSample s = iter.next();
            // Owners keep their samples without any group lookup. Otherwise a shared CAN_SEE group
            // is needed. As in isMember, every user counts as a member of "Public", even without a
            // MEMBER_OF link to it.
            if (!ownedProjects.contains(s.projectID)) {
                // A project with no CAN_SEE links gives an empty set, so its samples survive only
                // for the owner. For example, a user in {"lab"} keeps a sample whose project
                // groups are {"lab", "x"} and loses one whose groups are {}.
                Set<String> projectGroups = db.reverse(CAN_SEE, s.projectID);
                if (!projectGroups.contains("Public") && !anyOverlap(groups, projectGroups)) iter.remove();
            }
        }
    }

    /* ======================================
     * Private helpers     
     * ====================================== */

    private boolean anyOverlap(Set<String> s1, Set<String> s2) {
        // Loops over the project's groups and stops at the first one the user belongs to.
        for (String s : s2) {
            if (s1.contains(s)) return true;
        }

        return false;
    }

    // VirtualDisk functions
    
    public void addDisk(VirtualDisk disk) throws UserInputException {
        // Disk names are unique keys, and a duplicate throws before anything is stored.
        if (db.containsObject(VIRTUAL_DISK, disk.getName())) {
            throw new UserInputException("Virtual Disk " + disk.getName() + " already exists");
        }
        
        db.addObject(VIRTUAL_DISK, Collections.singletonMap(OBJECT, (Object) disk), disk.getName());
    }

    public void addUserToDisk(String username, String diskname) {
        // The disk name comes first because HAS runs from disk to users.
        db.addRelationship(HAS, diskname, username);
    }

    public List<User> getDiskUsers(String diskname) {
        ArrayList<User> result = new ArrayList();

        // Reads the disk's user names through HAS and resolves each one to its stored User.
        db.populateFromDB(db.forward(HAS, diskname), USERS, OBJECT, result);

        return result;
    }
 
    public VirtualDisk disk(String diskname) {
        return (VirtualDisk) db.get(VIRTUAL_DISK, diskname, OBJECT);
    }
    
    public List<VirtualDisk> getDisks() {
        return db.getAll(VIRTUAL_DISK, OBJECT);
    }
    
    public List<Group> groupsOwnedBy(String user) {
        ArrayList<Group> result = new ArrayList();

        // Reads the user's group names through GROUP_OWNER and resolves each one to its stored
        // Group.
        db.populateFromDB(db.forward(GROUP_OWNER, user), GROUPS, OBJECT, result);

        return result;
    }
    
    public String groupOwner(String groupName) {
        // Each group has one owner because GROUP_OWNER is one-to-many from users to groups.
        return db.strictReverse(GROUP_OWNER, groupName);
    }
    
    void setGroupOwner(String groupName, String owner) {
        db.addRelationship(GROUP_OWNER, owner, groupName);
    }

    /**
     * The dump holds each relation as a list of pair maps and each entity type as its list of
     * keys, not the stored objects.
     */
    public Map dump() {
        return db.dump();
    }
}
