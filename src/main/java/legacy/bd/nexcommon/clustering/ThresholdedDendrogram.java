/*
 * Cuts a dendrogram at an adjustable distance and keeps the resulting clusters, each being the set
 * of leaf indices under one uncut subtree. Any change to the cut model recomputes the clusters,
 * and registered listeners are told only when the cluster list actually differs.
 */
package legacy.bd.nexcommon.clustering;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.DoubleModel;
import legacy.bd.util.BinaryTree;

public class ThresholdedDendrogram {
	private Dendogram dendrogram;
	private DoubleModel cutPoint;
	/**
	 * Keeps insertion order, so listeners are called in the order they registered, and a listener
	 * added twice is called once.
	 */
	LinkedHashSet<ChangeListener> listeners = new LinkedHashSet<>();
	List<Set<Integer>> currentClusters;

	public ThresholdedDendrogram(Dendogram dend, double thresh) {
		dendrogram = dend;
		cutPoint = new DoubleModel(thresh);

		cutPoint.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				updateClusters();
			}
		});

		// currentClusters is still null here, so the first computation is always stored.
		updateClusters();
	}

	public Dendogram dendrogram() {
		return dendrogram;
	}

	public DoubleModel cutPoint() {
		return cutPoint;
	}

	private void updateClusters() {
		List<Set<Integer>> newClusters = computeClusters();
		// List equality compares the clusters in order and by contents, so a threshold move that
		// changes no cluster raises no event.
		if (!newClusters.equals(currentClusters)) {
			currentClusters = newClusters;
			broadcast();
		}
	}

	private List<Set<Integer>> computeClusters() {
		List<Set<Integer>> result = new ArrayList<>();
		for (BinaryTree<Dendogram.Info> s : sections()) {
			result.add(dendrogram.getLeafIndices(s));
		}

		return result;
	}

	private void broadcast() {
		ChangeEvent e = new ChangeEvent(this);
		// Iterates over a copy so that a listener may add or remove listeners while it is being
		// notified.
		for (ChangeListener c : new ArrayList<>(listeners)) {
			c.stateChanged(e);
		}
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	public List<Set<Integer>> getClusters() {
		return currentClusters;
	}

	public List<BinaryTree<Dendogram.Info>> sections() {
		ArrayList<BinaryTree<Dendogram.Info>> result = new ArrayList<>();
		addSections(dendrogram.root(), result);
		return result;
	}

	private void addSections(BinaryTree<Dendogram.Info> t, List<BinaryTree<Dendogram.Info>> result) {
		// A subtree is kept whole once its merge distance is at or below the cut. Example: a root
		// at 0.5 over a node at 0.2 (leaves 0 and 1) and leaf 2, cut at 0.3, gives sections [node,
		// leaf 2] and clusters [{0,1},{2}].
		if (t.isLeaf() || t.value().distance <= cutPoint.getValue()) {
			result.add(t);
		}
		else {
			addSections(t.left(), result);
			addSections(t.right(), result);
		}
	}

	public void setCutThreshold(double thresh) {
		cutPoint.setValue(thresh);
		// Recomputes directly as well; if the model's listener already did so, the equality check
		// keeps listeners from being told twice.
		updateClusters();
	}

	public int clusterCount() {
		return currentClusters.size();
	}

}
