/*
 * Loads a sample of a custom data type from its "raw" results file. If a "matched_raw" file also
 * exists, that file is loaded the same way and each channel is combined with its matched
 * counterpart through PairedNormalization. Each file is parsed by CustomLoaderHelper.getRegions,
 * which receives a probe mapper only when the file's headers provide neither a full location nor
 * chromosome/start/end columns.
 */
package legacy.bd.nexus.io.probeloader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.framework.Progress;
import legacy.bd.io.KeyValueStream;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.ProbeMapper;
import legacy.bd.nexus.operations.PairedNormalization;
import legacy.bd.nexus.process.ChannelGroup;
import legacy.bd.nexus.process.CustomDataTypeDefinition;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Misc;

/**
 * Loads a value file from a custom data type for the multi type
 *
 */
public class CustomMultiLoader extends AbstractProbeLoader {

	final CustomDataTypeDefinition ctdef;
	final RemoveFlaggedSpots flagger;

	public CustomMultiLoader(CustomDataTypeDefinition def,
			RemoveFlaggedSpots flagRemover){
		this.ctdef = def;
		this.flagger = flagRemover;
	}

	/**
	 * Only the class and the flag remover are compared; the data type definition is not.
	 */
	public boolean equivalent(ProbeLoader loader) {
		return loader instanceof CustomMultiLoader &&
				Misc.fullEquals(((CustomMultiLoader)loader).flagger, flagger);
	}
	
	public ChannelGroup loadProbes(Sample sample, Progress progress) {
		File matchedFile = sample.getResultsFile("matched_raw");
		progress.setText("Loading probes of sample " + sample.name());
		ChannelGroup main = loadProbes(sample, sample.getResultsFile("raw"), progress);
		if(matchedFile.exists()) {
			progress.setText("Loading matched probes of sample " + sample.name());
			ChannelGroup matched = loadProbes(sample, matchedFile, progress);
			progress.setText("Prerforming paired normalization");
			Map<Integer, SingleChannel> groupMap = new HashMap<Integer, SingleChannel>();
			// Only channels in the main group are iterated, so a channel found only in the matched
			// file is dropped, and a main channel without a match passes through unnormalized.
			for(Integer ch : main.inds()) {
				SingleChannel matchedSCh = matched.get(ch);
				if(matchedSCh != null) {
					groupMap.put(ch, PairedNormalization.normalize(main.get(ch), matchedSCh));
				} else {
					groupMap.put(ch, main.get(ch));
				}
			}
			return new ChannelGroup(groupMap);
		} else {
			return main;
		}
	}
	
	
	/**
	 * Closes the stream whether parsing succeeds or fails, and rethrows a DataCheckException as a
	 * CompletionException with the same message.
	 */
	public ChannelGroup loadProbes(Sample sample, File rawFile, Progress progress) {
		KeyValueStream kvStream = new TabbedKeyValueStream(rawFile);
		ProbeMapper mapper = null;
		try {
			// The mapper is needed only when the headers carry location in neither of the two
			// forms.
			if(!ctdef.useFullLocation(kvStream.keys()) 
					&& !ctdef.useChrStartEnd(kvStream.keys()))
				mapper = ProbeLoaderHelpter.getProbeMapperIfNeeded(
						sample.organism(), sample.processingParameters());
			
			return new ChannelGroup(
					CustomLoaderHelper.getRegions(
							sample.name(), kvStream, ctdef, flagger, mapper));
		} catch(DataCheckException dck) {
			throw new CompletionException(dck.getMessage()); 
		} finally {
			kvStream.close();
		}
	}

	//can the value be loaded from the file source
	public boolean sourcesExist(Sample sample) {
		// Only the raw file is required; the matched file is optional.
		File rawFile = sample.getResultsFile("raw");
		return rawFile.exists();
	}
}
