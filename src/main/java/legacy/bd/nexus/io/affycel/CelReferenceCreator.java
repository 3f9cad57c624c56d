/*
 * Builds a Swing window that collects a .cdf file, a list of .csv annotation files, a list of
 * directories, an output directory and an output file name, then passes them to
 * CelReference.create on a background SwingWorker. Process output is first diverted to ref.log
 * through FrameworkUtil, and startup messages are shown as option-pane dialogs. Every picker
 * button shares one JFileChooser, so each button resets the chooser's mode, multi-selection and
 * filter before opening it. Pressing Run hides the main window and opens a status window whose
 * text area shows progress text and then the result or the error; closing either window exits the
 * program.
 */
package legacy.bd.nexus.io.affycel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileFilter;

import legacy.bd.framework.FrameworkUtil;
import legacy.bd.framework.Progress;
import legacy.bd.framework.StartupMessageOutput;
import legacy.bd.ui.FileUtil;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingworker.SwingWorker;

public class CelReferenceCreator
{

    public static void main( String[] args )
    {
        JFrame frame = new JFrame();

        // The path is relative to the working directory, and the error texts shown after a failed
        // run point the user to this same path.
        File logfile = new File("ref.log");
        
        // The three StartupMessageOutput callbacks map plain, warning and error messages onto
        // option-pane dialogs of the matching type, each with no parent component.
        FrameworkUtil.divertIO( logfile,"Ref Creator",
            new StartupMessageOutput() {                
                public void showMessage( String msg,String title)
                {
                    JOptionPane.showMessageDialog( null,msg,title,JOptionPane.PLAIN_MESSAGE );
                }
                public void showWarning( String msg,String title)
                {
                    JOptionPane.showMessageDialog( null,msg,title,JOptionPane.WARNING_MESSAGE );
                }
                public void showError( String msg,String title)
                {
                    JOptionPane.showMessageDialog( null,msg,title,JOptionPane.ERROR_MESSAGE );
                }
            }
        );
        FrameworkUtil.registerAWTExceptionHandler();

        // Any mode or filter a button sets stays on this shared chooser until another button
        // changes it, which is why each listener sets all three settings itself.
        final JFileChooser chooser = new JFileChooser();        
        
        final JPanel mainPanel = new JPanel();
        // The three columns are fixed-width labels, a growing middle column for paths and lists,
        // and fixed-width buttons; rows 3 and 6 grow, so the two lists, each spanning three rows,
        // take any extra height.
        MigLayout layout = new MigLayout( "","[shrink 0][grow][shrink 0]","[][][][grow][][][grow][]" );
        mainPanel.setLayout( layout );
        
        mainPanel.add( new JLabel( "CDF File" ) );
        // The chosen path lives only as this label's text, and Run reads it back; if nothing was
        // chosen, Run builds a File with an empty path.
        final JLabel cdfLabel = new JLabel( "" );
        cdfLabel.setBorder( new BevelBorder( BevelBorder.LOWERED ) );
        mainPanel.add( cdfLabel,"grow" );
        JButton cdfButton = new JButton( "..." );
        cdfButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                chooser.setMultiSelectionEnabled( false );
                chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
                chooser.setFileFilter( new FileFilter() {
                    @Override
                    public boolean accept( File pathname )
                    {
                        // Directories must pass the filter or the user could not move into them;
                        // the extension test is case-insensitive, so NAME.CDF is accepted as well.
                        return pathname.isDirectory() || pathname.getName().toLowerCase().endsWith( ".cdf" );
                    }
					
                    @Override
                    public String getDescription()
                    {
                        return "*.cdf";
                    }
                });

                if( chooser.showOpenDialog( mainPanel ) == JFileChooser.APPROVE_OPTION )
                {
                    cdfLabel.setText( chooser.getSelectedFile().getAbsolutePath() );
                }
            }                    
        }                
        );
        mainPanel.add( cdfButton,"growx, wrap" );
        
        mainPanel.add( new JLabel( "Annotation Files" ) );
        // The list models hold absolute path strings, not File objects; Run rebuilds Files from
        // them in list order.
        final JList annotList = new JList();
        final DefaultListModel annotListModel = new DefaultListModel();
        annotList.setModel( annotListModel );
        // Spanning one column and three rows puts the list in rows 1 to 3 of the middle column,
        // with the add and remove buttons beside it.
        mainPanel.add( annotList,"span 1 3,grow" );
        JButton annotAddButton = new JButton( "add" );
        annotAddButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                chooser.setMultiSelectionEnabled( true );
                chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
                chooser.setFileFilter( new FileFilter() {
                    @Override
                    public boolean accept( File pathname )
                    {
                        return pathname.isDirectory() || pathname.getName().toLowerCase().endsWith( ".csv" );
                    }
					
                    @Override
                    public String getDescription()
                    {
                        return "*.csv";
                    }
                });
                if( chooser.showOpenDialog( mainPanel ) == JFileChooser.APPROVE_OPTION )
                {
                    // Duplicates are not filtered out, so adding the same file twice lists it
                    // twice and passes it twice to Run.
                    for( File f : chooser.getSelectedFiles() )
                    {
                        annotListModel.addElement( f.getAbsolutePath() );
                    }
                }
            }
        }
        );
        mainPanel.add( annotAddButton,"growx" );
        
        JButton annotRemoveButton = new JButton( "remove" );
        annotRemoveButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                int[] inds = annotList.getSelectedIndices();
                // Removing from the highest index down keeps the remaining indices valid; for a
                // selection of 1 and 3, index 3 goes first, whereas removing 1 first would shift
                // the old entry 3 down to 2.
                Arrays.sort( inds );
                for( int i = inds.length -1; i >= 0; i-- )
                {
                    annotListModel.remove( inds[i] );
                }
                
            }
        }
        );
        // The explicit cell puts this button in column 2, row 2, directly under the add button.
        mainPanel.add( annotRemoveButton,"cell 2 2, growx" );
        
        // Row 4 starts the second list block just after the three rows the annotation list covers.
        mainPanel.add( new JLabel( "Cel and Chp Dirs" ),"cell 0 4" );
        final JList celList = new JList();
        final DefaultListModel celListModel = new DefaultListModel();
        celList.setModel( celListModel );
        mainPanel.add( celList,"span 1 3,grow" );
        JButton celAddButton = new JButton( "add" );
        celAddButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                chooser.setMultiSelectionEnabled( true );
                chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
                chooser.setFileFilter( new FileFilter() {
                    @Override
                    public boolean accept( File pathname )
                    {
                        // An accept-all filter with an empty description replaces the .csv filter
                        // that the annotation button may have left on the shared chooser.
                        return true;
                    }
					
                    @Override
                    public String getDescription()
                    {
                        return "";
                    }
                });
                if( chooser.showOpenDialog( mainPanel ) == JFileChooser.APPROVE_OPTION )
                {
                    for( File f : chooser.getSelectedFiles() )
                    {
                        celListModel.addElement( f.getAbsolutePath() );
                    }
                }
            }
        }
        );
        mainPanel.add( celAddButton,"growx" );
        JButton celRemoveButton = new JButton( "remove" );
        celRemoveButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                int[] inds = celList.getSelectedIndices();
                Arrays.sort( inds );
                for( int i = inds.length -1; i >= 0; i-- )
                {
                    celListModel.remove( inds[i] );
                }
                
            }
        }
        );
        mainPanel.add( celRemoveButton,"cell 2 5" );

        mainPanel.add( new JLabel( "Output Directory" ),"cell 0 7" );
        final JTextField outputDirField = new JTextField();
        // The field cannot be edited, so the output directory can only be set through Browse.
        outputDirField.setEditable( false );
        mainPanel.add( outputDirField, "grow" );
        JButton browseButton = new JButton( new AbstractAction("Browse") {
            public void actionPerformed( ActionEvent e )
            {
                File ouputDirectory = FileUtil.specifyDirectory(
                    frame, "Select ouput directory",null
                );
                // A null result keeps whatever directory was shown before.
                if( ouputDirectory != null )outputDirField.setText( ouputDirectory.getPath() );
            }
        }
        );
        mainPanel.add( browseButton,"wrap" );

        mainPanel.add( new JLabel( "Output Filename" ),"cell 0 8" );
        final JTextField outputFilenameField = new JTextField();
        mainPanel.add( outputFilenameField,"grow, wrap" );
        
        JButton runButton = new JButton("Run");
        runButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                // All inputs except the two output text fields are captured here as final copies
                // for the worker.
                final File cdfFile = new File( cdfLabel.getText() );
                final List<File> annotations = new ArrayList<File>();
                for( int i = 0; i < annotListModel.getSize(); i++ )
                {
                    annotations.add( new File( annotListModel.get( i ).toString() ) ); 
                }
                final List<File> sourceDirs = new ArrayList<File>();
                for( int i = 0; i < celListModel.getSize(); i++ )
                {
                    sourceDirs.add( new File( celListModel.get( i ).toString() ) ); 
                }
                // The main window is found through the panel so it can be hidden once the status
                // window opens.
                final JFrame parent = (JFrame)mainPanel.getTopLevelAncestor();

                final JFrame dialog = new JFrame();
                JPanel panel = new JPanel();
                panel.setLayout( new BoxLayout(panel, BoxLayout.Y_AXIS ) );
                panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
                final JTextArea progressArea = new JTextArea();
                progressArea.setWrapStyleWord( true );
                progressArea.setEditable( false );
                        
                // Adapts CelReference's progress reporting to the text area: only setText has a
                // visible effect, and isCancelled always returns false, so nothing here stops a
                // running task.
                final Progress progress = new Progress() {

                    @Override
                    public void setProgress( double progress ) {}

                    @Override
                    public void setText( String text )
                    {
                        progressArea.setText( text );
                    }

                    @Override
                    public boolean isCancelled() {return false;}

                    @Override
                    public String getText() {
                        throw new UnsupportedOperationException("Not supported yet."); 
                    }

                    @Override
                    public void setIndeterminate( boolean indet )
                    {
                        throw new UnsupportedOperationException("Not supported yet."); 
                    }
                };
                
                panel.add( new JScrollPane( progressArea ) );
                
                dialog.getContentPane().add( panel );
                
                // doInBackground runs CelReference.create off the event thread, while done runs on
                // the event thread after it finishes, so done may update the text area directly.
                SwingWorker worker = new SwingWorker() {
                    @Override
                    protected Object doInBackground() throws Exception
                    {
                        // The output directory and file name are read from the fields when the
                        // background task runs, not at the moment Run was pressed.
                        return CelReference.create(
                            cdfFile,annotations,sourceDirs,outputDirField.getText(),
                            outputFilenameField.getText(),
                            progress
                        );
                    }
                    public void done()
                    {
                        try
                        {
                            // get returns the value create returned, or rethrows its failure
                            // wrapped in ExecutionException; the value's toString is shown as the
                            // reference file.
                            Object obj = get();
                            progress.setProgress( 1.0 );
                            progress.setText(
                                "Finished.  Reference File :" + obj.toString()
                            );
                        }
                        catch( InterruptedException ex )
                        {
                            progress.setProgress( 0.0 );
                            ex.printStackTrace();
                            progress.setText(
                                "An error has occured.  See "+logfile+" for details"
                            );
                        }
                        catch (ExecutionException ex )
                        {
                            ex.printStackTrace();
                            // The cause carries the exception thrown by create, so its message is
                            // preferred and the wrapper's message is only the fallback.
                            Throwable cause = ex.getCause();
                            String msg;
                            if( cause != null ){msg = cause.getMessage();}
                            else {msg=ex.getMessage();}
                            progress.setText(
                                "An error has occured.\n"+
                                msg+"\nSee "+logfile+" for details."
                            );
                        }
                    }
                };                        
                // The worker starts before the status window is shown; text it sets early still
                // appears, because the text area already exists.
                worker.execute();
                dialog.setSize( 600,150 );
                dialog.setTitle("Affy reference creation status");
                // The main window is hidden, not disposed, and nothing in this code shows it
                // again, so each session performs at most one run.
                parent.setVisible( false );
                
                // With EXIT_ON_CLOSE here, closing the status window ends the whole program, even
                // while the worker is still running.
                dialog.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
                dialog.setVisible( true );
   
            }
        }
        );
        mainPanel.add( runButton,"cell 1 9,grow 0,center" );
        
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        frame.setTitle( "Affy reference generator" );
        frame.getContentPane().add( mainPanel );
        frame.pack();
        // pack picks the natural height, and the width is then fixed at 700 pixels.
        frame.setSize( 700,frame.getSize().height );
        frame.setVisible( true );
    }
}
