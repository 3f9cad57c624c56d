/*
 * Edits the clustering settings of the current NexprSettings in two tabs. The Samples tab and the
 * small-probe part of the Probes tab each offer an algorithm, a cluster count and a metric. The
 * large-probe part, used when the probe count exceeds a threshold, has K-Means fixed and offers
 * only a count and a metric. initializeValues seeds every control from the settings, the panel
 * builders lay them out with MigLayout, and updateModel writes changed values back to the three
 * clustering descriptors and the threshold, reporting whether anything changed. A cluster-count
 * field beside an algorithm combo is shown only while K-Means is selected.
 */
package legacy.bd.nexpr.ui.options;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;

import legacy.bd.nexcommon.settings.ClusteringDescriptor;
import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexpr.settings.ClusteringSettings;
import legacy.bd.nexpr.settings.NexprSettings;
import legacy.bd.ui.IntModel;
import legacy.bd.ui.IntTextField;

import net.miginfocom.swing.MigLayout;

public class ClusteringOptionsPanel extends AbstractOptionsPanel {
    private static final String CLUSTER_COUNT = "Cluster Count";
    /**
     * initializeValues, run first in the constructor, reassigns every one of these controls, so
     * the layout methods and updateModel work on the reassigned ones.
     */
    JComboBox sampleAlgorithmCombo = new JComboBox(ClusteringDescriptor.algorithmCandidates);
    IntTextField sampleClusterCountField = new IntTextField(new IntModel(5, 2, Integer.MAX_VALUE));
    JComboBox sampleMetricCombo = new JComboBox(ClusteringDescriptor.metricCandidates);

    /**
     * Probe count above which the large-probe settings apply.
     */
    IntTextField probeLargeSmallThreshold = new IntTextField(new IntModel(500, 0, Integer.MAX_VALUE));

    IntTextField largeClusterCountField = new IntTextField(new IntModel(5, 2, Integer.MAX_VALUE));
    JComboBox largeProbeMetricCombo = new JComboBox(ClusteringDescriptor.metricCandidates);

    JComboBox smallProbeAlgorithmCombo = new JComboBox(ClusteringDescriptor.algorithmCandidates);
    IntTextField smallClusterCountField = new IntTextField(new IntModel(5, 2, Integer.MAX_VALUE));
    JComboBox smallProbeMetricCombo = new JComboBox(ClusteringDescriptor.metricCandidates);

    public ClusteringOptionsPanel() {
        // Must run before the tabs are built, since the builders add the controls this call
        // creates.
        initializeValues();
        JTabbedPane p = new JTabbedPane();
        p.add(createSamplePanel(), "Samples");
        p.add(createProbesPanel(), "Probes");
        setLayout(new BorderLayout());
        add(p, BorderLayout.CENTER);
    }

    private void initializeValues() {
        ClusteringSettings cs = NexprSettings.currentSettings().clustering();

        sampleAlgorithmCombo = new JComboBox(ClusteringDescriptor.algorithmCandidates);
        sampleClusterCountField = new IntTextField(new IntModel(cs.sampleDesc().getClusterCount(), 2, Integer.MAX_VALUE));
        sampleMetricCombo = new JComboBox(ClusteringDescriptor.metricCandidates);
        setState(cs.sampleDesc(), sampleAlgorithmCombo, sampleClusterCountField, sampleMetricCombo);

        // Built with 500 and then set to the stored threshold at the end of this method.
        probeLargeSmallThreshold = new IntTextField(new IntModel(500, 0, Integer.MAX_VALUE));

        largeClusterCountField = new IntTextField(new IntModel(5, 2, Integer.MAX_VALUE));
        largeProbeMetricCombo = new JComboBox(ClusteringDescriptor.metricCandidates);
        // No algorithm combo is passed: large probe sets always use K-Means, which the panel shows
        // as a plain label.
        setState(cs.largeProbeDesc(), null, largeClusterCountField, largeProbeMetricCombo);

        smallProbeAlgorithmCombo = new JComboBox(ClusteringDescriptor.algorithmCandidates);
        smallClusterCountField = new IntTextField(new IntModel(5, 2, Integer.MAX_VALUE));
        smallProbeMetricCombo = new JComboBox(ClusteringDescriptor.metricCandidates);
        setState(cs.smallProbeDesc(), smallProbeAlgorithmCombo, smallClusterCountField, smallProbeMetricCombo);

        probeLargeSmallThreshold.getModel().setValue(cs.getLargeSmallThreshold());
    }

    /**
     * A null alg leaves the algorithm out, for the large-probe set whose algorithm is fixed.
     */
    private void setState(ClusteringDescriptor cd, JComboBox alg, IntTextField clusterCount, JComboBox metric) {
        if (alg != null)
            alg.setSelectedItem(cd.getAlgorithm());

        clusterCount.getModel().setValue(cd.getClusterCount());
        metric.setSelectedItem(cd.getMetric());
    }

    private JPanel createProbesPanel() {
        String spacing = "gap 15";

        JPanel probesPanel = new JPanel(new MigLayout());
        // The lead-in label, threshold field, "probes use" label and separator share one cell that
        // spans the row and is split four ways.
        probesPanel.add(new JLabel("For more than "), "span, split 4");
        probesPanel.add(probeLargeSmallThreshold, "w 50!, split 2");
        probesPanel.add(new JLabel("probes use"));
        probesPanel.add(new JSeparator());

        probesPanel.add(new JLabel("Algorithm"), spacing);
        probesPanel.add(new JLabel("K-Means"), "wrap");
        // skip leaves the label column empty, so the count sits under the algorithm value.
        probesPanel.add(new JLabel(CLUSTER_COUNT), "skip,split");

        largeClusterCountField.setPreferredSize(new Dimension(65, largeClusterCountField.getPreferredSize().height));
        probesPanel.add(largeClusterCountField, "wrap");

        probesPanel.add(new JLabel("Metric"), spacing);
        probesPanel.add(largeProbeMetricCombo, "growx, wrap");

        probesPanel.add(new JLabel("Otherwise use"));
        probesPanel.add(new JSeparator(), "span");

        probesPanel.add(new JLabel("Algorithm"), spacing);
        probesPanel.add(smallProbeAlgorithmCombo, "wrap");
        JLabel smallClusterCountLabel = new JLabel(CLUSTER_COUNT);
        probesPanel.add(smallClusterCountLabel, "skip,split");
        smallClusterCountField.setPreferredSize(new Dimension(65, smallClusterCountField.getPreferredSize().height));
        probesPanel.add(smallClusterCountField, "wrap");

        // Called once with a null event to set the initial visibility, then registered so it
        // follows later selections; the listener never reads its event.
        ActionListener smallClusterUpdater = showHideClusterCount(smallProbeAlgorithmCombo, smallClusterCountLabel, smallClusterCountField);
        smallClusterUpdater.actionPerformed(null);
        smallProbeAlgorithmCombo.addActionListener(smallClusterUpdater);

        probesPanel.add(new JLabel("Metric"), spacing);
        probesPanel.add(smallProbeMetricCombo, "growx");
        return probesPanel;
    }

    private JPanel createSamplePanel() {
        JPanel samplePanel = new JPanel(new MigLayout());
        samplePanel.add(new JLabel("Algorithm"));
        samplePanel.add(sampleAlgorithmCombo, "wrap");
        JLabel sampleClusterCountLabel = new JLabel(CLUSTER_COUNT);
        samplePanel.add(sampleClusterCountLabel, "skip,split");
        sampleClusterCountField.setPreferredSize(new Dimension(65, sampleClusterCountField.getPreferredSize().height));
        samplePanel.add(sampleClusterCountField, "wrap");

        // Same pattern as the probe tab: set the visibility now, then track the combo.
        ActionListener countUpdater = showHideClusterCount(sampleAlgorithmCombo, sampleClusterCountLabel, sampleClusterCountField);
        countUpdater.actionPerformed(null);
        sampleAlgorithmCombo.addActionListener(countUpdater);

        samplePanel.add(new JLabel("Metric"));
        samplePanel.add(sampleMetricCombo, "growx");
        return samplePanel;
    }

    private ActionListener showHideClusterCount(final JComboBox alg, final JLabel label, final IntTextField field) {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Compares the selection's text with "K-Means", so any other algorithm hides both
                // the count label and its field.
                boolean show = alg.getSelectedItem().toString().equals("K-Means");
                label.setVisible(show);
                field.setVisible(show);
            }
        };
    }

    public boolean updateModel() {
        ClusteringSettings cs = NexprSettings.currentSettings().clustering();
        // |= evaluates every call, so all three descriptors are written even after one reports a
        // change; the result is true if any of them or the threshold changed.
        boolean result = updateModel(sampleAlgorithmCombo, sampleClusterCountField, sampleMetricCombo, cs.sampleDesc());
        result |= updateModel(null, largeClusterCountField, largeProbeMetricCombo, cs.largeProbeDesc());
        result |= updateModel(smallProbeAlgorithmCombo, smallClusterCountField, smallProbeMetricCombo, cs.smallProbeDesc());
        if (cs.getLargeSmallThreshold() != probeLargeSmallThreshold.getValue()) {
            cs.setLargeSmallThreshold(probeLargeSmallThreshold.getValue());
            result = true;
        }
        return result;
    }

    /**
     * If the algorithm (when a combo is given), the count or the metric differs from the
     * descriptor, all of them are written back and true is returned; otherwise nothing is written.
     * For example, changing only the metric still rewrites the count with its unchanged value.
     */
    private boolean updateModel(JComboBox alg, IntTextField clusterCount, JComboBox metric, ClusteringDescriptor cd) {
        if ((alg != null && !alg.getSelectedItem().equals(cd.getAlgorithm())) ||
        clusterCount.getValue() != cd.getClusterCount() ||
        !metric.getSelectedItem().equals(cd.getMetric())) {
            if (alg != null)
                cd.setAlgorithm(alg.getSelectedItem().toString());
        
            cd.setClusterCount(clusterCount.getValue());
            cd.setMetric(metric.getSelectedItem().toString());
            return true;
        }
        return false;
    }

    public String getTitle() {
        return "Clustering Options";
    }
}
