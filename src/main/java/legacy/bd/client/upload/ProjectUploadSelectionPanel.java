/*
 * Modal options dialog for a project upload. It offers hiding sample names and adding probe-level
 * data, with SNP data available only together with probes. When the project has factors, it also
 * shows a checklist of them. showUp builds the dialog around this panel and blocks until OK,
 * Cancel or the close button hides it; the caller then reads wasCancelled and the getters. The
 * nested SelectionPanel keeps an "All" box in step with the individual factor boxes.
 */
package legacy.bd.client.upload;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

public class ProjectUploadSelectionPanel extends JPanel {

    private JCheckBox probes = new JCheckBox("probe level data");
    private JCheckBox snps = new JCheckBox("including snps");
    private JCheckBox hideSampleNames = new JCheckBox("Hide sample names");
    /**
     * False until Cancel or the close button sets it; OK clears it again.
     */
    private boolean cancelled;

    private SelectionPanel<String>  forFactors;
    private JDialog dialog;

    public ProjectUploadSelectionPanel(Set<String> factors) {        
        BoxLayout boxLayout = new BoxLayout(this, BoxLayout.Y_AXIS);
        setLayout(boxLayout);
        add(allignLeft(hideSampleNames));
        add(Box.createVerticalStrut(3));
        JPanel dsPanel = new JPanel();
        dsPanel.setLayout(new BoxLayout(dsPanel, BoxLayout.Y_AXIS));
        JLabel label = new JLabel("   In addition to the basic data, upload");
        dsPanel.add(allignLeft(label));
        Box prbLev = Box.createHorizontalBox();
        prbLev.add(probes);
        prbLev.add(Box.createHorizontalStrut(10));
        prbLev.add(snps);
        prbLev.add(Box.createHorizontalGlue());
        dsPanel.add(prbLev);
        dsPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        add(dsPanel);
        // Starts disabled because probes starts unchecked; the listener below enables it only
        // while probes is checked.
        snps.setEnabled(false);
        snps.setForeground(Color.red);
        probes.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (probes.isSelected())
                    snps.setEnabled(true);
                else {
                    //Can't have snps w/out probes.
                    snps.setSelected(false);
                    snps.setEnabled(false);
                }
            }
        });
        add(Box.createVerticalStrut(3));
        // With no factors, no panel is built and forFactors stays null; selectedFactors then
        // returns an empty list.
        if (!factors.isEmpty()) {
           forFactors = new SelectionPanel<String>(factors);
           forFactors.setBorder(BorderFactory.createTitledBorder(
               BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "Factors to store"));
           add(forFactors);
        }        

        setBorder(BorderFactory.createEmptyBorder(3, 1, 0, 1));

        Action cancelAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelled = true;
                // Hiding the modal dialog lets setVisible(true) in showUp return.
                dialog.setVisible(false);
            }
        };
        Action okAction = new AbstractAction("OK") {

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelled = false;
                dialog.setVisible(false);
            }
        };
        add(UIUtil.createActionPanel(new Action[]{okAction, cancelAction}, true, 10));
    }

    public void showUp(JFrame mainFrame) {
        // Modal, so setVisible(true) at the end of this method blocks until something hides the
        // dialog.
        dialog = new JDialog(mainFrame, "Upload Files", true);
        dialog.getContentPane().add(this);
        dialog.pack();
        Dimension maxDim = DialogUtil.getHeightRelativeScreenSize(0.3, 0.7);
        Dimension packedDim = dialog.getSize();
        // Height is the packed height capped by the helper's limit: packed 400 against a limit of
        // 700 gives 400, and packed 900 gives 700. The width always takes the limit's width.
        int ysize = packedDim.height < maxDim.height ? packedDim.height : maxDim.height;
        dialog.setSize(new Dimension(maxDim.width, ysize));
        DialogUtil.center(mainFrame, dialog);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                // The close button counts as cancel; the dialog's default close action then hides
                // it, which ends the modal wait.
                cancelled = true;
            }
        });
        dialog.setVisible(true);
    }

    public boolean getProbes() {
        return probes.isSelected();
    }

    public boolean getSnps() {
        return snps.isSelected();
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    public boolean hideSampleNames() {
        return hideSampleNames.isSelected();
    }

    public List<String> selectedFactors() {
        if (forFactors == null)
            return Collections.emptyList();
        return forFactors.selectedItems();
    }

    private Box allignLeft(JComponent chck) {
        Box hb = Box.createHorizontalBox();
        hb.add(chck);
        hb.add(Box.createHorizontalGlue());
        return hb;
    }

    /**
     * Checklist of values with an All box. Every box, All included, starts checked, and the
     * LinkedHashMap keeps the boxes in the order of the given collection.
     */
    private class SelectionPanel<T> extends JPanel {

        private LinkedHashMap<T, JCheckBox> valueToChck;
        JCheckBox all;

        private SelectionPanel(Collection<T> values) {
            valueToChck = new LinkedHashMap<T, JCheckBox>(values.size() * 2);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            all = new JCheckBox("All", true);

            JPanel cbPanel = new JPanel();
            cbPanel.setLayout(new BoxLayout(cbPanel, BoxLayout.Y_AXIS));
            ActionListener factorCBLstrn = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // All stays checked only while every item box is checked: unchecking one
                    // clears it, and rechecking the last one restores it.
                    boolean selected = true;
                    for (JCheckBox cb: valueToChck.values())
                        if (!cb.isSelected()) {
                            selected = false;
                            break;
                        }
                    all.setSelected(selected);
                }
            };
            for (T value: values) {
                JCheckBox cb = new JCheckBox(value.toString(), true);
                cb.addActionListener(factorCBLstrn);
                valueToChck.put(value, cb);
                cbPanel.add(cb);
            }
            add(allignLeft(all));
            add(new JScrollPane(cbPanel));
            all.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // setSelected fires no ActionEvent, so this loop does not call back into the
                    // item listener.
                    for(JCheckBox cb: valueToChck.values())
                        cb.setSelected(all.isSelected());
                }
            });
        }

        private ArrayList<T> selectedItems() {
            // The result follows display order; an empty list means no factor was chosen.
            ArrayList<T> result = new ArrayList<T>(valueToChck.size());
            for(T item: valueToChck.keySet()){
                if (valueToChck.get(item).isSelected())
                    result.add(item);
            }
            return result;
        }
    }
}
