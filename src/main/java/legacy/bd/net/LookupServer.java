/*
 * Remote RMI interface that returns or stores a DomainInterface under a domain name.
 */
package legacy.bd.net;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface LookupServer extends Remote {
	public DomainInterface getDomain (String domainName)
		throws RemoteException;
	
	
	public void setDomain (String domainName, DomainInterface domain)
		throws RemoteException;
}
