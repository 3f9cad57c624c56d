/*
 * Finds the model files for a chip prefix and genome build under penncnv/lib and turns them into
 * arguments for the detect script. For example, ("x", "b") needs lib/x.hmm and lib/x.b.pfb, and
 * uses lib/x.b.gcmodel only if that file exists.
 */
package legacy.bd.nexus.process.penncnv;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PennCNVModel {
	File hmm;
	File pfb;
	File gcmodel;
	
	
	public PennCNVModel(String chipPrefix, String buildString) {
		File dir = new File(PennCNV.pennCNVDir(), "lib");
		hmm = new File(dir, chipPrefix + ".hmm");
		pfb = new File(dir, chipPrefix + "." + buildString + ".pfb");
		if(!hmm.exists() || !pfb.exists()) {
			throw new IllegalArgumentException();
		}
		gcmodel = new File(dir, chipPrefix + "." + buildString + ".gcmodel");
		
		if(!gcmodel.exists()) {
			gcmodel = null;
		}
	}


	/**
	 * The gcmodel pair is emitted only when the constructor found that file.
	 */
	public List<String> params() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("-hmm");
		result.add(hmm.getAbsolutePath());
		
		result.add("-pfb");
		result.add(pfb.getAbsolutePath());
		
		if(gcmodel != null) {
			result.add("-gcmodelfile");
			result.add(gcmodel.getAbsolutePath());
		}
		
		return result;
	}
}
