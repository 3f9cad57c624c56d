/*
 * Resolves a file from a configuration row given as a column-to-value map, defaulting to the File
 * column. It throws a CompletionException when the column is absent or the named file does not
 * exist.
 */
package legacy.bd.nexcommon.process;

import java.io.File;
import java.util.Map;

import legacy.bd.util.CompletionException;

/**
 * Abstract class for each experiment process specific to each
 * type of output file extracted from experiment scanning.
 * 
 *
 */
public abstract class AbstractProcess
{
    
    public static String BAD_CONFIG_MSG = "Bad config specification.";
    
    public static String FILE = "File";
    
    public static File getFile(Map<String, String> args)
    {
        return getFile(FILE, args);
    }
    
    public static File getFile(String columnName, Map<String, String> args)
    {
        String name = args.get(columnName);
        if(name == null)
        {
            throw new CompletionException(BAD_CONFIG_MSG + "  Expected " + columnName + " column but didn't find one");
        }
        File f = new File(name);
        // Only existence is checked, so a directory or unreadable path still passes.
        if(!f.exists())
        {
            throw new CompletionException(BAD_CONFIG_MSG + "\nFile " + f.getPath() + "\ndoes not exist.");
        }
        return f;
    }
}
