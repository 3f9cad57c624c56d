package legacy.bd.ui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the value as text and shows the whole text as the cell's tool tip, wrapped into lines,
 * so narrow columns can still be read. With a word count set, the cell shows only that many
 * words.
 */
public class ToolTipCellRenderer extends DefaultTableCellRenderer {
    private static final int LINE_LENGTH = 80;

    private int wordCount;

    /**
     * Cells show at most this many words, followed by "..."; 0 shows all.
     */
    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
        String text = value == null ? "" : value.toString();
        Component c = super.getTableCellRendererComponent(table, shorten(text), isSelected, hasFocus,
            row, column);
        // Empty text gets no tool tip at all rather than an empty one.
        setToolTipText(text.length() == 0 ? null : toolTip(text));
        return c;
    }

    private String shorten(String text) {
        if (wordCount <= 0) {
            return text;
        }
        // Trimming first keeps leading whitespace from producing an empty first word. Example:
        // wordCount 2 turns "a b c" into "a b ...".
        String[] words = text.trim().split("\\s+");
        if (words.length <= wordCount) {
            // Short text is returned as given, with its whitespace unchanged.
            return text;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < wordCount; i++) {
            sb.append(words[i]).append(' ');
        }
        return sb.append("...").toString();
    }

    /**
     * The tool tip for the text: HTML, broken into lines of about 80 characters.
     */
    protected String toolTip(String text) {
        StringBuilder sb = new StringBuilder("<html>");
        int lineLength = 0;
        // Only single spaces split words; tabs and newlines stay inside a word.
        for (String word : text.split(" ")) {
            // lineLength counts one trailing space per word. A word longer than 80 characters is
            // never split and sits on a line of its own.
            if (lineLength > 0 && lineLength + word.length() > LINE_LENGTH) {
                sb.append("<br>");
                lineLength = 0;
            } else if (lineLength > 0) {
                sb.append(' ');
            }
            // & is escaped first, so the entities made for < and > are not escaped again.
            sb.append(word.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            lineLength += word.length() + 1;
        }
        return sb.append("</html>").toString();
    }
}
