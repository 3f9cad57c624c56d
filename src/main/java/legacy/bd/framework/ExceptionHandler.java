/*
 * Routes uncaught throwables. An InternalError whose top two stack frames are
 * Win32ShellFolder2$4.call is shown as a file chooser warning and swallowed. Any other Error
 * prints its trace and ends the process with status -1. Every other throwable goes to the
 * UIClient's uncaught exception report, or, when there is no UIClient, to a trace on standard
 * error and an error dialog.
 */
package legacy.bd.framework;

import javax.swing.JOptionPane;

import legacy.bd.ui.UIClient;

public class ExceptionHandler
{
    public void handle(Throwable t)
    {
        if (t instanceof Error) 
        {
            if (t instanceof InternalError)
            {
                StackTraceElement[] es = t.getStackTrace();
                
                // The length check keeps es[0] and es[1] in range, and matching both frames
                // singles out the shell folder crash so the application keeps running.
                if (es.length > 2 && 
                    es[0].getClassName().equals("sun.awt.shell.Win32ShellFolder2$4") &&
                        es[0].getMethodName().equals("call") &&
                    es[1].getClassName().equals("sun.awt.shell.Win32ShellFolder2$4") &&
                        es[1].getMethodName().equals("call"))
                {
                    UIClient.getInstance().displayMessage("Java file chooser causes a crash when selecting a shortcut from its combo box.\n" +
                        "The file chooser is now unusable. Please close chooser with cancel and\n" +
                        "refrain from selecting a shortcut from the combo box.", 
                        "Internal Java Error");
                    
                    return;
                }
            }
            
            
            t.printStackTrace();
            System.exit(-1);
        }
        
        if (UIClient.getInstance() != null) 
        {
            UIClient.getInstance().reportUncaughtException(null, t);
        }
        else
        {
            System.err.println("* START BUG TRACE *");
            System.err.println("Version " + AppInfo.version() + ", build " + 
                getClass().getPackage().getImplementationVersion());
            t.printStackTrace();
            System.err.println("* END BUG TRACE *");
            System.err.flush();
            JOptionPane.showMessageDialog(null, "Error", "Contact support@vendor.example",
                JOptionPane.ERROR_MESSAGE, null);
        }
    }
}
