package legacy.bd.nexus.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.externaldata.ExternalData;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.significance.ContinuousSTAC;
import legacy.bd.ui.WeakListDataListener;
import legacy.bd.ui.table.ColumnVisibilityModel;
import legacy.bd.util.Pair;

/**
 * This is the model for the tables that show all the regions corresponding to the aggregate view.<br>
 * Allmost static information is encapsulated in the innerclass of this one {@code RowData } <br>
 * Columns in the table: 0 Region 1 Region Length 2 Cytoband Location 3 Event 4 Genes 5 miRNAs 6 Frequency % 7 P-value
 * and also the percentage of the ChromosomeRegion covered by CNV when this information is available
 * 
 */
public class AggregateTableModel implements TableModel, ChangeListener, TrackViewTableModel.RegionList, ColumnVisibilityModel.VisibilityClient {

  // Constants //////////////
  public final static int REGION_COL = 0;
  public final static int REGION_LENGTH_COL = 1;
  public final static int CYTOBAND_LOCATION_COL = 2;
  public final static int EVENT_COL = 3;
  public final static int GENE_COUNT_COL = 4;
  public final static int MIRNA_COUNT_COL = 5;
  public final static int MIN_PERCENTAGE_COL = 6;
  public final static int PVALUE_COL = 7;
  // If CNV data is present then a new column is added to show the %of overlapping
  private int prcnt_cnv_col = -1;

  // Column titles
  private final static String REGION = "Region",
                    REGION_LENGTH = "Region Length",
                    CYTOBAND_LOCATION = "Cytoband Location",
                    EVENT = "Event",
                    GENES = "Genes",
                    MIRNAS = "miRNAs",
                    FREQUENCY = "Frequency %",
                    P_VALUE = "P-Value",
                    PRCNT_CNV_OVERLAP = "% of CNV Overlap";

  private String[] columnNames ;


  // Internal data fields //////////////
  private TrackViewTableModel trackTableModel;
  private ColumnVisibilityModel visModel;
  private int[] columnIndexes;
  private Set<TableModelListener> listeners = new HashSet<TableModelListener>(); // Broadcast-listeners.
  private boolean isValid;       // Is the content of the table valid?
  private ListDataListener invalidator; // Kept here so the weak wrapper's target stays reachable.
  private AggregateModel aggregateInfo;  // The model which is the source of the information for this table.
  private ArrayList<ExternalData> externalDataTypes = new ArrayList<ExternalData> ();
  private final CNData cndata = new CNData(externalDataTypes);
  private final AlleleData aldata = new AlleleData(externalDataTypes);

  public AggregateTableModel(final CGHDisplayModel underlyingModel) {
    aggregateInfo = underlyingModel.aggregateInfo();
    columnNames = initColumnNames();
    isValid = false;
    trackTableModel =  new TrackViewTableModel(this, false);

    invalidator = new ListDataListener() {
        public void intervalAdded(ListDataEvent e) { invalidate(); }
        public void intervalRemoved(ListDataEvent e) { invalidate(); }
        public void contentsChanged(ListDataEvent e) { invalidate(); }
      }; // Common invalidator for following listeners.
    // Only the external-data subscriptions go through a weak wrapper. The aggregate model and the
    // options listener hold this model strongly.
    ListDataListener weakInvalidator = new WeakListDataListener(invalidator);

    aggregateInfo.addChangeListener(this);
    for (ExternalData data : Project.currentProject().getExternalData()) {
      data.selectedItems().addListDataListener(weakInvalidator);
    }
    // Changes in options, such as switching between Q-bound and P-value, invalidate the table so
    // headers and values are recomputed.
    OptionsData.getInstance().addResViewOptionsListener(this);
  }

  public void stateChanged(ChangeEvent e) { invalidate(); }

  private void invalidate() {
    isValid = false;
    broadcast();
  }

  public int getRowCount() {
    validate();
    // Rows are the CN rows followed by the allelic rows. Row indexes at or beyond cndata.size()
    // are shifted down by that size before they reach aldata.
    return cndata.size() + aldata.size();
  }

  public int getColumnCount() {
    validate();
    // Column layout is the fixed columns (8, or 9 with CNV data), then one P/Q column per active
    // external data type, then the visible optional columns from columnIndexes. validate() resets
    // columnIndexes to an empty array, so the optional columns vanish until switchState() runs
    // again.
    return columnNames.length + externalDataTypes.size() + columnIndexes.length;
  }

  public String getColumnName(int columnIndex) {
    if (columnIndex < columnNames.length) return columnNames[columnIndex]; // one of the original columns.
    if (columnIndex < columnNames.length + externalDataTypes.size()) { // one of the external data columns
      String name = externalDataTypes.get(columnIndex - columnNames.length).getType();
      if (qbounds()) return name + " Q-Bound";
      else return name + " P-Value";
    }
    
    // else, this may be one of the tracks.
    int optColumnInd = columnIndexes[columnIndex - columnNames.length - externalDataTypes.size()];
    if (optColumnInd == 0) // This is the optional column for genes in the base-pair area
      return "B/P Genes";

    // not the ^ optional column, so a trackcolumn.
    // 1 cell corrected
    return trackTableModel.getColumnName(optColumnInd - 1);
  }

  private static boolean qbounds() {
    return OptionsData.getInstance().getExternalCorrectForMultipleTests();
  }

  private void broadcast() {
    // A row of -1 is TableModelEvent.HEADER_ROW. Listeners treat this as a structure change, so
    // columns are rebuilt as well as data.
    TableModelEvent tme = new TableModelEvent(this, TableModelEvent.HEADER_ROW);
    for (TableModelListener listener : listeners) {
      listener.tableChanged(tme);
    }
  }

  public Class<?> getColumnClass(int columnIndex) {
    // The switch covers both the fixed columns and the external columns. Any index past
    // PVALUE_COL, including the CNV-overlap column and the external P/Q columns, falls to the
    // default and is typed Double.
    if (columnIndex < columnNames.length + externalDataTypes.size())
      switch (columnIndex) {
      case REGION_COL: return ChromosomeRegion.class;
      case REGION_LENGTH_COL: return Long.class;
      case CYTOBAND_LOCATION_COL : return String.class;
      case EVENT_COL : return String.class;
      case GENE_COUNT_COL: return Integer.class;
      case MIRNA_COUNT_COL: return Integer.class;
      case MIN_PERCENTAGE_COL: return Double.class;
      case PVALUE_COL: return Double.class;
      default: return Double.class;
      }

      // the optional columns
      int optIndex = columnIndexes[columnIndex - columnNames.length - externalDataTypes.size()];
      if (optIndex == 0) return String[].class;// genes
      return trackTableModel.getColumnClass(optIndex - 1);// 1 cell corrected
  }

  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return false;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    validate();

    // Fixed and external columns come from the row's RowData. Optional columns come from
    // trackTableModel using the combined row index.
    if (columnIndex < columnNames.length + externalDataTypes.size()) 
      if (rowIndex < cndata.size()) return cndata.getValueAt(rowIndex, columnIndex);
      else return aldata.getValueAt(rowIndex - cndata.size(), columnIndex);
    
    int optIndex = columnIndexes[columnIndex - columnNames.length - externalDataTypes.size()];
    if (optIndex == 0) {
      return trackTableModel.getBpGenesValues(rowIndex);
    } else {
      // -1 to correct for the extra column for Gene-info.
      return trackTableModel.getValueAt(rowIndex, optIndex - 1);
    }
  }

  private ValuedRegion<Double> value(int rowIndex) {
    validate();
    if (rowIndex < cndata.size()) return cndata.get(rowIndex);
    else return aldata.get(rowIndex - cndata.size());
  }


  /** Check if a ChromosomeRegion is a gain or loss.
    * @return true iff this is a non-zero gain */
  public boolean isGain(int rowIndex) {
    // handle mixed with straight call: > 0 says it is gain, a missclassification will however occur in this view
    return value(rowIndex).getValue().doubleValue() > 0;
  }


  public ChromosomeRegion getRegion(int rowIndex) { return value(rowIndex).getRegion(); }

  /** Returns the external PQ values for the specified region for current set of active external data types in 
    * the project */
  public Map<String, Map<String, Pair.Of<Double>>> externalPQValues(int rowIndex) {
    validate();
    if (rowIndex < cndata.size()) return cndata.externalPQValues(rowIndex);
    else return aldata.externalPQValues(rowIndex - cndata.size());
  }

  /**
   * This rebuilds everything lazily on the first access after invalidate(). External types are
   * recollected on each rebuild, keeping only those with at least one selected item, so the column
   * count can change between rebuilds.
   */
  private void validate() {
    if (!isValid) {
      // This list object is shared with cndata and aldata through their constructors, so it is
      // cleared and refilled in place rather than replaced.
      externalDataTypes.clear();
      for (ExternalData ed : Project.currentProject().getExternalData()) {
        if (ed.selectedItems().getSize() > 0) externalDataTypes.add(ed);
      }
      // Both RowData instances read the same aggregate model and are rebuilt together, so their
      // sizes stay consistent with getRowCount().
      cndata.generate(externalDataTypes);
      aldata.generate(externalDataTypes);
      columnIndexes = new int[0];
      // trackTableModel is reset after the rows are rebuilt because it reads the row list back
      // through this model.
      trackTableModel.reset();
      isValid = true;
    }
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    throw new UnsupportedOperationException();
  }

  public void addTableModelListener(TableModelListener l) {
    listeners.add(l);
  }

  public void removeTableModelListener(TableModelListener l) {
    listeners.remove(l);
  }

  private String[] initColumnNames() {// with % of overlapping COL
    // The CNV overlap column is decided once, in the constructor. Later changes to the organism's
    // CNV data do not add or remove it.
    if (aggregateInfo.organism().cnvs() != null) {
      prcnt_cnv_col = 8;
      return new String[] {
                REGION, REGION_LENGTH, CYTOBAND_LOCATION, EVENT, GENES, MIRNAS, FREQUENCY, 
                P_VALUE, PRCNT_CNV_OVERLAP
      };
    }

    // Without % of overlapping COL
    prcnt_cnv_col = -1;
    return new String[] { REGION, REGION_LENGTH, CYTOBAND_LOCATION, EVENT, GENES, MIRNAS, FREQUENCY, P_VALUE };

  }
  private int getPercentCNVColInd(){
    return prcnt_cnv_col;
  }


  public ValuedGenome<Double> getFileteredCNDowns() {
    return cndata.down();
  }

  public ValuedGenome<Double> getFilteredCNUps() {
    return cndata.up();
  }
  
  public ChromosomeRegion region(int index) { return (ChromosomeRegion) getValueAt(index, REGION_COL); }

  public int size() { return cndata.size() + aldata.size(); }

  /** Holds the calculations needed for building this table and answering the calls from the table.<br>
   * The get values just are passed though a couple of methods until the proper data needed is extracted from a list.
   */
  private abstract class RowData {

    // Internal fields //////////////

    /** A sequence of <state>-regions over the full genome, associated with the profile for which 
     * the model works.
     * Not null. Immutable. The order of the list is the order rows.
     */
    private ValuedRegionList<Double> regions = ValuedRegionLists.createEmpty();


    private final Map<String, Map<ValuedRegion<Double>, Map<String, Pair.Of<Double>>>> extPVals = 
                                                                    new HashMap<String, Map<ValuedRegion<Double>, Map<String, Pair.Of<Double>>>>();


    /** The external data types that are active for this model */
    private final List<ExternalData> externalDataTypes;

    private ArrayList<Integer> geneCount;
    private ArrayList<Integer> miRnaCount;
    private double[] prcntOfCNVOverlap;
        
  
    RowData (List<ExternalData> edt) { externalDataTypes = edt; }

    protected abstract ValuedGenome<Double> up();
    protected abstract ValuedGenome<Double> down();

    protected abstract String eventName(double value);
    protected abstract ContinuousSTAC pvalues();

    /** Does the actual calculations and updates the table. */
    public void generate(List<ExternalData> externalData) {
      ValuedRegionListBuilder<Double> regionsBuilder = ValuedRegionLists.create();
      // Only nonzero up- and down-regions become rows. Down-regions are negated by invert, so a
      // loss has a negative value and eventName, isGain and the P-value lookup read its sign.
      for (ValuedRegion<Double> r : up().allRegions()) if (r.getValue() != 0) regionsBuilder.add(r);
      // Down-regions are added after the up-regions, so within one RowData all gain rows come
      // before all loss rows. The row order is the order of the built list.
      for (ValuedRegion<Double> r : invert(down().allRegions())) if (r.getValue() != 0) regionsBuilder.add(r);
      regions = regionsBuilder.extract();

      // handling gene- and and miRna-list
      geneCount = new ArrayList<Integer>(regions.size());
      miRnaCount = new ArrayList<Integer>(regions.size());
      for (ValuedRegion<Double> r : regions) {
        geneCount.add(aggregateInfo.organism().genes().countOverlapping(r.getRegion()));
        miRnaCount.add(aggregateInfo.organism().miRNAs().countOverlapping(r.getRegion()));
      }
      setUpExternalInfo(externalData);
      
     // Check if CNV data exists, and prepare percentage of CNV overlapping info for each region.
     ValuedGenome<String> cnvs = aggregateInfo.organism().cnvs();
     if (cnvs != null) {
       // The array is allocated only when CNV data exists. The overlap column is shown only in
       // that same case.
       prcntOfCNVOverlap = new double[regions.size()];
       int count = 0;

       for (ValuedRegion<Double> vr:  regions){
         ValuedRegionList<String> chrCnvs = cnvs.get(vr.getRegion().chromosome());
         // count advances in step with the region iteration, so entry i belongs to row i.
         prcntOfCNVOverlap[count++] = ValuedRegionLists.percentOfOverlap(chrCnvs, vr.start(), vr.end());
       }
     }
    }

    /** Returns the external P/Q values of the given external data type for the region at the given row */
    public Map<String, Pair.Of<Double>> externalPValues(String type, int region) { 
        // This throws if the type was not active when generate last ran, because extPVals holds
        // only the types active at that time.
        return extPVals.get(type).get(regions.get(region));
    }

    private ValuedRegionList<Double> invert(ValuedRegionList<Double> list) {
      ValuedRegionListBuilder<Double> result = ValuedRegionLists.create(list.size());
      for (ValuedRegion<Double> r : list) result.add(ValuedRegions.create(r.getRegion(), -r.getValue()));
      return result.extract();
    }

    public ValuedRegion<Double> get(int ind) { return regions.get(ind); }
    public Integer geneCount(int ind) { return geneCount.get(ind); }
    public Integer miRnaCount(int ind) { return miRnaCount.get(ind); }
    public int size() { return regions.size(); }
  
    /** updates the high-level data describing the external information (cached in memory) needed to present the model */
    private void setUpExternalInfo(List<ExternalData> externalDataTypes) {
      extPVals.clear();
      for (ExternalData ed : externalDataTypes) {
        extPVals.put(ed.getType(), ed.computeActivePValues(regions));
      }
    }


    /** Returns the external PQ values for the specified region for current set of active external data types in 
      * the project */
    public Map<String, Map<String, Pair.Of<Double>>> externalPQValues(int rowIndex) {
      ValuedRegion<Double> reg = get(rowIndex);
      Map<String, Map<String, Pair.Of<Double>>> result = new HashMap<String, Map<String, Pair.Of<Double>>>();
      // A region missing from a type's map yields a null entry for that type.
      for (String s : extPVals.keySet()) result.put(s, extPVals.get(s).get(reg));
      return result;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        ValuedRegion<Double> reg = regions.get(rowIndex);
        if (columnIndex == EVENT_COL) return eventName(reg.getValue()); 
        if (columnIndex ==  REGION_COL) return reg.getRegion();

        if (columnIndex == CYTOBAND_LOCATION_COL) {
            // The chromosome number is used directly as an array index. A null entry means there
            // is no band information, so the cell is empty.
            ChromosomeInfo chrInfo = aggregateInfo.organism().chromosomes()[reg.chromosome()];
            if (chrInfo == null) return null;

            String startCBL = chrInfo.getBandName(reg.start()); 
            String endCBL = chrInfo.getBandName(reg.end());
            if (startCBL.equals(endCBL))
              return startCBL;
            else
              return startCBL + " - "+ endCBL;
        }
        if (columnIndex == MIN_PERCENTAGE_COL) // Minimal % of samples with observation
            return new Double(100 * Math.abs(reg.getValue()));
        if (columnIndex == REGION_LENGTH_COL)
            return Math.round(reg.end() - reg.start());
        if (columnIndex == PVALUE_COL) {
            ContinuousSTAC stac = pvalues();
            // Allelic rows have no STAC P-values, so their P-value cell is empty.
            if (stac == null) return null;
            boolean isUp = reg.getValue() > 0;
            int chr = reg.getRegion().chromosome();
            ContinuousSTAC.PVal pv = (isUp ? stac.getUp(chr) : stac.getDown(chr));
            // The stored value is the fraction of samples, so fraction × profile count, rounded,
            // gives the sample count for the test. For example, 0.25 with 40 samples gives 10.
            double val = pv.pvalue(reg.start(), reg.end(), (int) Math.round(Math.abs(reg.getValue()) * aggregateInfo.profile().count));
            // This truncates toward zero to three decimals. For example, 0.04789 becomes 0.047.
            return 0.001 * (int) (val * 1000);
        }
        if (columnIndex == GENE_COUNT_COL) {
            return geneCount(rowIndex);
        }

        if (columnIndex == MIRNA_COUNT_COL) 
            return miRnaCount(rowIndex);

         // This column exists only when the organism has CNV data. Otherwise prcnt_cnv_col is -1
         // and this branch never matches.
         if (getPercentCNVColInd() != -1 && columnIndex ==  getPercentCNVColInd())
          return prcntOfCNVOverlap[rowIndex];

        // All remaining columns are external data columns, numbered from the end of the fixed
        // columns. This uses the outer class's columnNames, so the CNV column, when present,
        // shifts them by one.
        ExternalData ed = externalDataTypes.get(columnIndex - columnNames.length);
        // When multiple-test correction is off, the first value of each pair (the P-value) is
        // used, otherwise the second (the Q-bound). This matches the header chosen in
        // getColumnName.
        return minimum(externalPValues(ed.getType(), rowIndex).values(), !qbounds());
    }

    /** Returns the minimum of the given values, or positive infinity if there are no values */
    private Double minimum(Collection<Pair.Of<Double>> vals, boolean useFirst) {
       Double minimum = Double.POSITIVE_INFINITY; 
       for (Pair.Of<Double> p : vals) {
         // With an empty collection the result stays at positive infinity.
         double d = useFirst ? p.first : p.second;
         if (d < minimum) minimum = d;
       }
       return minimum;
    }
  }

  /** Calculations special for changes when CN-data */
  private class CNData extends RowData {
    public CNData(List<ExternalData> ed) { super (ed); }

    protected ValuedGenome<Double> up() { return aggregateInfo.up(); }
    protected ValuedGenome<Double> down() { return aggregateInfo.down(); }
    protected String eventName(double value) {
      // Call value 1 names a gain and -1 names a loss. A zero value gets an empty name.
      if (value > 0) return CallConstants.getCallValueName(CallConstants.GAIN);
      if (value < 0) return CallConstants.getCallValueName(CallConstants.LOSS);
      return "";
    }

    protected ContinuousSTAC pvalues() {
      return aggregateInfo.getPValues();
    }
  }

  /** Calculations special for changes when Allelic data */
  private class AlleleData extends RowData {

    public AlleleData(List<ExternalData> ed) {
      super(ed);
    }

    protected ValuedGenome<Double> up() {
      return aggregateInfo.alleleUp();
    }

    protected ValuedGenome<Double> down() {
      return aggregateInfo.alleleDown();
    }

    protected String eventName(double value) {
      if (value > 0) return "Allelic Imbalance";
      if (value < 0) return "Allelic Loss";
      return "";
    }

    protected ContinuousSTAC pvalues() {
      return null;
    }
  }

  public void setVisibilityModel(ColumnVisibilityModel visModel) {
    this.visModel = visModel;
    // This registers the single optional gene column that becomes mapping index 0. It must be
    // added before the track sections so the index offset in getColumnName and getValueAt holds.
    visModel.addSection(Collections.singletonList("B/P Genes"), null, (byte) 1);
    trackTableModel.fillVisibilityModel(visModel);
  }

  public ColumnVisibilityModel getVisibilityModel() { return visModel; }

  public void fillOptionalColumns() {
    validate();
    trackTableModel.fillOptionalColumns(visModel);
  }

  public void switchState() {
      // The new column mapping takes effect without a rebuild, and the header-row broadcast makes
      // views reread the column count.
      columnIndexes = visModel.buildColumnMapping();
    broadcast();
  }

}
