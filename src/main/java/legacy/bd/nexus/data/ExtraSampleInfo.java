/*
 * Holds a sample's QC and copy-number summary values, parsed from a string map of extra columns
 * and written back to one by asMap. The constructor reads the discarded, system-dropped, quality,
 * LOH, ploidy and contamination values, the owner and database id, and three boolean flags. The
 * gain and loss counts and % LOH are set only by updateSegmentSummaries, which counts call
 * segments per value and sums LOH width, then clears the gender and diploid-region change flags.
 * resetAnalysisInfo nulls the analysis values again, and asMap writes each of the three flags only
 * when it is true.
 */
package legacy.bd.nexus.data;

import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Maps;

/**
 * Extra information about a sample, read from and written to a map of extra
 * columns, together with summaries of its call and zygosity segments.
 * 
 * Many getters return Float or Integer objects that can be null when the
 * value is unknown, so the caller has to check for null before unboxing.
 */
public class ExtraSampleInfo {
  // Column headers
  public static final String DISCARDED_HEADER = "Discarded %";
  public static final String QC_HEADER = "Quality";
  public static final String ONE_GAIN_HEADER =  "One copy gain";
  public static final String TWO_GAINS_HEADER =  "Two or more copy gain";
  public static final String ONE_LOSS_HEADER =  "One copy loss";
  public static final String TWO_LOSSES_HEADER =  "Two copy loss";
  public static final String TOTAL_ABERRATION_HEADER =  "Total CN aberrations";
  public static final String LOH_HEADER =  "LOH";
  public static final String PCT_LOH_HEADER = "% LOH";
  public static final String ASCAT_PLOIDY =  "Ploidy";
  public static final String PCT_ASCAT_CONTAMINATION = "Contamination %";
  public static final String OWNER_HEADER = "Owner";
  public static final String DB_SAMPLE_ID = "Database Sample Id";
  // marks that the gender info changed since the last update of the call summaries.
  private static final String GENDER_INFO_CHANGED = "giChanged"; 
  // marks that the diploid region info changed since the last update of the call summaries.
  private static final String DIPLOID_REGION_INFO_CHANGED = "drChanged"; 
  public static final String MAN_ALTERED_HEADER = "Manually Altered";
  private static final String SYS_DROPPED = "Sys_dropped";
  // Boxed types so that an unknown value can be kept as null.
  private Float discardedPercent;
  private Float sysCorrDroppedPercent;
  private Float quality;
  private Integer oneGain;
  private Integer twoMoreGains;
  private Integer oneLoss;
  private Integer twoMoreLosses;
  private Integer totalAberration;
  private Integer loh;
  private Float pctLoh;
  private Float ascatPloidy;
  private Float pctAscatContamination;
  private String owner;
  private String dbId;
  private boolean genderInfoChanged;
  private boolean diploidRegionInfoChanged;
  private boolean callsModified;
    
  /**
   * Builds a new array on each call; it includes count headers that asMap does not write and
   * leaves out owner, database id and the system-dropped key.
   */
  public static String[] qcHeaders(){
    return new String[] {DISCARDED_HEADER,
           QC_HEADER,
           ONE_GAIN_HEADER,
           ONE_LOSS_HEADER,
           TWO_GAINS_HEADER,
           TWO_LOSSES_HEADER,
           LOH_HEADER,
           ASCAT_PLOIDY,
           PCT_ASCAT_CONTAMINATION,
           PCT_LOH_HEADER,
           TOTAL_ABERRATION_HEADER,
           MAN_ALTERED_HEADER,};
  }
  
  /**
   * Missing keys, empty strings and the literal text "null" give null numbers, while any other
   * non-numeric text throws NumberFormatException from getAsFloat or getAsInt.
   */
  public ExtraSampleInfo(Map<String, String> extraColumns) {
    discardedPercent = getAsFloat(extraColumns, DISCARDED_HEADER);
    sysCorrDroppedPercent = getAsFloat(extraColumns, SYS_DROPPED);
    quality = getAsFloat(extraColumns,QC_HEADER);
    loh = getAsInt(extraColumns,LOH_HEADER);
    ascatPloidy = getAsFloat(extraColumns, ASCAT_PLOIDY);
    pctAscatContamination = getAsFloat(extraColumns, PCT_ASCAT_CONTAMINATION);
    owner = extraColumns.get(OWNER_HEADER);
    // An empty owner is stored as null, so a null owner written as "" by asMap reads back as null.
    if ("".equals(owner)) {
      owner = null;
    }
    dbId = extraColumns.get(DB_SAMPLE_ID);
    if ("".equals(dbId)) {
      dbId = null;
    }
    // Boolean.parseBoolean yields true only for "true" in any case, and false for a missing key.
    genderInfoChanged = Boolean.parseBoolean(extraColumns.get(GENDER_INFO_CHANGED));
    diploidRegionInfoChanged = Boolean.parseBoolean(extraColumns.get(DIPLOID_REGION_INFO_CHANGED));
    callsModified = Boolean.valueOf(extraColumns.get(MAN_ALTERED_HEADER));
  }
  
  /**
   * Null values are written as "", which the constructor turns back into null.
   */
  public Map<String, String> asMap() {
    String[] keys = new String[] {DISCARDED_HEADER,
        SYS_DROPPED,
        QC_HEADER,
        ASCAT_PLOIDY,
        PCT_ASCAT_CONTAMINATION,
        OWNER_HEADER,
        DB_SAMPLE_ID};
    String[] values = new String[] {str(discardedPercent),
        str(sysCorrDroppedPercent),
        str(quality),
        str(ascatPloidy),
        str(pctAscatContamination),
        str(owner),
        str(dbId)};
    Map<String, String> result = Maps.pair(keys, values);
    // Flags are added only when true; an absent key parses back to false, so the round trip keeps
    // their value.
    if (genderInfoChanged) {
      result.put(GENDER_INFO_CHANGED, Boolean.toString(genderInfoChanged));
    }
    if (diploidRegionInfoChanged) {
      result.put(DIPLOID_REGION_INFO_CHANGED, Boolean.toString(diploidRegionInfoChanged));
    }
    if (callsModified) {
      result.put(MAN_ALTERED_HEADER, Boolean.toString(callsModified));
    }    
    return result;
  }
  
  // Resets all analysis related information like ploidy etc.
  public void resetAnalysisInfo() {
    // Discarded and system-dropped percentages, owner, database id and the flags are left as they
    // are.
    oneGain = null;
    twoMoreGains = null;
    oneLoss = null;
    twoMoreLosses = null;
    totalAberration = null;
    loh = null;
    pctLoh = null;
    ascatPloidy = null;
    pctAscatContamination = null;
    quality = null;
  }
  
  public void setGenderInfoChanged(boolean value) {
    this.genderInfoChanged = value;
  }
  
  public boolean isGenderInfoChanged() {
    return genderInfoChanged;
  }

  public void setDiploidRegionInfoChanged(boolean value) {
    this.diploidRegionInfoChanged = value;
  }
  
  public boolean isDiploidRegionInfoChanged() {
    return diploidRegionInfoChanged;
  }
  
  public void updateSegmentSummaries(ValuedGenome<Integer> callSegments, 
      ValuedGenome<Integer> zygosity,
      int nfZygCnt) {
    // The change flags are cleared only after the summaries are recomputed, so a true flag means
    // the summaries predate that change.
    update(callSegments, zygosity, nfZygCnt);
    genderInfoChanged = false;
    diploidRegionInfoChanged = false;
  }
  
  private void update(ValuedGenome<Integer> callSegments,
      ValuedGenome<Integer> zygosity, 
      int nfZyg) {
    // counts of segments per call value, indexed by call + 2
    int[] calls = new int[5];
    // Call values must lie in -2..2 or the index falls outside the array; for example value -1
    // lands in calls[1] and is counted as a one-copy loss.
    for (Integer chrom : callSegments.availableChromosomes()) {
      ValuedRegionList<Integer> chromCalls = callSegments.get(chrom);
      for (ValuedRegion<Integer> vr : chromCalls) {
        calls[vr.getValue() + 2] += 1;
      }
    }
    
    this.twoMoreLosses = calls[0];
    this.oneLoss = calls[1];
    this.oneGain = calls[3];
    this.twoMoreGains = calls[4];
    // Neutral segments in calls[2] are counted but left out of the total; 3 one-copy losses and 2
    // two-or-more gains give 5.
    this.totalAberration = oneLoss + oneGain + twoMoreLosses + twoMoreGains;

    if (zygosity == null) {
      loh = null;
      pctLoh = null;
    } else {
      double lohLen = 0;
      double[] boundries = Organism.current().boundaries();
      // The denominator is the boundary entry three from the end of the current organism's
      // boundary array.
      double genomeSize = boundries[boundries.length - 1 - 2 ];
      // Compute the total LOH length.
      for (Integer chrom : zygosity.availableChromosomes()) {
        ValuedRegionList<Integer> chromZyg = zygosity.get(chrom);
        for (ValuedRegion<Integer> vr : chromZyg) {
          // Only regions whose zygosity value is 1 add their width to the LOH length.
          if (vr.getValue() == 1) {
            lohLen += vr.getRegion().width();
          }
        }
      }
      // The LOH count is the caller's nfZyg argument, not a count taken from the zygosity regions.
      loh = nfZyg;
      // For example 150,000,000 LOH bases over a 3,000,000,000 genome gives 5.0.
      pctLoh = (float) (100.0 * lohLen / genomeSize);
    }
  }
  
  private Float getAsFloat(Map<String,String> map, String key){
    String value = map.get(key);
    if (value == null || value.length() == 0 || value.equals("null")) {
      return null;
    } else {
      return new Float(value);
    }
  }
  
  private Integer getAsInt(Map<String,String> map, String key){
    String value = map.get(key);
    if (value == null || value.length() == 0 || value.equals("null")) {
      return null;
    } else {
      return new Integer(value);
    }
  }
    
  private String str(Object o) {
    if (o == null) {
      return "";
    } else {
      return o.toString();
    }
  }
  
  public void setDiscardedPercent(double value) {
    discardedPercent = (float) value;
  }
  
  public void setSysCorrDroppedPercent(double value) {
    sysCorrDroppedPercent = (float) value;
  }
  
  
  /**
   * Missing values count as 0, so this never returns null; with 10 discarded and 20 system-dropped
   * the result is 0.9 * 20 + 10 = 28.
   */
  public Float getCombinedDiscardedPercent() {
    float disc = (discardedPercent == null ? 0 : discardedPercent);
    float sysCorrDropped = (sysCorrDroppedPercent == null ? 0 : sysCorrDroppedPercent);
    return (1 - disc/100) * sysCorrDropped + disc;
  }

  public void setQuality(double qcValue) {
    quality = new Float(qcValue);
  }
  
  public Float getQuality() {
    return quality;
  }
  
  public Integer getOneGain(){
    return oneGain;
  }
  
  public Integer getTwoMoreGains(){
    return twoMoreGains;
  }
  
  public Integer getOneLoss(){
    return oneLoss;
  }
  
  public Integer getTwoMoreLosses(){
    return twoMoreLosses;
  }
  
  public Integer getTotalAberration(){
    return totalAberration;
  }
  
  public Integer getLoh(){
    return loh;
  }
  
  public Float getPctLoh(){
    return pctLoh;
  }

  public Float getAscatPolidy() {
    return ascatPloidy;
  }
  
  public void setAscatPloidy(float value){
    ascatPloidy = value;
  }
  
  public Float getPctAscatContaamination() {
    return pctAscatContamination;
  }
  
  public void setPctAscatContamination(float value){
    pctAscatContamination= value;
  }
  
  public void setOwner(String val) {
    this.owner = val;
  }
  
  public String getOwner(){
    return owner;
  }
  
  public void setDBId(String id) {
    this.dbId = id;
  }
  
  public String getDBId() {
    return dbId;
  }

  public boolean isCallsModified() {    
    return callsModified;
  }
  
  public void setCallsModified(boolean value) {    
    callsModified = value;
  }
}
