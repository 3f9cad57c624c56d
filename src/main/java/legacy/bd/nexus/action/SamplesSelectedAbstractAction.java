/*
 * Keeps a project action enabled only while the project table model reports at least one selected
 * sample.
 */
package legacy.bd.nexus.action;

import legacy.bd.nexus.NexusCore;

public abstract class SamplesSelectedAbstractAction extends ProjectAbstractAction {

	public SamplesSelectedAbstractAction(String name) {
		super(name);
	}

	protected boolean enabledCondition() {
		return NexusCore.current().projectTableModel().getSelectedSamples().size() > 0;
	}

}
