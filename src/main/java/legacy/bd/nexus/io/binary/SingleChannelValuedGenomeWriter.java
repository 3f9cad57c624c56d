/*
 * Writes a single-channel genome in the binary format SingleChannelValuedGenomeReader reads. The
 * layout is: identifier, empty organism string, channel count 1 and chromosome count; then, per
 * chromosome, its number, its region count twice, and each region's start, end and float value
 * with no channel byte; then a closing -1. Nothing is written when the genome is null or has no
 * chromosomes.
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

import legacy.bd.cgh.DoubleRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.DataCheckException;

public class SingleChannelValuedGenomeWriter {
	private String headerId;

	public SingleChannelValuedGenomeWriter(String header) {
		headerId = header;
	}

	public void writeValuedGenome(File dataFile, ValuedGenome<Double> genomeData) throws DataCheckException {
		if(genomeData==null || genomeData.availableChromosomes().isEmpty()) return;
		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile)));
			writeGenomeData(dos, genomeData);
			// Closing inside the try makes flush failures become RuntimeException; nulling dos
			// keeps finally from closing again.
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
			DataOutputStream os, ValuedGenome<Double> values) throws IOException, DataCheckException {
		Set<Integer>chromSet = values.availableChromosomes();
		ArrayList<Integer>chrList=new ArrayList<Integer>(chromSet);
		Collections.sort(chrList);
		os.writeUTF(headerId);
		os.writeUTF("");  //TODO: organism
		os.writeByte(1);  //TODO: number of channels
		os.writeInt(chromSet.size());
		for(int i = 0; i < chrList.size(); i++) {
			int currChrom = chrList.get(i);
			ValuedRegionList<Double>forChrom = values.get(currChrom);
			// Skipped because a zero region count would fail the reader's region-count check.
			if(forChrom.size() <=0 ) { continue; }
			os.writeInt(currChrom);
			os.writeInt(forChrom.size());
			os.writeInt(forChrom.size());
			for(ValuedRegion<Double> region : forChrom) {
				int start = (int)region.start();
				int end = (int)region.end();
				if(start>end) throw new DataCheckException("start=" + start + " end=" + end);
				os.writeInt(start);
				os.writeInt(end);
				// Values are narrowed from Double to float, so precision beyond float is lost; a
				// region that is not a DoubleRegion would throw ClassCastException here.
				os.writeFloat(((DoubleRegion)region).getValue().floatValue());
			}
		}
		os.writeInt(-1);
	}
}
