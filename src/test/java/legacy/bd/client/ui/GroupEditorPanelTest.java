/*
 * Checks that a group editor set up for an existing group hands that group's access level, here
 * PRIVATE, to the basic editor panel it holds as its first child component.
 */
package legacy.bd.client.ui;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import legacy.bd.net.Group;
import legacy.bd.net.User;

/**
 * The group editor opened on an existing group.
 */
public class GroupEditorPanelTest {
	@Test
	public void existingGroupShowsItsOwnAccessLevel() throws Exception {
		GroupEditorPanel editor = new GroupEditorPanel(null, null);
		editor.initEditor(false, "lab", "admin", "our lab", Group.PRIVATE, Collections.<User>emptyList());
		assertEquals(Group.PRIVATE, ((BasicGroupEditorPanel)editor.getComponent(0)).getAccessLevel());
	}
}
