/*
 * Extends the delimited key-value stream so the header row can be chosen before the base
 * constructor reads it. The options string is either a line count to skip or a prefix that the
 * header line starts with.
 */
package legacy.bd.nexcommon.io;

import java.io.File;
import java.io.IOException;

import legacy.bd.util.CompletionException;

public class SkippingKeyValueStream extends SimpleDelimitedKeyValuesStream
{
    public SkippingKeyValueStream(File f, String hdStart)
    {
	super(f, hdStart);
    }
    
    
    protected void parsePreamble()
    {
	if (options != null && options.length() > 0)
	{
	    int start = 0;
	    try
	    {
		start = Integer.parseInt(options);
	    }
	    catch (NumberFormatException nfe)
	    {
		start = -1;
	    }
	    try
	    {
		if (start > 0)
		{
		    for (;start > 0;start--)
		    {
			in.mark(1000);
			in.readLine();
		    }
		    in.reset();
		}
		else if (start == -1)
		{
		    // For a non-numeric option, lines are scanned until one starts with it. The reset
		    // leaves that line to be read as the header.
		    String line;
		    do
		    {
			in.mark(1000);
			line = in.readLine();
			if (line == null)
			    throw new CompletionException("No line found in " +
							  " " + sourceId + "\n" + "starting" +
							  " with '" + options + "'.");
		    } while (!line.startsWith(options));
		    in.reset();
		}
	    }
	    catch (IOException ex)
	    {
		throw new CompletionException(ex);
	    }
	}
    }
}
