/*
 * Adds a zygosity result to the inherited segment-table import, built from LOH call files that sit
 * in the array file's folder. The zygosity step runs only when the sample has no zygosity result
 * yet, or when the stored Experiment Design differs from this one. Each LOH file is used only when
 * exactly one file matches the array id and suffix.
 */
package legacy.bd.nexus.process;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.NimblegenLOHReader;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;

/**
 * Imports the nimblegen segment table and, from the LOH 532/635 files next
 * to the array file, saves the zygosity table.
 * Paired design: the 532 LOH regions with no matching 635 region.
 * Pooled Reference design: the 532 LOH regions.
 */
public class NimblegenSegtableSNPProcess extends NimblegenSegtableCGHProcess {

	private String expDesign;
	
	public NimblegenSegtableSNPProcess(SegmentCallAlgorithm segcaller,
			String expDesign) {
		super(segcaller);
		this.expDesign = expDesign;
	}

	@Override	
	public void run(Sample sample, Progress progress) {
	  super.run(sample, progress);
  
		DNAProcessingType oldSettings = Processes.loadPreviousSettings(sample);

   if(!sample.resultExists("zygosity") || !expDesign.equals(oldSettings.getParamValue("Experiment Design"))) {
		 Map<String,String>args = sample.processingParameters();
	    File arrayFile = getFile(args);
	    
	    String arrayFileName =arrayFile.getName();
	    // The array id is the file name up to its first underscore, so "A1_x.txt" gives "A1". A
	    // name with no underscore gives no id, and the zygosity step is then skipped.
	    int idEnd = arrayFileName.indexOf("_");
	    String arrayIdStr = idEnd < 0 ? null : arrayFileName.substring(0, idEnd);
	    
	    if (arrayIdStr != null) {
	      File[] files = FileUtil.locateFiles(arrayFile.getParentFile(), arrayIdStr, "_loh_532.txt");
	      File loh532File = files.length == 1 ? files[0] : null;
	      
	      files = FileUtil.locateFiles(arrayFile.getParentFile(), arrayIdStr, "_loh_635.txt");
	      File loh635File = files.length == 1 ? files[0] : null;
	      
	    
	      try {
	        // The Paired design needs both LOH files; if either is missing, nothing is saved.
	        if("Paired".equals(expDesign)) {
	          if (loh532File != null && loh635File != null) {
	          ValuedRegionList<Integer> loh532Calls = NimblegenLOHReader.load(loh532File);
	          ValuedRegionList<Integer> loh635Calls = NimblegenLOHReader.load(loh635File);
	          
	          //keep the 532 regions that have no matching 635 region
	          ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create();
	          
	          // Holds the 532 indices that binarySearch finds for some 635 region.
	          List<Integer> inds = new ArrayList<>();
	          
	          for(ValuedRegion vr: loh635Calls) {
	            int ind = loh532Calls.binarySearch(vr);
	            if(ind >=0) {
	              inds.add(ind);
	            }
	          }

	  
	          for(int i=0;i<loh532Calls.size();i++) {
	            // A 532 region is kept only when no 635 region matched its index above.
	            if(inds.indexOf(i)<0) {
	              result.add(loh532Calls.get(i));
	            }
	          }

	          sample.save("zygosity", result.extract() , ValuedRegionIO.intColumnizer);
	          
	        }
	  
	        } else if ("Pooled Reference".equals(expDesign)){
	          // Pooled Reference saves the 532 calls unchanged. Any other design string saves no
	          // zygosity.
	          if (loh532File != null) {
	            ValuedRegionList<Integer> loh = NimblegenLOHReader.load(loh532File);
	            sample.save("zygosity", loh, ValuedRegionIO.intColumnizer);
	          }
	        }

	      } catch (IOException ioe) {
	        throw new CompletionException(ioe);
	      }
	      
	    }
	      
	  
    }
	}


	 
}
