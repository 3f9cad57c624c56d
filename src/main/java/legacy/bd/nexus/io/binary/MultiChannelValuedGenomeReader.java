/*
 * Reads the binary multi-channel genome format into a ValuedGenome of ChannelVal regions keyed by
 * chromosome. open must come first: it checks the format identifier, skips the organism string and
 * keeps the channel count, which decides whether each region record carries a channel byte.
 * readValuedGenome then walks the chromosome blocks until it reads a negative chromosome number.
 * It validates counts, order and coordinates, and turns a premature end of file into
 * DataCheckException.
 */
package legacy.bd.nexus.io.binary;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChannelValRegion;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.DataCheckException;

public class MultiChannelValuedGenomeReader implements ValuedGenomeReader<ChannelVal> {
	private DataInputStream in;
	String headerId;
	byte channels;

	public MultiChannelValuedGenomeReader(String format) {
		this.headerId = format;
		// Stays -1 until open reads the real count; at that value readValuedGenome reads no
		// channel bytes.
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
	
	public ValuedGenome<ChannelVal> readValuedGenome() throws DataCheckException, IOException  {
		HashMap<Integer,ValuedRegionList<ChannelVal>> regionsMap = new HashMap<Integer,ValuedRegionList<ChannelVal>>();
		int nextChrom = -1;
		try {
			int fileChroms = in.readInt();
			if(fileChroms <= 0) {
				throw new DataCheckException("NEG CHR CNT");
			}
			int currentChrom = -1;
			// Stays 0 when the file has one channel, so every region is then tagged channel 0.
			byte channel = 0;
			// Chromosome numbers must rise strictly, e.g. 1, 3, 7; since currentChrom starts at
			// -1, chromosome 0 is accepted first, while 3 after 3 or 2 after 3 is rejected.
			while(	(nextChrom=in.readInt()) >= 0 ) {
				if(nextChrom<=currentChrom) {
					throw new DataCheckException("next=" + nextChrom + " curr=" + currentChrom);
				}
				currentChrom = nextChrom;
				int regions = in.readInt();
				if(regions<=0) throw new DataCheckException("NEG REG");
				// The region count is stored twice as a consistency check, and a mismatch is
				// rejected.
				int regionsDup = in.readInt();
				if(regionsDup != regions) throw new DataCheckException("REG DUP");
				ValuedRegionListBuilder<ChannelVal>forCurrent = ValuedRegionLists.create(regions);
				for(int i = 0; i < regions; i++) {
					int start = in.readInt();
					int end   = in.readInt();
					if(start>end) throw new DataCheckException("start=" + start + " end=" + end);
					float value = in.readFloat();
					if(channels > 1) {
						channel = in.readByte();
						if(channel >= channels) {
							throw new DataCheckException("CHN=" + channel);
						}
					}
					forCurrent.add(new ChannelValRegion(ChromosomeRegion.getStaticOrganism(), currentChrom, start, end, value, channel ));
				}
				regionsMap.put(currentChrom, forCurrent.extract());
			}
			// Only -1 ends the stream cleanly; any other negative value also leaves the loop but
			// is rejected here.
			if(nextChrom!=-1)throw new DataCheckException("???");
		} catch(EOFException eof) {
			throw new DataCheckException("EARLY TERM");
		}
		return new ValuedGenome<ChannelVal>(regionsMap);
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
