package legacy.bd.nexpr.ui.results;

import java.util.List;

/**
 * Lets use a list as a labeller, i.e. the labels are the item.toString()s
 */
    public class DefaultLabeler extends AbstractLabeler {
        private List entries;

        public DefaultLabeler(List items) {
            entries = items;
        }

        /**
         * Throws if ind is outside the list.
         */
        public String getLabel(int ind) {
            return entries.get(ind).toString();
        }
    }
