/*
 * Finds the miRNA target databases available for the organisms of a set of array types and merges
 * the selected ones into a single gene-target map. setArrayTypes must be called first, since
 * descriptor loading walks the stored types, and a change of types clears both cached lists so the
 * next request reloads them. Descriptors are read lazily from per-organism descriptor files.
 * loadSelected reads each chosen database through its descriptor and keeps only the miRNA-gene
 * pairs found in enough databases, and getMIRNAGSMapList returns that merged map.
 */
package legacy.bd.nexpr;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexpr.model.MIRnaGSMap;
import legacy.bd.nexpr.settings.NexprSettings;
import legacy.bd.util.StringUtil;

/**
    This class manages microRNA
    - reads descriptors and mapping files from their locations and 
    - loads selected target databases 
  */
public class MIRnaMappingManager
{
	public static final String MIRNA_TARGET_MAPPINGS_DIR = "miRNA Target Mappings";

	private static final String DESCRIPTOR = "descriptor.txt";

	private static final String NAME = "Name";
	private static final String FILE = "File";
	private static final String MIRNA_COL = "miRNA ID Column";
	private static final String GENESYMBOL_COL = "GeneSymbol Column";
	private static final String SCORE_COL  = "Score Column";
	
	private static final String GENE_TARGETS = "Gene Targets";
	
	/**
	 * Copy of the last array types given; null until setArrayTypes is first called.
	 */
	private Set<ExpArrayType> types;
	
	private ArrayList<MIRnaMappingDescriptor> miRNAMappingDescriptors = new ArrayList<MIRnaMappingDescriptor>();
	/**
	 * Holds the per-database maps only while loadSelected runs; afterwards it holds just the
	 * merged map.
	 */
	private List<MIRnaGSMap> miRNAGSMapList = new ArrayList<MIRnaGSMap>(); 
		
	public MIRnaMappingManager()
	{
	}
	
	/**
	 * Set array Types
	 */
	public void setArrayTypes(Set<ExpArrayType> atypes)
	{
		// check the array type set change first 
		if (!atypes.equals(types))
		{
			// make the copy
			types = new HashSet<ExpArrayType>(atypes);
			miRNAMappingDescriptors.clear();
			miRNAGSMapList.clear();
		}
	}	
	
	/**
	 * @return the list of target database names
	 */
	public List<String> getTargetDBNames()
	{
		if (miRNAMappingDescriptors.isEmpty())
			loadDescriptors();
		
		List<String> targetDBNames = new ArrayList<String>();
		for (MIRnaMappingDescriptor desc : miRNAMappingDescriptors)
			targetDBNames.add(desc.getName());   // add targetDB names
		
		return targetDBNames;
	}
	
	private void loadDescriptors() 
	{ 
		// get organisms sets first
		HashSet<String> orgSet = new HashSet<String>();
		for (ExpArrayType type : types)
		{	
			String org = type.getOrganism();
			// Types without an organism contribute no descriptor directory, and the set keeps each
			// organism once even when several types share it.
			if (org == null || "".equals(org.trim()))
				continue;
			orgSet.add(org);
		}
		
		for(String organism : orgSet)
		{		
			// Resolved against the working directory, for example miRNA Target
			// Mappings/<organism>/descriptor.txt.
			File file = new File(MIRNA_TARGET_MAPPINGS_DIR + File.separator + organism + File.separator + DESCRIPTOR);	
			if (file.exists())
				readDescriptor(file);
		}
	}

	private void readDescriptor(File file)
	{	
		TabbedKeyValueStream stream = new TabbedKeyValueStream(file, true);
		for (Map<String, String> entry : stream)
		{
			// ignore comment line
			if(entry.get(NAME).startsWith("#"))
				continue;
			
			// Rows whose Name starts with # were skipped above; the File value is taken relative
			// to the descriptor's own directory, and the three column values are passed on as
			// 1-based column numbers.
			miRNAMappingDescriptors.add(new MIRnaMappingDescriptor(entry.get(NAME), file.getParent() + File.separator + 
					entry.get(FILE), StringUtil.toInt(entry.get(MIRNA_COL)), 
					StringUtil.toInt(entry.get(GENESYMBOL_COL)), StringUtil.toInt(entry.get(SCORE_COL))));
		}
		
	}

	/**
	 * Read (into map tables) the selected mapping files (chosen by user).
	 * They will be used during the subsequent analysis.
	 */
	public void loadSelected()
	{
		if (miRNAMappingDescriptors.isEmpty())
			loadDescriptors();
		
		List<String> selected = NexprSettings.currentSettings().miRNAAnalysisOptions().getSelected();
		// With no saved selection every known database is chosen and the required count is set to
		// their number, so by default a pair survives only if every database lists it.
		if ((selected == null || selected.isEmpty()) && !miRNAMappingDescriptors.isEmpty())
		{
			// nothing selected yet: select all target databases
			selected = new ArrayList<String>();
			for (MIRnaMappingDescriptor desc : miRNAMappingDescriptors)
				selected.add(desc.getName());   
			NexprSettings.currentSettings().miRNAAnalysisOptions().setSelected(selected);
			
			NexprSettings.currentSettings().miRNAAnalysisOptions().setTargetDBCount(selected.size());
		}
		

		miRNAGSMapList.clear();
		for (MIRnaMappingDescriptor desc : miRNAMappingDescriptors)
		{
			if (selected.contains(desc.getName()))
			{
				System.out.println("loading..." + desc.getName());
				miRNAGSMapList.add(desc.readFile()); 
			}
		}
		
		// merge the loaded maps into one, keeping only gene targets found in at least dbCount databases
		int dbCount = NexprSettings.currentSettings().miRNAAnalysisOptions().getTargetDBCount();
		
		// Counts, per miRNA and gene symbol, how many loaded databases list the pair: with three
		// databases where the first and third both map miR-X to G, the map holds miR-X -> {G: 2}.
		HashMap<String, Map<String, Integer>> map = new HashMap<String, Map<String, Integer>>();
		for (MIRnaGSMap miRNAGSMap : miRNAGSMapList)
		{
			for (String miRNA : miRNAGSMap.getmiRNAKeySet())
			{
				Map<String, Integer> entry = map.get(miRNA);
				if (entry == null)
				{
					entry = new HashMap<String, Integer> ();
					map.put(miRNA, entry);
				}
				
				for (String gs : miRNAGSMap.getGeneSymbolSet(miRNA))
				{
					if (entry.containsKey(gs))
						entry.put(gs, entry.get(gs).intValue() + 1);
					else
						entry.put(gs, 1);
				}
			}
		}
		
		MIRnaGSMap finalMap = new MIRnaGSMap(GENE_TARGETS);
		for (Map.Entry<String, Map<String, Integer>> entry : map.entrySet())
		{
			String miRNA = entry.getKey();
			for (String gs : entry.getValue().keySet())
			{
				// With dbCount 2 the example pair above is kept, and with 3 it is dropped; a count
				// of 0 or less keeps every pair.
				if (entry.getValue().get(gs).intValue() >= dbCount)
					finalMap.addEntry(miRNA, gs);
			}
		}
			
		
		miRNAGSMapList.clear();
		miRNAGSMapList.add(finalMap);
	}

	public List<MIRnaGSMap> getMIRNAGSMapList()
	{
		// An empty list triggers a load, and after loadSelected the list holds one map, so later
		// calls reuse it until setArrayTypes clears it.
		if (miRNAGSMapList.isEmpty())
			loadSelected();
		
		return miRNAGSMapList;
	}
}
