/*
 * Remote interface for write operations on a domain: users, groups and group membership, project
 * group assignment and deletion, virtual disks, account registration and passwords. Every method
 * declares RemoteException and UserInputException. Every method except resetPassword takes an
 * options string map as its last argument. Groups are named by lists of path tokens rather than
 * single strings, and several operations are overloaded with more explicit arguments.
 */
package legacy.bd.net;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import legacy.bd.util.UserInputException;

public interface WriteDomainInterface extends Remote {
    
    public void addUser(String domain, String principal, String password,
                        String email, String virtualDisk,
                        Map<String, String> options)
            throws UserInputException, RemoteException;
    
    /**
     * Unlike addUser, this also takes an int status.
     */
    public void editUser(String domain, String principal, String password,
                         String email, String virtualDisk, int status,
                         Map<String, String> options)
            throws UserInputException, RemoteException;

    public void changeUserPassword(String domain,
                                   Map<String, String> options)
            throws UserInputException, RemoteException;

    /**
     * The three addGroup overloads build on each other: first owner and int type are added, then a
     * description.
     */
    public void addGroup(String domain, List<String> groupPathTokens,
                         Map<String, String> options)
            throws UserInputException, RemoteException;
    
    public void addGroup(String domain, List<String> groupPathTokens, String gowner,
                         int type, Map<String, String> options)
            throws UserInputException, RemoteException;
    
    public void addGroup(String domain, List<String> groupPathTokens, String gowner,
            int type, String description, Map<String, String> options)
				throws UserInputException, RemoteException;
    
    /**
     * The second overload adds a groupOwner flag.
     */
    public void addGroupUsers(String domain, List<String> groupPathTokens, 
                              Map<String, String> options)
            throws UserInputException, RemoteException;
    
    public void addGroupUsers(String domain, List<String> groupPathTokens, 
                              boolean groupOwner, Map<String, String> options)
            throws UserInputException, RemoteException;

    public void removeGroupUsers(String domain,
                                 List<String> groupPathTokens, 
                                 Map<String, String> options)
            throws UserInputException, RemoteException;
    
    /**
     * These three overloads pass the user list, then also a group owner, then also a group
     * description.
     */
    public void modifyGroupUsers(String domain,
                                 List<String> groupPathTokens,
                                 List<String> users,
                                 Map<String, String> options)
            throws UserInputException, RemoteException;
    
    public void modifyGroupUsers(String domain,
                                 String groupOwner,
                                 List<String> groupPathTokens,
                                 List<String> users,
                                 Map<String, String> options)
            throws UserInputException, RemoteException;
    
    public void modifyGroupUsers(String domain,
    		 String groupOwner, String groupDescription,
    		 List<String> groupPathTokens,
    		 List<String> users,
    		 Map<String, String> options)
    		throws UserInputException, RemoteException;
    

    
    /**
     * Returns a String. Unlike declineGroupAccess, it takes no domain argument.
     */
    public String requestGroupAccess(List<String> groups,
                                     Map<String, String> options)
            throws UserInputException, RemoteException;
    
    
    public void declineGroupAccess(String domain,
                                   List<String> groups,
                                   Map<String, String> options)
                 throws UserInputException, RemoteException;
    
    public void deleteProjects(List<String> projectIdList, 
                               Map<String, String> options)
            throws UserInputException, RemoteException;

    /**
     * Results are lists of String-to-Object maps, not typed objects, so only map data is passed
     * back over the remote call.
     */
    public List<Map<String, Object>> ownedProjects(Map<String, String> options)
            throws UserInputException, RemoteException;
    
    public List<Map<String, Object>> visibleProjects(
            Map<String, String> options)
            throws UserInputException, RemoteException;
    
    public void updateProjectGroups(List<String> projectIdList,
                                    List<String> addGroupPathTokens,
                                    List<String> removeGroupPathTokens,
                                    Map<String, String> options)
            throws UserInputException, RemoteException;

    /**
     * Same as the overload above, plus a list of group paths to remove visible access from.
     */
    public void updateProjectGroups(List<String> projectIdList,
                                    List<String> addGroupPathTokens,
                                    List<String> removeGroupPathTokens,
                                    List<String> removeVisibleGroupPathTokens,
                                    Map<String, String> options)
            throws UserInputException, RemoteException;

    /**
     * The disk is passed as an untyped Map, not as a VirtualDisk.
     */
    public void addVirtualDisk(Map vd,
                               Map<String, String> options)
            throws UserInputException, RemoteException;

    /**
     * quota and notes match the two VirtualDisk fields that have setters.
     */
    public void editVirtualDisk(String virtualDiskName,
                                long quota,
                                String notes,
                                Map<String, String> options)
            throws UserInputException, RemoteException;
    
    public boolean projectUploadInProgress(String domain,
                                           Map<String, String> options)
            throws UserInputException, RemoteException;        

    public boolean registerAccount(Map<String, String> options)
            throws UserInputException, RemoteException;
    
    /**
     * The only method without an options map; the account is named by email alone.
     */
    public boolean resetPassword(String email)
            throws UserInputException, RemoteException;
    
    public void recomputeVirtualDiskSpace(Map<String, String> options)
            throws UserInputException, RemoteException;
    
    public String getRandomPassword(Map<String, String> options)
            throws UserInputException, RemoteException;

    public void tosAccepted(Map<String, String> options)
            throws UserInputException, RemoteException;
}
