/*
 * Shows a list model as a stack of fixed-height rows inside a viewport, scrolled by a separate
 * vertical scroll bar rather than a scroll pane. A change listener on the viewport keeps the row
 * width equal to the viewport width and copies the view position into the scroll bar's model. An
 * adjustment listener on the scroll bar moves the viewport back to the bar's value. Changes to the
 * model, or a new chromosome, rerun both updates so the bar's range tracks the list's height.
 */
package legacy.bd.nexus.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BoundedRangeModel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.View;

public class InsertionDeletionListDisplay {

	public final String name;

	final public JViewport main = new JViewport();

	public final JList list;

	public final JScrollBar verticalScrollBar;

	public final InsertionDeletionListCellRenderer renderer;

	private String chromosome;

	/**
	 * Returns the indices of the first and last rows touching the viewport as (x, y), found at the
	 * top edge and the last pixel row of the view rectangle; an empty list gives (-1, -1).
	 */
	public Point partiallyVisible() {

		Rectangle r = main.getViewRect();

		int first = list.locationToIndex(r.getLocation());

		int last = list.locationToIndex(new Point(r.x, r.y + r.height - 1));

		return new Point(first, last);
	}

	/**
	 * Drops an edge row unless at least half its height shows. Example with cell height 20, view y
	 * 15, height 50: rows 0 and 3 show 5 pixels each (10 < 20 after doubling), so the result is
	 * (1, 2).
	 */
	public Point mostlyVisible() {

		Point partiallyVisible = partiallyVisible();

		int firstVisible = partiallyVisible.x, lastVisible = partiallyVisible.y;

		// One row, or an empty list's (-1, -1), is returned as it is.
		if (firstVisible == lastVisible)
			return new Point(firstVisible, firstVisible);

		Rectangle r = main.getViewRect();

		int cellHeight = list.getFixedCellHeight();

		int firstPos = list.indexToLocation(firstVisible).y, firstVisibleHeight = (firstPos + cellHeight) - r.y, firstMostlyVisible = ((firstVisibleHeight << 1) >= cellHeight) ? 1
				: 0, lastPos = list.indexToLocation(lastVisible).y, lastVisibleHeight = (r.y + r.height) - lastPos, lastMostlyVisible = ((lastVisibleHeight << 1) >= cellHeight) ? 1
				: 0;

		// With only two rows and neither half shown, the taller slice wins; equal slices keep
		// both.
		if ((firstVisible + 1) == lastVisible && firstMostlyVisible == 0 && lastMostlyVisible == 0) {

			if (firstVisibleHeight > lastVisibleHeight)
				return new Point(firstVisible, firstVisible);

			if (lastVisibleHeight > firstVisibleHeight)
				return new Point(lastVisible, lastVisible);

			return new Point(firstVisible, lastVisible);

		}

		int start, end;

		if (0 == firstMostlyVisible)
			start = firstVisible+1;
		else
			start = firstVisible;

		if (0 == lastMostlyVisible)
			end = lastVisible-1;
		else
			end = lastVisible;

		return new Point(start, end);

	}

	public InsertionDeletionListDisplay(String viewName, ListModel model, int cell_height,
			InsertionDeletionListCellRenderer listRenderer) {
		this(viewName, model, cell_height, listRenderer, false);
	}

	public InsertionDeletionListDisplay(String viewName, ListModel model, int cell_height,
			InsertionDeletionListCellRenderer listRenderer, boolean useTransucentScrollBar) {

		name = viewName;

		renderer = listRenderer;

		verticalScrollBar = useTransucentScrollBar ? new TranslucentScrollBar() : new JScrollBar(JScrollBar.VERTICAL);

		/**
		 * Wraps the data set model; the wrapper registers itself as a listener
		 * on the underlying model.
		 */

		WrappedListModel copyModel = new WrappedListModel(model);

		// Tooltips are built from the hovered element, with x mapped through the renderer's view
		// and y taken relative to the row's top.
		list = new JList() {
			@Override
			public String getToolTipText(MouseEvent evt) {
				// Get item index
				int index = locationToIndex(evt.getPoint());
				if (index == -1) {
					return null;
				} else {
					Point origin = indexToLocation(index);
					View v = renderer.getView();
					double x = v.displayToGlobalX(evt.getX());
					double y = v.displayToGlobalY(evt.getY() - origin.y);
					// The renderer must be pointed at the hovered element before the tooltip is
					// read, or it would describe the last row it painted.
					renderer.setScene(getModel().getElementAt(index));
					return renderer.getToolTip(evt.getX(), x, y);
				}
			}
		};
		list.setModel(model);
		list.setFixedCellHeight(cell_height);

		ListDataListener ldl = new ListDataListener() {

			@Override
			public void contentsChanged(ListDataEvent e) {
				updateView();
			}

			@Override
			public void intervalAdded(ListDataEvent e) {
				updateView();
			}

			@Override
			public void intervalRemoved(ListDataEvent e) {
				updateView();
			}

		};

		// Every model change refreshes the scroll bar range and then the view position.
		list.getModel().addListDataListener(ldl);

		list.setCellRenderer(renderer);

		main.setView(list);

		main.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Rows are stretched to the viewport width, and only reset when the width really
				// changes.
				int oldWidth = list.getFixedCellWidth();
				int newWidth = main.getWidth();
				if (newWidth != oldWidth)
					list.setFixedCellWidth(newWidth);
				updateVerticalScrollBar();
			}
		});

		verticalScrollBar.addAdjustmentListener(new AdjustmentListener() {

			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				updateMainPanelView();

			}
		});
	}

	public void updateView() {
		// The bar is updated first so its value is held within the new range before the viewport
		// is moved to it.
		updateVerticalScrollBar();
		updateMainPanelView();
	}

	public void repaint() {
		main.repaint();
	}

	private void updateVerticalScrollBar() {
		int max = list.getPreferredSize().height;
		int visible = main.getHeight();
		int start = main.getViewPosition().y;
		BoundedRangeModel brm = verticalScrollBar.getModel();
		// Range properties are only set when something differs; this stops the loop where moving
		// the viewport fires a change, which would reset the bar, which would move the viewport
		// again.
		if (brm.getMaximum() != max || brm.getExtent() != visible || brm.getValue() != start)
			brm.setRangeProperties(start, visible, 0, max, false);
	}

	private void updateMainPanelView() {
		int y = verticalScrollBar.getValue();
		// The view is only scrolled vertically; x stays 0.
		main.setViewPosition(new Point(0, y));
	}

	public SettableView view() {
		return renderer.getView();
	}

	/**
	 * Stores the chromosome, hands it to the renderer and refreshes the bar and view.
	 */
	public void setChromosome(String chrom) {
		chromosome = chrom;
		renderer.setChromosome(chromosome);
		updateView();
	}

	public void setCellHeight(int cellHeight) {
		list.setFixedCellHeight(cellHeight);
	}

	public int getCellHeight() {
		return list.getFixedCellHeight();
	}

	/**
	 * The scrollbar we use here draws translucently over the list display.
	 */
	public class TranslucentScrollBar extends JScrollBar {

		public TranslucentScrollBar() {
			super(JScrollBar.VERTICAL);
			setOpaque(false);
		}

		@Override
		public void paint(Graphics g) {
			// Painting goes through a copy of the graphics so the 0.3 alpha composite does not
			// leak into other painting; the copy is disposed afterwards.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
			super.paint(g2);
			g2.dispose();
		}
	}

	/**
	 * This class allows us to attach and remove listeners cleanly and change
	 * the underlying dataset without contaminating the UI.
	 */
	private static class WrappedListModel implements ListModel {
		ListModel model;

		/**
		 * Held in a hash set, so adding a listener twice registers it once and notification order
		 * is not fixed.
		 */
		Set<ListDataListener> listeners = new HashSet<ListDataListener>();

		ListDataListener localListener = new ListDataListener() {

			@Override
			public void contentsChanged(ListDataEvent e) {
				broadcastContentsChanged(convertEvent(e));
			}

			@Override
			public void intervalAdded(ListDataEvent e) {
				broadcastIntervalAdded(convertEvent(e));
			}

			@Override
			public void intervalRemoved(ListDataEvent e) {
				broadcastIntervalRemoved(convertEvent(e));
			}
		};

		public WrappedListModel(ListModel underlyingModel) {
			model = underlyingModel;
			model.addListDataListener(localListener);
		}

		private void broadcastContentsChanged(ListDataEvent e) {
			for (ListDataListener listener : listeners)
				listener.contentsChanged(e);
		}

		private void broadcastIntervalAdded(ListDataEvent e) {
			for (ListDataListener listener : listeners)
				listener.intervalAdded(e);
		}

		private void broadcastIntervalRemoved(ListDataEvent e) {
			for (ListDataListener listener : listeners)
				listener.intervalRemoved(e);
		}

		/**
		 * Events from the underlying model are re-sent with the wrapper as their source, keeping
		 * the same type and indices.
		 */
		private ListDataEvent convertEvent(ListDataEvent e) {
			return new ListDataEvent(this, e.getType(), e.getIndex0(), e.getIndex1());
		}

		@Override
		public int getSize() {
			return model.getSize();
		}

		@Override
		public Object getElementAt(int index) {
			return model.getElementAt(index);
		}

		@Override
		public void addListDataListener(ListDataListener l) {
			listeners.add(l);
		}

		@Override
		public void removeListDataListener(ListDataListener l) {
			listeners.remove(l);
		}

		void everythingChanged() {
			// An empty model sends no event.
			if (model.getSize() > 0)
				broadcastContentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, model.getSize()));
		}
	}
}
