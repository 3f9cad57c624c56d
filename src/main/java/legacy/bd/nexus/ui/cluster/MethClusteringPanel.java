/*
 * Adapts a HeatMapPanel to the ClusteringPanelUI interface so it can be hosted in a hierarchical
 * clustering dialog. The panel itself is the displayed UI, groups come from its side clusters, and
 * change listeners go to its side dendrogram. Factor show and hide requests are kept in a local
 * list that is pushed to the color-scheme view element after each change.
 */
package legacy.bd.nexus.ui.cluster;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import legacy.bd.nexcommon.clustering.ui.ClusteringPanelUI;
import legacy.bd.nexcommon.ui.continuous.ColorSchemeViewElement;
import legacy.bd.nexpr.ui.results.HeatMapPanel;
import legacy.bd.nexus.ui.CGHDisplayModel;
import legacy.bd.util.Pair;

public class MethClusteringPanel
                implements ClusteringPanelUI {

        private HeatMapPanel p;
        private ColorSchemeViewElement e;
        /**
         * Factors currently shown, in the order they were first shown, without duplicates.
         */
        private List<String> factors;

        public MethClusteringPanel(HeatMapPanel panel, ColorSchemeViewElement elem) {
                p = panel;
                e = elem;
                factors = new ArrayList<String>();
        }

        @Override
        public Set<String> getFactors() {
                // Lists every factor that has colors in the display model, regardless of which are
                // currently shown.
                return CGHDisplayModel.currentInstance().factorAggregates().colors().keySet();
        }

        @Override
        public List<Set<Integer>> getGroups() {
                List<Pair<Set<Integer>, Color>> clusters = p.getSideClusters();
                List<Set<Integer>> result = new ArrayList<Set<Integer>>();
                // Keeps the side-cluster order and drops each cluster's color, so list position is
                // the group number.
                for (Pair<Set<Integer>, Color> c : clusters) {
                        result.add(c.first);
                }
                return result;
        }

        @Override
        public void updateFactorView(String factor, boolean show) {
                boolean contains = factors.contains(factor);
                if (show) {
                        if (!contains) {
                                factors.add(factor);
                        }
                } else {
                        factors.remove(factor);
                }
                // The same list object is passed on every call, whether or not it changed.
                e.setFactors(factors);
        }

        @Override
        public JComponent getClusteringUI() {
                return p;
        }

        @Override
        public void addChangeListener(ChangeListener listener) {
                p.sideDendrogram().addChangeListener(listener);
        }

        @Override
        public void removeChangeListener(ChangeListener cl) {
                throw new UnsupportedOperationException("Not supported yet.");
        }
}
