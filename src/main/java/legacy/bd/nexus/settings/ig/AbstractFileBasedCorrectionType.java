/*
 * Base for correction settings that depend on a user-chosen file. The constructor puts a "File"
 * parameter holding a placeholder named "not selected". validateState rejects the settings until
 * that placeholder is replaced. updateDirectory moves the UI's current directory to the organism's
 * correction folder.
 */
package legacy.bd.nexus.settings.ig;

import java.io.File;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.operations.Correction;
import legacy.bd.nexus.settings.CGHProcessingTypes;
import legacy.bd.ui.FileUtil;

public abstract class AbstractFileBasedCorrectionType
	extends AbstractOperationType<Correction>
{
	protected AbstractFileBasedCorrectionType(String name, String dataType)
	{
		super(name);

		File file;
		// With no data type or no current organism, the placeholder has no parent folder.
		// Otherwise it sits in the organism's correction folder for that data type.
		if (dataType == null || Organism.current() == null)
			file = new File("not selected");
		else
			file = new File(
				Organism.current().getSystematicCorrectionDir() + File.separator + CGHProcessingTypes.correctionFolderName(dataType),
				"not selected");

		paramValues.addParamValue("File", file);
	}

	protected File getFile()
	{
		return (File) paramValues.getValue("File");
	}

	@Override
	public String validateState()
	{
		String superVal = super.validateState();
		if (superVal != null) return superVal;

		// Only the file name is compared. The parent folder does not matter, so either form of the
		// placeholder fails here.
		if ("not selected".equals(getFile().getName()))
			return getName() + "->" + "A file must be selected.";

		return null;
	}

	public void updateDirectory()
	{
		if (Organism.current() == null)
			return;
		String arrayType = CGHProcessingTypes.correctionFolderName(getName());
		FileUtil.setCurrentDir(new File(Organism.current().getSystematicCorrectionDir() + File.separator + arrayType));
	}
}
