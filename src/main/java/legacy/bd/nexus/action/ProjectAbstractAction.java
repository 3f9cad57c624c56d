/*
 * Base for actions whose enabled state depends on the open project. Whenever the core reports a
 * project change, it attaches a project listener to the new project's table model. Each project
 * data change then re-evaluates enablement: with no project the action is disabled, otherwise the
 * subclass condition decides.
 */
package legacy.bd.nexus.action;

import javax.swing.AbstractAction;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.ui.loader.ProjectListener;
import legacy.bd.ui.WeakChangeListener;

public abstract class ProjectAbstractAction extends AbstractAction {

	/**
	 * Held in a field so the listener lives as long as the action, because the core only receives
	 * it wrapped in a WeakChangeListener.
	 */
	private ChangeListener projectChangedListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			listenToProjectDataChange();
		}
	};

	public ProjectAbstractAction(String name) {
		super(name);
		NexusCore.current().addChangeListener(new WeakChangeListener(projectChangedListener), NexusCore.PROJECT_CHANGED);
		listenToProjectDataChange();
		enableDisable();
	}

	private void listenToProjectDataChange() {
		final NexusCore current = NexusCore.current();
		// Without a project there is no table model to listen to, so only the enabled state is
		// refreshed.
		if (current != null && current.project() != null) {
			current.projectTableModel().addProjectListener(new ProjectListener() {
				@Override
				public void projectChanged(boolean resultsInvalidated) {
					enableDisable();
				}
			});
		}
		enableDisable();
	}

	private void enableDisable() {
		// A null project disables the action, so enabledCondition() is only reached while a
		// project exists.
		if (NexusCore.current().project() == null) {
			setEnabled(false);
		} else {
			setEnabled(enabledCondition());
		}
	}

	protected abstract boolean enabledCondition();

}
