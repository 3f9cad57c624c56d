/*
 * Checked exception that outside code can build only from an IOException cause, with a static
 * helper returning a fixed connection-lost message.
 */
package legacy.bd.net;

import java.io.IOException;

public class ServiceException extends Exception {

    private ServiceException () {
        super();
    }

    public ServiceException (IOException ioe) {
        super(ioe);
    }

    public static String simpleCauseString () {
        return " Connection to the Amazon Cloud broken.";
    }
}
