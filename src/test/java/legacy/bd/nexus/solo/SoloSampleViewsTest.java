/*
 * Opens a one-sample project in a temporary folder named after its sample and drives the Swing
 * views headless. SingleSampleTableView's model is read row by row and edited in its direction
 * column, and the effect is checked in the sample's processing parameters, where a leading minus
 * on a file key marks it reversed. SampleInfoPanel's fields are fed an Enter key release directly,
 * and the renamed project is reopened from disk to show the factor and name were saved.
 */
package legacy.bd.nexus.solo;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;

/**
 * The single-sample program keeps one sample in a project folder of the same name. Its data set
 * view lists the sample's files with their direction, and its info panel edits factors and the name.
 */
public class SoloSampleViewsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TsoloOrg");
	private Project project;

	@Before
	public void openProject() {
		orgFolder.organism();
		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
		// The folder is named S1 like the sample, and the rename test expects it to follow the
		// sample to S2.
		project = new Project(new File(tmp.getRoot(), "S1").getPath(), "TsoloOrg", OrganismFolder.BUILD);
		Project.setCurrentProject(project, new AbsorbingProgressDone());
	}

	@After
	public void closeProject() {
		Project.setCurrentProject(null, new AbsorbingProgressDone());
	}

	private Sample sample(String type, String... params) {
		Map<String, String> p = new HashMap<String, String>();
		// Params come as key, value pairs; an odd count reads past the end of the array and
		// throws.
		for (int i = 0; i < params.length; i += 2) p.put(params[i], params[i + 1]);
		Map<String, String> none = Collections.emptyMap();
		// The factors map is a mutable copy holding Gender=female, the factor the info panel test
		// edits.
		project.addSample(new DataDescriptor("S1", new HashMap<String, String>(Collections.singletonMap("Gender", "female")), type, none, p, none));
		return project.getSample("S1");
	}

	private static String rows(TableModel m) {
		StringBuilder b = new StringBuilder();
		for (int r = 0; r < m.getRowCount(); r++)
			for (int c = 0; c < m.getColumnCount(); c++) b.append(c == 0 ? (r == 0 ? "" : "|") : ",").append(m.getValueAt(r, c));
		return b.toString();
	}

	@Test
	public void replicatesListAndAReversedFileStaysReversed() {
		Sample s = sample("Custom", "File", "a.txt", "File1", "b.txt", "-File2", "c.txt", "File Sample ID", "x", "Probe Type", "p");
		TableModel m = new SingleSampleTableView(s, true).getTable().getModel();
		assertEquals("Sample,a.txt,Forward|Replicate1,b.txt,Forward|Replicate2,c.txt,Reverse", rows(m));
		// Row 1 column 2 is Replicate1's direction; reversing it renames the key File1 to -File1
		// while the value stays b.txt.
		m.setValueAt(SampleTableModel.REVERSE, 1, 2);
		assertEquals("b.txt", s.processingParameters().get("-File1"));
		assertFalse(s.processingParameters().containsKey("File1"));
		assertEquals("Sample,a.txt,Forward|Replicate1,b.txt,Reverse|Replicate2,c.txt,Reverse",
			rows(new SingleSampleTableView(s, true).getTable().getModel()));
	}

	/** A matched file has no reversed key: changing its direction leaves every file where it was. */
	@Test
	public void matchedFileDirectionChangeKeepsTheReplicates() {
		Sample s = sample("Custom", "File", "a.txt", "File1", "b.txt", "Matched File1", "m.txt");
		TableModel m = new SingleSampleTableView(s, true).getTable().getModel();
		// The matched file's row is found by its label, as it may appear as row 1 or row 2.
		int matched = "Matched File1".equals(m.getValueAt(1, 0)) ? 1 : 2;
		m.setValueAt(SampleTableModel.REVERSE, matched, 2);
		assertEquals("b.txt", s.processingParameters().get("File1"));
		assertEquals("m.txt", s.processingParameters().get("Matched File1"));
		assertFalse(s.processingParameters().containsKey("-File1"));
	}

	@Test
	public void imaGeneReversalKeepsTheControlFileWithItsExperimentFile() {
		Sample s = sample("ImaGene", "File", "exp.txt", "Cnt Channel", "cnt.txt");
		TableModel m = new SingleSampleTableView(s, true).getTable().getModel();
		assertEquals("Sample,exp.txt,cnt.txt,Forward", rows(m));
		// ImaGene rows carry the control file as an extra column, so direction sits in column 3;
		// reversing puts the minus on the control key as well.
		m.setValueAt("Reverse", 0, 3);
		assertEquals("cnt.txt", s.processingParameters().get("-Cnt Channel"));
		assertEquals("Sample,exp.txt,cnt.txt,Reverse", rows(new SingleSampleTableView(s, true).getTable().getModel()));
	}

	private static void pressEnter(JTextField f, String text) {
		f.setText(text);
		// Headless there is no focus owner to route a key event, so the field's listeners get it.
		KeyEvent e = new KeyEvent(f, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n');
		for (KeyListener l : f.getKeyListeners()) l.keyReleased(e);
	}

	@Test
	public void infoPanelSavesAFactorAndRenamesSampleWithItsProject() throws Exception {
		Sample s = sample("Custom", "File", "a.txt");
		SampleInfoPanel panel = new SampleInfoPanel(null, s, true, null);
		JTextField name = null, gender = null;
		for (Component c : panel.getComponents()) {
			// The gender field is found by its component name; the name field is taken as the
			// first other text field in the panel.
			if (c instanceof JTextField && "Gender".equals(c.getName())) gender = (JTextField) c;
			else if (c instanceof JTextField && name == null) name = (JTextField) c;
		}
		pressEnter(gender, "male");
		pressEnter(name, "S2");
		assertEquals("S2", name.getText());
		File dir = new File(tmp.getRoot(), "S2");
		assertEquals(dir.getPath(), project.rootDir().getPath());
		// Reopening from the moved folder reads the project back from disk rather than from the
		// in-memory sample.
		Project reopened = new Project(dir.getPath(), new AbsorbingProgressDone());
		assertEquals("[S2]", reopened.getSamples().toString());
		assertEquals("male", reopened.getSample("S2").factors().get("Gender"));
	}
}
