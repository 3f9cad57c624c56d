package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonModel;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.FactorUtil;
import legacy.bd.nexus.data.Factor;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.util.Comparators;

public class FactorAggregates {
    /** The organism used to partition the profiles into ranges. */
    private final Organism organism;
    /** The profiles to aggregate */
    private final Map<Sample, SampleData> sampleProfiles;
    /**
     * This always contains "Data Type", even when no sample carries a factor of that name.
     */
    private Set<String> availableFactors;
    public List<ButtonModel> factorButtons;
    /** The currently aggregated profiles. This is calculated based on the current setting of factorButtons */
    private Map<Map<String, String>, ProfileAggregate> factorProfiles;
    private List<Map<String, String>> order;
    /**
     * Listeners are notified only with contentsChanged, covering the whole list, after each
     * rebuild.
     */
    private Set<ListDataListener> listeners = new HashSet<ListDataListener>();
    /**
     * This is a LinkedHashSet, so structure listeners are called in the order they registered.
     */
    private Set<ChangeListener> structureListeners = new LinkedHashSet<ChangeListener>();
    /** A list model containing a variable number of aggregates. */
    public final ListModel listModel = new ListModel() {
        public void addListDataListener(ListDataListener listener) {
            listeners.add(listener);
        }

        public Object getElementAt(int ind) {
            return order.get(ind);
        }

        public int getSize() {
            return order.size();
        }

        public void removeListDataListener(ListDataListener listener) {
            listeners.remove(listener);
        }
    };
    private Set<String> visibleFactorNames;

    public FactorAggregates(Organism org, Map<Sample, SampleData> profiles) {
        this.organism = org;
        this.sampleProfiles = profiles;

        // A null name set is passed straight to the factor collection, and visibleFactorNames
        // stays null until it is replaced.
        setVisibleFactorNames(null);
    }

    /**
     * Collects the values of the given factors over all samples, including their data types.
     */
    private Map<String, Set<String>> collectFactorValues(Set<String> factorNames) {
        Map<String, Set<String>> factorValues = FactorUtil.collectFactorValues(sampleProfiles.keySet(), factorNames);
        for (Sample sample : sampleProfiles.keySet()) {
            String pt = sample.processingType();
            // "Data Type" is not a sample factor; its values come from each sample's processing
            // type and are merged into the same map.
            Set<String> vals = factorValues.get("Data Type");
            if (vals == null) {
                vals = new HashSet<String>();
                factorValues.put("Data Type", vals);
            }
            vals.add(pt);
        }
        return factorValues;
    }

    /**
     * Sets the visible factor names.
     */
    public final void setVisibleFactorNames(Set<String> factorNames) {
        this.visibleFactorNames = factorNames;
        Map<String, Set<String>> factorValues = collectFactorValues(factorNames);
        // The factor set is a HashSet, so the button order follows hash order, not the order the
        // names were given in.
        availableFactors = new HashSet<String>(factorValues.keySet());
        availableFactors.add("Data Type");
        // The returned map is discarded; the renderer reads the colors back through
        // Factor.getColors(), so this call is needed only for its effect on the stored colors.
        createColors(factorValues);
        // Replacing the list leaves renderers built earlier holding the old button models.
        factorButtons = new ArrayList<ButtonModel>();
        for (String s : availableFactors) {
            JToggleButton.ToggleButtonModel bm = new JToggleButton.ToggleButtonModel();
            bm.setActionCommand(s);
            bm.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Every toggle of any button rebuilds every aggregate from scratch.
                    updateFactors();
                }
            });
            factorButtons.add(bm);
        }
        updateFactors();
    }

    /**
     * Assigns colors to the various factors.
     *
     * @param factorValues The values to assign colors to.
     * @return the colors for each factor value
     */
    private static Map<String, Map<String, Color>> createColors(Map<String, Set<String>> factorValues) {
        return Factor.createColors(factorValues);
    }

    /**
     * Partitions the profiles by the selected factors and rebuilds the aggregates.
     */
    private void updateFactors() {
        List<String> aggregateFactors = getFactors();
        Map<Map<String, String>, List<SampleData>> groups = partition(aggregateFactors);
        factorProfiles = new HashMap<Map<String, String>, ProfileAggregate>();
        for (Map<String, String> fv : groups.keySet()) {
            // Each aggregate is computed synchronously here, which is why a progress object that
            // ignores progress is passed.
            factorProfiles.put(fv, new ProfileAggregate(organism, groups.get(fv), new AbsorbingProgressDone()));
        }
        order = new ArrayList<Map<String, String>>(factorProfiles.keySet());
        // Sorting gives the list a stable display order; the groups come from a HashMap and have
        // none of their own.
        Collections.sort(order, Comparators.STRING_COMPARATOR);
        broadcast();
    }

    private void broadcast() {
        // The event's index range is 0 to order.size(), so it covers the whole list whatever its
        // previous size.
        ListDataEvent e = new ListDataEvent(listModel, ListDataEvent.CONTENTS_CHANGED, 0, order.size());
        for (ListDataListener listener : listeners) {
            listener.contentsChanged(e);
        }
    }

    /**
     * Partitions the profiles by the given factors.
     */
    private Map<Map<String, String>, List<SampleData>> partition(List<String> factors) {
        Map<Map<String, String>, List<SampleData>> groups = new HashMap<Map<String, String>, List<SampleData>>();
        for (Sample s : sampleProfiles.keySet()) {
            Map<String, String> key = FactorUtil.extractKey(s, factors);
            // The processing type is added to the key here, because FactorUtil only extracts real
            // sample factors.
            if (factors.indexOf("Data Type") != -1) {
                key.put("Data Type", s.processingType());
            }
            List<SampleData> cp = groups.get(key);
            if (cp == null) {
                cp = new ArrayList<SampleData>();
                groups.put(key, cp);
            }
            cp.add(sampleProfiles.get(s));
        }
        return groups;
    }

    ProfileAggregate get(Map<String, String> elem) {
        return factorProfiles.get(elem);
    }

    /**
     * The list of factors from which aggregates are calculated.
     */
    Set<String> availableFactors() {
        return availableFactors;
    }

    private List<String> getFactors() {
        List<String> result = new ArrayList<String>();
        for (ButtonModel bm : factorButtons) {
            if (bm.isSelected()) {
                result.add(bm.getActionCommand());
            }
        }
        return result;
    }

    public Map<String, Map<String, Color>> colors() {
        return Factor.getColors();
    }

    public List<ButtonModel> factorButtons() {
        return factorButtons;
    }

    /**
     * Informs the factor sets that the specified factor has been added.
     * @param factorName The name of the new factor.
     */
    public void addFactor(String factorName) {
        // A duplicate name returns early, so no second button is created and no event is fired.
        if (!availableFactors.add(factorName)) {
            // already have this one. Nothing to do
            return;
        }
        // A null visibleFactorNames from the constructor is left null and passed on as it is.
        if (visibleFactorNames != null) {
            visibleFactorNames.add(factorName);
        }
        // Add button
        JToggleButton.ToggleButtonModel bm = new JToggleButton.ToggleButtonModel();
        bm.setSelected(false);
        bm.setActionCommand(factorName);
        bm.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateFactors();
            }
        });
        factorButtons.add(bm);

        // Get factor's colors
        Map<String, Set<String>> factorValues = collectFactorValues(visibleFactorNames);
        createColors(factorValues);

        // Update our data
        updateFactors();

        // Structure listeners run after the list listeners, so they see the rebuilt aggregates and
        // the new button.
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : structureListeners) {
            l.stateChanged(e);
        }
    }

    public void addStructureListener(ChangeListener listener) {
        structureListeners.add(listener);
    }
}
