/*
 * Immutable binary tree whose nodes cache their leaf count and depth when they are built.
 * Iteration uses an explicit stack to visit every node, internal and leaf, in order.
 */
package legacy.bd.util;

import java.util.Iterator;
import java.util.Stack;

/**
 * A binary tree. Storing the number of leaf nodes in the tree for easy access. 
 */

public class BinaryTree<T> implements Iterable<BinaryTree<T>>{

    private final T value;
    private final BinaryTree<T> left;
    private final BinaryTree<T> right;
    private final int leafCount;
    private final int depth;


    public BinaryTree(BinaryTree<T> leftBranch,BinaryTree<T> rightBranch){
        this(null,leftBranch,rightBranch);
    }

    /**
     * Both branches must be non-null, since their counts are read here; a leaf has depth 1, so a
     * node over two leaves has depth 2 and leafCount 2.
     */
    public BinaryTree(T val,BinaryTree<T> leftBranch,BinaryTree<T> rightBranch){
        value = val;
        left = leftBranch;
        right = rightBranch;
        leafCount = left.leafCount + right.leafCount;
        depth = 1 + Math.max(left.depth,right.depth);
    }

    public BinaryTree(T val){
        value = val;
        left = null;
        right = null;
        leafCount = 1;
        depth = 1;
    }

    public BinaryTree<T> left(){
        return left;
    }

    public BinaryTree<T> right(){
        return right;
    }

    public T value(){
        return value;
    }

    /**
     * Only the left branch is checked, as the constructors set both branches or neither.
     */
    public boolean isLeaf(){
        return left == null;
    }

    public int depth(){
        return depth;
    }

    public int leafCount(){
        return leafCount;
    }

    public Iterator<BinaryTree<T>> iterator() {
        return new InOrderIterator();
    }

    private class InOrderIterator implements Iterator<BinaryTree<T>>{
        Stack<BinaryTree<T>> elements = new Stack<BinaryTree<T>>();

        InOrderIterator(){
            pushLefts(BinaryTree.this);
        }

        public boolean hasNext() {
            return !elements.isEmpty();
        }

        /**
         * Pops the next node, then pushes the left spine of its right subtree; for a root over
         * leaves A and B this yields A, then the root, then B.
         */
        public BinaryTree<T> next() {
            BinaryTree<T> current = elements.pop();
            pushLefts(current.right());
            return current;
        }

        private void pushLefts(BinaryTree<T> t){
            while(t != null){
                elements.push(t);
                t = t.left();
            }
        }


        public void remove() {
            throw new UnsupportedOperationException("Not supported");
        }

    }

    


}
