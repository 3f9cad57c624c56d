/*
 * Swing action that logs the client user in or out. Its label follows the static login state
 * through a listener, and invoking it either logs out or, when nobody is logged in, calls
 * ClientUserInstance.getUser().
 */
package legacy.bd.nexus.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.client.ClientUserInstance;

public class LoginLogoutAction extends AbstractAction {

	public LoginLogoutAction() {
		super(getCurrentName());
		// Any static user change re-reads the state, so the label flips between the two texts
		// without the action being rebuilt.
		ClientUserInstance.addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				putValue(NAME, getCurrentName());
			}
		});
	}

	private static String getCurrentName() {
		return ClientUserInstance.isLoggedIn() ? "Log out" : "Log in to Nexus DB";
	}

	public void actionPerformed(ActionEvent e) {
		if (ClientUserInstance.isLoggedIn()) {
			ClientUserInstance.logOut();
		} else {
			ClientUserInstance.getUser();
		}
	}

}
