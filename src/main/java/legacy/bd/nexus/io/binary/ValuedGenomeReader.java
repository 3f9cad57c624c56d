/*
 * Common contract for binary readers and text-to-binary transformers: open, read one genome, then
 * close, with channels reporting how many channels the data carries.
 */
package legacy.bd.nexus.io.binary;

import java.io.File;
import java.io.IOException;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.util.DataCheckException;

public interface ValuedGenomeReader<DT> {
	public void open(File file) throws DataCheckException, IOException;
	public int channels();
	public ValuedGenome<DT> readValuedGenome() throws DataCheckException, IOException;
	public void close();
}
