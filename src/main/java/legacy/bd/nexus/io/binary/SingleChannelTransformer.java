/*
 * Serves as the single-channel reader when the binary file does not exist yet. readValuedGenome
 * parses the same-named .txt file into Double regions, and close writes that genome to the binary
 * path so the next read can open it directly. If the text yields no regions, readValuedGenome
 * returns null and close writes nothing.
 */
package legacy.bd.nexus.io.binary;

import java.io.File;
import java.io.IOException;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.io.ColumnTextIO;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.DataCheckException;

public class SingleChannelTransformer implements ValuedGenomeReader<Double> {
	private File dataFile;
	SingleChannelValuedGenomeWriter binaryWriter;
	ValuedGenome<Double> valuedGenome;

	public SingleChannelTransformer(File file, SingleChannelValuedGenomeWriter writer) {
		this.dataFile = file;
		this.binaryWriter = writer;
	}
	
	@Override
	public void open(File f) throws DataCheckException, IOException {
		//nothing to do here really
	}

	/**
	 * One channel, matching the channel count byte written by the single-channel writer.
	 */
	@Override
	public int channels() {
		return 1;
	}

	@Override
	public ValuedGenome<Double> readValuedGenome() throws DataCheckException, IOException {
		File inputFile = FileUtil.replaceSuffix(dataFile, ".txt");
		ValuedRegionList<Double>vrlist = ValuedRegionLists.create(
				ColumnTextIO.loadFiltered(inputFile, ValuedRegionIO.doubleDeColumnizer(true), null));
		if(vrlist == null || vrlist.size() == 0) { return null; }
		this.valuedGenome = new ValuedGenome<Double>(vrlist);
		return valuedGenome;
	}

	@Override
	public void close() {
		try {
			binaryWriter.writeValuedGenome(dataFile, valuedGenome);
		} catch(DataCheckException dche) {
			throw new RuntimeException(dche);
		}
	}

}
