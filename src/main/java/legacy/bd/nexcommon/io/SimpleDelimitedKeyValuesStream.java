package legacy.bd.nexcommon.io;

import java.io.File;
import java.io.IOException;

import legacy.bd.io.TabbedIO;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;
import legacy.bd.util.StringUtil;

/**
 * This version reads the first line after the preamble to create a
 * map of the other columnames in the delimited file. This is the
 * default version.
 */
public class SimpleDelimitedKeyValuesStream extends AbstractDelimitedKeyValueStream
{
    protected String options;
    
    
    public SimpleDelimitedKeyValuesStream(File file, String options)
    {
	super(file);
	try
	{
	    this.options = options;
	    // Runs before the header read so subclasses can skip leading lines.
	    parsePreamble();
	    // Reads the header row right after the preamble and maps each unquoted column name to its
	    // index, so the subclass hook must leave the reader positioned at that row.
	    String line = in.readLine();
	    index = Maps.indexMap(StringUtil.stripQuotes
				  (TabbedIO.split(line)));
	}
	catch (IOException ioe)
	{
	    // Wraps the checked IOException so the constructor throws no checked exception.
	    throw new CompletionException(ioe);
	}
    }
    
    
    public SimpleDelimitedKeyValuesStream(File file)
    {
	this(file, null);
    }
    
    
    protected void parsePreamble() {}
    
    
    public int getLineNumber()
    {
	return in.getLineNumber();
    }
}
