package legacy.bd.nexus.ui.loader;

import legacy.bd.nexcommon.ui.ProjectInitiator;

/**
 * A project initiator that also offers a database login.
 */
public interface DBProjectInitiator extends ProjectInitiator {
	void loginToDB();
}
