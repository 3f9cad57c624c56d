/*
 * Lists the genomic regions from a significance test that pass a p-value threshold and a
 * frequency-difference threshold, as a Swing table model. Rows are built lazily: changing a
 * threshold or switching the view only clears isValid, and the next row or value request rebuilds
 * everything in validate(). The Combined view merges overlapping rows of the same event and
 * direction into length-weighted clusters, and the Peaks Only view keeps the lowest p-value row of
 * each cluster. After the rows are final, extra columns are filled with minimum p-values or
 * q-bounds from the selected external data, and with CNV overlap percentages when the organism has
 * CNVs.
 */
package legacy.bd.nexus.ui.comparison;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ObjectValuedRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.externaldata.ExternalData;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.DoubleModel;
import legacy.bd.util.Pair;

public class SignificanceThresholdTableModel extends AbstractTableModel implements ChangeListener {

  public static final String CLASSIC = "Classic";
  public static final String COMBINED = "Combined";
  public static final String PEAKS = "Peaks Only";
  
  
  /**
   * Counts the fixed columns at indexes 0 to 10; PRCNT_CNV at index 11 exists only when the
   * organism has CNVs, and external data columns follow the fixed ones.
   */
  private static final int BASE_COLUMN_COUNT = 11;

  public static final int REGION = 0;
  private static final int CYTOBAND_LOCATION = 1;
  public static final int EVENT = 2;
  public static final int GENE_COUNT = 3; 
  public static final int MIRNA_COUNT = 4;
  private static final int LENGTH = 5;
  private static final int FIRST_FREQUENCY = 6;
  private static final int SECOND_FREQUENCY = 7;
  private static final int DIFFERENCE = 8;
  private static final int PVALUE = 9;
  public static final int QBOUND = 10;
  private static final int PRCNT_CNV = 11;

  private SignificanceTestResult testResult;
  
  private DoubleModel pvalueThresholdModel;
  private DoubleModel diffPercentageThresholdModel;
  
  /**
   * Replaced on every rebuild; empty until the first validate() runs.
   */
  private ValuedRegionList<TableRowData> regions = ValuedRegionLists.createEmpty();
  private boolean isValid = false;

  /**
   * Keyed by external data type, then by row region, then by item name; in each pair, first is
   * read as the p-value and second as the q-bound, as minimum() shows.
   */
  private Map<String, Map<ValuedRegion<TableRowData>, Map<String, Pair.Of<Double>>>> externalPQValues = new HashMap<String, Map<ValuedRegion<TableRowData>, Map<String, Pair.Of<Double>>>>();
  private ArrayList<ExternalData> externalDataTypes = new ArrayList<ExternalData>();
  
  private boolean containsCnvs;
  /**
   * Parallel to regions, so entry i belongs to row i; allocated only when containsCnvs is true.
   */
  private double[] prcntOfCNVOverlap; 
  /**
   * Fixed at construction; equals 12 with CNVs and 11 without, and marks where the external
   * columns start.
   */
  private int adjustedBaseColumnCount;
  
  private String currentTableview = CLASSIC;
  
  
  /**
   * Holds one row's values; in the Combined view the frequences field briefly holds
   * length-weighted sums until each cluster is closed and divided by its length.
   */
  private static class TableRowData {
    String kind;
    Pair.Of<Double> frequences;
    int geneCount;
    int miRnaCouunt;
    double pValue;
    double qbound;
    double difference;
    
    private TableRowData(String knd, Pair.Of<Double> freq,
                         int geneCnt, int miRnaCnt,
                         double pv, double qb){
      // Derives the difference as first frequency minus second, for example 0.4 and 0.1 give 0.3,
      // so a negative value means the second group is more frequent.
      this(knd, freq, geneCnt, miRnaCnt, pv, qb, freq.first.doubleValue() - freq.second.doubleValue());
    }
    
    private TableRowData(String knd, Pair.Of<Double> freq,
                         int geneCnt, int miRnaCnt,
                         double pv, double qb,
                         double diff){
      kind = knd;
      frequences = freq;
      geneCount = geneCnt;
      miRnaCouunt = miRnaCnt;
      pValue = pv;
      qbound = qb;
      difference = diff;
    }
  }
  
  public SignificanceThresholdTableModel(SignificanceTestResult result,
      DoubleModel thresh, DoubleModel diffPercentageThresh) {
    this.testResult = result;
    this.pvalueThresholdModel = thresh;
    this.diffPercentageThresholdModel = diffPercentageThresh;
    // Registering on both models is what routes threshold edits into stateChanged and so into a
    // rebuild.
    pvalueThresholdModel.addChangeListener(this);
    diffPercentageThresholdModel.addChangeListener(this);
    this.containsCnvs = organism().cnvs() != null;
    adjustedBaseColumnCount = BASE_COLUMN_COUNT + (containsCnvs ? 1 : 0);
  }

  public int getRowCount() {
    validate();
    return regions.size();
  }

  public int getColumnCount() {
    // Not validated first, so the external column count is only current after a rebuild has run
    // setUpExternalInfo.
    return adjustedBaseColumnCount + externalDataTypes.size();
  }

  public void stateChanged(ChangeEvent e) {
    isValid = false;
    // A first row of -1 equals TableModelEvent.HEADER_ROW, which JTable treats as a structure
    // change, so the column count and headers are read again after the threshold change.
    TableModelEvent tme = new TableModelEvent(this, -1, -1, TableModelEvent.UPDATE);
    fireTableChanged(tme);
  }

  private String freqColBaseHeader(){
    if(currentTableview.equals(COMBINED)){
      return "Weighted Avg. Freq. in ";
    }
    return "Freq. in ";
  }

  @Override
  public String getColumnName(int columnIndex) {
    switch (columnIndex) {
    case REGION:
      return "Region";
    case CYTOBAND_LOCATION:
      return "Cytoband Location";
    case EVENT:
      return "Event";
    case GENE_COUNT:
      return "Genes";
    case MIRNA_COUNT:
      return "miRNAs";
    case LENGTH:
      return "Region Length";
    case FIRST_FREQUENCY:
      // Left and right names come from the comparison, so the headers follow its two groups.
      return freqColBaseHeader() + testResult.compRes().comparison().getLeftName() + " (%)";
    case SECOND_FREQUENCY:
      return freqColBaseHeader() + testResult.compRes().comparison().getRightName() + "(%)";
    case DIFFERENCE:
      return "Difference";
    case PVALUE:
      if(currentTableview.equals(COMBINED)){
        return "Max p-value";
      }
      return "p-value";
    case QBOUND:
      if(currentTableview.equals(COMBINED)){
        return "Max q-bound";
      }
      return "q-bound";
    case PRCNT_CNV:
      // Without CNVs this case falls through to default, where index 11 becomes the first external
      // column because adjustedBaseColumnCount is then 11.
      if(containsCnvs){
        return "% of CNV Overlap"; 
      }
    default:
      int ind = columnIndex - adjustedBaseColumnCount;
      // The suffix follows the global multiple-test option, which is the same switch that decides
      // whether getValueAt reports p-values or q-bounds.
      return externalDataTypes.get(ind).getType() + (qbounds() ? " Q-Bound" : " P Value");
    }
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    switch (columnIndex) {
    case REGION:
      return ChromosomeRegion.class;
    case CYTOBAND_LOCATION:
      return String.class;
    case EVENT:
      return String.class;
    case GENE_COUNT:
      return Integer.class;
    case MIRNA_COUNT:
      return Integer.class;
    case LENGTH:
      return Double.class;
    case FIRST_FREQUENCY:
      return Double.class; 
    case SECOND_FREQUENCY:
      return Double.class;
    case DIFFERENCE:
      return Double.class;
    case PVALUE:
      return Double.class; 
    case QBOUND:
      return Double.class; 
    // Covers PRCNT_CNV and every external column.
    default:
      return Double.class; 
    }
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    validate();
    ValuedRegion<TableRowData> rowVR = regions.get(rowIndex);
    TableRowData rowValue = rowVR.getValue();
    switch (columnIndex) {
      case REGION:
        return rowVR.getRegion();
      case CYTOBAND_LOCATION:
        ChromosomeRegion region = rowVR.getRegion();
        // The chromosome number is used directly as an index into the organism's chromosome array.
        ChromosomeInfo chrInfo = organism().chromosomes()[region.chromosome()];
        String startCBL = chrInfo.getBandName(region.start());
        String endCBL = chrInfo.getBandName(region.end());
        // A region lying inside a single band shows one band name instead of a range.
        if(startCBL.equals(endCBL)){
          return startCBL;
        }
        return startCBL + " - " + endCBL;
      case EVENT:
        return rowValue.kind;
      case GENE_COUNT:
        return rowValue.geneCount;
      case MIRNA_COUNT:
        return rowValue.miRnaCouunt;
      case LENGTH:
        ChromosomeRegion reg = rowVR.getRegion();
        return Math.round(reg.end() - reg.start());
      case FIRST_FREQUENCY: 
        // Stored frequencies are fractions, so 0.25 shows as 25.0.
        return 100.0  * rowValue.frequences.first;
      case SECOND_FREQUENCY: 
        return 100.0  * rowValue.frequences.second;
      case DIFFERENCE:
        return 100.0 * rowValue.difference;
      case PVALUE: 
        return rowValue.pValue;
      case QBOUND: 
        return rowValue.qbound;
      case PRCNT_CNV:
        // Without CNVs this case falls through, so index 11 is read as the first external column,
        // matching getColumnName.
        if(containsCnvs){
          return prcntOfCNVOverlap[rowIndex];
        }
      default:
        int exind = columnIndex - adjustedBaseColumnCount;
        // Reduces all items of one external type for this row to their smallest value, using
        // p-values when multiple-test correction is off and q-bounds when it is on.
        return minimum(externalPQValues.get(externalDataTypes.get(exind).getType()).get(rowVR).values(), !qbounds());
    }
  }

  private boolean qbounds() {
    return OptionsData.getInstance().getExternalCorrectForMultipleTests();
  }

  public Map<String, Map<String, Pair.Of<Double>>> externalPQValues(int rowIndex) {
    // Reads the current rows without validating, so it relies on a rebuild having already
    // happened.
    ValuedRegion<TableRowData> reg = regions.get(rowIndex);
    Map<String, Map<String, Pair.Of<Double>>> result = new HashMap<String, Map<String,Pair.Of<Double>>>();
    for (String s : externalPQValues.keySet())
      result.put(s, externalPQValues.get(s).get(reg));
    return result;
  }

  private static Double minimum(Collection<Pair.Of<Double>> vals, boolean useFirst) {
    // An empty collection returns positive infinity. For example, pairs (0.02, 0.1) and (0.01,
    // 0.3) with useFirst true give 0.01.
    Double minimum = Double.POSITIVE_INFINITY;
    double d;
    for (Pair.Of<Double> p : vals) {
      d = useFirst ? p.first : p.second;
      if (d < minimum)
        minimum = d;
    }
    return minimum;
  }

  public ChromosomeRegion getRegion(int rowIndex) {
    validate();
    return regions.get(rowIndex).getRegion();
  }
  
  public boolean isGain(int rowIndex){
    validate();
    return isGain(regions.get(rowIndex).getValue().kind);
  }
  
  private boolean isGain(String kind){
    // Whether the event is a gain is looked up by its kind string in ComparisonResult.isUp.
    return ComparisonResult.isUp.get(kind);
  }

  public Organism organism(){
    return testResult.compRes().organism;
  }

  private void setUpExternalInfo() {
    externalDataTypes.clear();
    externalPQValues.clear();
    for (ExternalData ed : Project.currentProject().getExternalData()) {
      // Only external data with at least one selected item gets a column.
      if (ed.selectedItems().getSize() > 0) {
        externalDataTypes.add(ed);
        // P-values are computed against the current regions, so this must run after the Combined
        // or Peaks rewrite has replaced the rows.
        externalPQValues.put(ed.getType(), ed.computeActivePValues(regions));
      }
    }
  }

  private void validate(){
    if(!isValid){
      regions = null;
      double pValueThreshold = pvalueThresholdModel.getValue();
      // The difference model holds a percentage, so 20 becomes 0.2 to match the fractional
      // frequencies.
      double differenceThreshold = diffPercentageThresholdModel.getValue() / 100.0;
      Map<String, Map<String, double[]>> pvs = testResult.pvalues();
      Map<String, Map<String, double[]>> qvs = testResult.qvalues();
      ValuedRegionListBuilder<TableRowData> regionsBuilder =  ValuedRegionLists.create();
      // Rows are gathered chromosome by chromosome and, within each, kind by kind, which is the
      // order the Classic view shows.
      for(String chrom : testResult.compRes().organism.chromosomeNames()){
        for(String kind : ComparisonResult.kinds){
          addAll(regionsBuilder, kind, testResult.compRes().entries.get(kind).get(chrom),
              pvs.get(kind).get(chrom), qvs.get(kind).get(chrom),
              pValueThreshold, differenceThreshold);
        }
      }
      this.regions = regionsBuilder.extract();
      // Any view name other than Combined or Peaks Only leaves the filtered rows as they are,
      // which is the Classic behaviour.
      if(currentTableview.equals(COMBINED)){
        combineRegions();
      } else if(currentTableview.equals(PEAKS)){
        peakRegions();
      }
      setUpExternalInfo();
      isValid = true;
      if(containsCnvs){
        prcntOfCNVOverlap = new double[regions.size()];
        int count = 0;
        ValuedGenome<String> cnvs = organism().cnvs();
        // count tracks the row index so each percentage lands beside its row in prcntOfCNVOverlap.
        for(ValuedRegion<TableRowData> vr : regions){
          // CNVs are looked up per chromosome by its boxed number.
          ValuedRegionList<String> chrCnvs = cnvs.get(Integer.valueOf(vr.getRegion().chromosome()));
          prcntOfCNVOverlap[count++] = ValuedRegionLists.percentOfOverlap(chrCnvs, vr.start(), vr.end());
        }
      }
    }
  }

  private void addAll(ValuedRegionListBuilder<TableRowData> regionsBuilder, String kind,
      Pair.Of<ValuedRegionList<Integer>> rs, double[] pvs, double[] qbs,
      double pValueThreshold, double differenceThreshold) {
    ValuedRegionList<Integer> first = rs.first;
    ValuedRegionList<Integer> second = rs.second;
    // The two count lists and the q-bound array are read at the same index as pvs, so all four are
    // assumed to be aligned and at least pvs.length long.
    for(int i = 0; i < pvs.length; ++i) {
      ChromosomeRegion region = first.get(i).getRegion();
      // Frequencies are sample counts divided by group sizes. For example, 6 of 20 and 2 of 10
      // give 0.3 and 0.2, a difference of 0.1.
      Pair.Of<Double> frequencies = 
        Pair.Of.make(first.get(i).getValue() / (double) testResult.compRes().firstCount,
                     second.get(i).getValue() / (double) testResult.compRes().secondCount);
      // Both tests are inclusive, so with thresholds 0.05 and 0.1 that example row is kept only if
      // its p-value is at most 0.05.
      if (   pvs[i] <= pValueThreshold 
          && Math.abs(frequencies.first - frequencies.second) >= differenceThreshold) {
        TableRowData data = new TableRowData(kind, frequencies,
            organism().genes().countOverlapping(region), 
            organism().miRNAs().countOverlapping(region), pvs[i], qbs[i]);
        regionsBuilder.add(new ObjectValuedRegion<TableRowData>(region, data));
      }
    }
  }

  public SignificanceTestResult getSignificanceTestResult(){
    return testResult;
  }

  public double getPValueThreshold(){
    return pvalueThresholdModel.getValue();
  }

  public double getDiffThreshold(){
    return diffPercentageThresholdModel.getValue();
  }

  private double getRegionLength(ChromosomeRegion reg){
    // Rounds the length before it is used as a weight or as the divisor for a weighted average.
    return (double)Math.round(reg.end() - reg.start());
  }

  private void combineRegions(){
    ValuedRegion[] vrArray = getSortedRegions();
    // With fewer than two rows nothing can merge, so the rows are left untouched.
    if(vrArray.length < 2){
      return;
    }
    ValuedRegionListBuilder<TableRowData> regionsBuilder = ValuedRegionLists.create();
    ObjectValuedRegion<TableRowData> valReg = new ObjectValuedRegion(vrArray[0].getRegion(), (TableRowData)vrArray[0].getValue());
    double leftFreq;
    double rightFreq;
    double pval;
    double qbound;
    double difference;
    leftFreq = valReg.getValue().frequences.first * valReg.length();
    rightFreq = valReg.getValue().frequences.second * valReg.length();
    pval = valReg.getValue().pValue;
    qbound = valReg.getValue().qbound;
    difference = valReg.getValue().difference;
    // The cluster's first row is rebuilt so its frequences hold the length-weighted sums rather
    // than raw fractions.
    valReg = new ObjectValuedRegion<TableRowData>(valReg.getRegion(), new TableRowData(valReg.getValue().kind, Pair.Of.make(leftFreq, rightFreq),
        valReg.getValue().geneCount, valReg.getValue().miRnaCouunt, pval, qbound, difference));
    ChromosomeRegion newRegion;
    TableRowData currentData;
    for(int i = 1; i < vrArray.length; ++i){
      currentData = (TableRowData)vrArray[i].getValue();
      // Merging needs adjacent sorted rows with the same kind, overlapping extents and matching
      // difference signs, compared against the cluster's running difference.
      if(valReg.getValue().kind.equals(currentData.kind) && valReg.getRegion().overlaps(vrArray[i].getRegion())
          && getDirection(difference) == getDirection(currentData.difference)){
        //the regions overlap and have the same event type and difference direction so we merge them
        leftFreq += currentData.frequences.first * getRegionLength(vrArray[i].getRegion()); 
        rightFreq += currentData.frequences.second * getRegionLength(vrArray[i].getRegion());
        // A merged cluster reports its worst p-value and q-bound, which is why the headers read
        // Max in this view.
        pval = Math.max(pval, currentData.pValue);
        qbound = Math.max(qbound, currentData.qbound);
        difference = Math.min(difference, currentData.difference); //we set the difference to the minimum difference
        // The cluster keeps its first start and takes the current row's end.
        newRegion = new ChromosomeRegion(valReg.getRegion().chromosome(), valReg.getRegion().start(), vrArray[i].getRegion().end());
        valReg = new ObjectValuedRegion<TableRowData>
        (newRegion, new TableRowData(valReg.getValue().kind, Pair.Of.make(leftFreq, rightFreq),
            organism().genes().countOverlapping(newRegion), organism().miRNAs().countOverlapping(newRegion),
            pval, qbound, difference));
      } else {
        //divide the lefFreq/rightFreq by the length to get the weighted average
        valReg.getValue().frequences = Pair.Of.make(valReg.getValue().frequences.first / getRegionLength(valReg.getRegion()),
            valReg.getValue().frequences.second / getRegionLength(valReg.getRegion()));
        //we finished with the previous cluster so add it list of regions
        regionsBuilder.add(valReg);
        //and start with  a new current cluster
        leftFreq = currentData.frequences.first * getRegionLength(vrArray[i].getRegion());
        rightFreq = currentData.frequences.second * getRegionLength(vrArray[i].getRegion());
        pval = currentData.pValue;
        qbound = currentData.qbound;
        difference = currentData.difference;
        valReg = new ObjectValuedRegion<TableRowData>
        (vrArray[i].getRegion(), new TableRowData(currentData.kind, Pair.Of.make(leftFreq, rightFreq),
            organism().genes().countOverlapping(vrArray[i].getRegion()), organism().miRNAs().countOverlapping(vrArray[i].getRegion()),
            pval, qbound, difference));
      }
      // The last element is closed here whichever branch ran, so both a just-extended cluster and
      // a just-started one are written out.
      if(i == vrArray.length - 1){
        //we finished with the previous cluster so add it list of regions
        //divide the lefFreq/rightFreq by the length to get the weighted average
        valReg.getValue().frequences = Pair.Of.make(valReg.getValue().frequences.first / getRegionLength(valReg.getRegion()),
            valReg.getValue().frequences.second / getRegionLength(valReg.getRegion()));
        regionsBuilder.add(valReg);
      }
    }
    regions = regionsBuilder.extract();
  }

  //sort them by eventtype then by region
  private ValuedRegion[] getSortedRegions(){
    // Copies the rows into a raw-typed array so Arrays.sort can reorder them.
    ValuedRegion[] vrArray = new ValuedRegion[regions.size()];
    for(int i = 0; i < regions.size(); ++i){
      vrArray[i] = regions.get(i);
    }
    // Sorting by kind and then by ChromosomeRegion order places rows of the same event next to
    // each other, which the single-pass merges in combineRegions and peakRegions depend on.
    Arrays.sort(vrArray, new Comparator(){
      public int compare(Object o1, Object o2){
        ValuedRegion vr1 = (ValuedRegion)o1;
        ValuedRegion vr2 = (ValuedRegion)o2;
        TableRowData data1 = (TableRowData)vr1.getValue();
        TableRowData data2 = (TableRowData)vr2.getValue();
        int comparison = data1.kind.compareTo(data2.kind);
        if(comparison != 0){
          return comparison;
        }
        comparison = vr1.getRegion().compareTo(vr2.getRegion());
        if(comparison != 0){
          return comparison;
        }
        return 0;
      }
    });
    return vrArray;
  }
  
  private void peakRegions(){
    ValuedRegion[] vrArray = getSortedRegions();
    // With fewer than two rows each row is already its own peak.
    if(vrArray.length < 2){
      return;
    }
    ValuedRegionListBuilder<TableRowData> regionsBuilder = ValuedRegionLists.create();
    ObjectValuedRegion<TableRowData> valReg = new ObjectValuedRegion(vrArray[0].getRegion(), (TableRowData)vrArray[0].getValue());
    double pval;
    double difference;
    pval = valReg.getValue().pValue;
    ObjectValuedRegion<TableRowData> peakRegion = valReg;
    difference = valReg.getValue().difference;
    ChromosomeRegion newRegion;
    TableRowData currentData;
    for(int i = 1; i < vrArray.length; ++i){
      currentData = (TableRowData)vrArray[i].getValue();
      if(valReg.getValue().kind.equals(currentData.kind) && valReg.getRegion().overlaps(vrArray[i].getRegion())
          && getDirection(difference) == getDirection(currentData.difference)){
        //the regions overlap and have the same event type and difference direction so we merge them
        newRegion = new ChromosomeRegion(valReg.getRegion().chromosome(), valReg.getRegion().start(), vrArray[i].getRegion().end());
        // Only a strictly lower p-value replaces the peak, so ties keep the earlier row of the
        // cluster.
        if(currentData.pValue < pval){
          pval = currentData.pValue;
          peakRegion = new ObjectValuedRegion<TableRowData>(vrArray[i].getRegion(), currentData);
        }
        // Only the cluster extent grows; it is used for overlap tests and is never itself added to
        // the list.
        valReg = new ObjectValuedRegion<TableRowData>(newRegion, valReg.getValue());
      } else {
        //we finished with the previous cluster so add peak region to regions
        regionsBuilder.add(peakRegion);
        //and start a new current cluster
        valReg = new ObjectValuedRegion<TableRowData>(vrArray[i].getRegion(), currentData);
        peakRegion = valReg;
        pval = currentData.pValue;
        difference = currentData.difference;
      }
      if(i == vrArray.length - 1){
        //we finished with the last cluster so add its peak region to regions
        regionsBuilder.add(peakRegion);
      }
    }
    regions = regionsBuilder.extract();
  }

  private int getDirection(double difference){
    // A zero difference counts as positive, so it can merge with positive differences.
    return difference >= 0.0 ? 1 : -1;
  }
  
  public void setTableView(String name){
    // Any string other than Combined or Peaks Only gives Classic rows and non-Combined headers.
    currentTableview = name;
    isValid = false;
    fireTableDataChanged();
  }
  
}
