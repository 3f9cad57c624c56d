package legacy.bd.server;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about the machine this server instance runs on.
 */
public class InstanceInfo {

    private InstanceInfo() {
    }

    /**
     * The IP address of this host.
     */
    public static String ipAddress() {
        try {
            // Wraps the checked exception in an unchecked one, so callers need not declare it.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }
}
