/*
 * Converts a tab-separated key/value annotation file, picked in a file chooser, into a
 * seven-column tab-separated file named converted-<name> beside it. convert writes the header,
 * then one row per record. Symbol, Name, SumFunc and LLID are copied directly, and the GO field is
 * expanded through splitGOAnnot into three category columns.
 */
package legacy.bd.nexus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;

import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.util.StringUtil;

public class SourceAnnotFileParser {
	private static final String[] outHeader = {"Symbol",
									    "Name",
									    "Description",
									    "Biol process",
									    "Cell component",
									    "Mol function",
									    "LocusLink ID"
									    };

	private static final String SUM_FUNC = "SumFunc";

	private void convert(File file) throws IOException {
		TabbedKeyValueStream stream = new TabbedKeyValueStream(file);
		// Output goes to the input's directory with "converted-" prefixed to its file name,
		// replacing any existing file of that name.
		PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(new File(file.getParent() + File.separator + "converted-" + file.getName()))));
		Iterator<Map<String, String>> dataIter = stream.iterator();
		int i = 0;
		// Tabs go between header names but not after the last one.
		for (String colName : outHeader) {
			pw.write(colName);
			if (i < outHeader.length - 1) pw.write('\t');
			i++;
		}
		while(dataIter.hasNext()) {
			Map<String, String> lineMap = dataIter.next();
			// Each record begins with a newline, so rows follow the header and the file ends
			// without a trailing newline.
			pw.write('\n');
			String val = lineMap.get("Symbol");
			pw.write(val);
			pw.write('\t');
			val = lineMap.get("Name");
			pw.write(val != null? val : "");
			pw.write('\t');
			val = lineMap.get(SUM_FUNC);
			pw.write(val != null? val : "");
			pw.write('\t');
			pw.write(splitGOAnnot(lineMap.get("GO")));
			pw.write('\t');
			val = lineMap.get("LLID");
			pw.write(val != null? val : "");
		}
		stream.close();
		pw.flush();
		pw.close();
	}

	/**
	 * Splits the GO text on "//" into category|value entries, groups the values by category in
	 * input order, and returns the biological process, cellular component and molecular function
	 * lists separated by two tabs; other categories are dropped. For example "biological
	 * process|growth//molecular function|binding//biological process|signaling" gives "growth,
	 * signaling\t\tbinding".
	 */
	private String splitGOAnnot(String line) {
		if(line == null || "".equals(line.trim()))
			return "\t\t";
		String regex= "//";
		String[] values = line.split(regex);
		Map<String, List<String>> annotMap = new HashMap<String, List<String>>();
		for(String value : values) {
			String[] annotEntry = StringUtil.split(value, '|');
			String annot = annotEntry[0];
			String annotVal = annotEntry[1];
			List<String> annotValList = annotMap.get(annot);
			if(annotValList == null) annotValList = new ArrayList<String>();
			annotValList.add(annotVal);
			annotMap.put(annot, annotValList);
		}
		StringBuffer strBuff = new StringBuffer();
		if(annotMap.get("biological process") != null)
			strBuff.append(StringUtil.separate(annotMap.get("biological process"), ", "));
		strBuff.append("\t");
		if(annotMap.get("cellular component") != null)
			strBuff.append(StringUtil.separate(annotMap.get("cellular component"), ", "));
		strBuff.append("\t");
		if(annotMap.get("molecular function") != null)
			strBuff.append(StringUtil.separate(annotMap.get("molecular function"), ", "));
		
		return strBuff.toString();
	}
	
	public static void main(String[] args) {
		JFileChooser chooser = new JFileChooser();
		int retval = chooser.showOpenDialog(null);
		// Cancelling the chooser exits without converting.
		if (retval != JFileChooser.APPROVE_OPTION) return;
		File file = chooser.getSelectedFile();
		try {
			new SourceAnnotFileParser().convert(file);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/*
	Format
	<Symbol> <Name> {SumFunc} {GO: xxx|yyy //...} {LLID}
	*/
}
