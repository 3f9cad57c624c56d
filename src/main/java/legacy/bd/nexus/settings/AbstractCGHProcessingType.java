package legacy.bd.nexus.settings;

import legacy.bd.nexcommon.settings.AbstractProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.process.DNAProcess;

/**
 * Base of the copy number processing types; a subclass builds the process from its steps.
 */
public abstract class AbstractCGHProcessingType extends AbstractProcessingType implements DNAProcessingType {

	protected AbstractCGHProcessingType(String name, StepAdapter[] steps) {
		super(name, steps);
	}

	public abstract DNAProcess getDefinedProcess(Organism organism);

	/**
	 * False unless a subclass overrides it, so no probe mapping is asked for.
	 */
	public boolean probeTypeUsed() {
		return false;
	}

	/**
	 * Consistent with equals, which requires the same class and name, so equal types group
	 * together in hashed maps.
	 */
	@Override
	public int hashCode() {
		// Class and name together, so two types with the same name but different classes hash
		// apart.
		return getClass().hashCode() * 31 + getName().hashCode();
	}
}
