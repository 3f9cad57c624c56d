package legacy.bd.ui.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Which optional columns of a table are shown. The columns come in sections of named items; each
 * item stands for up to three columns, its counts (bit 4), its flanking values (bit 2) and its IDs
 * (bit 1), and a section's type is the mask of the columns its items offer. The value of an item
 * is the mask of those shown, kept in properties under the key prefix, the section prefix and the
 * item name.
 */
public class ColumnVisibilityModel {
    /**
     * The order here fixes the order of an item's columns: counts, flanking, IDs.
     */
    private static final byte[] BITS = { 4, 2, 1 };

    private String keyPrefix;
    private Properties properties;
    private List<VisibilityItemSection> sections = new ArrayList<VisibilityItemSection>();

    /**
     * A table model whose optional columns follow a visibility model.
     */
    public interface VisibilityClient {
        ColumnVisibilityModel getVisibilityModel();

        /** Computes the values of the columns now shown. */
        void fillOptionalColumns();

        /** Takes the columns now shown into the model. */
        void switchState();
    }

    public static class VisibilityItem {
        String title;
        byte value;
        private String key;

        private VisibilityItem(String title, String key, byte value) {
            this.title = title;
            this.key = key;
            this.value = value;
        }
    }

    public static class VisibilityItemSection {
        byte type;
        List<VisibilityItem> items = new ArrayList<VisibilityItem>();
        private String prefix;

        private VisibilityItemSection(String prefix, byte type) {
            this.prefix = prefix;
            this.type = type;
        }
    }

    /**
     * A model whose choices are not kept: every optional column starts hidden.
     */
    public ColumnVisibilityModel() {
        // With null properties nothing is read or written.
        this(null, null);
    }

    public ColumnVisibilityModel(String keyPrefix, Properties properties) {
        this.keyPrefix = keyPrefix;
        this.properties = properties;
    }

    /**
     * The mask of the columns shown.
     */
    public static byte visibility(boolean counts, boolean flanking, boolean ids) {
        // E.g. counts and IDs shown gives 4 | 1 = 5.
        return (byte) ((counts ? 4 : 0) | (flanking ? 2 : 0) | (ids ? 1 : 0));
    }

    /**
     * Adds a section of items of the given type, their values read from the properties. Adding
     * the same section again (e.g. for each of several tables that share this model) changes
     * nothing.
     */
    public void addSection(List<String> names, String prefix, byte type) {
        for (VisibilityItemSection s : sections) {
            // A section counts as the same only when type, prefix and item names in order all
            // match; anything else adds a new section, even under the same prefix.
            if (s.type == type && same(s.prefix, prefix) && s.items.size() == names.size()) {
                boolean sameNames = true;
                for (int i = 0; i < names.size(); i++) {
                    sameNames &= s.items.get(i).title.equals(names.get(i));
                }
                if (sameNames) {
                    return;
                }
            }
        }
        VisibilityItemSection section = new VisibilityItemSection(prefix, type);
        for (String name : names) {
            // A null prefix counts as empty. E.g. "tbl.", "s1." and "A" give the key "tbl.s1.A".
            String key = (keyPrefix == null ? "" : keyPrefix) + (prefix == null ? "" : prefix) + name;
            byte value = 0;
            String stored = properties == null ? null : properties.getProperty(key);
            if (stored != null) {
                try {
                    // The stored mask is cut to the section's type, so a column the section does
                    // not offer never comes on. E.g. 7 stored with type 6 gives 6. Text that does
                    // not parse as a byte leaves 0.
                    value = (byte) (Byte.parseByte(stored.trim()) & type);
                } catch (NumberFormatException e) {
                    // an unreadable stored value leaves the columns hidden
                }
            }
            section.items.add(new VisibilityItem(name, key, value));
        }
        // Sections keep the order they were added in; buildColumnMapping relies on that order.
        sections.add(section);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The list itself, not a copy, so changes made by the caller change this model.
     */
    public List<VisibilityItemSection> getSctions() {
        return sections;
    }

    private VisibilityItem find(String prefix, String name) {
        for (VisibilityItemSection s : sections) {
            // When several sections share a prefix and an item name, the first one added wins.
            if (same(s.prefix, prefix)) {
                for (VisibilityItem item : s.items) {
                    if (item.title.equals(name)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Whether any column of the item is shown; false for an unknown item.
     */
    public boolean showAny(String prefix, String name) {
        VisibilityItem item = find(prefix, name);
        return item != null && item.value != 0;
    }

    /**
     * Hides all columns of the item and keeps that choice.
     */
    public void uncheckItem(String prefix, String name) {
        VisibilityItem item = find(prefix, name);
        // Writes only when the item actually changes.
        if (item != null && item.value != 0) {
            item.value = 0;
            updateProperties();
        }
    }

    /**
     * Writes the values of all items to the properties.
     */
    public void updateProperties() {
        if (properties == null) {
            return;
        }
        for (VisibilityItemSection s : sections) {
            for (VisibilityItem item : s.items) {
                // Every item is written, not just the one that changed.
                properties.setProperty(item.key, Byte.toString(item.value));
            }
        }
    }

    /**
     * The indexes of the columns shown, in the space of all optional columns: the sections follow
     * each other in the order added, each item taking one index per column its section offers
     * (counts, flanking, IDs, in that order).
     */
    public int[] buildColumnMapping() {
        List<Integer> shown = new ArrayList<Integer>();
        int base = 0;
        for (VisibilityItemSection s : sections) {
            for (VisibilityItem item : s.items) {
                for (byte bit : BITS) {
                    // base advances for every column the section offers, shown or not, so an index
                    // never depends on what is hidden. E.g. type 6 with two items, the first
                    // showing flanking only and the second counts only, spans indexes 0..3 and
                    // gives {1, 2}.
                    if ((s.type & bit) != 0) {
                        if ((item.value & bit) != 0) {
                            shown.add(base);
                        }
                        base++;
                    }
                }
            }
        }
        int[] result = new int[shown.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = shown.get(i);
        }
        return result;
    }
}
