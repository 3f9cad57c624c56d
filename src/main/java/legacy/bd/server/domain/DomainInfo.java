package legacy.bd.server.domain;

/**
 * Immutable class to hold information about Domains.
 */
public class DomainInfo {

    /**
     * Final fields set once in the constructor; none of them are validated.
     */
    public final String name;
    public final String prefix;
    public final String bucket;

    public DomainInfo(String dname, String dprefix, String dbucket) {
        name = dname;
        prefix = dprefix;
        bucket = dbucket;
    }
}
