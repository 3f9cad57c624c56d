/*
 * Single-sample workspace: each sample is its own project directory under the "My Samples" folder
 * of the configured sample location. A sample reaches the panel in one of four ways:
 * createNewProject builds it from data files on a background worker, openProject opens it by name,
 * openProject downloads it from the database by sample ID when the license allows, or
 * openFromProject picks one sample from an existing project. populateGui then clears the tabs and
 * puts a DataSetPanel in tab 0, which later results tabs follow. The openFromProject flag, set by
 * each entry point and read in populateGui, decides how the sample is chosen. datasetPanel is
 * non-null only while a project is shown.
 */
package legacy.bd.nexus.solo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.client.ProjectDownloader;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.io.Directory;
import legacy.bd.io.ZipUtils;
import legacy.bd.net.DownloadableItem;
import legacy.bd.net.ServiceException;
import legacy.bd.net.User;
import legacy.bd.net.cn.DBProjectAndInfo;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.OrganismBuild;
import legacy.bd.net.cn.protocol.SampleAndProjectListResponse;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.ui.NexusMainPanel;
import legacy.bd.nexcommon.ui.ProjectInitiator;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.CustomBatchLoader;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.process.IlluminaBatchLoader;
import legacy.bd.nexus.settings.custom.CustomDataTypes;
import legacy.bd.nexus.settings.custom.CustomProcessingType;
import legacy.bd.nexus.ui.loader.AbstractNexusPane;
import legacy.bd.nexus.ui.sampledrilldown.ChromosomeAndResultsPanel;
import legacy.bd.nexus.ui.sampledrilldown.SingleSampleCallsPanel;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

public class SoloPanel extends AbstractNexusPane implements ProjectInitiator
{
    public static final String DEFAULT_FOLDER = "My Samples";;
    
	private DataSetPanel datasetPanel;
	/**
	 * Points to the most recently constructed panel; populateGui hands this panel to mainPane.
	 */
	private static SoloPanel currentInstance;
	
	public SoloPanel( NexusMainPanel parent )
	{
		super( parent );
		currentInstance = this;
	}
	public static SoloPanel currentInstance()
	{
		return currentInstance;
	}

	/**
	 * True from populateGui until closeCurrentProject clears datasetPanel.
	 */
	public boolean opened()
	{
		return datasetPanel != null;
	}

	public void reload()
	{
	    datasetPanel.viewResults();
	}
	
    public void createNewProject()
	{
	    // A new project holds only the sample being created, so populateGui must take its first
	    // sample rather than ask for one.
	    openFromProject = false;
	    // The file chooser starts in the folder that closeCurrentProject last recorded, if one was
	    // recorded.
	    String loc = SoloUISettings.getLastBrowseLocation();
        if( loc != null )
            FileUtil.setCurrentDir( new File( loc ) );
		final JDialog dialog = DialogUtil.createJDialog(SwingxUIClient.getFrame(), "New", true);
		final NewSamplePanel newSamplePanel = new NewSamplePanel( 
		        Organism.organismNames(), ProgramSpecificBehaviors.current().createProcessingTypes().
		        getProcessingTypeNames() );
		
		// These defaults are the choices that createNew saved the last time a sample was created.
		newSamplePanel.setDefaults( 
		        SoloUISettings.getOrganism(), SoloUISettings.getBuild(), 
	            SoloUISettings.getProbeType(), SoloUISettings.getProcessingType() );
        
		JPanel buttonPanel = UIUtil.createActionPanel(
			new Action[] {
				new AbstractAction("Ok")
				{
					public void actionPerformed(ActionEvent evt)
					{
					    // If the input is invalid, the dialog stays open so the user can correct
					    // it.
					    if( ! newSamplePanel.isInputValid() ) 
					        return;
						dialog.dispose();
						String sampleName = newSamplePanel.getSampleName();
                        // With no name entered, the sample is named after the first selected file,
                        // with its suffix removed.
                        if( sampleName == null || "".equals( sampleName ) )
						{
						    File file = new File( newSamplePanel.getFilenames()[0] );
						    sampleName = FileUtil.removeSuffixFromFilename( file.getName() );
						}
						// The dialog is already closed at this point, so an existing sample
						// directory with this name cancels the creation with a message, and an
						// existing sample is never overwritten.
						File file = new File( getMySampleFolder() + File.separator + sampleName);
						if(file.exists())
						{
						    UIClient.getInstance().displayMessage( "Sample "+sampleName+" already exists." );
						    return;
						}
						// The probe type is passed only when the panel uses one; createNew treats
						// null as "no probe type".
						createNew(
						        newSamplePanel.getOrganism(),
						        newSamplePanel.getBuild(), 
						        newSamplePanel.getProcessingType(), 
						        newSamplePanel.usingProbeType() ? newSamplePanel.getProbeType() : null,
						        newSamplePanel.getFilenames(),
						        sampleName,
						        newSamplePanel.getSampleNameIdHeader() );
					}
				}, 
				new AbstractAction("Cancel")
				{
					public void actionPerformed(ActionEvent evt)
					{
						dialog.dispose();
					}
				}
			}, true, 5);
		dialog.getContentPane().add(newSamplePanel);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		dialog.setSize( DialogUtil.getHeightRelativeScreenSize( 0.4, 0.3 ) );
		dialog.pack();
		dialog.setLocation(DialogUtil.getCenteredLocation(SwingxUIClient.getFrame(), dialog));
		dialog.setVisible(true);
	}

	public void update()
	{
		datasetPanel.updateExtraInfo();
	}

    /**
     * A typed name is resolved against the My Samples folder. An existing local directory always
     * wins; otherwise, with the database capability, the name is treated as a sample ID to
     * download; without it, the user just gets a message.
     */
    public void openProject()
    {
        openFromProject = false;
        OpenSampleDialog dialog = new OpenSampleDialog( SwingxUIClient.getFrame() );
        String sampleName = dialog.getSampleName();
        // A cancelled dialog or an empty name does nothing.
        if( dialog.isCanceled() || ( sampleName == null || "".equals( sampleName ) ) ) return;
        File file = new File( getMySampleFolder() + File.separator + sampleName );
        if( file.exists() )
            openProject( file );
        else if( CapabilityManager.isDB() ) 
        {
            // A database sample ID must contain an underscore and no whitespace or colon: "ab_12"
            // passes, while "ab12" and "ab 1_2" throw.
            if(sampleName.matches( ".*[\\s:]+.*" ) || sampleName.indexOf( '_' ) < 0) 
               throw new CompletionException( "Invalid Nexus DB sample ID: " + sampleName );
            searchAndDownloadFromDB( file, sampleName );    
        } 
        else 
            
            UIClient.getInstance().displayMessage( "\"" + sampleName + "\" does not exist." );
    }

    
    /**
     * Only directories that Project.isProject accepts are loaded; anything else gets an error
     * message instead.
     */
    private void openProject( File file )
    {
        if( Project.isProject( file ) )
            loadAndSetProject( file, null, null );
        else
            UIClient.getInstance().displayMessage( "Not a Nexus project directory", "Unable to Open Project" );
       
    }
    /**
     * Without a logged-in user this returns silently. Otherwise the lookup and download run on a
     * worker, and on success the project is opened from the same path that openProject computed.
     */
    private void searchAndDownloadFromDB( final File file, final String sampleId )
    {
        final User user = ClientUserInstance.getUser();
        if(user == null) return;
        
        BdSwingxWorker<Boolean, Object> worker = new BdSwingxWorker<Boolean, Object>(true)
        {

            protected Boolean compute( ProgressDone progress )
            {
                DBProjectAndInfo info = null;
                NexusDBClient client = NexusDBClient.get( user );
                try
                {
                    // Checked lookup failures are rewrapped as CompletionException so that the
                    // worker reports them.
                    info = getDBProjectAndInfoForSampleId( client, sampleId );
                } catch( RemoteException ex )
                {
                    throw new CompletionException(ex);
                } catch( UserInputException ex )
                {
                    throw new CompletionException(ex);
                } catch( IOException ioe )
                {
                    throw new CompletionException( ioe );
                }
                boolean projOK = false;
                boolean done = false;
                try
                {
                    // The local project is created with the species and build of the database
                    // project, at the path that openProject later checks with file.exists().
                    OrganismBuild orgBuild = info.project.organism;
                    NexusCore.current().newProject( 
                            new File( getMySampleFolder() + File.separator + sampleId ), 
                            orgBuild.species(), orgBuild.build());
                    projOK = true;
                    // done is assigned inside the return, so it is already true when the finally
                    // block runs after a completed download.
                    return done = downLoadSingleSample( client, sampleId, info, progress );
                } catch( RemoteException ex )
                {
                    ex.printStackTrace();
                    throw new CompletionException(
                            "Download failed. Server connection error" );
                } catch( ServiceException se )
                {
                    se.printStackTrace();
                    throw new CompletionException(
                            "Download Failed. " + ServiceException.simpleCauseString() );
                } catch( UserInputException uie )
                {
                    throw new CompletionException( uie );
                }
                finally
                {
                    // If the project was created but the download threw, the partial directory is
                    // deleted; otherwise the next openProject would find it and open an incomplete
                    // sample.
                    if( projOK && ! done ) 
                        new Directory( NexusCore.current().project().getFile() ).delete();    
                }
            }
            protected void finishUp( boolean cancelled )
            {
                // bdGet returns the compute result. On success the project is opened on a later
                // event-dispatch turn; otherwise the user gets the not-found message.
                boolean sucess =  bdGet();
                if(sucess)
                {
                    SwingUtilities.invokeLater( new Runnable() {

                        public void run()
                        {
                            openProject( file );    
                        }});
                } else {
                    UIClient.getInstance().displayMessage( 
                            getSampleNotFoundMessage( sampleId ) );    
                }
            }
        };
        worker.start( false );
    }
    private DBProjectAndInfo getDBProjectAndInfoForSampleId( NexusDBClient client, String sampleId ) 
            throws RemoteException, UserInputException, IOException
    {
        String query = "sampleid:" + sampleId;
        // The query runs first with its last argument false and is repeated with true only if that
        // returns no samples.
        SampleAndProjectListResponse resp = client.query( (OrganismBuild) null, query, null, false );
        List<DBSample> samples = resp.samples();
        if( samples == null || samples.isEmpty() )
        {
            resp = client.query( (OrganismBuild) null, query, null, true );
            samples = resp.samples();
        }
        if( samples == null || samples.isEmpty() ) 
            throw new CompletionException( getSampleNotFoundMessage( sampleId ) );;
        // Exactly one match is required; the first project in the response is returned for it.
        if(samples.size() > 1)
            throw new RuntimeException( "Mutiple samples with id " + sampleId );
        return resp.projects().get( 0 );
    }

    /**
     * Downloads the sample's project data under the owner named in the project info, then fetches
     * the probe archive when the server offers a URL for it and unzips it into
     * samplesDir/sampleId. Returns TRUE whenever it finishes; failures surface only as exceptions.
     */
    private Boolean downLoadSingleSample( NexusDBClient client,
            String sampleId, DBProjectAndInfo dbProjectInfo, ProgressDone progress )
            throws RemoteException, ServiceException, UserInputException
    {
        String owner = dbProjectInfo.info.owner;
        ProjectDownloader projectDownloader = new ProjectDownloader( client, true );
        projectDownloader.download( NexusCore.current().project(), 
                Collections.singletonList( sampleId ), Collections.singletonList( owner ), progress, null );
        DownloadableItem item = client.getSampleProbes( sampleId );
        if( item != null && item.url() != null )
        {
            List<File> result = client.download( Collections.singletonList( item ), progress);
            // One item was requested, so the result's first entry is its file.
            File f = result.get( 0 );
            if( f != null && f.exists() )
            {   
                try
                {
                    progress.setText( "Unzipping probe data..." );
                    // The progress display is reset so that the unzip phase is reported from zero.
                    progress.setProgress( 0.0 );
                    ZipUtils.unzip( f, 
                            new File( NexusCore.current().project().samplesDir() + 
                                    File.separator + sampleId ) , progress);
                } catch( IOException ex )
                {
                    throw new CompletionException( ex, "Failed to upzip probe data.");
                }
            }
        }
        return Boolean.TRUE;
    }
    
    private String getSampleNotFoundMessage( String sampleId )
    {
        return "\"" + sampleId + "\" does not exist or you may not have permission to view it.";
    }
       
    /**
     * True only after openFromProject(); createNewProject and openProject reset it before they
     * start.
     */
    private boolean openFromProject;
    public void openFromProject()
    {
        // The flag is set before the inherited open starts, so populateGui shows the sample
        // chooser.
        openFromProject = true;
        super.openProject();
    }
    @Override
    protected void populateGui(Project currentProject)
    {
        Sample sample;
        if(openFromProject)
        {
            NexusCore.current().setStoreUIState( false );
            ProjectSampleChooser sampleChooser = new ProjectSampleChooser( SwingxUIClient.getFrame(), currentProject );
            sample = sampleChooser.getSelectedSample();
            // A null selection means the chooser was cancelled: the project is closed and the
            // current tabs stay as they were.
            if( sample == null ) 
            {
                closeCurrentProject();
                return; // canceled
            }
        } else
            sample = currentProject.getSamples().get( 0 );
        
        // All tabs are removed before the Data Set tab is added, so it lands at index 0, the index
        // that closeResultsTabs keeps.
        removeAll();
        SwingxUIClient.getInstance().getFrame().setTitle( 
                AppInfo.baseTitle() + " - " + sample.name() );
        addDataSetPanel( sample );
        mainPane.setComponent( currentInstance );
    }

    private void addDataSetPanel(Sample sample)
	{
	    // The add-replicate button is hidden for Illumina and for custom types that are
	    // multi-sample columned or name a sample column, the same test createNew uses to pick a
	    // batch loader. For example, a custom type with an empty sample column that is not
	    // multi-sample shows the button.
	    String ptStr = sample.processingType();
	    CustomProcessingType pt = CustomDataTypes.getCustomDataType( ptStr );
	    boolean hideAddReplicateButton = ptStr.equals( "Illumina" ) || (
	            pt != null && (pt.isMultiSampleColumned() || pt.sampleColumn().length() > 0));
		datasetPanel = new DataSetPanel( NexusCore.current().project(), sample, ! hideAddReplicateButton );
		addTab("Data Set", datasetPanel);
	}

    public void addResutltsTabs( JTabbedPane tabbedPane )
    {
        // Adding a component to this pane takes it out of tabbedPane under Swing's one-parent
        // rule, so index 0 of the source always holds the next tab to move. For example, a source
        // with 3 tabs starts the count at 2 and loops three times.
        int tabCount = tabbedPane.getTabCount() -1;
        int i = 0;
        while( tabCount != -1 )
        {
            String tabTitle = tabbedPane.getTitleAt( i );
            // Any existing tab with the same title is removed first, so a title never appears
            // twice.
            int tabIndex = indexOfTab( tabTitle );
            if( tabIndex != -1 )
                removeTabAt( tabIndex );
            addTab( tabTitle, tabbedPane.getComponentAt( i ) );
            tabCount --;
        }
        // Index 1 is the first tab after Data Set.
        setSelectedIndex( 1 );     
    }
    public boolean hasTab( String label )
    {
        return indexOfTab( label ) >= 0;
    }
    public void showChrRegionInChrTab( ChromosomeRegion chrRegion )
    {
        selectChromosomeTab();
    }
    
    private void selectChromosomeTab()
    {
        // If there is no Chromosome tab, indexOfTab gives -1, which JTabbedPane treats as clearing
        // the selection.
        setSelectedIndex( indexOfTab( "Chromosome" ) );
    }
    public void closeResultsTabs()
    {
        // Removes at index 1 until only Data Set is left: with 4 tabs, index 1 is removed three
        // times.
        int tabCount = getTabCount();
        int i = 1;
        while( tabCount != 1 )
        {
            removeTabAt( i );
            tabCount--;
        }
    }
    /**
     * Unlike the int version, an unknown title is ignored here.
     */
    public void setSelectedIndex( String tabTitle )
    {
        int index = indexOfTab( tabTitle );
        if( index != -1 ) setSelectedIndex( index );
    }
    @Override
	protected void closeCurrentProject()
	{
        // Notes are saved from the Chromosome tab when it exists, and from the Report tab
        // otherwise; the casts rely on those tabs holding these panel types.
        int index = indexOfTab( "Chromosome" );
        if(  index != -1 )
        {
            ChromosomeAndResultsPanel chrPanel = ( ChromosomeAndResultsPanel )getComponentAt( index );
            chrPanel.saveNotes();
        }
        else
        {
            index  = indexOfTab( "Report" );
            if( index != -1 )
            {
                SingleSampleCallsPanel callsPanel = (SingleSampleCallsPanel )getComponentAt( index );
                callsPanel.saveNotes();
            }
        }
        
		if(datasetPanel != null)
		    datasetPanel.storeProjectUIState();
		// Clearing the panel makes opened() return false until the next populateGui.
		datasetPanel = null;
		// Recorded so that the next createNewProject starts browsing in this folder.
		SoloUISettings.setLastBrowseLocation( FileUtil.getCurrentDir().toString() );
	}

	private void createNew(final String organism, 
	        final String build, 
	        final String processingType,
	        final String probeType,
	        final String[] filenames, 
	        final String sampleName,
	        final String sampleNameIdHeader )
	{
	    
		// The choices are saved at once as the defaults for the next New dialog, even if the
		// creation fails later.
		SoloUISettings.setOrganism( organism );
		SoloUISettings.setBuild( build );
		SoloUISettings.setProcessingType( processingType );
		
		BdSwingxWorker worker = new BdSwingxWorker(false)
		{
		    
			protected Object compute(ProgressDone monitor)
			{
				try
				{
				    // The project directory is My Samples/sampleName, the same path
				    // createNewProject checked for existence.
				    NexusCore.current().newProject( 
				            new File( getMySampleFolder(), sampleName ), organism, build );
				    Map<String,String> procParams = new HashMap<String, String>();
				    if( probeType != null )
				    {
				        procParams.put("Probe Type", probeType );
				        SoloUISettings.setProbeType( probeType );
				    }
				    // One file becomes "File"; with two or more, {a, b} gives File=a and Cnt
				    // Channel=b.
				    if(filenames.length == 1)
					{
					    procParams.put( "File", filenames[0] );
					}
				    else {
				        procParams.put( "File", filenames[0] );		        
				        procParams.put( "Cnt Channel", filenames[1] );
				    }
				    if( "Illumina".equals( processingType ) )
				        procParams.put( sampleNameIdHeader, sampleName );
				    DataDescriptor desc = new DataDescriptor( sampleName, 
				            OptionsData.getInstance().getFactorOptions().toMap(), 
				            processingType,
				            new HashMap<String, String>(), procParams, new HashMap<String, String>() ); 
				    Project project = NexusCore.current().project();
					// The sample must be added before batch loading, because both loaders look it
					// up by the descriptor name.
					project.addSample( desc );
					if( processingType.equals("Illumina") )
					    batchLoadIllumina( project, desc, monitor );
					else {
					    CustomProcessingType pt = CustomDataTypes.getCustomDataType( processingType );
					    if(pt != null && (pt.isMultiSampleColumned() || pt.sampleColumn().length() > 0))
					        batchLoadCustom( project, desc, pt.settings(), monitor );
					}
				} catch(UserInputException uie)
				{
				    // A user-input error is shown as a message and the worker ends normally; an
				    // IOException instead becomes a CompletionException.
				    UIClient.getInstance().displayMessage( uie.getMessage() );
				    return null;
				}
				catch(IOException ioe)
				{
				    throw new CompletionException(ioe);
				}
				return null;
			}
			protected void finishUp(boolean cancelled)
			{
                // projectChanged runs after both success and failure, so the GUI shows whatever
                // project exists afterwards.
                projectChanged();
			}
			protected void failed()
			{
				projectChanged();
			}
		};
		worker.start( false );
	}
	private void batchLoadIllumina( final Project project, DataDescriptor descriptor, ProgressDone progress ) throws IOException
	{
	    final List<Sample> samples = new ArrayList<Sample>();
	    samples.add( project.getSample( descriptor.name ) );
	    // When the Illumina load reports failure, the sample is removed from the project on the
	    // event-dispatch thread.
	    if( ! new IlluminaBatchLoader().batchLoad( samples, false, progress ) )
	    {
	        SwingUtilities.invokeLater( new Runnable() {

                public void run()
                {
                    for( Sample s : samples )
                        project.removeSample( s.name() );
                }});
	    }
	}
	private void batchLoadCustom( Project project, DataDescriptor descriptor, Map<String,String> settings, ProgressDone progr ) throws IOException
    {
        final List<Sample> samples = new ArrayList<Sample>();
        samples.add( project.getSample( descriptor.name ) );
        // The custom loader gets the sample name and the custom type's settings and loads that one
        // sample.
        final CustomBatchLoader ldr = new CustomBatchLoader( descriptor.name, settings );
        ldr.batchLoad( samples, progr );
    }
    public static String getMySampleFolder()
    {
        // For a location "/data", this gives "/data" + separator + "My Samples".
        return OptionsData.getInstance().getSampleFolderOptions().getLocation() + File.separator + DEFAULT_FOLDER;
    }
    public void customOperation()
    {
        // Does the same as the File menu's "Open from Project".
        openFromProject();
        
    }
	

}
