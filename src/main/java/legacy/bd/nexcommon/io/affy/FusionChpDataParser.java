package legacy.bd.nexcommon.io.affy;

import legacy.bd.util.Pair;

/**
 * Generic object representing a CHP file parser. Used for parsing CHP
 * files based on various Affymetrix product families.
 */
public interface FusionChpDataParser
{
    /**
     * Parse the CHP file.
     * @return A pair with a double array, representing expression values, and a
     * string array, representing detection calls or probe set names.
     */
    Pair<double[], String[]> execute();
}
