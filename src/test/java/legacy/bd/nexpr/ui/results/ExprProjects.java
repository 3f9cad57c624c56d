package legacy.bd.nexpr.ui.results;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import legacy.bd.framework.AppInfo;
import legacy.bd.io.DataMatrixOutputStream;
import legacy.bd.nexpr.NexprAppInfo;
import legacy.bd.nexpr.NexprProject;

/**
 * Opens an expression project made in a folder: the processed sample values (one row per probe,
 * the first entry its name) and the sample factors file. The application is named as at start-up.
 */
public class ExprProjects {
	public static NexprProject open(File dir, String[] samples, Object[][] rows, String... factorLines)
			throws Exception {
		AppInfo.setInstance(new NexprAppInfo());
		// With rows null nothing is written, and the folder's existing project is opened again.
		if (rows != null) {
			DataMatrixOutputStream out = new DataMatrixOutputStream(new File(dir, "sampleValues.bdd"), Arrays.asList(samples));
			for (Object[] row : rows) {
				// The first entry is the probe name. The remaining entries, any Number, become the
				// values.
				double[] vals = new double[row.length - 1];
				for (int i = 1; i < row.length; i++) vals[i - 1] = ((Number) row[i]).doubleValue();
				out.write((String) row[0], vals);
			}
			out.close();
			Files.write(new File(dir, "sampleFactors.txt").toPath(), Arrays.asList(factorLines));
		}
		// Opened with an empty type mapping.
		return new NexprProject(dir.getPath(), true, new HashMap<String, String>());
	}
}
