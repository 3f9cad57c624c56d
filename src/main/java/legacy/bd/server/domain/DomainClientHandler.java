/*
 * Serves one domain's remote requests: user and group administration, project permissions,
 * copy-number queries, sample download and project upload tokens, virtual disks, mail and
 * terms-of-service text. Nearly every public method first turns its credentials map (keys "user"
 * and "password") into a User through getUser, checks rights with the isAdmin, owner or member
 * helpers, and then calls DomainCore. After a change it calls the matching
 * PersistenceManagerInterface hook (usersChanged, groupsChanged, virtualDisksChanged,
 * updateProjects or deleteProjects). Projects that become public or private are also added to or
 * removed from the PublicData server. Session starts and ends go to a per-domain activity file,
 * and mail is sent with the domain administrator's address as sender.
 */
package legacy.bd.server.domain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import legacy.bd.net.AuthenticationException;
import legacy.bd.net.DomainInterface;
import legacy.bd.net.DownloadableItem;
import legacy.bd.net.Group;
import legacy.bd.net.Mailer;
import legacy.bd.net.ServiceException;
import legacy.bd.net.User;
import legacy.bd.net.VirtualDisk;
import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBProjectAndInfo;
import legacy.bd.net.cn.DBProjectFactorValue;
import legacy.bd.net.cn.DBProjectInfo;
import legacy.bd.net.cn.DBProjectWithInfoAndFactor;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.OrganismBuild;
import legacy.bd.net.cn.protocol.SampleAndProjectListResponse;
import legacy.bd.net.cn.protocol.UploadProjectResponse;
import legacy.bd.server.UniqueNameGenerator;
import legacy.bd.util.Maps;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;
import legacy.bd.util.UserInputException;

public class DomainClientHandler implements DomainInterface {    
    private final DomainInfo info;
    private final DomainCore core;
    private final DomainStorageManager storageManager;
    private final PublicData publicServer;
    /**
     * Supplies the core in the constructor, so the core that handles requests and the one the
     * updater persists are the same object.
     */
    private final PersistenceManagerInterface updater;
    /**
     * Creates the unique base names for uploaded projects; each name starts with the domain prefix
     * followed by "-".
     */
    private final UniqueNameGenerator generator;
    /**
     * Activity log opened by the constructor as "<domain name>_activity.txt". A plain
     * FileOutputStream truncates any existing file at each start, and every record is flushed as
     * soon as it is written.
     */
    private PrintWriter usageLog;
    /**
     * Named logger "calls", handed out through callLogger().
     */
    private Logger callLogger = Logger.getLogger("calls");
    
    public DomainClientHandler(
        final DomainInfo domInfo, 
        final PublicData publicServ, 
        final DomainStorageManager sm,
        final PersistenceManagerInterface u) {
        info = domInfo;
        publicServer = publicServ;
        this.generator = new UniqueNameGenerator(info.prefix + "-");
        storageManager = sm;
        
        try {
            updater = u;
            // The core is taken from the updater, not passed in separately, so changes made
            // through core are the ones the updater's hooks persist.
            core = updater.core();
            usageLog = new PrintWriter(new FileOutputStream(new File(domInfo.name + "_activity.txt")));
            usageLog.println("#started at " + new Date());
            usageLog.flush();            
            
        } catch(IOException ioe) {
            // Only opening the activity file can raise IOException here. It is rethrown unchecked,
            // so the handler is never built without a log; because the catch always throws, the
            // final fields are known to be assigned.
            throw new RuntimeException(ioe);
        }

    }
    
    public String name() {
        return info.name;
    }
    
    public Logger callLogger() {
        return callLogger;
    }
    
    /**
     * The user name is lower-cased before authentication, so credentials match case-insensitively
     * on the name. A map with no "user" entry fails with NullPointerException rather than
     * AuthenticationException. The parameter hides the DomainInfo field of the same name.
     */
    public User getUser(final Map<String, String> info) throws AuthenticationException {
        return core.authenticate(
            info.get("user").toLowerCase(),
            info.get("password"));
    }
    
    /**
     * Context prefix for SEVERE entries logged by serviceToUser and ioToUser. The build part comes
     * from the package manifest and reads "null" when the classes are not run from a jar that
     * declares an implementation version.
     */
    private String exceptionStamp(String user) {
        return 
            "At " + DateFormat.getInstance().format(new Date()) + 
            ", Domain:" + name() +
            ", User:" + user + 
            ", Build: " + getClass().getPackage().getImplementationVersion();
    }
   
    /**
     * Records the start of a user session in the activity log.
     * The credentials are not checked here.
     * @return always true
     */    
    @Override
    public boolean authenticate(final Map<String, String> info) throws AuthenticationException {
        // The name is logged exactly as the client sent it, without lower-casing, as a
        // tab-separated record: kind, user, "start", timestamp.
        String user = info.get("user");
        String startRec = "User\t" + user + "\tstart\t" + new Date();
        usageLog.println(startRec);
        usageLog.flush();
        return true;
    }
    
    private boolean isAdmin(final User user) {
        // Membership is tested with List.contains against a Group built only from the name
        // "Administrator", so the result depends on Group.equals matching on that name.
        List<Group> groups = core.memberOf(user);
        return (groups.contains(new Group("Administrator")));
    }

    @Override
    public boolean authenticateAdmin(final Map<String, String> info) throws AuthenticationException {
        // Unlike authenticate, the credentials are resolved and the admin check is made before
        // anything is written, so a failed login or a non-admin leaves no start record.
        final User u = getUser(info);
        ensureAdmin(u);
        String startRec = "Admin\t" + u.getUserName() + "\tstart\t" + new Date();
        usageLog.println(startRec);
        usageLog.flush();
        
        return true;
    }

    private void ensureAdmin(final User u) throws AuthenticationException {
        if (!isAdmin(u)) {
            throw new AuthenticationException("User " + u.getUserName() + " is not an Administrator.");
        }
    }
    
    private boolean isSelf(final User u, final String username) {
        // The comparison ignores case because getUser lower-cases the name it authenticates while
        // callers may pass a name in any case.
        return u.getUserName().equalsIgnoreCase(username);
    }
    
    private void ensureAdminOrSelf(final User u, final String username) throws AuthenticationException {
        // The self test runs first, so a user acting on their own account never triggers the group
        // lookup in isAdmin.
        if (!isSelf(u, username) && !isAdmin(u)) {
            throw new AuthenticationException(
                "Operation can not be performed on other users");
        }
    }
    
    private boolean isMember(User u, String group) {
        return core.isMember(u, group);    
    }
    
    private void ensureAdminOrGroupMember(final User u, final String group) 
        throws UserInputException {
        // A missing group and a group the user may not see raise the same message, so the caller
        // cannot tell which case applied.
        if (!isMember(u, group) && !isAdmin(u)) {
            throw new UserInputException(
                "Either group " + group + 
                " doesn't exist or you don't have permission to see it"); 
        }
    }
        
    /**
     * Records the end of a user session in the activity log.
     */
    @Override
    public void bye(final Map<String, String> info) {
        try {
            // A failed authentication is swallowed: nothing is logged and the caller gets no
            // error. On success the record kind uses the same Administrator membership test as
            // isAdmin.
            final User requestingUser = getUser(info);
            List<Group> groups = core.memberOf(requestingUser);
            String type = 
                (groups.contains(new Group("Administrator"))) ? "Admin\t" : "User\t";
            String endRec = type + requestingUser.getUserName() + "\tend\t" + new Date();
            usageLog.println(endRec);
            usageLog.flush();
        } catch (AuthenticationException e) {}    
    }

    @Override    
    public List<Map<String, String>> listUsers(final String groupName, final Map<String, String> info) 
        throws UserInputException {
        final User requestingUser = getUser(info);
        // Any member of the group may list its users, not only administrators.
        ensureAdminOrGroupMember(requestingUser, groupName);
        final List<User> users = core.listUsers(groupName, requestingUser);
        return userInfo(users);
    }

    @Override    
    public void addUser(
        final String username, 
        final String realname, 
        final String password, 
        final String email, 
        final String virtualDisk, 
        final Map<String, String> info)
        throws UserInputException {

        final User requestingUser = getUser(info);
        ensureAdmin(requestingUser);
        // New accounts always start as User.ACTIVE. Unlike editUser, the name is passed as given,
        // without lower-casing.
        final User requestedUser = 
            new User(username, realname, password, email, virtualDisk, User.ACTIVE);
        // Users are persisted only when core reports that it added the user. A false result is not
        // reported to the caller here.
        if (core.addUser(requestedUser, requestingUser)) {
            updater.usersChanged();
        }
    }
    
    @Override
    public void editUser(
        final String username, 
        final String realname, 
        final String password, 
        final String email, 
        final String virtualDisk, 
        final int status, 
        final Map<String, String> info) 
        throws UserInputException {

        final User requestingUser = getUser(info);
        ensureAdmin(requestingUser);
        // The target name is lower-cased to match the form getUser authenticates with. Changes are
        // persisted only when core reports one.
        if (core.editUser(username.toLowerCase(), realname, password, email, virtualDisk, status)) {
            updater.usersChanged();
        }
    }
        
    @Override
    public void changeUserPassword(final String newPwd, final Map<String, String> info)
        throws UserInputException {
        final User requestingUser = getUser(info);
        // The demo check ignores case, and the name comes from the authenticated user, so a caller
        // can only ever change their own password.
        if ("DEMO".equalsIgnoreCase(requestingUser.getUserName())) {
            throw new UserInputException("Demo user is not permitted to change password.");
        }
        core.changeUserPassword(requestingUser.getUserName(), newPwd);
        updater.usersChanged();
    }
    
    @Override
    public Map<String, List<String>> listGroupsAndMembers(final Map<String, String> info) 
        throws UserInputException {
        
        final User requestingUser = getUser(info);
        ensureAdmin(requestingUser);
        
        final Map<Group, List<String>> groupInfo = core.listGroups(requestingUser);
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        // Group keys are turned into plain names. The member lists are put into the result as core
        // returned them, without being copied here.
        for (Group g : groupInfo.keySet()) {
            result.put(g.name, groupInfo.get(g));
        }
        return result;
    }        
    
    @Override
    public Map<String, Map<String, Object>> listAllGroupInfo(final Map<String, String> info) 
        throws UserInputException {
        
        final User requestingUser = getUser(info);
        ensureAdmin(requestingUser);
        
        final Map<Group, List<String>> groupInfo = core.listGroups(requestingUser);
        Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
        for (Group g : groupInfo.keySet()) {
            Map<String, Object> forGroup = new HashMap<String, Object>(4);
            forGroup.put("desc", g.description);
            forGroup.put("owner", g.owner);
            forGroup.put("type", g.type);
            // The private key is included only when the requesting administrator owns the group.
            // The owner test is case-sensitive, unlike isSelf.
            if (requestingUser.getUserName().equals(g.owner)) {
                forGroup.put("pk", g.privateKey);
            }
            forGroup.put("users", groupInfo.get(g));
            result.put(g.name, forGroup);
        }
        return result;
    }        

    /*
     * Returns group names and info (description, owner and access type)
     * for all groups the requesting user is not a member of,
     * except the Administrator group.
     * If the includePrivate flag is false, private groups are not returned.
     */
    @Override
    public Map<String, Map<String, Object>> listNonMembershipGroups(final boolean includePrivate,
            final Map<String, String> info)
            throws UserInputException {
        final User requestingUser = getUser(info);
        final List<Group> allGroups = core.listGroupsOnly();
        final List<Group> memberGroups = core.memberOf(requestingUser);
        Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
        for (Group g : allGroups) {
            // indexOf relies on Group.equals to decide membership, and the type is an int compared
            // with ==. For example, with includePrivate false, a PRIVATE group the user is not in
            // is skipped, while a RESTRICTED one is listed.
            if (memberGroups.indexOf(g) == -1
                    && (includePrivate || Group.PRIVATE != g.type)) {
                // The Administrator group is excluded whatever the case of its stored name.
                if (!"Administrator".equalsIgnoreCase(g.name)) {
                    Map<String, Object> forGroup = new HashMap<String, Object>(3);
                    forGroup.put("desc", g.description);
                    forGroup.put("owner", g.owner);
                    forGroup.put("type", g.type);
                    result.put(g.name, forGroup);
                }
            }
        }
        return result;
    }

    /**
    * Returns names of groups that the requesting user is a member of
    * @param info map that must have username and password defined
     * @return List<String> names of groups
     * @throws UserInputException exception
    */
    @Override
    public List<String> listMemberships(final Map<String, String> info) 
            throws UserInputException {
        final User requestingUser = getUser(info);
        final List<Group> groups = core.memberOf(requestingUser); 
        // Names are returned in the order core.memberOf lists the groups.
        List<String> result = new ArrayList<String>(groups.size());        
        for (Group group : groups) {
            result.add(group.name);
        }
        return result;           
    }
    
    @Override
    public Map<String, Map<String, Object>> listMembershipGroups(final Map<String, String> info) 
            throws UserInputException {
        final User requestingUser = getUser(info);
        final List<Group> groups = core.memberOf(requestingUser); 
        Map<String, Map<String, Object>> result = 
            new HashMap<String, Map<String, Object>>();        
        for (Group group : groups) {
            HashMap<String, Object> groupInfoMap = new HashMap<String, Object>();
            groupInfoMap.put("desc", group.description);
            groupInfoMap.put("owner", group.owner);
            groupInfoMap.put("type", group.type);
            // Only the owner sees the private key and the list of users waiting for approval. For
            // other groups the map holds just desc, owner and type.
            if (requestingUser.getUserName().equals(group.owner)) {
                groupInfoMap.put("pk", group.privateKey);
                groupInfoMap.put("users requesting access", group.usersRequestingAccess);
            }    
            result.put(group.name, groupInfoMap);
        }
        return result;           
    }
    
    @Override
    public void addGroup(
            final String groupName, List<String> users, 
            Map<String, String> info) 
    
        throws UserInputException {
        // Short form that creates a RESTRICTED group with an empty description.
        addGroup(groupName, users, "", Group.RESTRICTED, info);
    }
    
    @Override    
    public void addGroup(final String groupName, List<String> users, 
    String description, int accessLevel, String groupOwner, Map<String, String> info) 
            throws UserInputException {

        // The owner is given by name. A false result from core is always reported as the group
        // already existing.
        if (core.addGroup(groupName, users, description, accessLevel, groupOwner)) {
            updater.groupsChanged();
        } else {
            throw new UserInputException("Group " + groupName + " already exists.");
        }
    }    

    
    @Override    
    public void addGroup(final String groupName, List<String> users, 
    String description, int accessLevel, Map<String, String> info) 
            throws UserInputException {
        final User requestingUser = getUser(info);
        // The requesting User is passed to core in place of an owner name. A false result again
        // means the group already exists.
        if (core.addGroup(groupName, users, description, accessLevel, requestingUser)) {
            updater.groupsChanged();
        } else {
            throw new UserInputException("Group " + groupName + " already exists.");
        }
    }    

    @Override
    public void addGroupUsers(String groupName, 
        List<String> users, 
        Map<String, String> info) 
        throws UserInputException {
        // Adds the users without sending them approval mail.
        addGroupUsers(groupName, users, false, info);
    }
    
    @Override
    public void addGroupUsers(final String groupName, final List<String> users, boolean emailUsers, 
        Map<String, String> info) 
        throws UserInputException {
        final User requestingUser = getUser(info);
        // Owner matching is case-sensitive against the stored owner name, so it only succeeds when
        // the stored name is in the same form as the authenticated name.
        if (!isAdmin(requestingUser) && !requestingUser.getUserName().equals(core.getGroupOwner(groupName))) {
            throw new UserInputException("Only an Admin or the group owner can add users to the group.");
        }
        core.addUsersToGroup(users, groupName);
        // Membership is persisted before any mail is sent, so a mail failure cannot undo the
        // change. sendEmail logs delivery errors, and only a missing administrator address there
        // turns into an exception, after the change has already been saved.
        updater.groupsChanged();
        if (emailUsers) {
            for (String user : users) {
                // Each added user is looked up in core for the address and real name. The mail
                // goes out through sendEmail, which authenticates the caller again for every
                // message.
                User tempUser = core.getUser(user);
                sendEmail(tempUser.getEmail(), "Nexus DB Group Access Approved",
                        "Dear " + tempUser.getRealName() + "\n\nOwner of group \"" + groupName +
                        "\" has approved your request to join the group. " +
                        "You will now have access to data belonging to this group.\n\n" +
                        "Thank you for using Nexus DB.", 
                        info);
            }
        }
    }    
    
    @Override
    public void removeGroupUsers(final String groupName, final List<String> users, 
        final Map<String, String> info) 
        throws UserInputException {
        final User requestingUser = getUser(info);
        ensureAdmin(requestingUser);
        // Removal is admin-only. The requesting User is passed on to core together with the list.
        core.removeUsersFromGroup(users, groupName, requestingUser);
        updater.groupsChanged();
    }    

    /**
     * Changes group membership: adds and removes specified users
     * @param groupName - group name
     * @param addedNames - users to add
     * @param removedNames - users to remove
     */
    @Override
    public void modifyGroupUsers(String groupName, List<String> addedNames, 
        List<String> removedNames, Map<String, String> info) 
        throws UserInputException {
        // Delegates with an empty description.
        modifyGroupUsers(groupName, "", addedNames, removedNames, info);
    }

    @Override
    public void modifyGroupUsers(String groupName, String description, List<String> addedNames, 
        List<String> removedNames, Map<String, String> info) 
        throws UserInputException {
        final User requestingUser = getUser(info);
        ensureAdmin(requestingUser);
        // A null owner is passed, so this form leaves the owner decision to core.
        core.modifyGroupUsers(groupName, description, null, addedNames, removedNames, requestingUser);
        updater.groupsChanged();
    }

    @Override
    public void modifyGroupUsers(String groupName, String description, String groupOwner, 
            List<String> addedNames, List<String> removedNames, Map<String, String> info) 

        throws UserInputException {
        final User requestingUser = getUser(info);
        ensureAdmin(requestingUser);
        // Same as the form above, but the owner name is forwarded to core.
        core.modifyGroupUsers(groupName, description, groupOwner, addedNames, removedNames, 
            requestingUser);
        updater.groupsChanged();
    }
    
    /*
     * Returns null if no private group with the passed key exists.
     * Otherwise returns the group's name, desc, owner and type.
    */
    @Override
    public Map<String, Object> getPrivateGroup(String accessKey, Map<String, String> info) throws 
        UserInputException{
        
        // Linear scan over all groups that returns the first private group whose key equals
        // accessKey. The credentials map is not read, and a null accessKey throws
        // NullPointerException as soon as a private group is reached.
        final List<Group> allGroups = core.listGroupsOnly();
        for (Group g : allGroups) {
            if (Group.PRIVATE == g.type && accessKey.equals(g.privateKey)) {
                Map<String, Object> result = new HashMap<String, Object>(1);
                result.put("name", g.name);
                result.put("desc", g.description);
                result.put("owner", g.owner);
                result.put("type", g.type);
                return result;
            }
        }
        return null;
    }


    @Override
    public String requestGroupAccess(List<String> groupNames, Map<String, String> info) 
            throws UserInputException {
        // Each found group takes one of three paths. ANYONE groups are joined at once. A group
        // where the user is already waiting is recorded as already requested. Any other group gets
        // the user appended to its pending list, and its owner is mailed.
        final User requestingUser = getUser(info);
        final List<Group> groups = core.getGroups(groupNames);
        List<String> alreadyRequestedGroups = new ArrayList<String>();
        for (Group g : groups) {
            if (Group.ANYONE == g.type) {
                core.addUsersToGroup(Collections.singletonList(requestingUser.getUserName()), g.name);
            } else {
                if (g.usersRequestingAccess.indexOf(requestingUser.getUserName()) != -1) {
                    alreadyRequestedGroups.add(g.name);
                } else {
                    // This changes the pending list held by the Group that core returned;
                    // groupsChanged below is what persists it.
                    g.usersRequestingAccess.add(requestingUser.getUserName());
                    User groupOwner = core.getUser(g.owner);
                    sendEmail(groupOwner.getEmail(), "Nexus DB User Requesting Group Access",
                            getGroupAccessRequestMessage(requestingUser,  g.name, groupOwner.getRealName()), 
                            info);
                }
            }
        }
        // Persisted once, after all groups have been processed.
        updater.groupsChanged();
        // This modifies the caller's list, so groupNames must support removal whenever some group
        // was already requested. Names that core did not resolve stay in the list and are reported
        // as submitted.
        groupNames.removeAll(alreadyRequestedGroups);
        // Example: for groups [A, B] where A is already pending and B is RESTRICTED, the reply
        // lists B under "submitted" and A under "already requested". Groups joined at once are
        // also listed as submitted.
        StringBuilder sb = new StringBuilder();
        if (! groupNames.isEmpty()) {
            sb.append("Request to join the following groups has been submitted,\n\t");
            sb.append(StringUtil.separate(groupNames, "\n\t"));
            sb.append("\n\n");
        }
        if (! alreadyRequestedGroups.isEmpty()) {
            sb.append("You had already requested group access for,\n\t");
            sb.append(StringUtil.separate(alreadyRequestedGroups, "\n\t"));
        }
        return sb.toString();
    }    

    /**
     * The groupOwner parameter is the owner's real name, used only in the greeting.
     */
    private String getGroupAccessRequestMessage(User requestingUser, String groupName,
            String groupOwner) {
        return "Dear " + groupOwner + ",\n\n" + 
                "User " + requestingUser.getRealName() + " (" +
                requestingUser.getUserName() + ") has requested to be a member " +
                "of your group '" + groupName + "'.\n" +
                "You can login to Nexus DB and accept or decline the request from the 'My Groups' tab.\n\n" +
                "Thank you for using Nexus DB.";
    }
    
    @Override
    public Map<String, List<String>> getUsersRequestingGroupAccess(Map<String, String> info) 
            throws UserInputException {
        final User requestingUser = getUser(info);
        // Only groups owned by the caller under the exact authenticated name are scanned. Groups
        // with no pending users are left out, and each value is the group's own pending list.
        final List<Group> groups = core.getGroupsOwnedBy(requestingUser.getUserName());
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        for (Group g : groups) {
            if (! g.usersRequestingAccess.isEmpty()) {
                result.put(g.name, g.usersRequestingAccess);
            }
        }
        return result;
    }

    @Override
    public void declineGroupAccess(String groupName, List<String> users, Map<String, String> info) 
            throws UserInputException {
        // The existence check runs before authentication, so an unknown group is reported even
        // when the credentials are invalid.
        final List<Group> groups = core.getGroups(Collections.singletonList(groupName));
        if (groups.isEmpty()) {
            throw new UserInputException("Group " + groupName + " does not exist.");
        }
        final User requestingUser = getUser(info);
        if (!isAdmin(requestingUser) && !requestingUser.getUserName().equals(core.getGroupOwner(groupName))) {
            throw new UserInputException("Only an Admin or the group owner can decline group access requests.");
        }
        // The pending list of the single group found is updated in place. Users who were not
        // pending are ignored here, but still receive the decline mail below.
        groups.get(0).usersRequestingAccess.removeAll(users);
        updater.groupsChanged();
        for (String user : users) {
            User tempUser = core.getUser(user);
            sendEmail(tempUser.getEmail(), "Nexus DB Group Access Denied",
                    "Dear " + tempUser.getRealName() + "\n\nOwner of group \"" + groupName +
                    "\" has declined your request to join the group.\n\n" +
                    "Thank you for using Nexus DB.", 
                    info);
        }
    }
    
    @Override
    public void deleteProjects(List<String> projectIDs, Map<String, String> info) 
        throws UserInputException {
        final User requestingUser = getUser(info);
        // The demo account is refused, and the name test ignores case.
        if ("DEMO".equalsIgnoreCase(requestingUser.getUserName())) {
            throw new UserInputException("Demo user is not permitted to delete projects.");
        }
        // The public subset is read before the delete, from the state the projects had at that
        // point. After the delete, only those IDs are removed from the public server.
        final List<String> publicIDs = core.partitionPublicPrivate(projectIDs, requestingUser).first;
        final List<DBProject> deleted = core.deleteProjects(projectIDs, requestingUser);
        updater.deleteProjects(deleted);
        // Deleting projects frees disk space, so the virtual-disk totals are persisted together
        // with the deleted projects.
        updater.virtualDisksChanged();
        if (publicIDs.size() > 0) {
            publicServer.remove(this.name(), publicIDs);
        }
    }

    @Override    
    public void updateProjectGroups(
        List<String> projectIDs, List<String> allows, List<String> denys, Map<String, String> info) 
        throws UserInputException {
        // Forwards with no visible-only groups.
        final List<String> visibleOnlyGroups = Collections.emptyList();
        updateProjectGroups(projectIDs, allows, denys, visibleOnlyGroups, info);
    }
    
    @Override    
    public void updateProjectGroups(
        List<String> projectIDs, List<String> downloadAllowGroups, List<String> downloadDenyGroups, 
        List<String> visibleOnlyGroups, Map<String, String> info) 
        throws UserInputException {

        final User requestingUser = getUser(info);
        if ("DEMO".equalsIgnoreCase(requestingUser.getUserName())) {
            throw new UserInputException("Demo user is not permitted to update project permissions.");
        }
        List<String> publicChanges = null;
        boolean allowPublic = false;
        // Core is updated first, so the public/private split computed next reflects the new
        // permissions.
        core.updateCNProjectsGroups(projectIDs, downloadAllowGroups, downloadDenyGroups,
                visibleOnlyGroups, requestingUser);
        // The group name "Public" is matched exactly. If it appears in the allow or visible list,
        // that case wins even when the deny list names it as well.
        if (downloadAllowGroups.contains("Public") ||
            visibleOnlyGroups.contains("Public")) {
            final Pair<List<String>, List<String>> parts = 
                core.partitionPublicPrivate(projectIDs, requestingUser);
            // After granting, the IDs that are now public are pushed to the public server. After a
            // denial, the IDs that are now private are removed from it.
            publicChanges = parts.first;
            allowPublic = true;
        } else if (downloadDenyGroups.contains("Public")) {
            final Pair<List<String>, List<String>> parts = 
                core.partitionPublicPrivate(projectIDs, requestingUser);
            publicChanges = parts.second;
            allowPublic = false;
        }
        if (publicChanges != null && !publicChanges.isEmpty()) {
            if (allowPublic) {
                publicServer.add(core.getProjectQueryData(publicChanges));
            } else {
                publicServer.remove(this.name(), publicChanges);
            }
        }
        // The projects are persisted whether or not the public server was touched.
        updater.updateProjects(projectIDs);
    }
     
    @Override
    public List<Map<String, Object>> ownedProjects(final Map<String, String> info) throws UserInputException {
        final User requestingUser = getUser(info);
        // Every project is combined with its info record and a factor summary built from its
        // samples, then turned into a map. Core is queried twice per project.
        final List<DBProject> projects = core.listOwnProjects(requestingUser);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(projects.size());
        for (DBProject proj : projects) {
            result.add(
                new DBProjectWithInfoAndFactor(proj, 
                    core.getProjectInfo(proj.id), 
                    new DBProjectFactorValue(core.getSamples(proj))).toMap());
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> visibleProjects(final Map<String, String> info) 
        throws UserInputException {
        final User requestingUser = getUser(info);
        // Same conversion as ownedProjects, over every project the user can see instead of only
        // the ones they own.
        final List<DBProject> projects= core.listVisibleProjects(requestingUser);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(projects.size());
        for (DBProject proj : projects) {
            result.add(
                new DBProjectWithInfoAndFactor(proj, 
                    core.getProjectInfo(proj.id), 
                    new DBProjectFactorValue(core.getSamples(proj))).toMap());
        }
        return result;
    }

    @Override
    public Integer visibleSampleCount(final Map organismInfo, final boolean usePublic, final Map<String, String> info) 
        throws UserInputException {
        final User requestingUser = getUser(info);
        int result = 0;
        // With no organism map, core gets a null species and every visible project is counted.
        final OrganismBuild organism = organismInfo != null ? OrganismBuild.fromMap(organismInfo) : null;
        final List<DBProject> projects = 
            core.listVisibleProjects(requestingUser, (organism != null) ? organism.species() : null);
        for (DBProject proj : projects) {
            // Core filters by species, and this line then keeps only the matching build. Example:
            // visible projects of 12 and 30 samples where only the first has the requested build
            // give 12.
            if (organism != null && !proj.organism.build().equals(organism.build())) { continue; }
            result += proj.sampleCount;
        }
        
        return Integer.valueOf(result);
    }
        
    @Override
    public Map<String, Object> cnQuery(final String query, final Map organismInfo, 
        final boolean usePublic, final Map<String, String> info) 
        throws UserInputException {
        
        // The organism map is always decoded, and usePublic chooses whether the query runs on the
        // public server or on this domain's core.
        final OrganismBuild organism = OrganismBuild.fromMap(organismInfo);
        if (usePublic) {
            return publicCNQuery(query, organism);
        } else {
            return localCNQuery(query, organism, info);
        }
    }

    private Map<String, Object> localCNQuery(
        final String query, 
        final OrganismBuild organism, 
        final Map<String, String> info) 
        throws UserInputException {
        
        final User requestingUser = getUser(info);
        
        // The samples returned map to a double value each. Their project IDs, without duplicates,
        // are then fetched through core with the requesting user.
        final Map<DBSample, Double> result = core.cnQuery(query, organism, requestingUser);
        
        final List<DBProject> projects = 
            core.getProjects(getProjectIDs(result.keySet()), requestingUser);
        
        final List<DBProjectAndInfo> projectsAndInfo = new ArrayList<DBProjectAndInfo>(projects.size());
        for (DBProject proj : projects) {
            DBProjectInfo pinfo = core.getProjectInfo(proj.id);
            projectsAndInfo.add(new DBProjectAndInfo(proj, pinfo));
        }
        
        return SampleAndProjectListResponse.createMap(result, projectsAndInfo);
    }
    
    private Map<String, Object> publicCNQuery(final String query, final OrganismBuild organism) 
        throws UserInputException {

        // The public server returns the samples and their projects together. The info records
        // still come from this domain's core.
        final Pair<Map<DBSample, Double>, Set<DBProject>> smpPrj = 
            publicServer.cnQuery(query, organism);
        final List<DBProjectAndInfo> projectsAndInfo = new ArrayList<DBProjectAndInfo>(smpPrj.second.size());
        for (DBProject proj : smpPrj.second) {
            DBProjectInfo pinfo = core.getProjectInfo(proj.id);
            projectsAndInfo.add(new DBProjectAndInfo(proj, pinfo));
        }
        
        return SampleAndProjectListResponse.createMap(smpPrj.first, projectsAndInfo);
    }
    
    private static List<String> getProjectIDs(final Collection<DBSample> samples) {
        // The set removes duplicate project IDs, so the list order is not related to the sample
        // order.
        Set<String> result = new HashSet<String>(samples.size());
        for (DBSample sample : samples) {
            result.add(sample.projectID);
        }
        return new ArrayList<String>(result);
    }
    
    /** 
    * Returns list of download details for the requested samples
    *
    * @param sampleIDs list of sample IDs 
    * @return list in the order of sampleIDs, each element holding the data
    *   to download the sample; an element is null when the sample
    *   is not visible to the requesting user.
    *   The demo user can download at most 10 samples at a time.
    * @throws UserInputException
    */
    @Override
    public List<Map> requestSamplesDownload(final List<String> sampleIDs, final Map<String, String> info) 
        throws UserInputException {
        final User requestingUser = getUser(info);
        // Checks run in order: the demo limit (11 IDs from the demo account are rejected), then
        // the download permission for every sample, where any project core names rejects the whole
        // request, and finally per-sample visibility.
        if ("DEMO".equalsIgnoreCase(requestingUser.getUserName()) && 
            sampleIDs.size() > 10) {
            throw new UserInputException(
                "Demo user is not permitted to download more than 10 samples at a time.");
        }
        final Set<String> result = core.canDownloadAllSamples(sampleIDs, requestingUser);
        if (! result.isEmpty()) {
            throw new UserInputException(
                "You do not have permission to download samples associated with the following projects.\n" +
                "Please unselect these samples and try again.\n" +
                StringUtil.separate(result, "\n"));
        }
        final List<Map> downloadableItems = new ArrayList<Map>(sampleIDs.size());
        // Visibility includes public samples, and positions line up with sampleIDs, which lets the
        // loop below pair index i with sampleIDs.get(i).
        final boolean[] visible = canSeeSamples(sampleIDs, requestingUser);
        try {
            for (int i = 0; i < visible.length; i++) {
                if (visible[i]) {
                    downloadableItems.add(
                        DownloadableItem.toMap(
                            storageManager.clientSampleDownloadToken(sampleIDs.get(i), "coredata")));
                } else {                        
                    downloadableItems.add(null);
                }
            }
            return downloadableItems;
        } catch (ServiceException se) {
            throw serviceToUser("Downloading of samples failed.", se, requestingUser.getUserName());
        }
    }

    @Override
    public Map requestSampleProbesDownload(final String sampleID, final Map<String, String> info) 
        throws UserInputException {
        final User requestingUser = getUser(info);
        // A sample that is not visible yields null rather than an error. Probe tokens use the
        // "probedata" kind, while full sample downloads use "coredata".
        final boolean visible = canSeeSamples(Collections.singletonList(sampleID), requestingUser)[0];
        if (visible) {
            try {
                return DownloadableItem.toMap(
                    storageManager.clientSampleDownloadToken(sampleID, "probedata"));
            } catch (ServiceException se) {
                throw serviceToUser("Downloading of probes faled.", se, requestingUser.getUserName());
            }
        }
        return null;
    }
          
    private boolean[] canSeeSamples(List<String> sampleIDs, final User requestingUser) {
        // The public server is asked only when core hides at least one sample. The answers are
        // OR-ed into core's array in place, which relies on both arrays following the order of
        // sampleIDs.
        final boolean[] visible = core.canSeeSamples(sampleIDs, requestingUser);
        boolean checkPublic = false;
        for (boolean b : visible) {
            if (! b) {
                checkPublic = true;
                break;
            }
        }
        if (checkPublic) {
            final boolean[] pub = publicServer.arePublicSamples(sampleIDs);
            for (int i = 0; i < visible.length; i++) {
                visible[i] = visible[i] || pub[i];
            }
        }
        return visible;
    }

    @Override
    public Set<String> undownloadableProjects(
        final Set<String> projectIds, 
        final Map<String, String> info) 
        throws UserInputException {
        // Returns core's result unchanged, after resolving the credentials.
        return core.canDownloadAllProjects(projectIds, getUser(info));
    }
    
    @Override
    public Map<String, Object> uploadRequest(
        final Map<String, Object> projectInfo, 
        final long projectSize,
        final List<Map<String, Long>> sampleSizes,
        final long rawSize,
        final long totalSize,
        final Map<String, String> info)
        throws UserInputException {

        final User requestingUser = getUser(info);
        if ("DEMO".equalsIgnoreCase(requestingUser.getUserName())) {
            throw new UserInputException("Demo user is not permitted to upload projects.");
        }
        
        // The user's virtual disk must exist before anything else happens. The full totalSize is
        // claimed on it under the new base name before any token is made.
        final VirtualDisk disk = getVirtualDisk(requestingUser);
        
        final String baseName = generator.create();
        disk.claimDiskSpace(baseName, totalSize);
        
        final int count = sampleSizes.size();
        // top is the smallest power of ten, at least 10, that is not below count. Dropping its
        // leading 1 from top + i gives indices of equal width: for 3 samples the suffixes are "_0"
        // to "_2", and for 12 samples "_00" to "_11".
        final int top = larger10(count);
        final List<String> sampleIds = new ArrayList<String>();
        final List<Map<String, String>> sampleUrls = new ArrayList<Map<String, String>>();
        
        final String projectUrl;
        final String rawUrl;
        try {
            for (int i = 0; i < count; i++) {
                // zero-padded sample index, e.g. "_03"
                String suffix = "_" + Integer.toString(top + i).substring(1);
                sampleUrls.add(
                    createSampleUrls(
                        baseName + suffix,
                        sampleSizes.get(i)));
                sampleIds.add(baseName + suffix);
            }
        
            // The project info map is wrapped before the project token is requested, and the
            // raw-data token is made only when raw data was announced.
            final DBProjectInfo pinfo = new DBProjectInfo(projectInfo);
            projectUrl = 
                storageManager.clientProjectUploadToken(baseName, projectSize, pinfo);
            if (rawSize > 0) {
                rawUrl = storageManager.clientRawUploadToken(baseName, rawSize);
            } else {
                rawUrl = null;
            }
        } catch (ServiceException se) {
            throw serviceToUser("Uploading failed.", se, requestingUser.getUserName());
        }
        // Sample IDs match the keys used for the sample tokens, so the client can link each token
        // set to its sample. The final field of the response is left null.
        return new UploadProjectResponse(
            baseName,
            projectUrl,
            sampleUrls,
            rawUrl,
            sampleIds,
            null).toMap();
    }
    
    private Map<String, String> createSampleUrls(
        final String prefix,
        final Map<String, Long> sampleInfo)
        throws ServiceException {
        // One upload token is made per file key in the sample's map, using that key's announced
        // size.
        HashMap<String, String> result = new HashMap<String, String>();
        for (String s : sampleInfo.keySet()) {
            result.put(s, 
                storageManager.clientSampleUploadToken(prefix, s, sampleInfo.get(s)));
        }
        return result;
    }
    
    private int larger10(int count) {
        // Example: count 150 gives 10, then 100, then 1000, since 100 is still below 150.
        int c = 10;
        while (c < count) { c *= 10; }
        return c;
    }

    @Override
    public List<String> mostCommonKeywords(int maxNumber, String species, 
    Map<String, String> info) throws UserInputException {
        // Keywords from every project's comma-separated "keywords" property are counted after
        // lower-casing and trimming, so "RNA" and " rna" count together.
        Integer one = new Integer(1);
        final List<DBProject> projects = core.listAllProjects();
        Map<String, Integer> valToFreq = new HashMap<String, Integer>();        
        for (DBProject proj : projects) {
            String kwString = proj.properties.get("keywords");
            if (kwString != null && !"".equals(kwString.trim())) {
                final String[] tokens = StringUtil.splitNoCopy(kwString, ',');
                if (tokens != null && tokens.length != 0) {
                    for (String token : tokens) {
                        if (token != null && !"".equals(token)) {   
                            token = token.toLowerCase().trim();
                            Integer cnt = valToFreq.get(token);
                            if (cnt == null) {
                                cnt = one;
                            } else {
                                cnt = cnt.intValue() + 1;
                            }
                            valToFreq.put(token, cnt);
                        }
                    }
                }
            }
        }
        // The counts are grouped into a map from frequency to keyword set, and the frequencies are
        // sorted ascending.
        final Map<Integer, Set<String>> rankMap = Maps.invert(valToFreq);
        valToFreq = null;
        final Integer[] ranks = rankMap.keySet().toArray(new Integer[0]);
        Arrays.sort(ranks);
        int ind = ranks.length; 
        ArrayList<String> result = new ArrayList<String>();
        // Whole frequency groups are taken from the highest down, so ties can push the result past
        // maxNumber. Example: maxNumber 2 with counts a=5, b=3, c=3 returns a, then b and c. A
        // maxNumber of zero or less returns an empty list.
        while (result.size() < maxNumber && ind > 0) {
            --ind;
            result.addAll(rankMap.get(ranks[ind]));
        }
        return result;
    }
    
    /**
     * Each user becomes a map of strings with the status as a decimal number. The password is not
     * included.
     */
    private static ArrayList<Map<String, String>> userInfo(final List<User> users) {
        ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>(users.size());
        for (final User u : users) {
            final Map<String, String> map = new HashMap<String, String>();
            map.put("username", u.getUserName());
            map.put("realname", u.getRealName());
            map.put("email", u.getEmail());
            map.put("virtualdisk", u.getVirtualDisk());
            map.put("status", Integer.toString(u.getStatus()));
            result.add(map);
        }
        return result;
    }
    
    private Mailer getMailer(String fromStr) {
        // The given address is the sender; the server settings are fixed.
        return new Mailer("mail.company.example",fromStr, 
            Mailer.getAuthenticator("mailer@company.example", "MAIL_PASSWORD_PLACEHOLDER"));
    }

    @Override
    public boolean registerAccount(Map<String, String> accountInfo) throws UserInputException {
        if (accountInfo == null) {
            throw new UserInputException("accountInfo is null");
        }
        // The administrator address is resolved first, so a domain without one fails with
        // UserInputException before any mail is built.
        String adminEmail = getAdminEmail();
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : accountInfo.entrySet()) {
            // Key and value are written with no separator, so keys are expected to carry their own
            // label; the sender address below is read from the "Email: " key in that form.
            sb.append(entry.getKey());
            sb.append(entry.getValue());
            sb.append("\n");
        }
        Mailer mailer = getMailer(accountInfo.get("Email: "));
        boolean success;
        try {
            // Delivery errors are logged, and the method returns false instead of throwing.
            mailer.send(adminEmail, "Nexus DB Account Registration", sb.toString());
            success = true;
        } catch (AddressException ex) {
            success = false;
            logger().log(Level.SEVERE, logStamp(accountInfo.get("user")), ex);
        } catch (MessagingException ex) {
            success = false;
            logger().log(Level.SEVERE, logStamp(accountInfo.get("user")), ex);
        }
        return success;
    }
    
    @Override
    public String getDemoUserInfo() {
        return "Please use the following user name and password\n" +
                "User name - demo\n" +
                "Password - demo1!";
    }

    private String getAdminEmail() throws UserInputException {
        // The administrator is the account named "admin". A missing account, or one with a blank
        // email, is reported as user input error.
        List<User> users = core.getUsers(Arrays.asList(new String[]{"admin"}), null);
        if (users.isEmpty()) {
            throw new UserInputException("Administrator does not exist for domain " + this.info.name + ".");
        }
        User admin = users.get(0);
        String adminEmail = admin.getEmail();
        if (adminEmail == null || "".equals(adminEmail.trim())) {
            throw new UserInputException("Administrator email has not been specified for domain " + this.info.name + ".");
        }
        return adminEmail;
    }
    
    @Override
    public boolean resetPassword(String username) throws UserInputException {
        boolean success = true;
        try {
            List<User> users = core.getUsers(Arrays.asList(new String[]{username}), null);
            // An unknown name is rejected before the demo check, so both cases raise
            // UserInputException to the caller.
            if (users.isEmpty() || users.get(0) == null) {
                throw new UserInputException("Username " + username + " does not exist.");
            } else if ("DEMO".equalsIgnoreCase(username)) {
                throw new UserInputException("Demo user is not permitted to reset the password.");
            }
            String newPwd = PwdPhrase.getPhrase();
            User user = users.get(0);
            // The new password is set and persisted before the mail is sent, so a false result
            // means the password changed but the message was not delivered.
            user.setPasswordHashFromPassword(newPwd);
            updater.usersChanged();
            Mailer mailer = getMailer(getAdminEmail());
            String response = 
                "Dear " + user.getRealName() + ",\n\n" +
                "We received your request to reset your Nexus DB password.\n" +
                "Your new password is " + newPwd + "\n\n" +
                "Thank you for using Nexus DB.";
            mailer.send(user.getEmail(), "Nexus DB Password Reset", response);
        } catch (AddressException ex) {
            success = false;
            logger().log(Level.SEVERE, logStamp(username), ex);
        } catch (MessagingException ex) {
            success = false;
            logger().log(Level.SEVERE, logStamp(username), ex);
        }
        return success;
    }
    
    @Override
    public String getRandomPassword(Map<String, String> info) throws UserInputException {
        return PwdPhrase.getPhrase();
    }
    
    @Override
    public void sendEmail(String realname, String username, String pwd, String email, String subject,
        String message, Map<String, String> info) 
        throws UserInputException {
        final User requestingUser = getUser(info);
        // Only administrators may use this form. It passes just the address, subject and body on
        // to the private sendEmail.
        if (!isAdmin(requestingUser)) {
            throw new UserInputException("User " + requestingUser.getUserName() + 
                " is not an Administrator.\nOnly an administrator can send emails.");
        }
        sendEmail(email, subject, message, info);
    }
    
    private void sendEmail(String toEmail, String subject, String message, Map<String, String> info) 
            throws UserInputException {
        // The caller is authenticated only so that its name can go into the log stamp. The sender
        // is the administrator address, and delivery errors are logged but not raised to the
        // caller.
        final User requestingUser = getUser(info);
        Mailer mailer = getMailer(getAdminEmail());
        try {
            mailer.send(toEmail, subject, message);
        } catch (AddressException ex) {
            logger().log(Level.SEVERE, logStamp(requestingUser.getUserName()), ex);
        } catch (MessagingException ex) {
            logger().log(Level.SEVERE, logStamp(requestingUser.getUserName()), ex);
        }
    }

    @Override
    public void addVirtualDisk(Map diskInfo, Map<String, String> info) throws UserInputException {
        final User requestingUser = getUser(info);
        ensureAdmin(requestingUser);
        // The disk is built from the client's map, and the change is persisted only after core
        // accepts it.
        core.addVirtualDisk(VirtualDisk.fromMap(diskInfo));
        updater.virtualDisksChanged();
    }   
    
    @Override
    public List<Map> listVirtualDisks(Map<String, String> info) throws UserInputException {
        final User requestingUser = getUser(info);
        ensureAdmin(requestingUser);
        // Admin-only listing; each disk is turned into its map form.
        final List<VirtualDisk> disks = core.listVirtualDisks();
        List<Map> result = new ArrayList<Map>(disks.size());
        for (VirtualDisk d : disks) {
            result.add(d.toMap());
        }
        return result;
    }
    
    @Override
    public void editVirtualDisk(String diskname, long newQuota, String notes, 
        Map<String, String> info) 
        throws UserInputException {
        final User requestingUser = getUser(info);
        ensureAdmin(requestingUser);
        // The quota and notes are changed in core, then every disk is persisted.
        core.editVirtualDisk(diskname, newQuota, notes);
        updater.virtualDisksChanged();
    }
    
    @Override
    public Map getVirtualDisk(String username, Map<String, String> info) throws UserInputException {
        // The target user is looked up before the rights check. A non-admin may read only the disk
        // of their own account, compared without regard to case.
        final User user = core.getUser(username);
        final User requestingUser = getUser(info);
        if (!isAdmin(requestingUser) && 
            !requestingUser.getUserName().equalsIgnoreCase(user.getUserName())) {
            throw new UserInputException("Virtual Disk information for user " + username + 
                " can be accessed by an admin or the user himself.");
        }
        if (user.getVirtualDisk() == null) {
            throw new UserInputException("No virtual disk has been associated with user " + username);
        }
        final VirtualDisk disk = core.getVirtualDisk(user.getVirtualDisk());
        if (disk == null) {
            throw new UserInputException("Virtual disk " + user.getVirtualDisk() + " does not exist.");
        }
        return disk.toMap();
    }
    
    @Override
    public boolean projectUploadInProgress(String projectId, Map<String, String> info) 
        throws UserInputException {
        final User requestingUser = getUser(info);        
        final VirtualDisk disk = getVirtualDisk(requestingUser);
        // projectId is the base name that uploadRequest claimed space under; the disk reports
        // whether that claim is still kept.
        return disk.maintainClaimedSpace(projectId);
    }
        
    private VirtualDisk getVirtualDisk(User requestingUser) 
        throws UserInputException {
        String diskname = requestingUser.getVirtualDisk();
        // A null or blank disk name blocks the upload, as does a name that core does not know.
        if (diskname == null || "".equals(diskname.trim())) {
            throw new UserInputException("Upload cannot proceed because no virtual disk has been " +
                    "associated with the user " +
                    requestingUser.getUserName() + ".");
        }
       
        VirtualDisk disk = core.getVirtualDisk(diskname);
        if (disk == null) {
            throw new UserInputException("Virtual disk " + diskname + " associated with user does not exist.");
        }
        return disk;
    }
    
    @Override
    public void recomputeVirtualDiskSpace(Map<String, String> map) throws UserInputException {
        // Rebuilds the used space from the stored projects. Each project's totalSize is added to
        // the disk of the project's owner; every known disk is then set to its sum, or to zero,
        // and the disk file is rewritten.
        final User requestingUser = getUser(map);
        try {
            List<String> pNames = storageManager.listProjects(this.info.name);
            HashMap<String, Long> diskSpaceMap = new HashMap<String,Long>();
            // Example: projects of 5 and 7 owned by users on disk d1, and none on d2, set d1 to 12
            // and d2 to 0.
            for (String pName : pNames) {
                DBProjectInfo pInfo = core.getProjectInfo(pName);
                long totalProjSize = pInfo.totalSize;
                VirtualDisk disk = core.getVirtualDisk(core.getUser(pInfo.owner).getVirtualDisk());
                Long space = diskSpaceMap.get(disk.getName());
                if (space == null) {
                    space = 0L;
                }
                diskSpaceMap.put(disk.getName(), space + totalProjSize);
            }
            List<VirtualDisk> diskList = core.listVirtualDisks();
            for (VirtualDisk disk : diskList) {
                Long space = diskSpaceMap.get(disk.getName());
                if (space != null) {
                    disk.setUsedSpace(space);
                } else {
                    disk.setUsedSpace(0L);
                }
            }
            storageManager.updateVirtualDiskFile(info.name, diskList);
        } catch (IOException ex) {
            throw ioToUser(ex, requestingUser.getUserName());
        } catch (ServiceException se) {
            throw serviceToUser("Recomputing of virtual disc spaces failed", se, requestingUser.getUserName());
        }
    }
    
    @Override
    public String getMaintenanceMessage(Map<String, String> info) throws UserInputException {
        // Read on every call without checking credentials; returns null when the file is missing.
        return readFileContents("serverfiles/MaintenanceMessage.txt");
    }
    
    @Override
    public String showTOS(Map<String, String> info) throws UserInputException {
        final User user = getUser(info);
        // A status of 0 means the terms were not accepted yet, so their text is returned;
        // otherwise the client gets null.
        if (user.getTOSStatus() == 0) {
            return readFileContents("serverfiles/tos.txt");
        } else {
            return null;
        }
    }

    @Override
    public void tosAccepted(Map<String, String> info) throws UserInputException {
        final User user = getUser(info);
        // The demo account is never marked as having accepted, so it keeps getting the terms.
        if (! "DEMO".equalsIgnoreCase(user.getUserName())) {
            user.setTOSStatus(1);
            updater.usersChanged();
        }
    }
    
    // Reads a text file, skipping lines that start with '#'; returns null if it is missing or unreadable
    private String readFileContents(String filename) {
        BufferedReader reader = null;
        String str;
        try {
            File file = new File(filename);
            if (!file.exists()) {
                return null;
            }
            reader = new BufferedReader(new FileReader(file));
            StringBuffer sb = new StringBuffer();                       
            // Every kept line gets "\n" appended, including the last one.
            while ((str = reader.readLine()) != null) {
                if (str.startsWith("#")) { continue; }
                sb.append(str);
                sb.append("\n");
            }
            return sb.toString();
        } catch (IOException ex) {
            logger().log(Level.SEVERE, "Ignored", ex);
        } finally {
            // The reader is closed here after a normal return and after an IOException alike.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                logger().log(Level.SEVERE, "Ignored", ex);
            }
        }
        
        return null;
    }
    
    /**
     * Logs the full exception with context on the server and returns, without throwing, a generic
     * message built from the operation text; callers throw the result.
     */
    private UserInputException serviceToUser(String functMsg, ServiceException ex, String username) {
        logger().log(Level.SEVERE, exceptionStamp(username), ex);
        return new UserInputException(functMsg +
                " Please, try later.\nAdministrator will contact you if the problem persists.");
    }
    
    private UserInputException ioToUser(IOException ex, String username) {
        logger().log(Level.SEVERE, exceptionStamp(username), ex);
        // The message shown to the user is the one of the exception's cause.
        return new UserInputException(ex.getCause().getMessage());
    }
    
    private Logger logger() {
        // Looks up the logger named after this class's package on each call.
        return Logger.getLogger(getClass().getPackage().getName());
    }

    private String logStamp(final String user) {
        // Shorter stamp used for mail failures; the build part reads "null" outside a versioned
        // jar.
        final String buildVersion = getClass().getPackage().getImplementationVersion();
        return "Build: " + buildVersion + "User: " + user;
    }
    
    @Override
    public Map<String, double[]> callsForSamples(List<String> sampleIds, String callType, String chr, double start, double end, Map<String, String> info) throws RemoteException {
        // Passes the sample IDs, call type, chromosome and range straight to core and returns its
        // map of sample to values.
        return core.callsForSamples(sampleIds, callType, chr, start, end);
    }     
    
    @Override
    public Map<String, Map<String, List<String>>> retrieveCallNotes(Map<String, List<String>> sampleRegions, 
        String callType, Map<String, String> info) 
        throws RemoteException {
        // Returns core's notes for the given sample regions and call type unchanged.
        return core.retrieveCallNotes(sampleRegions, callType);
    }     
    
}
