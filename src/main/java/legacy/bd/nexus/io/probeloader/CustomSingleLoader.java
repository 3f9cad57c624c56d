/*
 * Loads one sample file of a custom data type through a SkippingKeyValueStream set up with
 * ctdef.headStart(). It hands the stream, the definition, the flag remover and any probe mapper to
 * CustomLoaderHelper.getRegions, and closes the stream afterwards.
 */
package legacy.bd.nexus.io.probeloader;

import java.io.File;

import legacy.bd.framework.Progress;
import legacy.bd.io.KeyValueStream;
import legacy.bd.nexcommon.io.SkippingKeyValueStream;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.ProbeMapper;
import legacy.bd.nexus.process.CustomDataTypeDefinition;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Misc;

/**
 * Loads a value file from a custom data type.
 *
 */
public class CustomSingleLoader extends AbstractSingleChannelLoader {

	final CustomDataTypeDefinition ctdef;
	final RemoveFlaggedSpots flagger;

	public CustomSingleLoader(CustomDataTypeDefinition def,
			RemoveFlaggedSpots flagRemover){
		this.ctdef = def;
		this.flagger = flagRemover;
	}

	@Override
	public boolean equivalent(SingleChannelLoader loader) {
		// Compares only the class and the flag remover, not the definition.
		return loader instanceof CustomSingleLoader &&
				Misc.fullEquals(((CustomSingleLoader)loader).flagger, flagger);
	}


	public SingleChannel loadProbes(Sample sample, String info,
			Progress progress) {
		File file = ProbeLoaderHelpter.getFile(sample, info);

		KeyValueStream kvStream = getKeyValueStream(file);
		try {
			// Unlike the multi loader, this always asks for a mapper without checking the file's
			// columns; getProbeMapperIfNeeded decides from the organism and processing parameters.
			ProbeMapper mapper = ProbeLoaderHelpter.getProbeMapperIfNeeded(
					sample.organism(), sample.processingParameters());
			return CustomLoaderHelper.getRegions(
					sample.name(), kvStream, ctdef, flagger, mapper);
		} catch(DataCheckException dck) {
			// Data check failures are rethrown with the file name and the sample added, so the
			// user can see which input failed.
			throw new CompletionException(dck.getMessage() +
					"\nin the sample file " + file.getName() + " of sample " +
					sample); 
		} finally {
			kvStream.close();
		}

	}

	private KeyValueStream getKeyValueStream(File file) {
		return new SkippingKeyValueStream(file, ctdef.headStart());
	}

	//can the value be loaded from the file source
	public boolean sourceExists(Sample sample, String info) {
		return ProbeLoaderHelpter.getFile(sample, info).exists();
	}
}
