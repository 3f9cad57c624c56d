/*
 * Lists the regions of four event groups held in a ContinuousComparisonData as table rows: gains,
 * then losses, then LOH, then allelic imbalance. initialize stores each group's size, and the row
 * mapping in getValuedRegion and getEvent depends on these stored sizes. initialize also works out
 * the overlapping gene count for each row and the p and q values from external data, and it runs
 * again each time the data sends a change event. Column visibility is passed on to a
 * ColumnVisibilityModel and to trackTableModel, which this class never assigns itself. switchState
 * rebuilds optColumnIndexes from the visibility model, and subclasses supply the p-values.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.externaldata.ExternalData;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.TrackViewTableModel;
import legacy.bd.ui.table.ColumnVisibilityModel;
import legacy.bd.util.Pair;

public abstract class ContinuousComparisonTableModel<T extends ContinuousComparisonValue> 
                        extends AbstractTableModel
						implements ColumnVisibilityModel.VisibilityClient, 
							TrackViewTableModel.RegionList
{
    public static final String GAIN = CallConstants.getCallValueName(CallConstants.GAIN);
    public static final String LOSS = CallConstants.getCallValueName(CallConstants.LOSS);
    public static final String LOH = "LOH";
	public static final String IMBALANCE = "Allelic Imbalance";
	
	public static final int REGION = 0;

	public static final int EVENT = 1;
    
    private ContinuousComparisonData<T> data;
    private int upCount;
    private int downCount;
    private int lohCount;
    private int imbalanceCount;
    
    /**
     * Number of organism genes overlapping each row's region, indexed like the rows.
     */
    protected int[] geneCnt;
    
    /**
     * Keyed by external data type, then by row region, then by a string key whose pair of doubles
     * minimum reduces.
     */
    protected Map<String, Map<ValuedRegion<T>, Map<String, Pair.Of<Double>>>> externalPQValues
        = new HashMap<String, Map<ValuedRegion<T>, Map<String, Pair.Of<Double>>>>();
    protected ArrayList<ExternalData> externalDataTypes = new ArrayList<ExternalData>();
    /**
     * Cleared to empty by each initialize and rebuilt by switchState.
     */
    protected int[] optColumnIndexes;
    
    private ColumnVisibilityModel visModel;
    protected TrackViewTableModel trackTableModel;

    
    /**
     * initialize runs before the listener is added, so the first build sends no table events.
     */
    public ContinuousComparisonTableModel(ContinuousComparisonData<T> ccdata){
        data = ccdata;
        initialize();
        data.addChangeListener(new ChangeListener(){
           public void stateChanged(ChangeEvent evt){
               initialize();
               fireTableDataChanged();
           }
        });
    }
    
    private void initialize(){
        boolean structure = false;
        if(trackTableModel != null){
            // reset reports whether the column structure changed; only then is a structure event
            // sent.
            structure = trackTableModel.reset();
        }
        optColumnIndexes = new int[0];
        // The group sizes must be stored before getGeneCount, which sizes its array with
        // getRowCount.
        upCount = data.ups.values.allRegions().size();
        downCount = data.downs.values.allRegions().size();
        lohCount = data.loh.values.allRegions().size();
        imbalanceCount = data.imbalance.values.allRegions().size();
        
        geneCnt = getGeneCount(data.organism().genes());
        
        setUpExternalInfo();
        if(structure){
            fireTableStructureChanged();
        }
    }
    
    private int[] getGeneCount(ValuedGenome vg){
    	// One count per row, for example three gains and two losses give an array of five.
    	int[] cnts = new int[getRowCount()];
    	for(int i=0; i<getRowCount(); i++) {
    		ValuedRegion<T> vr = getValuedRegion(i);
    		cnts[i] = vg.countOverlapping(vr.getRegion());
    	}
    	return cnts;
    }
    
    public ValuedRegion<T> getValuedRegion(int rowIndex){
        // With upCount 3, downCount 2 and lohCount 1, row 4 maps to downs index 1, row 5 to LOH
        // index 0 and row 6 to imbalance index 0; any higher index falls into the imbalance list.
        if(rowIndex<upCount){
            return data.ups.values.allRegions().get(rowIndex);
        }else if(rowIndex>=upCount && rowIndex<upCount+downCount){
            return data.downs.values.allRegions().get(rowIndex-upCount);
        }else if(rowIndex>=upCount+downCount && rowIndex<upCount+downCount+lohCount) {
        	return data.loh.values.allRegions().get(rowIndex-(upCount+downCount));
        }else{
            return data.imbalance.values.allRegions().get(rowIndex-(upCount+downCount+lohCount));
        }
    }
    
    public boolean isGain(int rowIndex){
        return rowIndex < upCount;
    }

    public abstract double getPValue(int rowIndex);
    
    public int getRowCount(){
        return upCount+downCount+lohCount+imbalanceCount;
    }
    
	public String getEvent(int rowIndex) {
		if(rowIndex<upCount) {
			return CallConstants.getCallValueName(CallConstants.GAIN);
		} else if(rowIndex>=upCount && rowIndex<upCount+downCount) {
			return CallConstants.getCallValueName(CallConstants.LOSS);
		} else if(rowIndex>=upCount+downCount && rowIndex<upCount+downCount+lohCount) {
			return LOH;			
		} else {
			return IMBALANCE;			
		}		
	}
    
    public Pair<Set<Sample>, Set<Sample>> getInOut(int rowIndex){
        // The ins are samples showing this row's event in its region; the outs are a new copy of
        // the relevant samples with the ins removed.
        Set<Sample> ins = data.samplesWithEvent(getValuedRegion(rowIndex).getRegion(), getEvent(rowIndex));
        Set<Sample> outs = new HashSet<Sample>(data.relevantSamples());
        outs.removeAll(ins);
        return Pair.create(ins, outs);
    }
    
	
	private void setUpExternalInfo() {
                
        externalDataTypes.clear();
        externalPQValues.clear();
        // set up for batch query by making a copy of the infos
        DefaultValuedRegionListBuilder builder = new DefaultValuedRegionListBuilder<T>(getRowCount());
        builder.addAll(data.ups.values.allRegions());
        builder.addAll(data.downs.values.allRegions());
        builder.addAll(data.loh.values.allRegions());
        builder.addAll(data.imbalance.values.allRegions());
		for(ExternalData ed : Project.currentProject().getExternalData()) {
			// Only sources with at least one selected item are kept and queried.
			if(ed.selectedItems().getSize()>0) {
                externalDataTypes.add(ed);
                externalPQValues.put(ed.getType(), ed.computeActivePValues(builder.extract()));
			}			
		}
	}

    /**
     * @param useFirst: use the first value of the pair instead of the second
     */
    protected static Double minimum(Collection<Pair.Of<Double>> vals, boolean useFirst){
        // An empty collection yields positive infinity; for example pairs (0.2, 0.5) and (0.1,
        // 0.9) give 0.1 with useFirst and 0.5 without.
        Double minimum = Double.POSITIVE_INFINITY;
        for(Pair.Of<Double> p : vals){
            double d = useFirst?p.first : p.second;
            if(d<minimum){
                minimum=d;
            }
        }
        return minimum;
    }
    
    protected boolean qbounds(){
        // Reads the global option for multiple-test correction of external data.
        return OptionsData.getInstance().getExternalCorrectForMultipleTests();
    }
    
    public void setVisibilityModel(ColumnVisibilityModel visModel){
        this.visModel = visModel;
        // Adds a section for the B/P Genes column before trackTableModel adds its own columns.
        visModel.addSection(Collections.singletonList("B/P Genes"), null, (byte) 1);
        trackTableModel.fillVisibilityModel(visModel);
    }
    
    public ColumnVisibilityModel getVisibilityModel(){
        return visModel;
    }
    
    public void fillOptionalColumns(){
        trackTableModel.fillOptionalColumns(visModel);
    }

    public void switchState(){
        // The new mapping replaces the column layout, so listeners are told that the structure
        // changed.
        optColumnIndexes = visModel.buildColumnMapping();
        this.fireTableStructureChanged();
    }

    public int size(){
        return getRowCount();
    }

    /**
     * Serves TrackViewTableModel.RegionList with the same row order as the table.
     */
    public ChromosomeRegion getRegion(int index){
        return getValuedRegion(index).getRegion();
    }

}
