/*
 * Reads one array's data from a tab-separated file with two header rows. The first row names the
 * array each column belongs to, and the second names the column. For the given array, getValues
 * finds its signal column and optional flag column among that array's columns, finds the probe id
 * column anywhere in the second row, then reads every later row into parallel lists. When no flag
 * column is found, flag removal is switched off on this process.
 */
package legacy.bd.nexpr.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import legacy.bd.nexpr.ExpArray;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Lists;
import legacy.bd.util.StringUtil;
import legacy.bd.util.Triple;

public class TCGARMAProcess extends SingleChannelExpProcess {
	
	private String probeIdColumn;
	private String signalColumn;
	private String flagColumn;
	
	public void setProbeIdColumn(String name) {
		probeIdColumn = name;
	}
	
	public void setSignalColumn(String name) {
		signalColumn = name;
	}
	
	public void setFlagColumn(String name) {
		flagColumn = name;
	}

	@Override
	protected Triple<String[], double[], String[]> getValues(ExpArray array, Map<String, String> args) {
		
		BufferedReader in = null;
		File file = getFile(args);
		
		try {
			
			// A blank signal column name is rejected after trimming, but the probe id name is
			// rejected only when null or exactly empty.
			if (signalColumn == null || "".equals(signalColumn.trim()))
				throw new CompletionException("Signal column needs to be specified.");
			if (probeIdColumn == null || "".equals(probeIdColumn))
				throw new CompletionException("Probe Id column needs to be specified.");
			
			in = new BufferedReader(new FileReader(file));
			
			String line = in.readLine();
			String[] v = StringUtil.split(line, '\t');
			
			// Columns of the first header row that carry this array's name
			List<Integer> colInd = new ArrayList<Integer>();
			
			int ind = 0;
			for (String cel : v) {
				// Matching is case-insensitive, and several columns may carry the same array name.
				if (array.name().equalsIgnoreCase(cel))
					colInd.add(ind);
				ind++;
			}
			
			line = in.readLine();
			v = StringUtil.split(line, '\t');
			
			List<String> headers = Arrays.asList(v);
			
			// The probe id column is matched case-sensitively against the whole second row, unlike
			// signal and flag, which are matched case-insensitively among this array's columns
			// only.
			int probeColInd = headers.indexOf(probeIdColumn);
			
			int signalColInd = -1, flagColInd = -1;
			
			// Example: if array S1 owns columns 3 and 4 and the second row reads Signal and Flag
			// there, signalColInd becomes 3 and flagColInd becomes 4. A later duplicate match
			// overwrites an earlier one.
			for (int colInd_ : colInd) {
				if (signalColumn.equalsIgnoreCase(v[colInd_]))
					signalColInd = colInd_;
				else if (flagColumn != null && flagColumn.equalsIgnoreCase(v[colInd_]))
					flagColInd = colInd_;
			}
			
			if (probeColInd < 0)
				throw new CompletionException("Specified probe id column could not be found in the file.");
			if (signalColInd < 0)
				throw new CompletionException("Specified signal column could not be found in the file.");
			// A blank flag column name counts as not configured and is not an error.
			if (flagColumn != null && !"".equals(flagColumn.trim()) && flagColInd < 0)
				throw new CompletionException("Specified flag column could not be found in the file.");
			
			// This clears the field on this process instance, so runSingle skips flag removal on
			// this and any later run of the same instance.
			if (flagColInd < 0)
				setRemoveFlaggedSpots(null);
			
			List<String> signal = new ArrayList<String>();
			List<String> probeIds = new ArrayList<String>();
			List<String> flag = new ArrayList<String>();
			
			// A data row shorter than the highest chosen column index throws
			// ArrayIndexOutOfBoundsException.
			while ((line = in.readLine()) != null) {
				v = StringUtil.split(line, '\t');
				probeIds.add(v[probeColInd]);
				signal.add(v[signalColInd]);
				if (flagColInd >= 0)
					flag.add(v[flagColInd]);
			}
			
			
			// Signal strings are converted to doubles. The flag array is empty when no flag column
			// was found.
			return Triple.create(probeIds.toArray(new String[0]), Lists.stringToDoubleArray(signal), flag.toArray(new String[0]));
			
		}
		catch (IOException ex) {
			throw new CompletionException(ex, "Error reading file " + file.getName());
		}
		finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ex) {throw new CompletionException(ex);}
		}
	}

}
