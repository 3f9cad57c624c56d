/*
 * Runnable built from a Domain that it does not keep. Calling run throws
 * UnsupportedOperationException.
 */
package legacy.bd.server.domain;

class DomainProjectUploadMonitor implements Runnable {
    
    DomainProjectUploadMonitor(Domain domain) {
        
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("Not supported yet."); // TODO: Implement method
    }

    
}
