package legacy.bd.nexpr.ui.results;

import legacy.bd.util.ChangeNotifier;

/**
 * Gives the text shown for the row or column at an index of a heat map; listeners are told when
 * the labels change.
 */
public interface Labeler extends ChangeNotifier {
    /**
     * Index of the heat map row or column whose text is wanted.
     */
    String getLabel(int ind);
}
