/*
 * Keeps a map of named comparison entries and the name of the one in use, which the radio menu
 * items, the multiplexed profile elements and the registered listeners all follow. A menu choice
 * calls setState, which stores the name and notifies listeners in registration order, and peak
 * regions use the same notification path. Profile elements do not listen; they read the current
 * name each time they are painted or queried.
 */
package legacy.bd.nexus.ui.comparison;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.nexus.ui.vis.GenomeChromosomeMultiplexedViewElement;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;
import legacy.bd.util.ChangeNotifier;

/**
 * Shares the selected comparison entry and peak regions between views,
 * notifying listeners when either changes.
 */
public class CompVisManager implements ChangeNotifier {

	private Map<String, CompVisEntry> entries;
	private String currentState;				// the name of the current entry
	private LinkedHashSet<ChangeListener> listeners = new LinkedHashSet<ChangeListener>();	// notified when the state or peak regions change
	private ArrayList<ButtonModel> buttons;
	private List<ChromosomeRegion> peakRegions;		// chromosome peak regions

	/**
	 * The first key of the map becomes the initial state, so the map must be non-empty, since the
	 * iterator throws otherwise; its iteration order also sets the menu order.
	 */
	public CompVisManager(Map<String, CompVisEntry> candidates) {
		this.entries = candidates;
		this.currentState = candidates.keySet().iterator().next();
	}

	/**
	 * The first call builds one model per entry inside a single button group; later calls wrap
	 * those same models in new menu items, so a selection in any menu updates every other menu and
	 * the shared state.
	 */
	public List<JRadioButtonMenuItem> getMenuItems() {
		if (buttons == null) {
			ButtonGroup bg = new ButtonGroup();
			this.buttons = new ArrayList<ButtonModel>();
			List<JRadioButtonMenuItem> result = new ArrayList<JRadioButtonMenuItem>();
			for (String s : entries.keySet()) {
				JRadioButtonMenuItem b = new JRadioButtonMenuItem(s);
				final ButtonModel bm = b.getModel();
				bm.setActionCommand(s);

				bm.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setState(bm.getActionCommand());
					}
				});

				bm.setSelected(s.equals(currentState));
				bg.add(b);
				buttons.add(bm);
				result.add(b);
			}

			return result;
		} else {
			List<JRadioButtonMenuItem> result = new ArrayList<JRadioButtonMenuItem>();
			for (ButtonModel bm : buttons) {
				JRadioButtonMenuItem b = new JRadioButtonMenuItem(bm.getActionCommand());
				b.setModel(bm);
				result.add(b);
			}
			return result;
		}
	}

	public ComparisonResult compRes() {
		return currentEntry().compRes();
	}

	/**
	 * The name should be a key of the entries map, because currentEntry looks it up directly;
	 * listeners are notified even when the name is unchanged.
	 */
	public void setState(String state) {
		this.currentState = state;
		broadcast();
	}

	public String getState() {
		return currentState;
	}

	/**
	 * Creates a view element to display this profileAggregate.
	 * 
	 * This view element is a multiplexed view element containing a bunch
	 * of aggregate views to be shown depending on the current state.
	 * 
	 * @param agg The profile aggregate object used to instantiate the aggregate
	 * views in the entries
	 */
	GenomeChromosomeViewElement profileElement(ProfileAggregate agg) {
		// One aggregate view is built per entry, keyed by the same names as the state, so
		// setElement can switch among them.
		Map<String, GenomeChromosomeViewElement> elems = new HashMap<String, GenomeChromosomeViewElement>();
		for (String s : entries.keySet()) {
			elems.put(s, entries.get(s).aggregateView(agg));
		}

		final GenomeChromosomeMultiplexedViewElement<String> result = new GenomeChromosomeMultiplexedViewElement<String>(
				elems, null);

		/* Return a wrapper that updates the state of the view element prior to
		 * each call
		 */
		return new GenomeChromosomeViewElement() {
			@Override
			public Rectangle2D boundingBox() {
				update();
				return result.boundingBox();
			}

			@Override
			public void paint(Graphics2D g, AffineTransform global2view,
					Rectangle viewRegion, Rectangle updateRegion) {
				update();
				result.paint(g, global2view, viewRegion, updateRegion);
			}
			
			@Override
			public void addViewElementListener(ViewElementListener avp) {
				update();
				result.addViewElementListener(avp);
			}

			@Override
			public void removeViewElementListener(ViewElementListener avp) {
				update();
				result.removeViewElementListener(avp);
			}

			@Override
			public String toolTip(ContinuousMouseEvent e) {
				update();
				return result.toolTip(e);
			}
			

			@Override
			public void setChromosome(String chromosome) {
				update();
				result.setChromosome(chromosome);
			}

			// Reads the current state before every delegated call, so a state change shows up on
			// the next paint or query without needing a listener.
			public void update() {
				result.setElement(CompVisManager.this.currentState);
			}
		};
	}

	CompVisEntry currentEntry() {
		return entries.get(currentState);
	}

	/**
	 * Sends one event with this manager as source to each listener; the linked set ignores
	 * duplicate registrations and keeps insertion order.
	 */
	private void broadcast() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener c : listeners) {
			c.stateChanged(e);
		}
	}

	@Override
	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeChangeListener(ChangeListener cl) {
		listeners.remove(cl);
	}
	
	public void setPeakRegions(List<ChromosomeRegion> regions) {
		this.peakRegions = regions;
		broadcast();
	}
	
	public List<ChromosomeRegion> getPeakRegions() {
		return peakRegions;
	}
	
	/**
	 * Returns false both when the regions were never set and when the list is empty.
	 */
	public boolean hasPeaks() {
		return peakRegions != null && !peakRegions.isEmpty();
	}

}
