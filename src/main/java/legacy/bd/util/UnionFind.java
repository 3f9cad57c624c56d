package legacy.bd.util;

/**
 * Disjoint sets over 0 .. n-1. Each set is named by its root. The roots form a ring that
 * nextComponent walks, and the members of a set form a list from its root that nextInComponent
 * walks.
 */
public class UnionFind {

    private final int[] parent;
    private final int[] size;
    private final int[] nextMember;
    private final int[] lastMember;
    private final int[] nextRoot;
    private final int[] prevRoot;

    public UnionFind(int n) {
        parent = new int[n];
        size = new int[n];
        nextMember = new int[n];
        lastMember = new int[n];
        nextRoot = new int[n];
        prevRoot = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
            size[i] = 1;
            nextMember[i] = -1;
            lastMember[i] = i;
            // Every element starts as its own root, so the ring holds all of them in index order;
            // with n = 1 the only root points to itself.
            nextRoot[i] = (i + 1) % n;
            prevRoot[i] = (i + n - 1) % n;
        }
    }

    /** The root of the set holding i. */
    public int findSet(int i) {
        int root = i;
        while (parent[root] != root)
            root = parent[root];
        // The second pass points each element on the path straight at the root, so later lookups
        // take one step.
        while (parent[i] != root) {
            int next = parent[i];
            parent[i] = root;
            i = next;
        }
        return root;
    }

    /**
     * Joins the sets holding a and b and returns the root of the joined set, which is the root of
     * the larger of the two.
     */
    public int union(int a, int b) {
        int ra = findSet(a);
        int rb = findSet(b);
        if (ra == rb)
            return ra;
        // On equal sizes the root of a is kept.
        int u = size[ra] >= size[rb] ? ra : rb;
        int v = u == ra ? rb : ra;
        parent[v] = u;
        size[u] += size[v];
        // v was a root, so its list starts at v; u's list takes all of v's members at once,
        // without walking them.
        nextMember[lastMember[u]] = v;
        lastMember[u] = lastMember[v];
        // v is no longer a root, so it leaves the ring; its own nextRoot and prevRoot are left
        // stale.
        nextRoot[prevRoot[v]] = nextRoot[v];
        prevRoot[nextRoot[v]] = prevRoot[v];
        return u;
    }

    /** The root after the given root in the ring of roots. */
    public int nextComponent(int root) {
        return nextRoot[root];
    }

    /** The member after i in its set's list, which starts at the root; -1 after the last. */
    public int nextInComponent(int i) {
        return nextMember[i];
    }

    /** The number of members of the set with the given root. */
    public int size(int root) {
        return size[root];
    }
}
