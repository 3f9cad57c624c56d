/*
 * Builds a binary tree from a list of merge steps, each of which joins two earlier nodes at a
 * distance, and lays out positions for drawing. With n steps there are n+1 leaves, indexed 0 to n,
 * and step k creates node n+1+k, so a step may name only leaves or nodes made by earlier steps.
 * After building, positions are recomputed so that leaves sit at 0.5, 1.5 and so on in tree order,
 * and each inner node sits at the midpoint of its children.
 */
package legacy.bd.nexcommon.clustering;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.BinaryTree;
import legacy.bd.util.Triple;

public class Dendogram {
	private BinaryTree<Info> root;
	/**
	 * Holds every leaf and merged node by index; the last one added is the root.
	 */
	Map<Integer, BinaryTree<Info>> entries = new HashMap<>();

	public Dendogram(List<Triple<Integer, Integer, Double>> vals) {
		int count = vals.size() + 1;
		for (int i = 0; i < count; ++i) {
			entries.put(i, new BinaryTree<>(new Info(i, 0, i + .5)));
		}

		for (Triple<Integer, Integer, Double> v : vals) {
			BinaryTree<Info> t1 = entries.get(v.first);
			BinaryTree<Info> t2 = entries.get(v.second);
			// t1 ends up as the child merged at the greater distance and is passed first; when
			// both children are leaves (distance 0), they keep their given order.
			if (t1.value().distance < t2.value().distance) {
				BinaryTree<Info> temp = t1;
				t1 = t2;
				t2 = temp;
			}

			int ind = entries.size();
			double mid;
			if (t1 == null) {
				mid = ind + .5;
			}
			else {
				mid = (t1.value().position + t2.value().position) / 2;
			}
			BinaryTree<Info> t = new BinaryTree<>(new Info(ind, v.third, mid), t1, t2);
			entries.put(ind, t);
		}
		// With an empty list this is leaf 0 itself.
		root = entries.get(entries.size() - 1);
		updatePositions();
	}

	public int[] getOrder() {
		int[] order = new int[root.leafCount()];
		int count = 0;
		for (BinaryTree<Info> t : root) {
			if (t.isLeaf()) {
				order[count++] = t.value().index;
			}
		}
		return order;
	}

	public BinaryTree<Info> root() {
		return root;
	}

	public static class Info {
		public final int index;
		public final double distance;
		private double position;

		public Info(int ind, double dist, double pos) {
			index = ind;
			distance = dist;
			position = pos;
		}

		public double position() {
			return position;
		}
	}

	private void updatePositions() {
		updatePositions(root, 0);
	}

	/**
	 * Returns the next free slot after this subtree. Example: a root whose left child joins two
	 * leaves and whose right child is a leaf places the leaves at 0.5, 1.5 and 2.5, the inner node
	 * at 1.0 and the root at 1.75.
	 */
	private int updatePositions(BinaryTree<Info> tree, int base) {
		if (tree.isLeaf()) {
			tree.value().position = base + .5;
			return base + 1;
		}
		else {
			int b = updatePositions(tree.left(), base);
			int b2 = updatePositions(tree.right(), b);
			tree.value().position = (tree.left().value().position + tree.right().value().position) / 2;
			return b2;
		}
	}

	public Set<Integer> getLeafIndices(BinaryTree<Info> t) {
		Set<Integer> inds = new HashSet<>();
		addLeaves(t, inds);
		return inds;
	}

	private void addLeaves(BinaryTree<Info> t, Set<Integer> inds) {
		if (t.isLeaf()) {
			inds.add(t.value().index);
		}
		else {
			addLeaves(t.left(), inds);
			addLeaves(t.right(), inds);
		}
	}

}
