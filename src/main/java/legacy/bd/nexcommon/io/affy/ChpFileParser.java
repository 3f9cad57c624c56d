package legacy.bd.nexcommon.io.affy;

import affymetrix.fusion.chp.FusionCHPData;
import affymetrix.fusion.chp.FusionCHPDataReg;
import affymetrix.fusion.chp.FusionCHPHeader;
import affymetrix.fusion.chp.FusionCHPLegacyData;
import affymetrix.fusion.chp.FusionCHPQuantificationData;
import affymetrix.fusion.chp.FusionCHPQuantificationDetectionData;
import affymetrix.fusion.psi.FusionPSIData;

import java.io.File;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

/**
 * A CHP file parser. Three types of CHP files are supported
 * <ul>
 * <li>Expression CHP files
 * <li>Quantification CHP files
 * <li>Quantification detection CHP files
 * </ul>
 */
public class ChpFileParser
{
    private File file;

    private File psiFile;

//
//    -- CONSTRUCTORS -> PUBLIC
//

    /**
     * Constructor
     * @param file The CHP file
     * @param psiFile The PSI file associated to the CHP file
     */
    public ChpFileParser(File file, File psiFile)
    {
	this.file = file;
	this.psiFile = psiFile;

	// Registers the three reader kinds so the generic read can recognize each CHP format.
	FusionCHPLegacyData.registerReader();
	FusionCHPQuantificationData.registerReader();
	FusionCHPQuantificationDetectionData.registerReader();
    }


//
//    -- PUBLIC
//

    /**
     * Parse the CHP file and returns the result in a triple object.
     * @return A triple object containing the probe sets, the expression values and the
     * detection calls.
     */
    public Triple<String[], double[], String[]> execute()
    {
	FusionCHPData chp = FusionCHPDataReg.read(file.toString());
	if (chp == null)
	    throw new CompletionException("Failed to read CHP file " + file.getName());

	FusionCHPLegacyData legacyChpData = FusionCHPLegacyData.fromBase(chp);
	if (legacyChpData != null)
	{
	    // The PSI names are only used for the legacy format; the quantification formats carry
	    // their own names.
	    String[] probes = readPSIFile();
	    FusionCHPHeader header = legacyChpData.getHeader();
	    FusionChpDataParser fusionChpDataParser
		= getLegacyChpDataParser(header.getAssayType(), legacyChpData);
	    Pair<double[], String[]> data = fusionChpDataParser.execute();
	    // Probe names come from the PSI file, so its order must match the CHP probe sets.
	    return Triple.create(probes, data.first, data.second);
	}

	FusionCHPQuantificationData quantChp;
	if ((quantChp = FusionCHPQuantificationData.fromBase (chp)) != null)
	{
	    Pair<double[], String[]> data = new QuantificationChpDataParser(quantChp).execute();
	    // Names and values are swapped back into probe, value order; the detection array holds
	    // only nulls because this format has no calls.
	    return Triple.create(data.second, data.first, new String[data.first.length]);
	}

	FusionCHPQuantificationDetectionData quantDetChp;
	if ((quantDetChp = FusionCHPQuantificationDetectionData.fromBase(chp)) != null)
	{
	    Pair<double[], String[]> data =
		new QuantificationDetectionChpDataParser(quantDetChp).execute();
	    // Same as the quantification case: the detection column is an array of nulls.
	    return Triple.create(data.second, data.first, new String[data.first.length]);
	}

	throw new CompletionException("Unsupported CHP file format");
    }


//
//    -- PRIVATE
//

    /**
     * Read a PSI file and return the names of its probe sets in the
     * corresponding order.
     * @return An array of probe set names.
     */
    private String[] readPSIFile()
    {
	FusionPSIData psi;
	psi = new FusionPSIData();
	psi.setFileName(psiFile.getPath());
	if (!psi.read())
	    throw new CompletionException("Failed to read PSI file " + psiFile.getName());

	int n = psi.getProbeSetCount();
	String[] probeSet = new String[n];
	for (int i=0;i<n;i++)
	    probeSet[i] = psi.getProbeSetName(i);
	return probeSet;
    }


    /**
     * Factory method, creates the CHP parser that fits the array
     * type.
     * @param assayType The assay type of the CHP file
     * @param legacyChpData The CHP file
     * @return The CHP parser corresponding to the assay type.
     */
    private FusionChpDataParser getLegacyChpDataParser(int assayType,
						       FusionCHPLegacyData legacyChpData)
    {
	// Only assay type 0, expression, is supported; 1 and 2 are resequencing and 3 is universal.
	switch(assayType)
	{
	case 0:
	    return new ExpressionChpDataParser(legacyChpData);
	case 1:
	case 2:
	    throw new CompletionException("Cannot parse CHP file of a resequencing assay type.");
	case 3:
	    throw new CompletionException("Cannot parse CHP file of an universal assay type.");
	default:
	    throw new CompletionException("Cannot parse CHP file of an unknown assay type.");
	}
    }

}
