package legacy.bd.nexpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.annotations.AnnotationMap;
import legacy.bd.nexpr.ui.results.ExprProjects;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The project's annotations come from the annotation file of its arrays' chip type (under ArrayTypes
 * in the working directory, removed after), follow the arrays as they are added, and a chip lacking
 * the file is named for the warning shown at processing.
 */
public class ProbeAnnotationManagerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * This folder lives under ARR_TYPES in the working directory, where the project looks for chip
	 * folders.
	 */
	private final File vendorDir = new File(ExpArrayType.ARR_TYPES + "/mRNA/Tannot").getAbsoluteFile();

	@After
	public void removeTypes() {
		// Files go before their folders, since File.delete removes only empty directories.
		new File(vendorDir, "chipA/annotations.txt").delete();
		new File(vendorDir, "chipA").delete();
		new File(vendorDir, "chipB").delete();
		// Climbs from Tannot, deleting each empty folder. It stops after ARR_TYPES itself or at
		// the first folder that is not empty, so other types stay.
		for (File f = vendorDir; f.delete() && !f.getName().equals(ExpArrayType.ARR_TYPES); f = f.getParentFile());
	}

	private static void add(NexprProject p, String name, String chip) {
		Map<String, String> aux = new HashMap<String, String>();
		// "Tannot/chipA" names a folder under the project type's folder, mRNA.
		aux.put(ExpArray.ARRAY_TYPE, "Tannot/" + chip);
		Map<String, String> params = new HashMap<String, String>();
		params.put("File", name + ".txt");
		params.put(ExpArray.CH1_SAMPLE, name);
		p.addArray(new DataDescriptor(name, "ImaGene Single Channel", aux, params));
	}

	@Test
	public void annotationsFollowTheArraysChipAndMissingFilesAreNamed() throws Exception {
		new File(vendorDir, "chipA").mkdirs();
		new File(vendorDir, "chipB").mkdirs();
		Files.write(new File(vendorDir, "chipA/annotations.txt").toPath(), Arrays.asList(
				"Probe\tGene Symbol", "p1\tTP53", "p2\tEGFR, ERBB1"));
		NexprProject p = ExprProjects.open(tmp.newFolder("proj"), null, null);
		p.setProjectType("mRNA");
		// Before any array there is no chip, so there are no annotations.
		assertEquals(0, p.annotations().allKeys().size());

		add(p, "a1", "chipA");
		AnnotationMap ann = p.annotations();
		assertEquals("TP53", ann.getValue("p1", AnnotationMap.GENE_SYMBOL));
		// "EGFR, ERBB1" is split into tags, so ERBB1 alone finds p2.
		assertEquals(Arrays.asList("p2"), ann.getProbesWithTag(AnnotationMap.GENE_SYMBOL, "ERBB1"));
		// A label never set reads as an empty string, not null.
		assertEquals("", p.userProbeLabels().label("p1", "Mine"));
		// The result is null while every chip has its file.
		assertNull(p.probeAnnotationManager().checkForAnnotationFiles());

		// a chip without annotations adds none and is listed as lacking its file
		add(p, "a2", "chipB");
		// The count is still the two probes of chipA.
		assertEquals(2, p.annotations().allKeys().size());
		String missing = p.probeAnnotationManager().checkForAnnotationFiles();
		// The chip is named as vendor and chip, joined by the platform's separator.
		assertTrue(missing, missing.contains("Tannot" + File.separator + "chipB"));
		assertTrue(missing, !missing.contains("chipA"));
	}
}
