/*
 * Static entry points that read and write genomes of float region values in one binary format, in
 * a single-channel (Double) form and a multi-channel (ChannelVal) form. Each read first picks a
 * reader. If the binary file is absent, it gets a transformer that loads a sibling .txt file and,
 * on close, writes the binary file, so later reads take the binary path. Otherwise it opens a
 * binary reader that checks the header. Reads call readValuedGenome and then close, and checked
 * exceptions are rethrown wrapped in RuntimeException.
 */
package legacy.bd.nexus.io.binary;

import java.io.File;
import java.io.IOException;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.util.DataCheckException;

public class FloatValuedGenomeIO {
	/**
	 * Written first in every binary file this class creates and compared with the first string on
	 * open; a file carrying any other identifier is rejected with DataCheckException.
	 */
	public static final String FILE_FORMAT_IDENTIFIER = "EMONEGDEULAVTAOLF-001";

	private static ValuedGenomeReader<Double> openSingleChannelReader(File dataFile) {
		//Do we have a binary file to read or do we need to transform first
		if(! dataFile.exists()) {
			// The transformer keeps this writer and the target path so that its close can create
			// the binary file here.
			SingleChannelValuedGenomeWriter binWriter = new SingleChannelValuedGenomeWriter(FILE_FORMAT_IDENTIFIER);
			return new SingleChannelTransformer(dataFile,binWriter);
		}
		//create a binary reader
		SingleChannelValuedGenomeReader binRdr = new SingleChannelValuedGenomeReader(FILE_FORMAT_IDENTIFIER);
		try {
			// Opening here checks the header before any region is read, so a file in a foreign
			// format fails at this point.
			binRdr.open(dataFile);
		} catch (DataCheckException dche) {
			throw new RuntimeException(dche);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		return binRdr;
	}

	private static ValuedGenomeReader<ChannelVal> openMultiChannelReader(File dataFile) {
		//Do we have a binary file to read or do we need to transform first
		if(! dataFile.exists()) {
			MultiChannelValuedGenomeWriter binWriter = 
					new MultiChannelValuedGenomeWriter(FILE_FORMAT_IDENTIFIER);
			return new MultiChannelTransformer(dataFile, binWriter);
		}
		try {
			//we have a binary file to read
			MultiChannelValuedGenomeReader binRdr = new MultiChannelValuedGenomeReader(FILE_FORMAT_IDENTIFIER);
			binRdr.open(dataFile);
			return binRdr;
		} catch (DataCheckException dche) {
			throw new RuntimeException(dche);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}	
	}

	public static ValuedGenome<Double>readSingleChannel(File dataFile) {
		ValuedGenomeReader<Double> rdr = openSingleChannelReader(dataFile);
		try {
			ValuedGenome<Double> result = rdr.readValuedGenome();
			// Closing matters on the transformer path: its close writes the genome just loaded
			// from text out as the binary file.
			rdr.close();
			return result;
		} catch (DataCheckException dce) {
			throw new RuntimeException(dce);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	public static ValuedGenome<ChannelVal>readMultiChannel(File dataFile) {
		ValuedGenomeReader<ChannelVal> rdr = openMultiChannelReader(dataFile);
		try {
			ValuedGenome<ChannelVal> result = rdr.readValuedGenome();
			rdr.close();
			return result;
		} catch (DataCheckException dce) {
			throw new RuntimeException(dce);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	public static void writeSingleChannel(File dataFile, ValuedGenome<Double> vg) {
		SingleChannelValuedGenomeWriter binWriter = new SingleChannelValuedGenomeWriter(FILE_FORMAT_IDENTIFIER);
		try {
			binWriter.writeValuedGenome(dataFile,vg);
		} catch (DataCheckException dche) {
			throw new RuntimeException(dche);
		}
	}

	public static void writeMultiChannel(File dataFile, ValuedGenome<ChannelVal> vg) {
		MultiChannelValuedGenomeWriter binWriter = new MultiChannelValuedGenomeWriter(FILE_FORMAT_IDENTIFIER);
		try {
			binWriter.writeValuedGenome(dataFile,vg);
		} catch (DataCheckException dche) {
			throw new RuntimeException(dche);
		}
	}
}
