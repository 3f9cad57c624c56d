package legacy.bd.nexpr.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.junit.Test;

/**
 * New Project offers the project types that the ArrayTypes folder of the working directory holds;
 * the program ships that folder with its mRNA and miRNA types.
 */
public class NewProjectPanelTest {
	@Test
	public void shippedArrayTypesLetNewProjectChooseMrna() {
		// The working directory is passed so the panel reads the shipped ArrayTypes folder.
		NewProjectPanel panel = new NewProjectPanel(null, new File("."));
		// The type buttons sit in the panel's first component.
		for (Component c : ((JPanel) panel.getComponent(0)).getComponents()) {
			if (c instanceof JRadioButton && "mRNA".equals(((JRadioButton) c).getText())) ((JRadioButton) c).doClick();
		}
		assertEquals("mRNA", panel.getProjectType());
	}
}
