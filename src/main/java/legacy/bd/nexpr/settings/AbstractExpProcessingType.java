/*
 * Base for expression processing types. Each subclass creates its own process and reports its
 * channel count, while this class checks that an array descriptor names a file and a first-channel
 * sample. It also finds the replicate-combining step adapter by name. The manufacturer is null
 * unless a subclass overrides it.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.operations.CombineReplicates;
import legacy.bd.nexcommon.settings.AbstractProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.util.CompletionException;

abstract public class AbstractExpProcessingType extends AbstractProcessingType implements ExpProcessingType
{
	/**
	 * Parameter key under which subclasses store the log 2 option.
	 */
	protected final static String LOG2 = "Perform Log 2";
	
	public AbstractExpProcessingType(String name) {
		super(name);
	}

	public abstract ExpProcess getProcess();
	public abstract int channelCount();
	
	protected StepAdapter<CombineReplicates> combineReplicatesAdapter() {
		// The adapter is looked up by its registered name, and the cast to its generic type is
		// unchecked.
		return (StepAdapter<CombineReplicates>)getStepAdapter("Combine Replicates Within Array");
	}
	
	@Override
	public String getManufacturer() {
		return null;
	}
	
	public void validateDescriptor(DataDescriptor dd) {
		validateField("File", dd);
		validateField("Channel 1 Sample", dd);
	}
	
	public static void validateField(String field, DataDescriptor dd) {
		// A missing or empty value throws CompletionException naming both the field and the array.
		String val = dd.parameters.get(field);
		if (val == null || val.length() == 0)
			throw new CompletionException("\"" + field + "\" is not specified for array \"" + dd.name + "\".");
	}

}
