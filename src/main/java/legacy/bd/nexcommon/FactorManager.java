/*
 * Groups a fixed set of samples by the values of user-selected factors and keeps that grouping
 * current. updateStructure gathers every factor name from the samples and makes one toggle model
 * per name in sorted order. Toggling a model, or calling select, reruns updateSelections, which
 * rebuilds the partition and its sorted keys. Structure listeners hear when the set of models is
 * replaced and rebuild menus made by createFactorMenu; change listeners hear each new partition.
 * Menu items share the toggle models, so checking an item changes the selection directly.
 */
package legacy.bd.nexcommon;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.nexcommon.ui.GroupedColorPicker;
import legacy.bd.ui.ScrollableJMenu;
import legacy.bd.util.ChangeNotifier;
import legacy.bd.util.Comparators;
import legacy.bd.util.Maps;

public class FactorManager<T extends Factored> implements ChangeNotifier {
	private Set<T> samples;
	private Set<String> factors;
	private List<String> selectedFactors;
	/**
	 * One model per factor, in sorted factor order; each model's action command holds its factor
	 * name.
	 */
	private List<ButtonModel> factorButtons;
	/**
	 * Keys hold one group's values for the selected factors; values are the samples in that group.
	 */
	private Map<MapFactored, Set<T>> partition;
	private List<MapFactored> sortedKeys;

	private Set<ChangeListener> listeners = new HashSet<ChangeListener>();
	private Set<ChangeListener> structureListeners = new HashSet<ChangeListener>();
	private String name;

	public FactorManager(String name, Collection<T> sampleValues) {
		this.name = name;
		samples = new HashSet<T>(sampleValues);
		updateStructure();
	}

	public void select(String factorName) {
		for (ButtonModel bm : factorButtons) {
			// Unknown names are ignored; setSelected fires no action event, so the partition is
			// recomputed explicitly.
			if (bm.getActionCommand().equals(factorName)) {
				bm.setSelected(true);
				updateSelections();
				return;
			}
		}
	}

	public void updateStructure() {
		// Selections are carried over by name, so a factor that survives the rebuild stays
		// selected.
		final Set<String> oldSelected = selectedFactors == null ? new HashSet<String>(0) : new HashSet<String>(
				selectedFactors);
		factors = FactorUtil.collectFactors(samples);
		selectedFactors = new ArrayList<String>();
		factorButtons = new ArrayList();

		List<String> sortedFactors = new ArrayList<String>(factors);
		Collections.sort(sortedFactors);
		for (String factorName : sortedFactors) {
			JToggleButton.ToggleButtonModel bm = new JToggleButton.ToggleButtonModel();
			bm.setSelected(oldSelected.contains(factorName));
			bm.setActionCommand(factorName);
			bm.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateSelections();
				}
			});
			factorButtons.add(bm);
		}
		// Structure listeners run first, so menus are bound to the new models before change
		// listeners see the new partition.
		broadcastStructureChange();
		updateSelections();
	}

	private List<String> getSelectedFactors() {
		List<String> result = new ArrayList<String>();
		for (ButtonModel bm : factorButtons) {
			if (bm.isSelected()) {
				result.add(bm.getActionCommand());
			}
		}
		return result;
	}

	private void updateSelections() {
		// Order follows factorButtons, which is alphabetical, not the order of clicks.
		selectedFactors = getSelectedFactors();
		// With nothing selected, every sample gets the same empty key, giving one group that holds
		// all samples.
		this.partition = wrap(FactorUtil.partition(samples, selectedFactors));
		if (sortedKeys == null) {
			sortedKeys = new ArrayList<MapFactored>(partition.keySet());
		} else {
			// The same list is reused, so callers holding the list from sortedKeys() see the new
			// order.
			sortedKeys.clear();
			sortedKeys.addAll(partition.keySet());
		}
		Collections.sort(sortedKeys, Comparators.ADAPTIVE_COMPARATOR);
		broadcast();
	}

	public List<String> selectedFactors() {
		return selectedFactors;
	}

	private LinkedHashMap<MapFactored, Set<T>> wrap(Map<LinkedHashMap<String, String>, Set<T>> mapping) {
		LinkedHashMap<MapFactored, Set<T>> result = new LinkedHashMap<MapFactored, Set<T>>();
		for (Map.Entry<LinkedHashMap<String, String>, Set<T>> e : mapping.entrySet()) {
			// Each key records its group's size, which its toString shows.
			result.put(new MapFactored(e.getKey(), e.getValue().size()), e.getValue());
		}
		return result;
	}

	private void broadcastStructureChange() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : structureListeners) {
			l.stateChanged(e);
		}
	}

	private void broadcast() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listeners) {
			l.stateChanged(e);
		}
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	public ScrollableJMenu createFactorMenu(final Map<String, Map<String, Color>> factorColors,
			final JComponent component) {
		final ScrollableJMenu factorMenu = new ScrollableJMenu(name);
		updateItems(factorMenu, factorColors, component);
		// Each call registers another listener that rebuilds this menu whenever the models are
		// replaced.
		structureListeners.add(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				updateItems(factorMenu, factorColors, component);
			}
		});
		return factorMenu;
	}

	private void updateItems(ScrollableJMenu factorMenu, final Map<String, Map<String, Color>> factorColors,
			final JComponent component) {
		factorMenu.removeAllScrollableMenuItems();
		for (ButtonModel bm : factorButtons) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(bm.getActionCommand());
			item.setModel(bm);
			factorMenu.addScrollableItem(item);
		}
		factorMenu.addScrollableSeparator();
		addEditFactorColorMenu(factorMenu, factorColors, component);
	}

	private void addEditFactorColorMenu(ScrollableJMenu factorMenu, final Map<String, Map<String, Color>> factorColors,
			final JComponent component) {
		factorMenu.addScrollableItem(new JMenuItem(new AbstractAction("Edit Colors") {
			public void actionPerformed(ActionEvent e) {
				// The color map is passed through Maps.subMap with the current factor names;
				// change listeners are notified once show returns.
				Map<String, Map<String, Color>> activeFactorColors = Maps.subMap(factorColors, factors);
				if (component.getTopLevelAncestor() instanceof JFrame) {
					GroupedColorPicker.show(activeFactorColors, component, (JFrame) component.getTopLevelAncestor());
				} else {
					GroupedColorPicker.show(activeFactorColors, component);
				}
				broadcast();
			}
		}));
	}

	public List<MapFactored> sortedKeys() {
		return sortedKeys;
	}

	public Map<MapFactored, Set<T>> partition() {
		return partition;
	}
}
