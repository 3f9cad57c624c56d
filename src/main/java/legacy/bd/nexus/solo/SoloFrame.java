/*
 * Starts the single-sample desktop application and builds its main window. main sorts the
 * command-line arguments, starts the framework with the license arguments, installs SoloBehaviors
 * and loads the options, then builds the frame, registers it as the global UI client and shows it.
 * The static isReader flag comes from the license: it is passed to NexusMainPanel in
 * initComponents and decides in addMenu whether a New item appears. Each File menu project action
 * forwards to the SoloPanel that initComponents creates, and prepareClose lets that panel close
 * its project.
 */
package legacy.bd.nexus.solo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import legacy.bd.framework.FrameworkUtil;
import legacy.bd.framework.autoupdate.CheckUpdateAction;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.settings.ui.ProcessingTypeDialog;
import legacy.bd.nexcommon.ui.NFrame;
import legacy.bd.nexcommon.ui.NexusMainPanel;
import legacy.bd.nexus.CommandLineOptions;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.settings.CGHProcessingTypes;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.options.OptionsDialog;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;

public class SoloFrame extends NFrame
{

    private SoloPanel soloPanel;
    
    public static void main( String[] args )
    {
        // Fixes the JVM-wide default locale, so any formatting or parsing that uses the default
        // locale follows US conventions whatever the host setting is.
        Locale.setDefault( Locale.US );
        ArrayList<String> licArgs = new ArrayList<String>();
        ArrayList<String> appArgs = new ArrayList<String>();
        for( String arg : args )
        {
            // Arguments are split by prefix and keep their order: "-NSx" goes to the license list,
            // while "-v" or "file.txt" go to the application list.
            if( arg.startsWith( "-NS" ) ) licArgs.add( arg );
            else
                appArgs.add(arg);
        }
        CommandLineOptions opts = new CommandLineOptions(
                appArgs.toArray(new String[0]), licArgs.toArray(new String[0]));
        FrameworkUtil.startUp( new SoloAppInfo(), opts.divertIO(), true, opts.getLicenseArgs() );
        // Set after startUp has processed the license and before any SoloFrame exists, so
        // initComponents and addMenu always read the final value.
        isReader = !CapabilityManager.isWriter();
        ProgramSpecificBehaviors.setBehavior( new SoloBehaviors() );
        OptionsData options = ProgramSpecificBehaviors.current().initializeOptionsData();
        // The DisplayOptions node is added before load() so that its stored values are read in the
        // same pass.
        options.addOptionsNode( new DisplayOptions( ) );
        options.load();
        SoloFrame frame = new SoloFrame();
        // The global UI client must wrap this frame before NexusCore is told to use it for
        // interaction.
        SwingxUIClient.createGlobalInstance( frame );
        NexusCore.current().setInteractive( SwingxUIClient.getInstance() );
        CGHProcessingTypes.verifySettings();
        // The close button does not hide or dispose the frame by itself.
        frame.setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
        // Sizes the frame at 0.75 of the screen on each axis and then centres it; the size must be
        // set first because the centred location depends on it.
        Dimension dim = DialogUtil.getProportionalScreenDimension( 0.75f, 0.75f );
        frame.setSize( dim );
        frame.setLocation( DialogUtil.getCenteredDialogLocation( frame ) );
        frame.setVisible( true );
    }
    
    static boolean isReader;

    @Override
    protected void initComponents()
    {
        // The main panel must exist before SoloPanel, which takes it as its parent and is then
        // registered as the one that starts projects.
        nexusRoot = new NexusMainPanel( isReader );
        nexusRoot.setEnableThridLink( true );
        soloPanel = new SoloPanel( nexusRoot );
        nexusRoot.setProjectInitiator( soloPanel );
        addMenu();
    }

    private void addMenu()
    {
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu( "File" );
        menuBar.add( fileMenu );
        // Reader licenses get no New item, but they can still open samples.
        if( ! isReader )
            fileMenu.add( new JMenuItem( new AbstractAction( "New" )
            {
                public void actionPerformed( ActionEvent evt )
                {
                    soloPanel.createNewProject();
                }
            } ) );

        fileMenu.add( new JMenuItem( new AbstractAction( "Open" )
        {
            public void actionPerformed( ActionEvent evt )
            {
                soloPanel.openProject();
            }
        } ) );
        fileMenu.add( new JMenuItem( new AbstractAction( "Open from Project" )
        {
            public void actionPerformed( ActionEvent evt )
            {
                soloPanel.openFromProject();
            }
        } ) );
        
        fileMenu.addSeparator();
        // Each time, the dialog gets a fresh processing-type list from the current behaviors and
        // loads the user's saved settings before it is shown.
        fileMenu.add( new AbstractAction( "Settings" )
        {
            public void actionPerformed( ActionEvent evt )
            {
                ProcessingTypeDialog ptd = new ProcessingTypeDialog(
                        SoloFrame.this, 
                        ProgramSpecificBehaviors.current().createProcessingTypes(),
                        false );
                ptd.loadUserSettings();
                ptd.setVisible( true );
            }
        } );
        fileMenu.add( new AbstractAction( "Options" )
        {
            public void actionPerformed( ActionEvent evt )
            {
                OptionsDialog dialog = new OptionsDialog( SoloFrame.this, true );
                // Because the dialog is modal, setVisible blocks, so isUpdated is read only after
                // the user has closed it.
                dialog.setModal( true );
                dialog.setVisible( true );
                // The panel is reloaded only when the options actually changed.
                if(dialog.isUpdated())
                {
                    soloPanel.reload();
                }
            }
        } );
        fileMenu.addSeparator();
        fileMenu.add( new AbstractAction( "Exit" )
        {
            public void actionPerformed( ActionEvent evt )
            {
                exit();
            }
        } );
        JMenu helpMenu = new JMenu( "Help" );
        helpMenu.add( new JMenuItem( new CheckUpdateAction() ) );
        helpMenu.add( new JMenuItem( new AbstractAction( "About" )
        {
            public void actionPerformed( ActionEvent evt )
            {
                CapabilityManager.showAbout( SoloFrame.this );
            }
        } ) );
        menuBar.add( helpMenu );
        setJMenuBar( menuBar );
    }

    /**
     * Closes the open project before the frame closes, so the panel can save notes, UI state and
     * the last browse folder.
     */
    @Override
    protected void prepareClose()
    {
        soloPanel.closeCurrentProject();
    }

}
