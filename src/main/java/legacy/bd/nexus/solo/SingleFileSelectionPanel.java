/*
 * Panel with a single read-only path field that is filled through a Browse button and reported as
 * the only selected file. Input counts as valid once any path has been chosen; the field is empty
 * until then.
 */
package legacy.bd.nexus.solo;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.bd.ui.FileUtil;

import net.miginfocom.swing.MigLayout;

/*
 *  A single sample file selection panel
 */
@SuppressWarnings("serial")
public class SingleFileSelectionPanel extends JPanel implements
        FileSelectionInterface {

    protected JTextField filenameField;

    SingleFileSelectionPanel() {
        initComponents();
    }

    void initComponents() {
        // Three columns: a right-aligned label, a field that grows to fill the width, then the
        // button.
        setLayout(new MigLayout("fillx", "[right]rel[grow, fill]rel[]"));

        filenameField = new JTextField();
        filenameField.setEditable(false);

        add(new JLabel("File"));
        add(filenameField);
        add(new JButton(new AbstractAction("Browse") {

            public void actionPerformed(ActionEvent evt) {
                File file = FileUtil.specifyFile(getTopLevelAncestor(), true,
                        null, "Select file");
                // A cancelled dialog returns null and leaves the previous path in place.
                if (file == null) {
                    return;
                }
                filenameField.setText(file.getPath());
            }

        }), "wrap");
    }

    String getFilename() {
        return filenameField.getText();
    }

    public boolean isInputValid() {
        String filename = getFilename();
        // Only emptiness is checked, not whether the file exists.
        return !(filename == null || "".equals(filename));
    }

    public String[] getFilenames() {
        // Always a one-element array, holding an empty string when nothing was picked.
        return new String[] { getFilename() };
    }

}
