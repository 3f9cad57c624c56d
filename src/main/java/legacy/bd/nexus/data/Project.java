/*
 * Holds one on-disk project: a root directory with an organism file, a factors file, a properties
 * file and a Samples folder with one subfolder per sample. The loading constructor reads the
 * organism first, then factors and properties, then builds each Sample from its folder and feeds
 * its factor values into the shared FactorData. The creating constructor writes the same layout
 * from scratch. Copying samples runs in two steps: copySamples builds the copies, and commitCopy
 * adds them to the list. close writes comparisons, factors, sample descriptors and properties
 * back, and a static field tracks the one open project.
 */
package legacy.bd.nexus.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexus.externaldata.ExternalData;
import legacy.bd.nexus.externaldata.ExternalDataManager;
import legacy.bd.nexus.io.CNDataDescriptorLoader;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.HtmlUtil;
import legacy.bd.util.StringUtil;

public class Project
{

	/**
	 * The open project; setCurrentProject replaces it after closing the previous one, and close
	 * sets it back to null.
	 */
	private static Project currentProject;
	
    public final static String SAMPLES_DIR				= "Samples";
    public final static String ORGANISM_FILE			= "organism.txt";
    /**
     * Key used only by the older organism file format, read by loadLegacyOrganism.
     */
    private final static String ORGANISM				= "organism";
    public final static String SPECIES					= "species";
    public final static String BUILD					= "build";
    private final static String FACTOR_FILE				= "factors.xml";
    private final static String PROPERTIES_FILE			= "properties.txt";
    
    public final static String DESCR_PROP				= "description";
    public final static String KWRDS_PROP				= "keywords";
    public final static String PLATF_PROP				= "platforms";
    public final static String ID						= "Project_Id";
    
    private List<Sample> samples;
    
    /**
     * Loaded lazily by getComparisons; stays null until then, so storeState skips saving
     * comparisons that were never read.
     */
    private ArrayList<Comparison> comparisons;
    
    private String rootPath;
    
    private Organism organism;

    /**
     * Collects factor names, types and values across all samples; addSample feeds it and
     * saveFactors writes it out.
     */
    private FactorData factorData = new FactorData();
    
    private ExternalDataManager externalDataManager;
    
    private Properties properties;

    /**
     * Order matters: the organism must be set, including the static ChromosomeRegion one, before
     * samples are built with it, and factors must be loaded before addSample merges each sample's
     * values into factorData.
     */
    public Project(String path, ProgressDone progress)
    {
        rootPath = path;
        progress.setProgress(0.0);
        progress.setText("Initializing Organism");
        loadOrganism();
        loadFactors();
        loadProperties();
        loadSamples(progress);
        populateExternalData();
        Factor.clearColors();
    }

    /**
     * Creates the directory layout and writes organism.txt at once, so isProject accepts the new
     * folder even before any sample exists.
     */
    public Project(String path, String species, String build) {
    	this.rootPath = path;
    	organism = getOrganism(species, build);
        ChromosomeRegion.setOrganism(organism);
	    rootDir().mkdirs();
	    samplesDir().mkdir();
	    saveOrganism();
	    samples = new ArrayList<Sample>();
	    loadProperties();
        populateExternalData();
        Factor.clearColors();
    }

	private Organism getOrganism(String species, String build) {
		return Organism.getFor(species, build, OptionsData.getInstance());
	}
    
    public void refresh()
    {
    	loadSamples();
    }
    
    /**
     * Each sample's descriptor is saved right away, so the new owner and id reach disk before
     * close; names missing from sampleIds get a null id.
     */
    public void setSampleOwnerAndId(String dbOwner, Map<String, String> sampleIds)
    {
        for(Sample s : samples)
        {
        	s.extraInfo().setOwner(dbOwner);
        	s.extraInfo().setDBId(sampleIds.get(s.name()));
        	s.saveSampleDescriptor("Downloading");
        }
    }
    
    
    private void populateExternalData()
    {
    	externalDataManager = new ExternalDataManager(rootDir());
    }

    /**
     * Reads the "sample_alias" entry from the in-memory properties; setAliasColumn changes only
     * memory, and the value reaches disk when close calls saveProperties.
     */
    public String getAliasColumn() {
    	return properties.getProperty("sample_alias");
    }
    
    public void setAliasColumn(String factorName) 
    {
    	properties.put("sample_alias", factorName);
    }

    
    public Class getFactorDataType(String factorName) {
    	return factorData.getFactorDataType(factorName);
    }

    public Factor getFactor(String factorName) {
    	return factorData.getFactor(factorName);
    }
    
    private void loadSamples()
    {
    	loadSamples(new AbsorbingProgressDone());
    }
    
    /**
     * Rebuilds the sample list from scratch. A subfolder that is not a sample directory, and any
     * plain file other than .DS_Store, is reported in a single dialog instead of stopping the
     * load.
     */
    private void loadSamples(ProgressDone progress)
    {
	    try
	    {
	    	progress.setText("Loading Samples...");
	        ArrayList<String> wrongFiles = new ArrayList<String>();
	        samples = new ArrayList<Sample>();
	        CNDataDescriptorLoader loader = new CNDataDescriptorLoader(this);
	        // Progress is count/size over every entry, including skipped ones. With 4 entries, the
	        // bar reaches 0.25, 0.5, 0.75 and then 1.0.
	        int size = samplesDir().list().length;
	        double count = 0.0;
	        for(String s : samplesDir().list())
	        {
	            File sampleDir = new File(samplesDir(), s);
	            if(sampleDir.isDirectory())
	            {
	                if(Sample.isSampleDirectrory(sampleDir))
	                    addSample(new Sample(samplesDir(), s, organism, loader));
	                else
	                    wrongFiles.add(s + " - not a sample directory");
	            } else
	            if(!".DS_Store".equalsIgnoreCase(s))
	                wrongFiles.add(s);
	            count ++;
	            progress.setProgress(count/size);
	        }
	
	        if(!wrongFiles.isEmpty())
	        {
	            String htmlList = HtmlUtil.getHtmlList(wrongFiles.toArray(new String[0]));
	            String msg = "The following files in " + samplesDir() + htmlList + "are not part of the Nexus project <br>It is strongly recommended not to keep any user files inside Nexus project folders.";
	            SwingxUIClient.getInstance().displayHtmlMessageDialog(msg, "Inconstitent Project Data", true);
	        }
	    } catch(IOException ioe)
	    {
	        throw new CompletionException(ioe, "Unable to load samples.");
	    }
    }

    /**
     * Returns true if any factor value of this sample changed the shared factor map. The listener
     * keeps factorData in step with later edits to the sample.
     */
    private boolean addSample(Sample sample)
    {
        sample.addFactorListener(factorData.factorListener());
		boolean factorAdded = false;
        for(String factorName : sample.factors().keySet())
            factorAdded |= factorData.updateFactorMap(factorName, sample.factors().get(factorName));
        samples.add(sample);
		return factorAdded;
    }
    
    public void removeFactor(String factorName) {
    	factorData.removeFactor(factorName);
    	saveFactors();
    }
    
    public Set<String> getFactorNames() {
        return new TreeSet<String>(factorData.getFactorNames());
    }

    
    public boolean updateFactorMap(String factorName, String factorValue)
    {
        return factorData.updateFactorMap(factorName, factorValue);
    }
    
    /**
     * No finally block here: if load throws, the stream is left open and the IOException goes to
     * the caller.
     */
    private Properties loadProperties(File f) throws IOException
    {
        Properties p = new Properties();
        InputStream in = new BufferedInputStream(new FileInputStream(f));
        
        p.load(in);
        in.close();
        return p;
    }

    private void storeProperties(Properties prop, File f) throws IOException
    {
    	OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
    	prop.store(out, "");
    	out.close();
    }
    
    
    /**
     * A file without a "species" key is the older format and is converted; either way the static
     * ChromosomeRegion organism is set to the result.
     */
    private void loadOrganism()
    {
        try
        {
            Properties p = loadProperties(organismFile());
			String species = p.getProperty(SPECIES);
			String build = p.getProperty(BUILD);
			if(species == null)
				loadLegacyOrganism(p);
			else
				organism = getOrganism(species, build);
			ChromosomeRegion.setOrganism(organism);
        } catch(IOException ioe)
        {
            throw new CompletionException(ioe, "Unable to load project.");
        }
    }
    
    

	/**
	 * Maps the three known old organism names to a species and build, then rewrites the file in
	 * the new format, so later loads take the species/build path. Any other name throws
	 * CompletionException.
	 */
	private void loadLegacyOrganism(Properties p) 
	{
		String org = p.getProperty(ORGANISM);
		if("Human Build 17".equalsIgnoreCase(org))
		{
		    organism = getOrganism("Human", "NCBI Build 35");
		} else
		if("Human Build 18".equalsIgnoreCase(org))
		{
		    organism = getOrganism("Human", "NCBI Build 36.1");
		} else
		if("Mouse".equalsIgnoreCase(org))
		{
		    organism = getOrganism("Mouse", "NCBI Build 37");
		} else
			throw new CompletionException("Unrecognized Organism: " + org);
		saveOrganism();
    }

	private void saveOrganism()
	{
    	try
    	{
	        Properties p = new Properties();
	        p.put(SPECIES, organism.species());
	        p.put(BUILD, organism.build());
	        storeProperties(p, organismFile());
    	} catch(IOException ioe)
    	{
    		throw new CompletionException(ioe, "Unable to save project information");
    	}
	}

	private File organismFile()
    {
        return new File(rootDir(), ORGANISM_FILE);
    }

    
    /**
     * A folder counts as a project only if it is a directory holding organism.txt and a Samples
     * subdirectory.
     */
    public static boolean isProject(File f)
    {
        return f.isDirectory() && new File(f, ORGANISM_FILE).exists() && new File(f, SAMPLES_DIR).exists() && (new File(f, SAMPLES_DIR)).isDirectory();
    }

    public String getOrganismName()
    {
    	return organism.name();
    }

    public File rootDir()
    {
        return new File(rootPath);
    }

    /**
     * rootPath changes only after a successful rename, so on failure the project still points at
     * the old folder. Every path helper rebuilds its File from rootPath, so they all follow the
     * new name.
     */
    public void rename(String newName) 
    {
		File rootDir = rootDir();
		File f = new File(rootDir.getParentFile(), newName);
		boolean done = rootDir.renameTo(f);
		if(!done)
			throw new CompletionException("Could not rename directory " + f.getPath());
		rootPath = f.getPath();
	}

    public File samplesDir()
    {
        return new File(rootDir(), SAMPLES_DIR);
    }

    public boolean addSample(DataDescriptor descriptor) 
    {
    	try {
			return addSample(new Sample(samplesDir(), descriptor, organism));
		} catch (IOException ioe) {
			throw new CompletionException(ioe, "Could not load sample");
		}
	}

	/**
	 * Matches the name case-sensitively, unlike getSample, and removes the folder before the list
	 * entry; an unknown name does nothing.
	 */
	public void removeSample(String sampleName) 
	{
        for(int i=0; i<samples.size(); i++) {
        	Sample s = samples.get(i);
        	if(s.name().equals(sampleName)){
        		deleteDirectory(new File(samplesDir(), s.name()));
        		samples.remove(i);
        		return;
        	}
        }
	}
	
	/**
	 * Deletes files depth-first and throws as soon as one file can't be deleted. The result of
	 * deleting each directory itself is not checked.
	 */
	private static void deleteDirectory(File path) 
	{
		if( path.exists() ) {
			File[] files = path.listFiles();
			if(files!=null) {
				for(int i=0; i<files.length; i++) {
					if(files[i].isDirectory()) {
						deleteDirectory(files[i]);
					}
					else {
						boolean ok = files[i].delete();
						if(!ok)
							throw new CompletionException("The file \n" + files[i] + "\ncan not be deleted");
					}
				}
			}
		}
		path.delete();
	}
	
	
	/**
	 * Case-insensitive match that returns the first hit, or null when no sample has that name.
	 */
	public Sample getSample(String name)
	{
		for(Sample s: samples) {
			if(s.name().equalsIgnoreCase(name))
				return s;
		}
		return null;
	}
	
	/**
	 * Samples built by copySamples but not yet in the sample list; commitCopy adds them and clears
	 * this.
	 */
	private ArrayList<Sample> addedSamples;
	
	
	/**
	 * The first loop copies each source folder under a free name, taking progress from 0.01 to
	 * 0.95. The second loop loads each copy as a Sample with owner, DB id and analysis reset,
	 * taking the rest. The copies stay out of the sample list until commitCopy.
	 */
	public void copySamples(List<String> names, Progress prog) {
		List<String> newSamples = new ArrayList<String>();
		prog.setProgress(0.01);
        MapProgress p = new MapProgress(prog, 0.01, 0.94);
        // Both phases advance by this step per sample. With 4 names, each copy moves the mapped
        // progress by 0.25.
        double frac = 1.0/(double)names.size();
        double current = 0;
       
        // Accepts every file, so each sample folder is copied whole.
        Fun<File, Boolean> include = new Fun<File, Boolean>(){
			public Boolean eval(File f) {
				return true;
			}
        };
        
		for(String name: names) {
			String newname = getNewName(name);
			Sample s = getSample(name);
			newSamples.add(newname);
			File newSampleDir = new File(samplesDir(), newname);
			try {
				FileUtil.copyDirectory(s.baseDir(), newSampleDir, include);
			} catch(IOException ioe) {
				throw new CompletionException(ioe, "Copying samples failed");
			}
			current+=frac;
			p.setProgress(current);
		}
        p = new MapProgress(prog, 0.95, 0.05);
        current = 0;
		try {
			addedSamples = new ArrayList<Sample>(newSamples.size());
			for(String s: newSamples) {
				Sample sample = new Sample(samplesDir(), s, organism, new CNDataDescriptorLoader(this));
				sample.extraInfo().setOwner(null);
				sample.extraInfo().setDBId(null);
				sample.resetAnalysis();
				
				addedSamples.add(sample);
				current+=frac;
				p.setProgress(current);
			}
		} catch(IOException ioe) {
			throw new CompletionException(ioe, "Copying samples failed");
		}
	}
	
	
	/**
	 * Adds the samples from the last copySamples call through addSample, so their factors are
	 * merged too; a second call does nothing because the list is then null.
	 */
	public void commitCopy() {
		if(addedSamples!=null) {
			for(Sample s: addedSamples)
				addSample(s);
		}
		addedSamples = null;
	}
	
	/**
	 * Picks the first name no current sample uses, ignoring case. For "S1" it tries "S1 copy",
	 * then "S1 copy 2", "S1 copy 3", and so on.
	 */
	private String getNewName(String name) {
		String candidate = name + " copy";
		int ind = 2;
		while(getSample(candidate)!=null) {
			candidate = name + " copy " + ind;
			ind++;
		}
		return candidate;
	}

	
	
	/**
	 * An empty project counts as not processed.
	 */
	public boolean allSamplesProcessed()
	{
		List<Sample> sList = getSamples();
		if(sList.size() == 0) return false;
		for(Sample s: sList)
		{
			if(!s.isProcessed()) return false;
		}
		return true;
    }
    
	public List<Sample> getSamples()
	{
		// Read-only view of the live list, so later loads or additions show through it.
		return Collections.unmodifiableList(samples);
	}

	public String getName() 
	{
		return new File(rootPath).getName();
	}
	
	public String getLocation()
	{
		return new File(rootPath).getParent();
	}

	public File getFile() 
	{
		return new File(rootPath);
	}

	public List<Comparison> getComparisons() 
	{
		if(comparisons == null)
			comparisons = Comparison.loadComparisons(rootDir());
		return comparisons;
	}

	/**
	 * The previous project is closed first, which saves its state, before the new one becomes
	 * current.
	 */
	public static void setCurrentProject(Project p, Progress progr) 
    {
        if(currentProject != null)
        	currentProject.close(progr);
		currentProject = p;
	}

	public void close(Progress progr) 
	{
		storeState(progr);
		currentProject = null;
	}

	

	/**
	 * Writes comparisons only if they were loaded, then factors, sample descriptors and
	 * properties. progr is driven only by the descriptor step.
	 */
	private void storeState(Progress progr) 
	{
		if(comparisons != null)
		    Comparison.saveComparisons(rootDir(), comparisons);
		saveFactors();
        progr.setText("Saving descriptors");
        saveSampleDescriptors(progr);
        saveProperties();
	}

	public Organism getOrganism() 
	{
		return organism;
	}
    
	public static Project currentProject()
	{
		return currentProject;
	}
	
	public void saveFactors() 
    {
        File factorFile = new File(rootDir(), FACTOR_FILE);
        factorData.saveFactors(samples, factorFile);
    }

	
    private void loadFactors() 
    {
        File factorFile = new File(rootDir(), FACTOR_FILE);
        factorData.loadFactors(factorFile);
    }
    
	
	/**
	 * With no samples the loop body never runs, so the zero total is never divided by.
	 */
	private void saveSampleDescriptors(Progress progr) 
	{
		double total = samples.size();
		double done = 0;
		for(Sample sample : samples)
        {
            sample.saveSampleDescriptor("Flush Project");
            done++;
            progr.setProgress((done)/total);
        }
	}


	public List<ExternalData> getExternalData() 
	{
		return externalDataManager.getData();
	}
	
	public ExternalData getExternalData(String name)
	{
		return externalDataManager.getData(name);
	}

	public ExternalDataManager externalDataManager() 
	{
		return externalDataManager;
	}

	 // true if at least half of the non-blank values of the factor are numeric

    public boolean mostlyNumericFactor(String name)
    {
    	int count = 0;
    	int blank = 0;
        for(Sample s : getSamples())
        {
            String value = s.getFactorValue(name);
            if(value == null || value.trim().equals(""))
            {
            	blank++;//count blanks
                continue;
            }
            if(StringUtil.isNum(value)) 
            	count++;
        }
        int validCount = getSamples().size() - blank;
        return !(validCount==0) && (2*count >= validCount);
    }

    public Properties getProperties()
    {
		return properties;
	}

	/**
	 * A missing properties file leaves an empty Properties object, so lookups return null instead
	 * of failing.
	 */
	private void loadProperties() 
    {
		properties = new Properties();
		 FileInputStream inStream = null;
		try {
			File file = new File(rootPath, PROPERTIES_FILE);
			if(!file.exists())
				return;
			inStream = new FileInputStream(file);
			properties.load(inStream);
		} catch (IOException ioe) {
			throw new CompletionException(ioe, "Loading of project properties failed");
		} finally {
			try {
				if (inStream != null)
					inStream.close();
			} catch (IOException e) {
			}
		}
	}
	
    
	/**
	 * Overwrites properties.txt with the whole in-memory set and a null header comment.
	 */
	private void saveProperties()
	{
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(new File(rootPath, PROPERTIES_FILE));
			properties.store(outStream, null);
		} catch (IOException ioe) {
			throw new CompletionException(ioe, "Saving of project properties failed");
		} finally {
			try {
				if (outStream != null)
					outStream.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Filters the samples down to those whose isProcessed is true; an empty project gives an empty
	 * list.
	 */
	public List<Sample> getProcessedSamples()
	{
		List<Sample> processedSamples = new ArrayList<Sample>();
		List<Sample> sList = getSamples();
		if(sList.isEmpty()) return processedSamples;
		else
		{
			for(Sample s : sList)
			{
				if(s.isProcessed()) processedSamples.add(s);
			}
		}
		return processedSamples;
    }

	public String getStringForTitle() 
	{
		return getName() + " (" + getOrganism().name() + ")";
	}

	
	
}
