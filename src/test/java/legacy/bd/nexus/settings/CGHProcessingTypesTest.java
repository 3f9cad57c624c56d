/*
 * Tests that processing type settings survive being written to XML and read back. change() sets a
 * ratio parameter, the analysis operation and that operation's gain threshold, and every one of
 * them is checked after reading back. Each round trip also checks that the result differs from a
 * fresh default, so an equals that ignored settings could not pass. The rule's organism is made
 * before each test.
 */
package legacy.bd.nexus.settings;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.settings.fe.FEProcessingType;

/**
 * Processing type settings stored as XML: a sample's settings file (written after each run and
 * read back to decide what to reprocess) and the user's settings of every type.
 */
public class CGHProcessingTypesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocSettings");

	@Before
	public void organism() {
		// The organism is created before any processing type is built.
		orgFolder.organism();
	}

	private static void change(DNAProcessingType fe) {
		fe.getParamTableModel(false).setValue(FEProcessingType.RATIO, FEProcessingType.R_TO_G);
		StepAdapter analysis = fe.getStepAdapter(StepAdapters.ANALYSIS);
		// The operation type is chosen first, because the threshold below is set on the selected
		// operation.
		analysis.setOperationType("Rank Segmentation");
		analysis.getSelectedOperationType().setValue(CnLrCallThresholds.GAIN.name, 0.35);
	}

	@Test
	public void sampleSettingsReadBackAsTheSameType() throws Exception {
		FEProcessingType fe = new FEProcessingType();
		change(fe);
		File f = tmp.newFile("settings.xml");
		// save turns the type's settings into the content that ProcessingTypeStorage writes to the
		// file.
		ProcessingTypeStorage.save(fe.save(null), f);

		// The set of known types is passed in so the loader can rebuild the right subclass from
		// the file.
		DNAProcessingType back = ProcessingTypeStorage.loadSingle(new CGHProcessingTypes(), f);
		assertTrue(back instanceof FEProcessingType);
		assertEquals(fe, back);
		assertFalse(new FEProcessingType().equals(back));
		assertEquals(FEProcessingType.R_TO_G, back.getParamValue(FEProcessingType.RATIO));
		StepAdapter analysis = back.getStepAdapter(StepAdapters.ANALYSIS);
		assertEquals("Rank Segmentation", analysis.getSelectedOperationType().getName());
		// The threshold is read as a Number and compared as a double with no tolerance.
		assertEquals(0.35, ((Number) analysis.getSelectedOperationType().valueOf(CnLrCallThresholds.GAIN.name)).doubleValue(), 0);
	}

	@Test
	public void cloneKeepsTheSelectionOfTypeParameters() {
		FEProcessingType fe = new FEProcessingType();
		fe.getParamTableModel(false).getByName(FEProcessingType.RATIO).setSelected(true);
		// The clone must keep the parameter's selected flag as well as its value.
		assertEquals(Boolean.TRUE, fe.createClone().getParamTableModel(false).isSelected(FEProcessingType.RATIO));
	}

	@Test
	public void userSettingsOfEveryTypeRoundTrip() throws Exception {
		CGHProcessingTypes types = new CGHProcessingTypes();
		change(types.get(FEProcessingType.NAME));
		File f = tmp.newFile("all.xml");
		// FE is stored as the last selected type, which the reading side checks.
		ProcessingTypeStorage.saveAllTypes(FEProcessingType.NAME, types, f);

		CGHProcessingTypes back = new CGHProcessingTypes();
		// The test expects a clean load to return an empty string.
		assertEquals("", back.loadProcessingSettings(f));
		assertEquals(FEProcessingType.NAME, back.getLastSelectedType());
		assertEquals(types.validPtNames(), back.validPtNames());
		for (String name : types.getProcessingTypeNames())
			assertEquals(name, types.get(name), back.get(name));
		assertFalse(new CGHProcessingTypes().get(FEProcessingType.NAME).equals(back.get(FEProcessingType.NAME)));
	}
}
