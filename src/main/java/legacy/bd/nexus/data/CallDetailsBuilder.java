/*
 * Builds the per-call detail rows for one sample's drill-down from its copy-number and
 * SNP/zygosity calls, optionally enriched from the probe data behind them. buildRegionDetails is
 * the entry point: it loads the saved call notes for each call type, then fills one per-chromosome
 * map with CallDetails for copy-number calls and then SNP calls. Each row gets probe counts, the
 * bounds of probes inside and just outside the call, median probe value, heterozygous percentage,
 * p-value and notes. The rows are then flattened into a list and annotated with CNV overlap.
 * Zygosity thresholds are read once at construction and gate the heterozygous computation.
 */
package legacy.bd.nexus.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.sampledrilldown.CallDetails;
import legacy.bd.nexus.ui.sampledrilldown.CallInfo;
import legacy.bd.util.Array;

public class CallDetailsBuilder
{
   
   private Sample sample;
   public final Organism organism;
   public ValuedGenome<ChannelVal> cnProbes;
   public ValuedGenome<Integer> cnCalls;
   /**
    * Filled by buildRegionDetails before any rows are added, because addRegionDetails looks up
    * per-call notes in it; null until then.
    */
   public ValuedRegionList<CallInfo> allCnCallInfoList;
   public ValuedGenome<ChannelVal> snps;
   private ValuedGenome<Integer> snpCalls; 
   public  ValuedRegionList<CallInfo> allSnpCallInfoList;
   
   /**
    * True when either probe set was supplied; reported through includeProbeCounts.
    */
   private boolean inclProbeCnts;
   
   private Double homozygousLowThreshold;
   private Double homozygousHighThreshold;
   private Double imbalanceThreshold;
   
   
   /**
    * Copies the model's probe and call genomes as-is and always attempts to read zygosity
    * thresholds, which may leave them null.
    */
   public CallDetailsBuilder(SingleSampleDrillDownModel ddmodel)
   {
      this.sample = ddmodel.sample;
      this.organism = ddmodel.organism;
      this.cnProbes = ddmodel.probes;
      this.cnCalls = ddmodel.calls;

      this.snps = ddmodel.snps;
      this.snpCalls = ddmodel.snpCalls;

      this.inclProbeCnts = cnProbes != null || snps != null;
      
      setZygosityTrhresholds(ddmodel.zygosityThresholds);
      
   }
   
   /**
    * Wraps the call region lists into genomes; SNP calls and zygosity thresholds are set only when
    * snpCalls is non-null, so without them the SNP pass and heterozygous percentages are skipped.
    */
   public CallDetailsBuilder(Sample sample, ValuedGenome<ChannelVal> combProbes, ValuedRegionList<Integer> calls, 
         ValuedGenome<ChannelVal> snpProbes, ValuedRegionList<Integer> snpCalls) {
      this.sample = sample;
      this.organism = sample.organism();
      this.cnProbes = combProbes;
      cnCalls = new ValuedGenome<Integer>(calls);
    
      this.snps = snpProbes;
      if (snpCalls != null) {
         this.snpCalls = new ValuedGenome<Integer>(snpCalls);
         setZygosityTrhresholds(sample.loadMap("zygositythresholds"));
      }
      this.inclProbeCnts = cnProbes != null || snps != null;
   }

   public boolean includeProbeCounts()
   {
      return inclProbeCnts;
   }
   
   public boolean hasSnps() {
      return  this.snps != null && snps.size() > 0;
   }
   
   /**
    * Both call types share one map, so copy-number and SNP rows for the same chromosome end up
    * sorted together in a single run. A missing call set only logs a message and leaves the other
    * type's rows intact.
    */
   public List<CallDetails> buildRegionDetails() {

      HashMap<String, ArrayList<CallDetails>> resMap = new HashMap<String, ArrayList<CallDetails>>();
      
      if (this.cnCalls != null) {
         allCnCallInfoList = sample.load("call notes", CallInfo.DeColumnizer);
         if (cnProbes != null){
            // P-values are computed over the whole genome at once; addRegionDetails consumes them
            // in visiting order.
            double[]pvalues=OptionsData.getInstance().getPValuer().callPValues(cnCalls, cnProbes);
            addRegionDetails(resMap, cnCalls, cnProbes, true,pvalues);
         }
         else addRegionDetails(resMap, cnCalls, true);
      }
      else {
         System.err.println("No Calls for " + sample.name());
      }
      
      if (this.snpCalls != null) {
         allSnpCallInfoList = sample.load("zygosity notes", CallInfo.DeColumnizer);
         if (this.snps != null && snps.size() != 0)
            addRegionDetails(resMap, snpCalls, this.snps, false, null);
         else
            addRegionDetails(resMap, snpCalls, false);
      }
      else {
         System.err.println("No snp calls for " + sample.name()); 
      }

      List<CallDetails> details = toSortedList(resMap);
      
      // The CNV overlap percentage is set on every row, including SNP rows, and only when the
      // organism has CNV data.
      ValuedGenome<String> cnvs = organism.cnvs();
      if (cnvs != null) {
         for (CallDetails cd : details) {
            ValuedRegionList<String> cnvList = cnvs.get(cd.region.chromosome());
            cd.overlappingCNVPrcnt = ValuedRegionLists.percentOfOverlap(cnvList, cd.region.start(), cd.region.end());
         }
      }
      return details; 
   }
   

   /**
    * Counts all rows first so the result list is sized once. Chromosomes come out in the HashMap's
    * iteration order; only the rows within each chromosome are sorted, by CallDetails' natural
    * ordering.
    */
   private List<CallDetails> toSortedList(HashMap<String, ArrayList<CallDetails>> map) {
      int size = 0;
      for (String chr: map.keySet()) {
         ArrayList forChrom = map.get(chr);
         if (forChrom != null) {
            size += forChrom.size();
         }
      }
      
      ArrayList<CallDetails> listResult = new ArrayList<CallDetails>(size);
      for (String chr : map.keySet()) {
         ArrayList<CallDetails> forChrom = map.get(chr);
         if (forChrom != null) {
            Collections.sort(forChrom);
            listResult.addAll(forChrom);
         }
      }
      
      return listResult;
      
   }

   /**
    * Probe-aware variant: for each call it records probe bounds, heterozygous percentage, median
    * probe value and, for copy number, a p-value. It then copies notes and classification from any
    * saved note with an identical region.
    */
   private void addRegionDetails(HashMap<String, ArrayList<CallDetails>> result, 
         ValuedGenome<Integer> calls,
         ValuedGenome<ChannelVal> prbSeg,
         boolean cN,
         double[] pvalues) {
      // Advances once per call across all chromosomes in orderedChromosomes order, so pvalues[k]
      // is taken to belong to the k-th call visited.
      int pvalueInd = 0;
      ValuedRegionList<CallInfo> callExtrasVRList = cN ? allCnCallInfoList : allSnpCallInfoList;
      for (String chr : calls.orderedChromosomes()) {
         ValuedRegionList<Integer> chrCalls = calls.get(chr);
         ArrayList<CallDetails> forChrom = result.get(chr);
         if (forChrom == null) {
            forChrom = new ArrayList<CallDetails>(chrCalls.size());
            result.put(chr,forChrom);
         }

         // A chromosome with no probe data falls back to a row with zero counts, as in the
         // probe-free variant.
         ValuedRegionList<ChannelVal> chrProbes = (prbSeg == null) ? null : prbSeg.get(chr);

         for (int callInd = 0; callInd < chrCalls.size(); callInd++) {
            ValuedRegion<Integer> callRegion = chrCalls.get(callInd);
            CallDetails details;
            if (chrProbes == null) {
               details = new CallDetails(callInd, callRegion.getRegion(), callRegion.getValue().intValue(), cN, 0, 0,0,0);
            }
            else {
               double start = callRegion.start();
               double end = callRegion.end();
               int[] insideBounds = getInsideSize(chrProbes, start, end);
               int[] outsideBounds = getOutsideSize(chrProbes, start, end);

               details = new CallDetails(callInd, callRegion.getRegion(), callRegion.getValue().intValue(), cN,
                  insideBounds, outsideBounds);
               // Needs both homozygous thresholds; the SNP probes come from the snps field even
               // when building copy-number rows.
               if (snps != null && homozygousLowThreshold != null && homozygousHighThreshold != null) {
                  details.heterFreq = heterozygousPercent(snps.get(chr), start, end);
               }
               if (!chrProbes.isEmpty())
                  details.medianProbeValue = medianOfProbeValues(chrProbes, start, end);
               // A chrY call never gets a p-value, and a chrX call gets one only for a female
               // sample with a female control; otherwise pvalue keeps its default.
               if(cN&& pvalues!=null){
                  // Sex chromosomes only get a p-value on chrX when both sample and control are female
                  if(!"chrX".equalsIgnoreCase(details.region.chromName())&& !"chrY".equalsIgnoreCase(details.region.chromName()))
                     details.pvalue=pvalues[pvalueInd];
                  else if("chrX".equalsIgnoreCase(details.region.chromName())&& Gender.Female==sample.gender()&&Gender.Female==sample.controlGender())
                     details.pvalue=pvalues[pvalueInd];                     
               }
            }
            forChrom.add(details);
            pvalueInd++;
            if (callExtrasVRList != null) {
               // Binary search with a region-only key and null value requires the notes list to be
               // sorted by region; a miss (negative index) leaves the row's notes untouched.
               int index = callExtrasVRList.binarySearch(ValuedRegions.<CallInfo>create(details.region, null), ValuedRegions.RegionComparator);
               if (index >= 0) {
                  CallInfo callExtras = callExtrasVRList.get(index).getValue();
                  details.callExtras.setNotes(callExtras.getNotes());
                  details.callExtras.setClassification(callExtras.getClassification());
               }
            }
         }
      }

   }

   /**
    * Returns the smallest start and largest end of probes lying wholly within [low, high]. If none
    * do, both entries are the call's midpoint, e.g. low 100, high 200 gives {150, 150}.
    */
   private <T> int[] getInsideSize(ValuedRegionList<T> vals, double low, double high) {
      int[] result = new int[2];
      double left = high;
      double right = low;

      for (ValuedRegion<T> vr: vals) {
         if (low <= vr.start() && high >= vr.end()) {
            if (left > vr.start()) left = vr.start();
            if (right < vr.end()) right = vr.end();
         }
      }

      if (left != high && right != low) {
         result[0] = (int) left;
         result[1] = (int) right;
      }
      else {
         int cent = (int) (low + ((high-low)/2d));
         result[0] = cent;
         result[1] = cent;
      }

      return result;

   }

   /**
    * Returns the largest probe end at or before low and the smallest probe start at or after high,
    * the nearest probes flanking the call. A missing side falls back to the call's own bound, e.g.
    * with no probe after high, right becomes high.
    */
   private <T> int[] getOutsideSize(ValuedRegionList<T> vals, double low, double high) {

      int[] result = new int[2];
      double left = 0d;
      double right = Double.POSITIVE_INFINITY;

      for (ValuedRegion<T> vr: vals) {
         if (low >= vr.end() && left < vr.end()) left = vr.end();
         if (high <= vr.start() && right > vr.start()) right = vr.start();
      }
      
      if (right == Double.POSITIVE_INFINITY) right = high;
      // A left value of 0 is treated as "no probe found", so a flanking probe ending exactly at
      // position 0 is also replaced by low.
      if (left == 0d) left = low;
      if (right == Double.POSITIVE_INFINITY) 
         right = organism.getChromosome(vals.get(0).chromosome()).size;
         
      result[0] = (int) left;
      result[1] = (int) right;

      return result;
   }
   
   /**
    * Uses every probe overlapping the call, not only those fully inside; Array.finiteMedian
    * handles the resulting values.
    */
   private double medianOfProbeValues(ValuedRegionList<ChannelVal> vrList, double start, double end) {
      vrList = vrList.getOverlapping(start, end);
      double[] vals = new double[vrList.size()];
      int i = 0;
      for (ValuedRegion<ChannelVal> chVal: vrList) {
         vals[i++] = chVal.getValue().val;
      }
      
      return Array.finiteMedian(vals);
   }

   
   /**
    * Percentage of probes fully inside [start, end] whose value lies strictly between the
    * homozygous low and high thresholds, e.g. 3 of 10 gives 30.0; null when no probe lies inside.
    */
   private Double heterozygousPercent(ValuedRegionList<ChannelVal> vrList, double start, double end) {
      if (vrList == null) return null;
      int totalCnt = 0, outCnt = 0;
      double low = homozygousLowThreshold;
      double high = homozygousHighThreshold;
      double val;
      for (ValuedRegion<ChannelVal> chVal: vrList) {
         if (chVal.start() >= start && chVal.end() <= end) {
            totalCnt++;
            val = chVal.getValue().val;
            if (val < high && val > low) outCnt++;
         }
      }
     
      return totalCnt > 0 ? 100d * outCnt / totalCnt : null ;
      
   }

   /**
    * Among probes inside the call that fall strictly between the homozygous thresholds, the
    * percentage also strictly between the imbalance threshold and one minus it. Null when none
    * qualify; requires imbalanceThreshold to be set.
    */
   private Double imbalanceOutlierPercent(ValuedRegionList<ChannelVal> vrList, double start, double end) {
      if (vrList == null) return null;
      int totalCnt = 0, outCnt = 0;
      double low = homozygousLowThreshold; 
      double high = homozygousHighThreshold;
      double lowThr = imbalanceThreshold;
      double highThr = 1 - lowThr;
      double val;
      for (ValuedRegion<ChannelVal> chVal: vrList) {
         if (chVal.start() >= start && chVal.end() <= end) {
            val = chVal.getValue().val; 
            if (val < high && val > low) {
               totalCnt++;
               if (val > lowThr && val < highThr) outCnt++;
            }
         }
      }
     
      return totalCnt > 0 ? 100d * outCnt / totalCnt : null ;
      
   }


   // if there are no probes or no prbseg information...skip all probe based region info 
   private void addRegionDetails(HashMap<String, ArrayList<CallDetails>> result, ValuedGenome<Integer> calls, boolean cN) {
      
      // Same row building and note lookup as the probe-aware variant, with every probe count and
      // bound left at zero.
      ValuedRegionList<CallInfo> callExtrasVRList = cN ? allCnCallInfoList : allSnpCallInfoList;
      for (String chr : calls.orderedChromosomes()) {
         ValuedRegionList<Integer> chrCalls = calls.get(chr);
         ArrayList<CallDetails> forChrom = result.get(chr);
         if (forChrom == null) {
            forChrom = new ArrayList<CallDetails>(chrCalls.size());
            result.put(chr, forChrom);
         }
         
         for (int callInd = 0; callInd < chrCalls.size(); callInd++) {
            ValuedRegion<Integer> callRegion = chrCalls.get(callInd);
            CallDetails details = new CallDetails(callInd,callRegion.getRegion(), callRegion.getValue().intValue(), cN, 0, 0,0,0);
            forChrom.add(details);
            if (callExtrasVRList != null) {
               int index = callExtrasVRList.binarySearch(ValuedRegions.<CallInfo>create(details.region, null), ValuedRegions.RegionComparator);
               if (index >= 0) {
                  CallInfo callExtras = callExtrasVRList.get(index).getValue();
                  details.callExtras.setNotes(callExtras.getNotes());
                  details.callExtras.setClassification(callExtras.getClassification());
               }
            }
         }
      }
      
   }
   
   /**
    * Each threshold is parsed only if its key is present; absent keys leave the field unchanged,
    * and a non-numeric value throws NumberFormatException.
    */
   private void setZygosityTrhresholds(Map<String,String> zygosityThresholds) {
      if (zygosityThresholds!=null){
         if (zygosityThresholds.get("Homozygous Low")!=null)
            homozygousLowThreshold = Double.parseDouble(zygosityThresholds.get("Homozygous Low")); 
         if (zygosityThresholds.get("Homozygous High")!=null)
            homozygousHighThreshold = Double.parseDouble(zygosityThresholds.get("Homozygous High"));
         if (zygosityThresholds.get("Imbalance")!=null) 
            imbalanceThreshold = Double.parseDouble(zygosityThresholds.get("Imbalance")); 
      }
   }

}
