package legacy.bd.nexpr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.framework.AppInfo;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.ExpArrayType;
import legacy.bd.nexpr.NexprAppInfo;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.model.ExpArrayTableModel;
import legacy.bd.nexpr.settings.ExpProcessingTypes;
import legacy.bd.ui.table.TableSorter;

import org.jdesktop.swingx.JXTable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Arrays go into a new project as the -newproject DIR -arrays FILE start and Arrays > Load
 * Descriptor put them there (the panel itself cannot be built headless). The chip type lies where
 * the program looks, under ArrayTypes in the working directory; the test removes it after.
 */
public class ArrayDataSetPanelTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * This path is relative to the working directory, where the program looks; the two folders
	 * below mRNA give the type name Tloader/Tchip used below.
	 */
	private final File chipDir = new File(ExpArrayType.ARR_TYPES + "/mRNA/Tloader/Tchip").getAbsoluteFile();
	private NexprProject p;

	@Before
	public void newProject() {
		AppInfo.setInstance(new NexprAppInfo());
		// Made before the project, so the mRNA type exists when the project is built.
		chipDir.mkdirs();
		// as NexusExpPane.loadData creates it
		p = new NexprProject(new File(tmp.getRoot(), "proj1").getPath(), true, new ExpProcessingTypes().getCorrectedTypeMapping());
	}

	@After
	public void removeType() {
		// Deletes the chip folder, then each parent left empty, stopping at the first that cannot
		// go. ArrayTypes itself goes only if empty, and nothing above it is touched.
		for (File f = chipDir; f.delete() && !f.getName().equals(ExpArrayType.ARR_TYPES); f = f.getParentFile());
	}

	@Test
	public void newProjectStartFindsItsArrayTypesInAnMrnaProject() throws Exception {
		assertEquals("mRNA", p.getProjectType());
		assertTrue(ExpArrayType.getArrayType("Tloader/Tchip").isActual());
	}

	@Test
	public void descriptorWithAFactorColumnShowsTheFactor() throws Exception {
		// The model starts on the project's arrays before a1 is added; setExpArrays below brings
		// it in.
		ExpArrayTableModel model = new ExpArrayTableModel(p.getArrays());
		JXTable table = new JXTable(new TableSorter(model));
		Map<String, String> params = new HashMap<String, String>();
		params.put("File", "a1.txt");
		params.put(ExpArray.CH1_SAMPLE, "S1");
		Map<String, String> factors = new HashMap<String, String>();
		factors.put("Tissue", "tumor");
		p.addArray(new DataDescriptor("a1", factors, "ImaGene Single Channel", new HashMap<String, String>(), params, null));
		// what ArrayDataSetPanel.addDescriptors does once the arrays are added
		model.setExpArrays(p.getArrays());
		// Five columns come before the first factor column.
		assertEquals("Tissue", table.getColumnName(5));
		assertEquals("tumor", table.getValueAt(0, 5));
	}
}
