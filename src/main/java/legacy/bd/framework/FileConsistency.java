/*
 * Groups file writes into one transaction. While a FileConsistency is current, openStream and
 * openWriter hand out writers to temporary siblings of the target files, and the reader methods
 * redirect to those temporaries so later reads in the same operation see the new content. commit
 * first checks that each existing target can be opened for appending, asking the user to retry or
 * discard, then deletes each target and renames its temporary over it; rollback deletes the
 * temporaries instead. Only one instance is current at a time: start sets it, and commit or
 * rollback clears it, after which further finalization throws.
 */
package legacy.bd.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import legacy.bd.ui.UIClient;
import legacy.bd.util.CompletionException;

public class FileConsistency
{
    private static final String OK = "OK";
    private static final String CAN = "Cancel";

    /**
     * Keyed by the real target file. Opening the same target again replaces the entry, and both
     * opens use the same temporary path, because createTempFile derives it only from the target.
     */
    private HashMap<File, FileAndStream> streamMap;
    
    private HashMap<File, FileAndWriter> writerMap;
    
    /**
     * The transaction in progress, or null when none is running; in that case the static open
     * helpers read the real files.
     */
    private static FileConsistency current;
    
    private String operation;
    
    public static FileConsistency start()
    {
        // Nesting is refused: a start while another transaction is current throws until that one
        // is committed or rolled back.
        if (current != null)
        { throw new IllegalStateException(); }
        current = new FileConsistency();
        return current;
    }
    
    public static FileConsistency start(String operation)
    {
        start();
        current.operation = operation;
        return current;
    }
    
    public static FileConsistency current()
    {
        return current;
    }
    
    private FileConsistency()
    {
        streamMap = new HashMap<File, FileAndStream>();
        writerMap = new HashMap<File, FileAndWriter>();
    }
    
    private static class FileAndStream
    {
        File tempFile;
        
        FileOutputStream tempStream;
        
        private FileAndStream(File f)
        {
            try
            {
                // The temporary sits in the target's directory, so the later renameTo stays inside
                // the same directory.
                tempFile = createTempFile(f);
                tempStream = new FileOutputStream(tempFile);
            }
            catch (IOException e)
            {
                throw new CompletionException(e);
            }
        }
    }
    
    private static class FileAndWriter
    {
        File tempFile;
        
        FileWriter tempWriter;
        
        private FileAndWriter(File f)
        {
            try
            {
                tempFile = createTempFile(f);
                tempWriter = new FileWriter(tempFile);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }
    
    public FileOutputStream openStream(File f)
    { 
        // Nothing in this class closes the returned stream, so the caller closes it before commit.
        FileAndStream fAnds = new FileAndStream(f);
        streamMap.put(f, fAnds);
        return fAnds.tempStream;
    }
    
    public FileWriter openWriter(File f)
    {
        FileAndWriter fAndw = new FileAndWriter(f);
        writerMap.put(f, fAndw);
        return fAndw.tempWriter;
    }
    
    public FileReader openReader(File f)
    {
        try
        {
            // Stream temporaries are checked first; a target opened both ways resolves to the same
            // temporary path either way.
            if (streamMap.containsKey(f))
            {
                return new FileReader(streamMap.get(f).tempFile);
            }
            else if (writerMap.containsKey(f))
            {
                return new FileReader(writerMap.get(f).tempFile);
            }
            else
            {
                return new FileReader(f);
            }
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);    
        }
    }
    
    public static FileReader openFileReader(File f)
    {
        // Lets code read a file without knowing whether a transaction is running, and see the
        // pending content when one is.
        if (current != null)
        {
            return current.openReader(f);
        }
        else
        {
            try
            {
                return new FileReader(f);
            }
            catch (IOException ioe)
            {
                throw new RuntimeException(ioe);    
            }
        }
    }
    
    public FileInputStream openInputStream(File f)
    {
        try
        {
            if (streamMap.containsKey(f))
            {
                return new FileInputStream(streamMap.get(f).tempFile);
            }
            else if (writerMap.containsKey(f))
            {
                return new FileInputStream(writerMap.get(f).tempFile);
            }
            else
            {
                return new FileInputStream(f);
            }
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);    
        }
    }
    
    public static FileInputStream openFileInputStream(File f)
    {
        if (current != null)
        {
            return current.openInputStream(f);
        }
        else
        {
            try
            {
                return new FileInputStream(f);
            }
            catch (IOException ioe)
            {
                throw new RuntimeException(ioe);    
            }
        }
    }
    
    public void commit()
    {
        // Both branches clear current, unless testAllFiles throws on an unexpected I/O error while
        // testing access.
        if (testAllFiles())
        { doCommit(); }
        else
        { rollback(); }
    }
    
    private boolean testAllFiles()
    {
        int choice;
        
        // Retries until all targets are writable or the user confirms discarding the results
        do
        {
            // Stops at the first target the user gives up on, so the remaining targets are not
            // tested.
            boolean save = true;
            for (File f : streamMap.keySet())
            {
                save = testAccess(f);
                if (!save)
                { break; }
            }
            if (save)
            {
                for (File f : writerMap.keySet())
                {
                    save = testAccess(f);
                    if (!save)
                    { break; }
                }
            }
            
            if (save)
            { return true; }

            // Option 0 is "Yes", which discards the results; "No" loops back and tests every
            // target again from the start.
            choice = UIClient.getInstance().displayChoice(
                "Are you sure not to save the results of operation " + getOperation() + "?",
                "Confirm Canceling", 
                new String[] { "Yes", "No" });
        }
        while (choice != 0);
        
        return false;
    }
    
    private void doCommit()
    {
        // Throws "Already finalized" once any transaction has ended, because current is cleared at
        // the end of commit and rollback.
        testRunning();
        
        // Only the first rename failure is kept; later ones are dropped.
        CompletionException failure = null;
        for (File f : streamMap.keySet())
        {
            try
            { doRename(streamMap.get(f).tempFile, f); }
            catch (CompletionException ce)
            { if (failure == null) { failure = ce; } }
        }
        for (File f : writerMap.keySet())
        {
            try
            { doRename(writerMap.get(f).tempFile, f); }
            catch (CompletionException ce)
            { if (failure == null) { failure = ce; } }
        }
        
        // Cleared before rethrowing, so after a failed commit rollback throws, and temporaries
        // that were not renamed stay on disk.
        current = null;
        if (failure != null)
        { throw failure; }
    }
    
    private boolean testAccess(File f)
    {
        // A target that does not exist yet needs no access check.
        if (!f.exists())
        { return true; }
        
        boolean canWrite = false;
        int choice;
        
        do
        {
            try
            {
                (new FileOutputStream(f, true)).close();
                canWrite = true;
            }
            catch (FileNotFoundException fnf)
            {
                System.err.println(fnf.getMessage());
            }
            catch (IOException ioe)
            {
                throw new CompletionException(ioe, 
                    "Problem in testing of file access");
            }
        
            if (canWrite)
            { return true; }
            
            choice = UIClient.getInstance().displayChoice(
                "Unable to modify file " + f.getAbsolutePath() + "\n " +
                "Some other application is using the file.\n " + 
                "To save data close that application and click OK\n" +
                "Clicking Cancel will discard the results of operation " + getOperation(),
                "Unable to write", new String[] { OK, CAN });
        }
        while (choice != 1);
        
        return false;
    }
    
    private String getOperation()
    {
        return operation == null ? "" : operation;
    }
    
    private static File createTempFile(File f)
    {
        File parent = f.getParentFile();
        // The temporary is a fixed prefix followed by the target's own name, in the target's
        // directory: for dir/data.xml it lands in dir with the prefix before data.xml.
        String fn = "NexusTemp" + f.getName();
        
        return new File(parent, fn);
    }
    
    private void doRename(File source, File target)
    {
        if (target.exists())
        {
            boolean del = false;
            // Retries the deletion until it succeeds, showing a message after each failure, and
            // offers no way to abort from here.
            while (!del)
            {
                del = target.delete();
                if (!del)
                {
                    UIClient.getInstance().displayMessage(
                        "Unable to save file " + target.getAbsolutePath() + 
                        "\nThe file is in use by some application",
                        "Unable to Save");
                }
            }
        }
        
        // A failed rename throws; doCommit still renames the other targets and then rethrows.
        boolean renamed = source.renameTo(target);
        
        if (!renamed)
        { throw new CompletionException("Rename to " + target.getPath() + " failed"); }
    }

    public void rollback()
    {
        testRunning();
        
        try
        {
            // Only the temporaries are deleted, so the targets keep their previous content; the
            // results of delete are ignored.
            for (File f : streamMap.keySet())
            { streamMap.get(f).tempFile.delete(); }
            for (File f : writerMap.keySet())
            { writerMap.get(f).tempFile.delete(); }
        }
        finally
        {
            // Cleared in finally so that a failing delete still ends the transaction.
            current = null;
        }
    }
    
    private void testRunning()
    {
        // Checks the static field, so this only tests that some transaction is current, not that
        // it is this one.
        if (current == null)
        { throw new RuntimeException("Already finalized"); }
    }
    
    public String toString()
    {
        return "Consistency: streams - " + streamMap.keySet() + " writerers - " +
            writerMap.keySet();
    }
}
