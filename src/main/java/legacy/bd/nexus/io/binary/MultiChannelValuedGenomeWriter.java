/*
 * Writes a multi-channel genome in the binary layout MultiChannelValuedGenomeReader reads. The
 * layout is: identifier, empty organism string, channel count 2 and chromosome count; then, per
 * chromosome, its number, its region count twice, and each region as start, end, float value and
 * channel byte; then a closing -1. A null or chromosome-free genome writes nothing and leaves any
 * existing file untouched.
 */
package legacy.bd.nexus.io.binary;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.DataCheckException;

public class MultiChannelValuedGenomeWriter {
	private String headerId;

	public MultiChannelValuedGenomeWriter(String header) {
		headerId = header;
	}

	public void writeValuedGenome(File dataFile, ValuedGenome<ChannelVal> genomeData) throws DataCheckException {
		if(genomeData==null || genomeData.availableChromosomes().isEmpty()) return;
		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile)));
			writeGenomeData(dos, genomeData);
			// Closing inside the try flushes the buffer so write errors surface here; dos is then
			// nulled so finally does not close it a second time.
			dos.close();
			dos = null;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} finally {
			try {
				if(dos!=null) {
					dos.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}		
	}

	private void writeGenomeData(
			DataOutputStream os, ValuedGenome<ChannelVal> values) throws IOException, DataCheckException {
		Set<Integer>chromSet = values.availableChromosomes();
		ArrayList<Integer>chrList=new ArrayList<Integer>(chromSet);
		// Ascending order satisfies the reader's rule that chromosome numbers rise strictly, e.g.
		// {7, 2} is written as 2 then 7.
		Collections.sort(chrList);
		os.writeUTF(headerId);
		os.writeUTF("");  //TODO: organism
		os.writeByte(2);  //TODO: number of channels
		os.writeInt(chromSet.size());
		for(int i = 0; i < chrList.size(); i++) {
			int currChrom = chrList.get(i);
			ValuedRegionList<ChannelVal>forChrom = values.get(currChrom);
			// Empty chromosomes are skipped because the reader rejects a zero region count, though
			// the count written above still includes them.
			if(forChrom.size() <=0 ) { continue; }
			os.writeInt(currChrom);
			os.writeInt(forChrom.size());
			os.writeInt(forChrom.size());
			for(ValuedRegion<ChannelVal> region : forChrom) {
				int start = (int)region.start();
				int end = (int)region.end();
				if(start>end) throw new DataCheckException("start=" + start + " end=" + end);
				os.writeInt(start);
				os.writeInt(end);
				os.writeFloat((float)region.getValue().val);
				os.writeByte(region.getValue().channel);
			}
		}
		os.writeInt(-1);
	}
}
