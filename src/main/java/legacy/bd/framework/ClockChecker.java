/*
 * Detects a system clock that has been set backwards by keeping the last seen time, in
 * milliseconds, in a file. setStartTime creates the file on first use, reads its first line, and
 * fails if the stored time is after now. Otherwise it overwrites the file with the current time
 * minus one and returns true. Any I/O or parse failure also yields false.
 */
package legacy.bd.framework;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Date;

public class ClockChecker
{
    public static boolean setStartTime(File checkerFile)
    {
        if (!checkerFile.exists())
        {
            try
            {
                if (!checkerFile.createNewFile())
                {
                    return false;
                }
                
                PrintWriter out = new PrintWriter(
                    new FileWriter(checkerFile, false));
                // Storing now minus one millisecond keeps the stored time strictly before the read
                // that follows at once, so a fresh file passes the check.
                out.print(new Date().getTime() - 1);
                out.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                return false;
            }
        }
        
        try
        {
            LineNumberReader reader = new LineNumberReader(
                new FileReader(checkerFile));
            String line = reader.readLine();
            reader.close();

            Date prevDate = null;
            try
            {
                // An empty file gives a null line, and Long.parseLong(null) throws
                // NumberFormatException, so that case also returns false.
                prevDate = new Date(Long.parseLong(line));
            }
            catch (NumberFormatException nfe)
            {
                System.err.println("Invalid date format: " + line);
                return false;
            }
            if (prevDate.after(new Date()))
            {
                System.out.println("WRONG DATE!");
                return false;
            }
            PrintWriter out = new PrintWriter(
                new FileWriter(checkerFile, false));
            out.print(new Date().getTime() - 1);
            out.close();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
