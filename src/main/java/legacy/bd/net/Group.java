/*
 * Describes a named group with a description, access type, owner, optional private key and a list
 * of users requesting access. The constructors chain down to the six-argument one, which fills in
 * defaults: an empty description, the RESTRICTED type, owner "admin" when null or empty, and a
 * fresh copy of the request list. Identity rests on the name alone for both equals and hashCode.
 */
package legacy.bd.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Group {

    public static final String ADMIN = "Administrator";
    public static final String USERS = "users";
    public static final String DESC = "desc";
    public static final String OWNER = "owner";
    public static final String TYPE = "type";
    public static final String PRIVATE_KEY = "pk";
    public static final String NAME = "name";
    public static final String USERS_REQUESTING_ACCESS = "users requesting access";

    public static final int ANYONE = 0;
    public static final int RESTRICTED = 1;
    public static final int PRIVATE = 2;
    /**
     * Indexed by the ANYONE, RESTRICTED and PRIVATE constants, so their values 0 to 2 must stay in
     * step with this array.
     */
    public static final String[] accessLevels = new String [] {"Anyone", "Restricted", "Private"};

    public final String name;
    public String description;
    public int type;
    public String owner;
    public String privateKey;
    public List<String> usersRequestingAccess;

    public Group (String groupName) {
        this(groupName, null);
    }

    public Group (String groupName, String desc) {
        this(groupName, desc, null, RESTRICTED);
    }

    public Group (String groupName, String desc, String owner, Integer type) {
        // Only a PRIVATE type gets a random UUID string as its key; every other type, including
        // null, gets an empty string.
        this(groupName, desc, owner, type, (type != null && type == PRIVATE) ? String.valueOf(UUID.randomUUID()) : "", null);
    }

    public Group (String groupName, String desc, String owner, Integer type, String pk, List<String> usersRequestingAccess) {
        name = groupName;
        description = desc == null ? "" : desc;
        this.type = type == null ? RESTRICTED : type;
        this.owner = (owner == null || "".equals(owner)) ? "admin" : owner;
        privateKey = pk;
        this.usersRequestingAccess = usersRequestingAccess != null ? new ArrayList<String>(usersRequestingAccess) : new ArrayList<String>();
    }

    public int hashCode () {
        return name.hashCode();
    }

    public boolean equals (Object obj) {
        if (obj instanceof Group) {
            return ((Group) obj).name.equals(name); //not too safe.
        }
        return false;
    }

    public String toString () {
        return "Group(" + name + ", " + description + ")";
    }
}
