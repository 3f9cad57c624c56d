/*
 * Joins the read and write domain contracts into one RMI remote type and defines four parameter
 * key names.
 */
package legacy.bd.net;

import java.rmi.Remote;

public interface DomainInterface extends ReadDomainInterface, WriteDomainInterface, Remote  {
   public static final String DOMAIN = "domain";
   public static final String USER = "user";
   public static final String PASSWORD = "password";
   public static final String CLIENT_BUILD = "build";
}
