/*
 * Declares the read-side operations a domain offers to remote clients over RMI. Every method
 * except getDemoUserInfo takes a trailing map of string request parameters, and every method may
 * throw RemoteException. Most also declare UserInputException. The two authenticate methods
 * declare AuthenticationException instead, while bye, getDemoUserInfo and callsForSamples declare
 * no checked exception besides RemoteException. Arguments and results that are not remote objects
 * travel by serialization, so callers receive copies.
 */
package legacy.bd.net;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.UserInputException;

public interface ReadDomainInterface extends Remote {
	/**
	 * Declared to both return a boolean and throw AuthenticationException, so callers must handle
	 * a false result as well as the exception.
	 */
	public boolean authenticate (Map<String, String> params)
			throws AuthenticationException, RemoteException;
	
	
	public boolean authenticateAdmin (Map<String, String> params)
			throws AuthenticationException, RemoteException;

	
	public void bye (Map<String, String> params)
			throws RemoteException;


	/**
	 * Takes a condition string besides the parameters and returns each user as a string map.
	 */
	public List<Map<String, String>> listUsers (String cond, Map<String, String> params)
			throws UserInputException, RemoteException;


	public Map<String, List<String>> listGroupsAndMembers (Map<String, String> params)
			throws UserInputException, RemoteException;


    public Map<String, Map<String, Object>> listAllGroupInfo (Map<String, String> params)
            throws UserInputException, RemoteException;


    public List<String> listMemberships (Map<String, String> params)
			throws UserInputException, RemoteException;
	
	
	public Map<String, Map<String, Object>> listMembershipGroups (Map<String, String> params)
			throws UserInputException, RemoteException;

    /**
     * The verbose flag is the only extra argument; results are keyed by string, like
     * listMembershipGroups.
     */
    public Map<String, Map<String, Object>> listNonMembershipGroups (boolean verbose, Map<String, String> params)
            throws UserInputException, RemoteException;

    public Map<String, Object> getPrivateGroup (String pk, Map<String, String> params)
            throws UserInputException, RemoteException;

    public Map<String, List<String>> getUsersRequestingGroupAccess (Map<String, String> params)
            throws UserInputException, RemoteException;
	
	/**
	 * Channels are given as maps from string to Long, with time and storage passed as plain longs
	 * alongside the project id.
	 */
	public Map<String, Object> uploadRequest (Map<String, Object> userMetadata, long projectId, 
			List<Map<String, Long>> channels, long time, long storage, Map<String, String> params) 
		throws UserInputException, RemoteException;

	public List<Map> requestSamplesDownload (List<String> sampleID, Map<String, String> params)
			throws UserInputException, RemoteException;

    public Map requestSampleProbesDownload (String sampleID, Map<String, String> params)
            throws UserInputException, RemoteException;

	public Map<String, Object> cnQuery (String chrom, Map options, boolean verbose, Map<String, String> params)
			throws UserInputException, RemoteException;
	
	public List<String> mostCommonKeywords (int count, String type, Map<String, String> params) 
			throws UserInputException, RemoteException;

    public void sendEmail (String address, String from, String cc, String bcc, String subject, String body, 
    			Map<String, String> params)
        throws UserInputException, RemoteException;

    public String getMaintenanceMessage( Map<String, String> params )
        throws UserInputException, RemoteException;

	public List<Map> listVirtualDisks (Map<String, String> params)
			throws UserInputException, RemoteException;

    /**
     * The boxed Integer return type allows a null result.
     */
    public Integer visibleSampleCount (Map filter, boolean includeBlanks, Map<String, String> params)
            throws UserInputException, RemoteException;

	public String getDemoUserInfo () throws RemoteException;

	public String showTOS (Map<String, String> params) throws UserInputException, RemoteException;

	public Map getVirtualDisk (String name, Map<String, String> params) throws UserInputException, RemoteException;

	/**
	 * Returns string keys mapped to double arrays, the same shape as each map CallValues produces;
	 * no UserInputException is declared.
	 */
	public Map<String, double[]> callsForSamples (List<String> samples, String chr, String algo, double gain, double loss, 
	        Map<String, String> params) throws RemoteException;
	
	public Set<String> undownloadableProjects (Set<String> projects, Map<String, String> params) 
		throws UserInputException, RemoteException;
	
	public Map<String, Map<String, List<String>>> retrieveCallNotes (Map<String, List<String>> callIds, String user, 
			Map<String, String> params) throws UserInputException, RemoteException;
}
