/*
 * Keeps an in-memory inverted index split into named groups, where each group maps a term to the
 * list of items added under it. add files an item under every term of every group it names, and
 * matches looks up one group and term. removeAll strips items, then prunes terms and groups left
 * empty. Subclasses choose each group's map type through createEmptyMap, which add calls the first
 * time a group appears.
 */
package legacy.bd.server.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.Lists;

public abstract class AbstractIndex<Term, Item, M extends Map<Term, List<Item> >> {
	/**
	 * Counts add calls and is left unchanged by removeAll, so size reports adds made, not items
	 * held.
	 */
	protected int indexCount = 0;
    protected Map<String, M> index = new HashMap<String, M>();

    /**
     * Get the items that match the term
     * @param group
     * @param term Term to get matches for
     * @return Items matched to the term
     */
    public Collection<Item> matches(String group, Term term) {
        M g = index.get(group);
        if (g == null) {
            return Collections.emptySet();
        }
        List<Item> entries = g.get(term);
        if (entries == null) {
            return Collections.emptySet();
        }
        // Returns the stored list itself, so later add or removeAll calls show through it.
        return entries;
    }

    abstract protected M createEmptyMap(int termCount);

    public void add(Item item, Map<String, Set<Term>> groupTerms) {
        for (String g : groupTerms.keySet()) {
            M group = index.get(g);
            Set<Term> terms = groupTerms.get(g);
            if (group == null) {
                // The term count of the item that creates the group is passed as a sizing hint.
                group = createEmptyMap(terms.size());
                index.put(g, group);
            }
            for (Term term : terms) {
                List<Item> items = group.get(term);
                if (items == null) {
                    items = new ArrayList<Item>(1);
                    group.put(term, items);
                }
                items.add(item);
            }
        }
        indexCount++;
    }

    public void removeAll(Set<Item> toRemove) {
        Set<String> emptyEntries = new HashSet<String>();
        for (Map.Entry<String, M> e : index.entrySet()) {
            Set<Term> emptySubEntries = new HashSet<Term>();
            for (Map.Entry<Term, List<Item>> subEntry : e.getValue().entrySet()) {
                List<Item> vals = subEntry.getValue();
                Lists.removeAllInPlace(vals, toRemove);
                if (vals.size() == 0) {
                    emptySubEntries.add(subEntry.getKey());
                }
            }
            // Empty terms are removed after the loop, because removing from the map while
            // iterating its entrySet would throw ConcurrentModificationException. Example: after
            // add(x, {color:{red}}), removeAll({x}) empties red, drops it, then drops the now
            // empty color group.
            e.getValue().keySet().removeAll(emptySubEntries);
            if (e.getValue().size() == 0) {
                emptyEntries.add(e.getKey());
            }
        }
        index.keySet().removeAll(emptyEntries);
    }

    public int size() {
        return indexCount;
    }
}
