/*
 * Stands in as the multi-channel reader when no binary file exists yet. It loads regions from the
 * file of the same name with suffix .txt, and close writes what was loaded to the binary path
 * through the given writer. readValuedGenome must run before close; otherwise valuedGenome is null
 * and the writer writes nothing.
 */
package legacy.bd.nexus.io.binary;

import java.io.File;
import java.io.IOException;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.io.ColumnTextIO;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.DataCheckException;

public class MultiChannelTransformer implements ValuedGenomeReader<ChannelVal> {
	File dataFile;
	ValuedGenome<ChannelVal> valuedGenome;
	MultiChannelValuedGenomeWriter binaryWriter;

	public MultiChannelTransformer(File file, MultiChannelValuedGenomeWriter writer) {
		this.dataFile = file;
		this.binaryWriter = writer;
	}

	@Override
	public void open(File f) throws DataCheckException, IOException {
		//nothing to set up here really
	}

	/**
	 * Fixed at two, matching the channel count byte the multi-channel writer stores.
	 */
	@Override
	public int channels() {
		//TODO: should store this and read it from the file if the file exists
		return  2;
	}

	@Override
	public ValuedGenome<ChannelVal> readValuedGenome() throws DataCheckException, IOException {
		File inputFile = FileUtil.replaceSuffix(dataFile, ".txt");
		ValuedRegionList<ChannelVal>vrlist = ValuedRegionLists.create(ColumnTextIO.loadFiltered(
				inputFile, ChannelVal.decolumnizer(), null));
		// A missing or empty load returns null and leaves valuedGenome null, so a later close
		// creates no file.
		if(vrlist == null || vrlist.size() == 0) { 
			return null;
		}
		this.valuedGenome = new ValuedGenome<ChannelVal>(vrlist);
		return valuedGenome;
	}

	@Override
	public void close() {
		try {
			binaryWriter.writeValuedGenome(dataFile, valuedGenome);
		} catch (DataCheckException dche) {
			throw new RuntimeException(dche);
		}
	}

}
