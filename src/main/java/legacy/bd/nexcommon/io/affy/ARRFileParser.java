/*
 * Reads the user attributes of a file with an ARR suffix into a name-to-text map, using the Calvin
 * array reader.
 */
package legacy.bd.nexcommon.io.affy;

import affymetrix.calvin.array.ArrayData;
import affymetrix.calvin.parameter.ParameterNameValueDefaultRequired;
import affymetrix.calvin.parsers.ArrayFileReader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;

/**
 * A parser for ARR files, returning their user attributes.
 */
public class ARRFileParser
{
    public static final String ARR_EXT
    = "ARR";

    public static final String SAMPLE_NAME_ATTR = "Sample Name";


    public Map<String,String> getAttributes(File file)
    {
	Map<String,String> map = new HashMap<String,String>();
	// A null or missing file, or one with another suffix, yields an empty map rather than an
	// error.
	if (file != null && file.exists() &&
	    ARR_EXT.equalsIgnoreCase(FileUtil.getSuffix(file.getName())))
	{
	    ArrayData arrayData = new ArrayData();
	    ArrayFileReader reader = new ArrayFileReader();
	    // The reader's boolean result is treated as an error flag: true aborts with a corruption
	    // message.
	    boolean error = reader.read(file.getPath(), arrayData);
	    if (error)
		throw new CompletionException("Failed to read file " + file.getPath() +
					      "\nPossible file corruption");
	    List<ParameterNameValueDefaultRequired> attributes
		= arrayData.getUserAttributes();
	    // If two attributes share a name, the later one overwrites the earlier in the map.
	    for (ParameterNameValueDefaultRequired attribute: attributes)
		map.put(attribute.getName(), attribute.getValueText());
	}
	return map;
    }
}
