/*
 * Modal dialog that lists two groups of samples side by side, separated by a vs. label, with a
 * sample count under each list. The constructor builds the empty layout first and then fills both
 * lists through setSamples, which can be called again to replace their contents.
 */
package legacy.bd.nexcommon.ui;

import java.awt.Frame;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import legacy.bd.nexcommon.Factored;
import legacy.bd.ui.DialogUtil;

/**
 * A dialog to display samples in a comparison
 *
 */
public class ComparisonSampleDialog<T extends Factored> extends JDialog {
    private JList leftSampleList;
    private JList rightSampleList;
    private static final String SAMPLE_COUNT = "# samples: ";
    private JLabel leftSampleCountLbl, rightSampleCountLbl;
    private JPanel panel;

    public ComparisonSampleDialog(Frame frame, String title, List<T> left, List<T> right) {
        super(frame);
        setTitle(title);
        initComponents();
        setSamples(left, right);
    }

    private void initComponents() {
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        Box hbox = Box.createHorizontalBox();
        leftSampleList = new JList();
        rightSampleList = new JList();
        leftSampleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        rightSampleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        hbox.add(new JScrollPane(leftSampleList));
        hbox.add(Box.createHorizontalStrut(5));
        hbox.add(new JLabel("vs."));
        hbox.add(Box.createHorizontalStrut(5));
        hbox.add(new JScrollPane(rightSampleList));
        panel.add(hbox);

        hbox = Box.createHorizontalBox();
        leftSampleCountLbl = new JLabel();
        hbox.add(leftSampleCountLbl);
        hbox.add(Box.createHorizontalGlue());
        rightSampleCountLbl = new JLabel();
        hbox.add(rightSampleCountLbl);
        panel.add(hbox);
        
        getContentPane().add(panel);
        setSize(DialogUtil.getScreenSize(0.2, 0.2));
        setLocation(DialogUtil.getCenter(this));
        // Because the dialog is modal, setVisible blocks its caller until the dialog closes.
        setModal(true);
    }

    /**
     * Each list is copied into an array and sorted by natural ordering, so the elements must be
     * comparable to each other or Arrays.sort throws ClassCastException; a null list throws
     * NullPointerException.
     */
    public void setSamples(List<T> leftList, List<T> rightList){
        Factored[] left = leftList.toArray(new Factored[0]),
                right = rightList.toArray(new Factored[0]);

        Arrays.sort(left);
        Arrays.sort(right);

        leftSampleList.setListData(left);
        rightSampleList.setListData(right);

        // The counts come from the arrays, so three samples on the left show as "# samples: 3".
        leftSampleCountLbl.setText(SAMPLE_COUNT + left.length);
        rightSampleCountLbl.setText(SAMPLE_COUNT + right.length);
    }

    public JPanel getPanel() {
        return panel;
    }
}
