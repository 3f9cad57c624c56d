package legacy.bd.framework.autoupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import legacy.bd.util.SwingThread;
import legacy.bd.util.Task;

/**
 * This Task copies a stream, a set of files or the entries of a Zip file
 * to the local disk.
 */
public class DownloadTask implements Task {
  // Inicialized during construction
  private int length;
  List<String> directoriesToIgnore;
  
  // Parameters of task to execute
  private InputStream    in = null;
  private String outFile = null;
  private String[] outFiles = null;
  private File[] files = null;
  private ZipFile zipFile = null;
  private String rootDirectory = null;
  private int last;

  private byte[] buffer = null;
  
  private ArrayList<String> messages = new ArrayList<String>();

  
  // Keeps track of how much do we need to do and how much is done
  private int currentProgress;
  
  private IOException ioException; 
  
  // Constructor
  public DownloadTask(File[] files, String[] fNames, int length) {
    this.files = files;
    this.outFiles = fNames;
    this.length = length;
    last = 0;
  }
  
  // Constructor
  public DownloadTask(InputStream in, String fName, int length) {
    this.in = in;
    this.outFile = fName;
    this.length = length;
    last = 0;
  }
  
  public DownloadTask(ZipFile zipFile, String rootDirectory, int length, List<String> directoriesToIgnore) {
    this.zipFile = zipFile;
    this.rootDirectory = rootDirectory;
    this.length = length;
    this.directoriesToIgnore = directoriesToIgnore;
    last = 0;
  }
  
  // Constructor
  public DownloadTask(InputStream in, byte[] buffer, int length) {
    this.in = in;
    this.outFile = null;
    this.buffer = buffer;
    this.length = length;
    last = 0;
  }

  // Returns: The total amount of progress needed to complete this task.
  @Override
  public int getLengthOfTask() {
    return length;
  }

  // If we had more than one to do, we'd return a more specific string.
  @Override
  public String getMessage() {
    return "";
  }

  @Override
  public int getProgress() {
    last = currentProgress;
    return currentProgress;
  }
  
  public int getLast() {
    return last;
  }
  
  private SwingThread worker = new SwingThread() {
    @Override
    public Object construct() {
      return performTask();
    }

    @Override
    public void finished() {
      print("f");
    }
  };

  private static final boolean verbose = false;

  private Object performTask() {
    if (buffer != null) {
      return new BufferCopyInternal();
    } else if (in != null) {
      return new FileCopyInternal();
    } else if (files != null) {
      return new FileCopyInternalMultiple();
    } else {
      return new FileCopyInternalZip();
    }
  }

  @Override
  public void go() {
    currentProgress = 0;
    interrupted = false;
    done = false;

    worker.start();
    worker.get();
  }
  
  public void execute() {
    performTask();
  }
  
  private boolean done;

  @Override
  public boolean isDone() {
    return done;
  }

  private boolean interrupted;

  @Override
  public void stop() {
    interrupted = true;
  }
  
  public boolean isInterrupted() {
    return interrupted;
  }

  public IOException getIOException() {
    return ioException;
  }

  public static void makeDirectoryRecursive(File f, String prefix) {
    if (f != null && !f.exists()) {
      makeDirectoryRecursive(f.getParentFile(), prefix + "\t");
      f.mkdir();
    }
  }
  protected static void print(Object s) {
    System.out.println(s);
  }

  // FileCopy as internal class
  private class FileCopyInternal {
    public FileCopyInternal() {

      try {
        makeDirectoryRecursive(new File(outFile).getParentFile(), "\t");
        // Open stream for writting
        FileOutputStream out = new FileOutputStream(outFile);
        byte buf[] = new byte[32768];
        if (length <= 0) { // To protect against divide by zero
          length = 1;
        }
        int c;
        // while still have something to write, and we haven't been asked to
        // interrupt
        while ((c = in.read(buf)) > 0 && !interrupted) {
          out.write(buf, 0, c);
          currentProgress += c;
        }
        out.close();
        if (interrupted) {
          return;
        }
        done = true;
      } catch (IOException ioe) {
        ioException = ioe;
        done = true;
      }
    }
  }
  
  private class BufferCopyInternal {
    public BufferCopyInternal() {
      try {
        if (length <= 0) { // To protect against divide by zero
          length = 1;
        }
        currentProgress = in.read(buffer);
        
        if (interrupted) {
          return;
        }
        done = true;
      } catch (IOException ioe) {
        ioException = ioe;
        done = true;
      }
    }
  }
  
  private class FileCopyInternalMultiple {
    public FileCopyInternalMultiple() {
      try {

        for (int i = 0; i < files.length; i++) {
          in = new FileInputStream(files[i]);
          
          makeDirectoryRecursive(new File(outFiles[i]).getParentFile(), "\t");
          
          // Open stream for writting; both streams are closed when the copy ends or fails
          try (InputStream source = in; FileOutputStream out = new FileOutputStream(outFiles[i])) {
            byte buf[] = new byte[32768];
            if (length <= 0) { // To protect against divide by zero
              length = 1;
            }
            int c;
            // while still have something to write, and we haven't been asked to
            // interrupt
            while ((c = in.read(buf)) > 0 && !interrupted) {
              out.write(buf, 0, c);
              currentProgress += c;
            }
          }
          if (interrupted) {
            return;
          }
        }
        done = true;
      } catch (IOException ioe) {
        ioException = ioe;
        done = true;
      }
    }
  }
  
  private boolean shouldIgnore(String path) {
    for (String ignored : directoriesToIgnore) {
      if (path.startsWith(ignored)) return true;
    }
    return false;
  }

  private boolean isInsideRootDirectory(String path) throws IOException {
    String base = new File(rootDirectory + File.separator).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.startsWith(basePrefix);
  }
  
  
  // FileCopy as internal class
  private class FileCopyInternalZip {
    public FileCopyInternalZip() {
      try {
        ZipEntry zipEntry = null;
        Enumeration e = zipFile.entries();
        while (e != null && e.hasMoreElements()) {
          zipEntry = (ZipEntry) e.nextElement();
          if (!zipEntry.isDirectory() && !shouldIgnore(zipEntry.getName())) {
            String newFileName = rootDirectory + File.separator + zipEntry.getName();
            if (!isInsideRootDirectory(newFileName)) {
              String message = "File " + newFileName + " NOT EXTRACTED - outside of " + rootDirectory + "!";
              System.out.println(message);
              messages.add(message);
              currentProgress += (int)zipEntry.getCompressedSize();
              continue;
            }

            in = zipFile.getInputStream(zipEntry);
            
            makeDirectoryRecursive(new File(newFileName).getParentFile(), "\t");
  
            // Open stream for writting
            FileOutputStream out = null;
            try {
              out = new FileOutputStream(newFileName);
              byte buf[] = new byte[32768];
              
              if (length <= 0) { // To protect against divide by zero
                length = 1;
              }
              int c;
              // while still have something to write, and we haven't been asked to
              // interrupt
              while ((c = in.read(buf)) > 0 && !interrupted) {
                out.write(buf, 0, c);
                currentProgress += c;
              }
            } catch (FileNotFoundException e2) {
              String message = "File "+ newFileName+" NOT EXTRACTED - in use by OS!"; 
              System.out.println(message);
              messages.add(message);              
              currentProgress += (int)zipEntry.getCompressedSize();
              continue;              
            }
  
            out.close();
            out = null;
            zipEntry = null;
  
            if (interrupted) {
              return;
            }
          }
        }
        done = true;
      } catch (IOException ioe) {
        ioException = ioe;
        done = true;
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException ioe) {
            ioe.printStackTrace();
          }
        }
      }
    }
  }
}
