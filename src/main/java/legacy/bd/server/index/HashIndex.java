/*
 * Backs each index group with a HashMap, presized to the term count of the item that created the
 * group.
 */
package legacy.bd.server.index;

import java.util.HashMap;
import java.util.List;

public class HashIndex<Term, Item> extends AbstractIndex<Term, Item, HashMap<Term, List<Item>>> {
    @Override
    protected HashMap<Term, List<Item>> createEmptyMap(int termCount) {
        return new HashMap<Term, List<Item>>(1 * termCount);
    }
}
