package legacy.bd.nexus.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.organsim.ProbeMapper;
import legacy.bd.nexus.io.UCSCBedTrack;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.ColumnVisibilityModel;

/**
 * Model for the table in TrackView. Contains following columns information:
 * <ul>
 * <li>Genes
 * <ul>
 * <li>number, array versions
 * </ul>
 * <li>microRNAs
 * <ul>
 * <li>number, array versions
 * </ul>
 * <li>Probes - for each probe mapping
 * <ul>
 * <li>number, display mode, array versions
 * </ul>
 * <li>Tracks - for custom tracks
 * <ul>
 * <li>number, display mode, array versions
 * </ul>
 * 
 */
public class TrackViewTableModel extends AbstractTableModel
{
	/**
	 * The list of regions displayed by TrackView.
	 */
	public static interface RegionList { int size(); ChromosomeRegion getRegion(int ind); }

	public static final String GENES_COL = "Gene Symbols";
	public static final String MIRNAS_COL = "miRNAs";
	public static final String BP_GENES_COL = "B/P Genes";
	public static final String LOCUS_IDS_COL = "Locus IDs";

	private static final String CNT = "Count of ";
	private static final String FLK = "<..>";
	private static final String PM_ = "pm-";
	private static final String TR_ = "tr-";
	private static final String GM_ = "gemi-";

	private RegionList regions;
	private List<String> probeMappingNames;
	private List<String> customTrackNames;
	/** Array - by region - of arrays of BP gene names. */
	private ArrayList<String[]> bpGenes;
	/** Array - by region - of arrays of Locus ID numbers (integers are encoded as strings). */
	private ArrayList<String[]> locusIds;
	/** Array - by region - of arrays of Gene symbols. */
	private ArrayList<String[]> geneSymbols;
	/** Array - by region - of arrays of miRNA names. */
	private ArrayList<String[]> miRNAsList;
	/** Array - by probe mapping - of arrays - by chromosome region - of arrays of probe names. */
	private ArrayList<String[]>[] probeTrackValues;
	/** Array - by custom track - of arrays - by chromosome region - of arrays of track descriptions. */
	private ArrayList<String[]>[] customTrackValues;
	/** true if Locus IDs are collected for each region */
	private boolean hasLocIds;
	
	/**
	 * Create the model. Prepare the columns and lists needed to populate them.
	 * @param regions regions to display. 
	 * @param withLocusIds if true, Locus IDs are collected for each region.
	 */
	public TrackViewTableModel(RegionList regions, boolean withLocusIds)
	{
		this.regions = regions;
		hasLocIds = withLocusIds;
		Organism organism = Organism.current();
		{
			Set<String> probeMappings = organism.probeMappingManager().availableMappings();
			probeMappingNames = new ArrayList<>(probeMappings);
			Collections.sort(probeMappingNames, String.CASE_INSENSITIVE_ORDER);
			// Each probe mapping gets one slot, in the same case-insensitive order as
			// probeMappingNames; a null slot means its values have not been computed yet.
			probeTrackValues = (ArrayList<String[]>[]) new ArrayList[probeMappingNames.size()];
		}
		{
			// Arrays.asList gives a fixed-size view of the returned array, so the sort below
			// reorders that array in place.
			customTrackNames = Arrays.asList(organism.availableCustomTracks());
			Collections.sort(customTrackNames, String.CASE_INSENSITIVE_ORDER);
			// One slot per custom track, indexed like customTrackNames; null means not yet filled.
			customTrackValues = (ArrayList<String[]>[]) new ArrayList[customTrackNames.size()];
		}
	}
	/**
	 * Iinitialize fields of the given ColumnVisibilityModel with counters and column names of this
	 * model. To be called when layout of the columns is known, call this for each such layout.
	 * @param visibilityModel instance to fill.
	 */
	public void fillVisibilityModel(ColumnVisibilityModel visibilityModel)
	{
		// The prefixes keep the three sections apart, so a probe mapping and a custom track with
		// the same name are still told apart.
		visibilityModel.addSection(Arrays.asList(GENES_COL, MIRNAS_COL), GM_, (byte) 5);
		visibilityModel.addSection(probeMappingNames, PM_, (byte) 7);
		visibilityModel.addSection(customTrackNames, TR_, (byte) 7);
	}
	public String[] getLocusIdsValues(int row)
	{
		return locusIds.get(row);
	}
	public String[] getBpGenesValues(int row)
	{
		return bpGenes.get(row);
	}
	/**
	 * Returns the value for the given region and column.
	 */
	public Object getValueAt(int rowIndex, int fullCol)
	{
		switch (fullCol)
		{
		case 0: return geneSymbols.get(rowIndex).length;
		case 1: return geneSymbols.get(rowIndex);
		case 2: return miRNAsList.get(rowIndex).length;
		case 3: return miRNAsList.get(rowIndex);
		default:
			// After the four gene/miRNA columns, each probe mapping takes three columns (count,
			// short text, full array), then each custom track takes three. With 2 mappings, column
			// 9 is 9-4=5, which is mapping 1, field 2.
			fullCol -= 4;
			// A mapping whose column is shown but not yet filled has a null slot here, so
			// fillOptionalColumns must run for the visible columns before they are rendered.
			if (fullCol < 3 * probeTrackValues.length)
				return valueFrom3(probeTrackValues[fullCol / 3].get(rowIndex), fullCol);
			else
			{
				fullCol -= 3*probeTrackValues.length;
				return valueFrom3(customTrackValues[fullCol/3].get(rowIndex), fullCol);
			}
		}
	}
	/**
	 * Returns the value given local column index and the probe values array.
	 * 
	 * @param values the array of TrackView Values for a chromosome region.
	 * @param fieldIndex index of the column in the set of columns corresponding to the probe array 
	 * @return the cell value
	 */
	private Object valueFrom3(String[] values, int fieldIndex) {
		// Field order must match titleFrom3 and getColumnClass: 0 count, 1 short text, 2 full
		// array.
		switch (fieldIndex % 3) {
		case 0: // Counter
			return values.length;
		case 1: // Comma-separated
			switch (values.length) {
			case 0: return "";
			case 1: return values[0];
			case 2: return values[0] + "," + values[1];
			// With more than two values only the first and last are shown, for example "a...d" for
			// four values.
			default:return values[0] + "..." + values[values.length - 1];
			}
		case 2: // Values
			return values;
		}
		return null;
	}
	public int getRowCount() { return regions.size(); }
	/**
	 * For example, 2 probe mappings and 1 custom track give 4 + 3*3 = 13 columns.
	 */
	public int getColumnCount() { return 4 + 3 * (probeMappingNames.size() + customTrackNames.size()); }
	public String getColumnName(int fullInd)
	{
		switch (fullInd)
		{
		case 0: return CNT + GENES_COL;
		case 1: return GENES_COL;
		case 2: return CNT + MIRNAS_COL;
		case 3: return MIRNAS_COL;
		default:
			fullInd -= 4;
			if (fullInd < 3 * probeMappingNames.size())
				return titleFrom3(fullInd, probeMappingNames.get(fullInd / 3));
			else
			{
				fullInd -= 3 * probeMappingNames.size();
				return titleFrom3(fullInd, customTrackNames.get(fullInd / 3));
			}
		}
	}
	private String titleFrom3(int ind, String name)
	{
		switch (ind % 3)
		{
			case 0: return CNT + name;
			case 1: return FLK + name;
			default: return name;
		}
	}
	@Override
	public Class getColumnClass(int fullInd)
	{
		// Columns 0 and 2 are counts and columns 1 and 3 are arrays; beyond that the same
		// three-column pattern as valueFrom3 applies.
		if (fullInd < 4)
			return fullInd % 2 == 0 ? Integer.class : String[].class;
		switch ((fullInd - 4) % 3)
		{
			case 0: return Integer.class;
			case 1: return String.class;
			default: return String[].class;
		}
	}

	/**
	 * Resets internal fields. Releases memory for memory-consuming fields.
	 * @return true if some fields were populated.
	 */
	public boolean reset()
	{
		// bpGenes and locusIds are not cleared here and keep their last contents until
		// fillGeneSymbols runs again.
		boolean notEmpty = geneSymbols != null || miRNAsList != null;
		geneSymbols = null;
		miRNAsList = null;
		for (int i = 0; i < probeMappingNames.size(); i++)
		{
			notEmpty |= probeTrackValues[i] != null;
			probeTrackValues[i] = null;
		}
		for (int i = 0; i < customTrackNames.size(); i++)
		{
			notEmpty |= customTrackValues[i] != null;
			customTrackValues[i] = null;
		}
		return notEmpty;
	}
	/**
	 * Populates the given columns of the model. Performs necessary computations and stores the 
	 * results in the internal data structures.
	 * 
	 * @param visibilityModel visibility model that knows which columns will need to be rendered.
	 */
	public void fillOptionalColumns(ColumnVisibilityModel visibilityModel)
	{
		Organism organism = Organism.current();
		// B/P genes and Locus IDs are built in the same pass as gene symbols, so showing any of
		// those three columns triggers the fill.
		if (geneSymbols == null && (visibilityModel.showAny(null, BP_GENES_COL) || visibilityModel.showAny(null, LOCUS_IDS_COL) || visibilityModel.showAny(GM_, GENES_COL)))
			fillGeneSymbols(organism);
		if (miRNAsList == null && visibilityModel.showAny(GM_, MIRNAS_COL))
			fillMiRNAs(organism);
		for (int i = 0; i < probeMappingNames.size(); i++)
		{	// Fill a single probes value
			String mappingName = probeMappingNames.get(i);
			if (visibilityModel.showAny(PM_, mappingName) && probeTrackValues[i] == null)
			{
				ProbeMapper mapper = organism.probeMappingManager().getMapperOrNull(mappingName);
				// An empty mapping is cleared and its columns are unchecked, so it is skipped
				// without a value list.
				if (mapper.isEmpty())
				{
					mapper.clear();
					visibilityModel.uncheckItem(PM_, mappingName);
					continue;
				}
				ValuedGenome<String> probes = mapper.orderedRegionsToProbe();
				ArrayList<String[]> values = new ArrayList<String[]>(regions.size());
				for (int ri = 0; ri < regions.size(); ri++)
				{
					ChromosomeRegion region = regions.getRegion(ri);
					// Each row holds the probe names that overlap the region, in the order
					// getOverlapping returns them.
					ValuedRegionList<String> inRegions = probes.get(region.chromosome()).getOverlapping(region.start(), region.end());
					String[] strVals = new String[inRegions.size()];
					for (int reg = 0; reg < strVals.length; reg++)
						strVals[reg] = inRegions.get(reg).getValue();
					values.add(strVals);
				}
				probeTrackValues[i] = values;
			}
		}
		for (int i = 0; i < customTrackNames.size(); i++)
		{
			// Fill custom track values
			String trackName = customTrackNames.get(i);
			if (visibilityModel.showAny(TR_, trackName) && customTrackValues[i] == null)
			{
				UCSCBedTrack track = organism.getCustomTrack(trackName);
				ValuedGenome<String> genomeValues = new ValuedGenome<String>(track.createValuedRegionList());
				ArrayList<String[]> values = new ArrayList<String[]>(regions.size());
				for (int ri = 0; ri < regions.size(); ri++)
				{
					ChromosomeRegion region = regions.getRegion(ri);
					ValuedRegionList<String> inRegions = genomeValues.get(region.chromosome()).getOverlapping(region.start(), region.end());
					String[] strVals = new String[inRegions.size()];
					for (int reg = 0; reg < strVals.length; reg++)
						strVals[reg] = inRegions.get(reg).getValue();
					values.add(strVals);
				}
				customTrackValues[i] = values;
			}
		}
	}
	private void fillGeneSymbols(Organism organism)
	{
		geneSymbols = new ArrayList<String[]>(regions.size());
		bpGenes = new ArrayList<String[]>(regions.size());
		if (hasLocIds)
			locusIds = new ArrayList<String[]>(regions.size());
		ArrayList<String> locusIdList = null;
        // Indexed by symbol length, so this assumes no gene symbol is 50 characters or longer.
        String[] demoGS = null;
        if (CapabilityManager.isDemo())
        {   // Demo mode: gene symbols are replaced by prototype strings of the same length.
            demoGS = new String[50];
            for (int i=0; i < demoGS.length; i++)
            {
                demoGS[i] = UIUtil.getPrototypeString(i);
            }
        }
		for (int ri = 0; ri < regions.size(); ri++)
		{
			ChromosomeRegion ownRegion = regions.getRegion(ri);
			ValuedRegionList<String> chrGenes = organism.genes().get(ownRegion.chromosome());
			ExplicitAnnotationMap<String> annotMap = organism.getExternalAnnotationMap();
			ValuedRegionList<String> geneList = chrGenes.getOverlapping(ownRegion.start(), ownRegion.end());
			if(hasLocIds)
			    locusIdList = new ArrayList<String>();
			HashSet<String> geneSymbolSet = new HashSet<String>();
			HashSet<String> bpGenesSet = new HashSet<String>();
			for (ValuedRegion<String> gene : geneList)
			{
				geneSymbolSet.add(gene.getValue());
				// A gene that reaches outside the region on either side counts as a breakpoint
				// gene.
				if(gene.start() < ownRegion.start() || gene.end() > ownRegion.end())
				    bpGenesSet.add(gene.getValue());
				Map<String, String> annots = annotMap.get(gene.getValue());
				if(hasLocIds && annots != null)
				{
				    String locId = annots.get("LocusLink ID");
				    if (locId != null && locId.length() > 0)
				        locusIdList.add(locId);
				}
			}
			// The set removes duplicate symbols within one region.
			String[] symbArray = geneSymbolSet.toArray(new String[0]);
			if (CapabilityManager.isDemo())
			{
			    for (int i=0; i < symbArray.length; i++)
			        symbArray[i] = demoGS[symbArray[i].length()];
			}
			else
			    Arrays.sort(symbArray);
			geneSymbols.add(symbArray);
			symbArray = bpGenesSet.toArray(new String[0]);
			Arrays.sort(symbArray);
			bpGenes.add(symbArray);
			if(hasLocIds)
            {
                symbArray = locusIdList.toArray(new String[0]);
                Arrays.sort(symbArray);
                locusIds.add(symbArray);
            }
		}
	}
	public void fillMiRNAs(Organism organism)
	{
		miRNAsList = new ArrayList<String[]>(regions.size());
		for (int ri = 0; ri < regions.size(); ri++)
		{
			ChromosomeRegion ownRegion = regions.getRegion(ri);
			ValuedRegionList<String> miRNAs = organism.miRNAs().get(ownRegion.chromosome());
			ValuedRegionList<String> miRNAList = miRNAs.getOverlapping(ownRegion.start(), ownRegion.end());
			HashSet<String> miRNASet = new HashSet<String>();
			for (ValuedRegion<String> miRNA : miRNAList)
				miRNASet.add(miRNA.getValue());
			// Unlike gene symbols, the miRNA names are not sorted.
			miRNAsList.add(miRNASet.toArray(new String[0]));
		}
	}
}
