package legacy.bd.ui.table;

/**
 * A ToolTipCellRenderer whose tool tips show at most the given number of characters of the text.
 */
public class BoundedToolTipCellRenderer extends ToolTipCellRenderer {
    private int maxLength;

    public BoundedToolTipCellRenderer(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    protected String toolTip(String text) {
        if (text.length() > maxLength) {
            // E.g. maxLength 5 turns "abcdefgh" into "abcde..."; text exactly maxLength long is
            // kept as it is.
            text = text.substring(0, maxLength) + "...";
        }
        return super.toolTip(text);
    }
}
