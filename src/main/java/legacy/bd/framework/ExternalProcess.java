/*
 * Finds and runs external programs. getExecutable picks the single file in a directory whose name
 * is the one given, either exactly or followed by an extension. executeAndWait starts the command
 * and copies its output and error streams, line by line, to this process's streams through two
 * sink threads. When a Progress is given, a Swing timer polls it so that a cancel destroys the
 * process. It returns the exit code, and failures surface as CompletionException or
 * RuntimeException.
 */
package legacy.bd.framework;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.swing.Timer;

import legacy.bd.util.CompletionException;

public class ExternalProcess
{
    public static String getExecutable(File dir, final String name)
    {
        // With name "tool", both "tool" and "tool.sh" match, so having both in dir raises the
        // multiple-files error.
        File[] entries = dir.listFiles(new FileFilter()
        {
            public boolean accept(File f)
            { 
                return (f.getName().equals(name) ||
                        f.getName().startsWith(name + "."));
            }
        });
        
        if (entries.length == 1)
        {
            return entries[0].getPath();
        }
        else if (entries.length == 0)
        {
            throw new CompletionException("No executable " + name + 
                " in " + dir.getPath());
        }
        else
        {
            throw new CompletionException("Multiple " + name + " files in " + dir.getPath());
        }
    }
    
    public static int executeAndWait(String[] cmd, String[] env, File wd, 
        Progress progress) 
    {
        try 
        {
            Process p = Runtime.getRuntime().exec(cmd, env, wd);

            InputStreamSinkThread in;
            InputStreamSinkThread err;
            
            in = new InputStreamSinkThread(
                new BufferedInputStream(p.getInputStream()), System.out);
            err = new InputStreamSinkThread(
                new BufferedInputStream(p.getErrorStream()), System.err);

            // Both pipes are drained while waiting; a process that fills an unread output pipe can
            // block, and then waitFor would not return.
            in.start();
            err.start();

            ProcessCanceller canceler = new ProcessCanceller(p, progress);
            
            // Blocks the caller, while the cancel poll runs on the Swing event thread, so
            // cancellation works only when the caller is not that thread.
            int retval = p.waitFor();
            
            canceler.stopTimer();
            
            return retval;
        }
        catch(IOException e) 
        {
            throw new CompletionException(e);
        }
        catch (InterruptedException ie)
        {
            throw new RuntimeException(ie);
        }
    }
    
    /**
     * Copies one stream to a PrintStream, prefixing each line with "External: ", until end of
     * stream, which comes when the process closes its side; a read error prints a trace and ends
     * the thread.
     */
    private static class InputStreamSinkThread extends Thread
    {
        BufferedInputStream in;
        
        PrintStream out;
        
        public InputStreamSinkThread(BufferedInputStream is, PrintStream to) 
        { 
            in = is; 
            out = to;
        }
        
        public void run() 
        {
            try
            {    
                BufferedReader in2 = new BufferedReader(new InputStreamReader(in));
                String line;
                while((line = in2.readLine()) != null) 
                {
                    out.println("External: " + line);
                }
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();    
            }
        }
    }
    
    /**
     * The timer exists only when a progress was given, which is why stopTimer checks it for null.
     */
    private static class ProcessCanceller
    {
        Process proc;
        
        Progress progress;
        
        Timer timer;
        
        private ProcessCanceller(Process p, Progress progr)
        {
            proc = p;
            progress = progr;
            
            if (progress != null)
            { startTimer(); }
        }
        
        private void startTimer()
        {
            // Polls the progress every 5 seconds and kills the process once cancelled
            ActionListener timerListner= new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    if (progress.isCancelled())
                    {  
                        // The timer keeps firing until stopTimer, so destroy may be called on
                        // several ticks after a cancellation.
                        proc.destroy();
                    }
                }
            };
            
            timer = new Timer(5000, timerListner);
            timer.start();
        }
        
        private void stopTimer()
        {
            if (timer != null)
            { timer.stop(); }          
        }
    }
}
