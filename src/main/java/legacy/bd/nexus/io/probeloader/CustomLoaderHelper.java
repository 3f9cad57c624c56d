package legacy.bd.nexus.io.probeloader;

import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.io.KeyValueStream;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexus.data.organsim.ProbeMapper;
import legacy.bd.nexus.process.CustomDataTypeDefinition;
import legacy.bd.nexus.process.CustomDataTypeReader;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Filter;
import legacy.bd.util.Fun;

class CustomLoaderHelper {

	/**
	 * Gets the unnormalised input regions from a custom datatype definition
	 * @param kvStream A key value stream to extract the data from.
	 * @return The regions prior to normalisation.
	 */
	static SingleChannel getRegions(String sampleName,
			KeyValueStream kvStream, 
			CustomDataTypeDefinition dtdef, 
			RemoveFlaggedSpots flagger,
			ProbeMapper mapper) throws DataCheckException {
		
		Set<String> headers = kvStream.keys();
		
		//sanity check that the columns in dtdef match those in file
		
		//only check for a match in probeCol if the data type uses probeType mapping
		
		boolean usesProbeType = mapper != null;
		
		String mismatchCol = null;
		if(usesProbeType && !headers.contains(dtdef.probeCol()))
			mismatchCol = dtdef.probeCol();
		else if(!headers.contains(dtdef.cnValueCol()))
			mismatchCol = dtdef.cnValueCol();
		
		if(mismatchCol != null) 
			throw new DataCheckException("\"" + mismatchCol + "\" column specified for data type \"" + 
					dtdef.dataType() + "\" does not match any column in data file.");
		
		Iterable<Map<String, String>> stream = kvStream;
		
		// With no flagger, every row is kept; otherwise rows are filtered lazily as the reader
		// iterates.
		if(flagger != null){
			final String flagKey = dtdef.flagCol();
			stream = Filter.createFilter(stream, new Fun<Map<String, String>, Boolean>(){
				public Boolean eval(Map<String, String> val) {
					return !flagger.shouldRemove(val.get(flagKey));
				}
			});
		}

		CustomDataTypeReader reader = new CustomDataTypeReader(dtdef, stream, headers);
		
		if(usesProbeType) {
			Map<String, ChromosomeRegion> mapping = mapper.getMapping();
			reader.setProbeMapping(mapping);
		}
		
		SingleChannel result;
		if(dtdef.bafCol() != null){
			result = reader.getRegionsAndBAlleleFreqences();
		}else{
			// Without a BAF column, an empty SNP list is supplied rather than null.
			ValuedRegionList<Double> snps = ValuedRegionLists.createEmpty();
			result = new SingleChannel(reader.getRegions(), snps);
		}
		
		// An empty result is treated as an error, usually because of a mapping mismatch.
		if(result.lrr.isEmpty())
			throw new CompletionException("No valid probes for sample '" + sampleName + "'.\nMost likely the probes did not get mapped correctly.\n" +
			"Check your probe mapping or data file for inconsistencies in probe location.");
		return result;
	}
	
}
