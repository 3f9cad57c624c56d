package legacy.bd.nexpr;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JFrame;

import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.io.DataMatrixInputStream;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.annotations.AnnotationMap;
import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap;
import legacy.bd.nexcommon.io.affy.ARRFileParser;
import legacy.bd.nexcommon.process.AbstractProcess;
import legacy.bd.nexpr.model.MIRnaGSMap;
import legacy.bd.nexpr.model.SampleDataModel;
import legacy.bd.nexpr.settings.NexprProjectSettings;
import legacy.bd.nexpr.ui.results.computedcolumns.ComputedColumns;
import legacy.bd.ui.UIClient;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

public class NexprProject
{
	public static final String MRNA_PROJ = "mRNA";
	public static final String MIRNA_PROJ = "miRNA";
	
	private static final String ARRAYS_DIR = "Arrays";
	public static final String SAMPLES_FILE = "samples.txt";
	public static final String DESCRIPTOR = "descriptor.xml";
	public static final String ANNOT_FILE = "annotations.txt";
	
	private static NexprProject currentProject;
	
	public static NexprProject currentProject() { return currentProject; }

	private List<ExpArray> arrays;

    private final String rootPath;
    private SampleDataModel sampleDataModel;

	private NexprProjectSettings settings = new NexprProjectSettings();
	
	private HashMap<String, ExpArrayType> arrayTypes;
	
	private ProbeAnnotationManager probeAnnotationManager;
	private MIRnaMappingManager miRNAMappingManager;
	
	private HashMap<Pair<String, String>, ExpArrayType> cache = new HashMap<Pair<String, String>, ExpArrayType>();
	
	private ExpComparisonManager comparisonManager;
	
	private List<WeakReference<JFrame>> resultsFrameList;
	
    private final Map<String,String> availableProcessingTypesMap;
    private ExplicitAnnotationMap<String> gsToGoAnnotMap;
    
	public String getProjectType()
	{
		return settings.getProjectType();
	}
	
	public void setProjectType(String type)
	{
		settings.setProjectType(type);
	}
	
	/**
	 * Resolved types are memoised per raw string, so the warning for an unknown type appears at
	 * most once per string.
	 */
	public ExpArrayType getArrayType(final String type) throws DataCheckException
	{
		ExpArrayType result = arrayTypes.get(type);
		if(result == null)
		{
			result = arrayType(type);
			arrayTypes.put(type, result);
		}
		return result;
	}
	
	private ExpArrayType arrayType(final String type) throws DataCheckException
	{
		// A blank type maps to the shared empty type instead of failing.
		if(type == null || "".equals(type.trim()))
			return ExpArrayType.emptyType;
		
		// Two entries written with '/' and '\\' share one cache slot through the parsed pair.
		final Pair<String, String> kind = extractKind(type);
		ExpArrayType result = cache.get(kind);
		if(result != null)
			return result;
		
		final File dir = arrayTypeDir(kind.first, kind.second);
		if(dir.exists())
		{
			result = new ExpArrayType(kind.first, kind.second, dir);
			cache.put(kind, result);
			return result;
		}
		else
		{
			// An unknown type only warns and falls back to the empty type; it is not cached, so a
			// later lookup with another spelling warns again.
			UIClient.getInstance().displayMessage("Unknown array type '" + type + "'", "Warning");
			return ExpArrayType.emptyType;			
		}
	}
	
	private File arrayTypeDir(final String manufacturer, final String name)
	{
		// Relative to the working directory: "ArrayTypes/<project type>/<manufacturer>/<name>".
		return new File("ArrayTypes" + File.separator + getProjectType() + File.separator + manufacturer + File.separator + name);
	}
	
	private static Pair<String, String> extractKind(final String entry) throws DataCheckException
	{
		// The first '/' is used; '\\' only when no '/' exists. "Affy/HG" gives ("Affy", "HG").
		int ind = entry.indexOf('/');
		if(ind < 0)
			ind = entry.indexOf('\\');
		// Rejects a missing separator, an empty manufacturer ("/HG") and an empty name ("Affy/").
		if(ind < 1 || ind + 1== entry.length())
			throw new DataCheckException("Wrong array type (" + entry + ")");
		
		return Pair.create(entry.substring(0, ind), entry.substring(ind + 1));
	}

    public NexprProject(final String path, final boolean isNew, final Map<String, String> availableProcessingTypes)
    {
    	rootPath = path;
    	availableProcessingTypesMap = availableProcessingTypes;
    	arrayTypes = new HashMap<String, ExpArrayType>();
    	
    	if(isNew)
    	{
    		rootDir().mkdirs();
    		arraysDir().mkdir();
    	}
    	
    	initProject();
    }

    /**
     * Sets the static current project before loading, since the steps below may reach it through
     * currentProject().
     */
    private void initProject()
    {
    	currentProject = this;    	
    	// Settings load first because the project type chooses the array type directories.
    	settings.loadSettings(rootDir());
        // Arrays load before the sample data model exists, so addArray skips the ARR factor
        // extraction for them.
        loadArrays();
        probeAnnotationManager = new ProbeAnnotationManager(rootDir());
        sampleDataModel = new SampleDataModel(rootDir()); 
        comparisonManager = new ExpComparisonManager(rootDir());
        comparisonManager.loadComparisons();
        resultsFrameList = new ArrayList<WeakReference<JFrame>>();
        
        // The manager needs the loaded arrays to know the organisms to search.
        miRNAMappingManager = new MIRnaMappingManager();
        miRNAMappingManager().loadSelected();
        
        //After loading all the arrays for the project, load the
        //external annotations
        //The organism of the first array is needed to locate them
        if(!arrays.isEmpty())
        	loadExternalAnnotations();
        
    }

    public NexprProjectSettings settings()
    {
        return settings;
    }

	public File rootDir()
	{
		return new File(rootPath);
	}

	public File arraysDir()
	{
		return new File(rootDir(), ARRAYS_DIR);
	}

	private void loadArrays()
	{
		arrays = new ArrayList<ExpArray>();

		try
		{
			// Counts every entry in the Arrays directory, including hidden ones skipped below.
			final int totalArrayCount = arraysDir().list().length;
			// This edition refuses projects with more than 24 array entries.
			if (CapabilityManager.isIGOnly() && totalArrayCount > 24)
			{
				throw new CompletionException("This edition of Nexus Expression loads a maximum of 24 arrays.\nYour project cannot be opened because it contains " + totalArrayCount + " arrays.");
			}
			
			for (String arrayName : arraysDir().list())
			{
				try
				{
					if (!new File(arraysDir(), arrayName).isHidden())
						addArray(new ExpArray(this, arrayName, availableProcessingTypesMap));
				}
				catch (DataCheckException dche)
				{
					throw new CompletionException(dche.getMessage() + "\n for array '" + arrayName + "'");
				}
			}
		}
		catch (IOException ioe) {
			throw new CompletionException(ioe, "Unable to load arrays.");
		}
	}

	public void addArray(final DataDescriptor desc)
	{
		try
		{
			// All arrays in a project must share the channel count of the first array.
			if(arrays.size() > 0 && arrays.get(0).hasChannel2() != ExpArray.hasChannel2(desc))
				throw new CompletionException((ExpArray.hasChannel2(desc) ? "Two-" : "One-") + "channel arrays can not be added to this project");
			addArray(new ExpArray(this, desc));
		}
		catch (IOException ioe) {
			throw new CompletionException(ioe, "Could not load sample");
		}
		catch (DataCheckException dche)
		{
			throw new CompletionException(dche.getMessage() + "\n in array descriptor for array '" + desc.name + "'");
		}
	}

	public ExpArray getArray(String name)
	{
		for (ExpArray array : arrays) {
			if (array.name().equals(name)) {
				return array;
			}
		}

		return null;
	}

	private void addArray(final ExpArray array)
	{
		arrays.add(array);
		// Attempt to extract factors automatically from ARR files.
		// This depends on sample data model being created before the arrays are loaded.
		if (sampleDataModel != null && !array.hasChannel2())
		{
			String arrayFileName = array.getProcessingParams().get(AbstractProcess.FILE);
	        // The name is cut at the first dot: "/data/a.b.CEL" gives "/data/a", and a leading-dot
	        // name is kept whole; a name with no dot skips the lookup.
	        int ind = arrayFileName.indexOf(".");
	        if (ind == -1)
	        	return;
	        String name = (ind == 0)? arrayFileName: arrayFileName.substring(0, ind);
	        File arrFile = new File(name + "." + "ARR");
	        if (arrFile.exists()) {
	            final Map<String, String> attrs = (new ARRFileParser()).getAttributes(arrFile);
	            System.out.println(attrs);
	            if (!attrs.isEmpty())
	            	for (Map.Entry<String, String> entry: attrs.entrySet())
	            		if (!"Sample Name".equalsIgnoreCase(entry.getKey())) //this value shouldn't be a factor
	            			sampleDataModel.addFactorAndValue(array.getCh1Sample().name(), entry.getKey(), entry.getValue());
	        }

		}
	}

	public List<ExpArray> getArrays()
	{
		return arrays;
	}
	

	public void deleteArrays(final ExpArray[] selArrays)
	{
		// Stops at the first array that refuses deletion; earlier arrays stay deleted but are not
		// reset.
		boolean deleted = false;
		
		for(ExpArray array : selArrays)
		{
			String nodel = array.delete();
			if(nodel != null)
			{
				UIClient.getInstance().displayErrorMessage(nodel);
				return;
			}
			arrays.remove(array);
			deleted = true;
		}
		
		// Any deletion resets all processed arrays and the samples.
		if(deleted)
			resetAllArrays();
	}
	
	public void resetAllArrays()
	{
		for(ExpArray array : arrays)
			if (array.isProcessed())
				array.reset();

		sampleDataModel.resetSamples();
	}

	public Set<String> arrayFactors() {
		Set<String> factorSet = new HashSet<String>();
		for (ExpArray array : arrays)
			factorSet.addAll(array.factors().keySet());

		return factorSet;
	}

	public SampleDataModel getSampleDataModel()
	{
		return sampleDataModel;
	}

	public String getName ()
	{
		return new File(rootPath).getName();
	}
	public String getLocation ()
	{
		return new File(rootPath).getParent();
	}

	public static boolean isProject(File f)
	{
		return (f.isDirectory() && (new File(f, ARRAYS_DIR)).exists());
	}

	public ExpComparisonManager getComparisonManager()
	{
		return comparisonManager;
	}
	
	public void addResultsFrame(final JFrame frame)
	{
		// Frames are held only weakly so closed frames can be collected; disposing on close frees
		// them.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);	
		resultsFrameList.add(new WeakReference<JFrame>(frame));
	}

	public void closeProject() 
	{
		if(sampleDataModel != null)
			sampleDataModel.save();
		settings.saveSettings(rootDir());
		
		// Null before initialisation completes, which the checks allow for.
		if(resultsFrameList != null)
			for(WeakReference<JFrame> wf : resultsFrameList)
			{
				final JFrame fr = wf.get(); 
				if(fr != null)
					fr.dispose();
			}
		
	}
	
	private Set<ExpArrayType> getArrayTypes()
	{
		Set<ExpArrayType> arrTypes = new HashSet<ExpArrayType>();
		for(ExpArray a : arrays)
			arrTypes.add(a.getArrayType());
		return arrTypes;		
	}
	
	/**
	 * Refreshes the manager's array types on every access so cached data follows added or removed
	 * arrays.
	 */
	public ProbeAnnotationManager probeAnnotationManager()
	{
		Set<ExpArrayType> arrTypes = getArrayTypes();
		probeAnnotationManager.setArrayTypes(arrTypes);
		
		return probeAnnotationManager;
	}
		
	public AnnotationMap annotations()
	{
		return probeAnnotationManager().annotations();
	}
	
	public UserProbeLabels userProbeLabels()
	{
		return probeAnnotationManager().getUserLabels();
	}
	
	public ComputedColumns computedColumns()
	{
		// Uses the field directly, without refreshing array types.
		return probeAnnotationManager.getComputedColumns();
	}
	
	public Properties idBases()
	{
		return ExpArrayType.getCombinedIdBases(getArrayTypes());
	}

	public boolean isProcessed() {
		return arrays.size() > 0 && arrays.get(0).isProcessed();
	}

	public int channelNumber()
	{
		// 0 with no arrays, else the channel count of the first array.
		return arrays.isEmpty() ? 0: arrays.get(0).hasChannel2() ? 2 : 1;
	}
	
	//Methods for manipulating miRNA mapping data
	public MIRnaMappingManager miRNAMappingManager()
	{
		Set<ExpArrayType> arrTypes = getArrayTypes();
		miRNAMappingManager.setArrayTypes(arrTypes);
		
		return miRNAMappingManager;
	}
	
	/**
	 * @return a list of target DB names
	 */
	public List<String> getTargetDBNames()
	{
		return miRNAMappingManager().getTargetDBNames();
	}
	
	/**
	 * @return a list of mapping tables
	 */
	public List<MIRnaGSMap> getMIRNAGSMapList()
	{
		return miRNAMappingManager().getMIRNAGSMapList();
	}
	
	/**
	 * Gets the Annotations loaded from the external annotations file.  This map
	 * is only filled when an 'annotations.txt' file exists for the organism of the
	 * project's arrays; otherwise it is empty, or null if the project has no arrays.
	 */
	public ExplicitAnnotationMap<String> getGSToGoAnnotMap() {
		return gsToGoAnnotMap;
	}

	/**
	 * Loads the external annotations file.
	 */
	public void loadExternalAnnotations() {
		// Assumes at least one array; with none, arrays.get(0) throws.
		gsToGoAnnotMap = loadExternalAnnotations(new File(MIRnaMappingManager.MIRNA_TARGET_MAPPINGS_DIR +
				File.separator + arrays.get(0).getArrayType().getOrganism(), ANNOT_FILE));
	}
	
	/**
	 * Loads the biological process, cellular component, and molecular function
	 * information for genes in an external annotation text file.  This file is 
	 * expected to have gene symbols in a header column called "Symbol", and Biological Process,
	 * Cellular Component, and Molecular Function information in columns with the same
	 * header text.
	 * @param annotFile the annotation file
	 * @return returns an annotation map.  If the annotations file was not found the resulting
	 * annotation map is empty.
	 */
	private ExplicitAnnotationMap<String> loadExternalAnnotations(File annotFile) {
		
		//Create the creator that creates the concrete instance of the annotation map
		ExplicitAnnotationMap.Creator<String> annotMapCreator = new ExplicitAnnotationMap.Creator<String>(true);
		
		//If the annotation file exists, process it
		if (annotFile.exists()) {
			//Create the tab delimited stream reader
			TabbedKeyValueStream stream = new TabbedKeyValueStream(annotFile, true);
		
			//Unify the header case for all keys that we want to process.  This will turn
			//all of them into the case as specified below if we find a case insensitive
			//match
			stream.unifyHeaderCases(new String[] {"Symbol",
					"Biological Process",
					"Cellular Component",
					"Molecular Function"});
			
			//Next, Process the file line by line
			Iterator<Map<String, String>> dataIter = stream.iterator();
			
			//For each row in the file, add it to the annotation map creator
			while (dataIter.hasNext()) {
				Map<String, String> lineMap = dataIter.next();
				
				//For the current line, grab the GeneSymbol, this is the key for the master map
				String gSymbol = lineMap.get("Symbol");
				
				//Next we need to encapsulate the remaining info into a new Map
				Map<String, String> annots = new HashMap<String, String>(lineMap);
				//Remove the gene symbol so not to confuse with reading
				//the map to display in the table
				annots.remove("Symbol");
				//Store the current map info map for the current gene symbol
				annotMapCreator.setAnnotations(gSymbol.toUpperCase(), annots);
			}
			
			//Close the stream
			stream.close();
		}	
		
		//return the annotations that were read
        return annotMapCreator.create();
	}

	/**
	 * Read matrix data from data matrix file and return
	 */
    public Triple<List<String>, List<String>, double[][]> readMatrix(File file)
    {
        final Set<String> names = annotations().allKeys();
        return DataMatrixInputStream.readAll(file, names );
    }

    /**
     * Utility method to read matrix data from a file.
     * This does not check if it's a valid matrix file.
     * Call it only for known valid matrix files.
     */
    public static Triple<List<String>, List<String>, double[][]> readAll(File file)
    {
        // Uses the static current project, so a project must have been opened first.
        return currentProject().readMatrix(file);
    }

}
