/*
 * User-input exception for failed authentication, carrying only a message.
 */
package legacy.bd.net;

import legacy.bd.util.UserInputException;

public class AuthenticationException extends UserInputException {
	public AuthenticationException (String msg) {
		super (msg);
	}
}
