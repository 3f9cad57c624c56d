/*
 * Reads the binary genome format into a ValuedGenome of Double regions keyed by chromosome,
 * discarding channel tags. open must be called first to verify the format identifier and read the
 * channel count. readValuedGenome then parses chromosome blocks up to the terminator, checking
 * order, duplicated counts and coordinates, and reports an early end of file as
 * DataCheckException. Because it reads the channel byte only when the count exceeds one, it can
 * also load files from the multi-channel writer, dropping which channel each value came from.
 */
package legacy.bd.nexus.io.binary;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.DoubleRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.DataCheckException;

public class SingleChannelValuedGenomeReader implements ValuedGenomeReader<Double> {
	private DataInputStream in;
	String headerId;
	byte channels;

	public SingleChannelValuedGenomeReader(String format) {
		this.headerId = format;
		this.channels = -1;
	}

	public void open(File file) throws DataCheckException, IOException {
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 35648));
			String fmt = in.readUTF();
			if(!headerId.equals(fmt)) {
				throw new DataCheckException("FMT=" + fmt);
			}
			in.readUTF();  //organism name, not used
			this.channels = in.readByte();
		} catch(EOFException eof) {
			throw new DataCheckException("EARLY TERM");
		}
	}
	
	public int channels() {
		return channels;
	}
	
	public ValuedGenome<Double> readValuedGenome() throws DataCheckException, IOException  {
		HashMap<Integer,ValuedRegionList<Double>> regionsMap = new HashMap<Integer,ValuedRegionList<Double>>();
		int nextChrom = -1;
		try {
			int fileChroms = in.readInt();
			if(fileChroms <= 0) {
				throw new DataCheckException("NEG CHR CNT");
			}
			int currentChrom = -1;
			// Blocks must appear in strictly increasing chromosome order; a repeated or smaller
			// number aborts the read.
			while(	(nextChrom=in.readInt()) >= 0 ) {
				if(nextChrom<=currentChrom) {
					throw new DataCheckException("next=" + nextChrom + " curr=" + currentChrom);
				}
				currentChrom = nextChrom;
				int regions = in.readInt();
				if(regions<=0) throw new DataCheckException("NEG REG");
				int regionsDup = in.readInt();
				if(regionsDup != regions) throw new DataCheckException("REG DUP");
				ValuedRegionListBuilder<Double>forCurrent = ValuedRegionLists.create(regions);
				for(int i = 0; i < regions; i++) {
					int start = in.readInt();
					int end   = in.readInt();
					if(start>end) throw new DataCheckException("start=" + start + " end=" + end);
					float value = in.readFloat();
					// Consumed so the stream stays aligned with the next record: in a two-channel
					// file each region takes 13 bytes (int, int, float, byte) instead of 12.
					if(channels > 1) {
						in.readByte();  //channel byte, skipped
					}
					forCurrent.add(new DoubleRegion(ChromosomeRegion.getStaticOrganism(), currentChrom, start, end, value ));
				}
				regionsMap.put(currentChrom, forCurrent.extract());
			}
			// Any negative terminator other than -1 is treated as corrupt.
			if(nextChrom!=-1)throw new DataCheckException("???");
		} catch(EOFException eof) {
			throw new DataCheckException("EARLY TERM");
		}
		return new ValuedGenome<Double>(regionsMap);
	}

	public void close() {
		if(in!=null) {
			try {
				in.close();
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

}
