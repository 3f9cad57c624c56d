/*
 * Supplies a "Modify Report" button that opens a ScrollablePopup listing a ModifiableView's
 * mappings as scrollable entries and its items as regular entries, each checked by current
 * visibility. When the popup closes with done and something changed, it builds new item states in
 * the view's order and the list of selected mappings. It then calls modifyItems, first loading
 * probe mappings on a background worker when ProbeMappingManager says loading is needed.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.data.organsim.ProbeMappingManager;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.ScrollablePopup;

public class ViewModifier {

	private JButton modView;
	private ModifiableView theView;
	private ProbeMappingManager pmManager;
	
	/**
	 * Supplies current item and mapping visibility and applies the chosen item states plus the
	 * selected mapping names.
	 */
	public interface ModifiableView {
		
		List<ItemState> getItemsState();
		List<ItemState> getMappingsState();
		void modifyItems(List<ItemState> items, List<String> mappings);
	}
	
	/**
	 * Immutable pair of an entry name and whether it is shown.
	 */
	public static class ItemState {
		
		public final String item;
		public final boolean visible;
		public ItemState(String it, boolean vis) {
			item = it;
			visible = vis;
		}
		
		public String toString() {
			return item + "=" + visible;
		}
	}

	
	public ViewModifier(ModifiableView view, ProbeMappingManager pmMan) {
		theView = view;
		pmManager = pmMan;
	}
	
	/**
	 * Created once; the same button also anchors the popup and the loading worker.
	 */
	public JButton getModifyButton() {
		if (modView == null) {
			modView = new JButton(modifyReportAcction);
		}
		return modView;
	}

	private Action modifyReportAcction = new AbstractAction("Modify Report") {
		public void actionPerformed(ActionEvent ae) {
			selectColumns();
		}
	};

	private void selectColumns() {

		ScrollablePopup selector = new ScrollablePopup() {

			@Override
			public void closed(boolean done) {
				if (done) {
					doModify(this);
				}
				super.closed(done);
			}
		};

		// Mappings go in as scrollable entries and items as regular ones; doModify reads them back
		// with the matching query methods.
		for (ItemState pmState : theView.getMappingsState()) {
			selector.addScrollableItem(pmState.item, pmState.visible);
		}

		for (ItemState itState : theView.getItemsState()) {
			selector.addItem(itState.item, itState.visible);
		}
		selector.setSortable(true);
		selector.showSelection(modView, "Select Columns");
	}
	
	private void doModify(ScrollablePopup selector) {
		
		// Closing with done but no changes leaves the view untouched.
		if (selector.changed()) {
			
			List<ItemState> oldStates = theView.getItemsState();
			ArrayList<ItemState> newStates = new ArrayList<>(oldStates.size());
			
			for (ItemState old: theView.getItemsState()) {
				newStates.add(new ItemState(old.item, selector.isItemSelected(old.item)));
			}
			
			final List<String> selMappings = new ArrayList<>();
			for (ItemState pState : theView.getMappingsState()) {
				if (selector.isScrollableItemSelected(pState.item)) {
					selMappings.add(pState.item);
				}
			}
			
			// When loading is needed, the view is modified only after the worker finishes without
			// being cancelled; otherwise the change is applied at once on the calling thread.
			if (pmManager.loadingNeeded(selMappings)) {
				BdSwingxWorker<Boolean, Object> worker = new BdSwingxWorker<Boolean, Object>(modView, true) {
					
					@Override
					protected Boolean compute(ProgressDone progress) {
						return pmManager.loadProbeMappings(progress);
					}
					
					@Override
					protected void finishUp(boolean cancelled) {
						if (!cancelled) {
							theView.modifyItems(newStates, selMappings);
						}
					}
				};
				worker.start(true);
			} else {
				theView.modifyItems(newStates, selMappings);
			}
		}
	}
}
