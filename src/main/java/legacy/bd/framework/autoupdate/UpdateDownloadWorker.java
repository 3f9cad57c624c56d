/*
 * Runs a single update download in the background with a SwingWorker. It turns the handler's
 * fractional progress into a 0–100 progress bar and deletes the zip whenever the download returns
 * false or throws. One shared instance is created lazily by getInstance. Its constructor registers
 * a shutdown hook: if the zip exists and a download is still running, the hook sets the cancel
 * flag read by the Progress object's isCancelled, waits until the worker reaches DONE, and then
 * deletes the file. showProgressDialog shows the bar made by the latest performDownload.
 */
package legacy.bd.framework.autoupdate;

import java.awt.Frame;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import legacy.bd.framework.Progress;

public class UpdateDownloadWorker {
  private static UpdateDownloadWorker instance = null;
  private SwingWorker<Boolean, Object> worker;
  private Progress progress; 
  private JProgressBar progressBar;
  private File zippedUpdateFile;
  private boolean downloadCanceled;

  private UpdateDownloadWorker() {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        if (zippedUpdateFile!=null && zippedUpdateFile.exists()) {
          // Setting the flag makes isCancelled on the Progress given to the handler return true.
          if (isDownloadInProgress()) {
            downloadCanceled = true;
          }
          // wait for the cancelled download to finish
          while (isDownloadInProgress()) {
            
          }
          // Only a download cut short by this hook is deleted; a zip whose download finished
          // earlier stays in place.
          if (downloadCanceled) {
            boolean deleted = zippedUpdateFile.delete();
            System.out.println(zippedUpdateFile.getName() + " deleted: " + deleted);
          }
        }          
      }
    });
  }   
  
  public static UpdateDownloadWorker getInstance() {
    if (instance == null) {
      instance = new UpdateDownloadWorker(); 
    }
    return instance;
  }
  
  /**
   * Clamps to 0..100; for example, a progress of 1.25 gives 125, which is stored as 100.
   */
  private void setProgressBar(int zeroTo100) {
    if (zeroTo100 < 0) {
      zeroTo100 = 0;
    } else if (zeroTo100 > 100) {
      zeroTo100 = 100;
    }
    progressBar.setValue(zeroTo100);
  }
  
  public void performDownload(final DownloadHandler downloadHandler, File zippedUpdate) {
    zippedUpdateFile = zippedUpdate;
    this.progressBar = new JProgressBar();
    
    this.progress = new Progress() {
      @Override
      public void setProgress(double progress) {
        setProgressBar((int) (progress*100));    
      }
      
      @Override
      public void setText(String text) {
      }
      
      @Override
      public boolean isCancelled() {
        return downloadCanceled;
      }
      
      @Override
      public String getText() {
        return null;
      }

      @Override
      public void setIndeterminate(boolean indet) {
      }
    };
    
    worker = new SwingWorker<Boolean, Object>() {
      @Override
      protected Boolean doInBackground() throws Exception {       
        boolean downloadSuccessful = downloadHandler.download(zippedUpdateFile, null, progress);
        return downloadSuccessful;
      }
      
      @Override
      protected void done() {
        try {
          // get rethrows a failure from doInBackground, so both a false result and an exception
          // end with the zip deleted.
          boolean downloadSuccessful = get().booleanValue();
          if (!downloadSuccessful) {
            zippedUpdateFile.delete();
          }
        } catch (Exception e) {
          e.printStackTrace();
          zippedUpdateFile.delete();
        }
      }    
    };
    worker.execute();
  }
  
  public boolean isDownloadInProgress() {
    // False before the first performDownload, while worker is still null.
    return worker != null && SwingWorker.StateValue.DONE != worker.getState();
  }

  public void showProgressDialog(Frame parent) {
    JOptionPane.showMessageDialog(parent, progressBar, "Downloading software patch...", JOptionPane.PLAIN_MESSAGE);
  }
}
