package legacy.bd.nexpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.io.DataDescriptorLoader;
import legacy.bd.nexpr.settings.ExpProcessingTypes;
import legacy.bd.util.CompletionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The arrays file given with -arrays is read as ArrayDataSetPanel.importDataDescriptors reads it
 * (the expression data types, "Array" as name column) before its arrays go to the new project.
 */
public class ExpArraysFileTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private List<DataDescriptor> load(String... lines) throws Exception {
		File f = tmp.newFile("arrays.txt");
		Files.write(f.toPath(), Arrays.asList(lines));
		return new DataDescriptorLoader(new ExpProcessingTypes()).loadDataDescriptors(f, "Array", false);
	}

	@Test
	public void arraysFileGivesDescriptorsWithFilesBesideItAndFactors() throws Exception {
		// a1.txt exists beside the arrays file; a2's file does not.
		tmp.newFile("a1.txt");
		// The first line pairs each key with its value. A "Factor:" column becomes the factor
		// named after the colon.
		List<DataDescriptor> descs = load("Data Type:\tImaGene Single Channel\tManufacturer/Array Type:\tTv/Tchip",
				"Array\tFile\tChannel 1 Sample\tFactor:Tissue",
				"a1\ta1.txt\tS1\ttumor",
				"",
				"a2\telsewhere/a2.txt\tS2\tnormal");
		// The blank line is skipped, not read as an array.
		assertEquals(2, descs.size());
		DataDescriptor a1 = descs.get(0);
		assertEquals("a1", a1.name);
		assertEquals("ImaGene Single Channel", a1.processingType);
		// The "Manufacturer/Array Type" value is kept under ARRAY_TYPE.
		assertEquals("Tv/Tchip", a1.auxilliaryInfo.get(ExpArray.ARRAY_TYPE));
		// a file found beside the arrays file gets its path; one not found stays as written
		assertEquals(new File(tmp.getRoot(), "a1.txt").getPath(), a1.parameters.get("File"));
		assertEquals("elsewhere/a2.txt", descs.get(1).parameters.get("File"));
		assertEquals("normal", descs.get(1).factors.get("Tissue"));
	}

	@Test
	public void arrayWithoutItsSampleIsRefusedWhileLoading() throws Exception {
		try {
			// a1 has its sample but a2's field is empty. The loader refuses the file rather than
			// returning a1 alone.
			load("Data Type:\tGenepix Single Channel", "Array\tFile\tChannel 1 Sample", "a1\ta1.txt\tS1", "a2\ta2.txt\t");
			fail("an array without a sample was loaded");
		} catch (CompletionException e) {
			// The message quotes both the column and the array's name.
			assertEquals("\"Channel 1 Sample\" is not specified for array \"a2\".", e.getMessage());
		}
	}
}
