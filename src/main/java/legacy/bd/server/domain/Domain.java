/*
 * Builds a domain's client-facing interface. A DomainClientHandler is wrapped first by
 * AuthenticationProxy and then by LockProxy, which receives the same ReentrantReadWriteLock given
 * to PersistenceManager. The updater starts only after that interface exists. An IOException or
 * ServiceException during setup is rethrown as a RuntimeException.
 */
package legacy.bd.server.domain;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import legacy.bd.net.DomainInterface;
import legacy.bd.net.ReadDomainInterface;
import legacy.bd.net.ServiceException;
import legacy.bd.net.WriteDomainInterface;
import legacy.bd.util.LockProxy;

public class Domain {

    /**
     * A single lock object shared by PersistenceManager and the LockProxy around the client
     * handler.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final DomainInfo info;
    private final DomainInterface domainInterface;
    private final DomainStorageManager storageManager;
    private final PublicData publicServer;
    private final PersistenceManager persistenceManager;

    public Domain(DomainInfo domInfo, PublicData publicServ, DomainStorageManager sm, Map<String,String> synonyms) {

        info = domInfo;
        publicServer = publicServ;
        storageManager = sm;
        try {
            persistenceManager = new PersistenceManager(domInfo,publicServ,sm,synonyms,readWriteLock);

            DomainClientHandler domain = new DomainClientHandler(info,publicServer,storageManager,persistenceManager);
            // The interface classes passed are write, read, then the full DomainInterface that the
            // proxy is cast to.
            domainInterface = (DomainInterface) LockProxy.createLockProxy(
                    AuthenticationProxy.authenticationProxy(domain),
                    readWriteLock,WriteDomainInterface.class,ReadDomainInterface.class,DomainInterface.class
            );
            persistenceManager.startUpdater();
            
            
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } catch (ServiceException se) {
            throw new RuntimeException(se);
        }

    }

    
    public DomainInterface clientInterface() {
        return domainInterface;
    }



}
