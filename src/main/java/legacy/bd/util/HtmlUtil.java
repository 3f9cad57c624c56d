package legacy.bd.util;

import java.util.Collection;
import java.util.List;

/**
 * Builds small pieces of HTML for message dialogs.
 */
public final class HtmlUtil {

    private HtmlUtil() {
    }

    /**
     * Encloses text in html tags, unless it already starts with one.
     */
    public static String wrap(String text) {
        // The check ignores case and leading whitespace, and the text is returned as is,
        // untrimmed.
        if (text.trim().toLowerCase().startsWith("<html>"))
            return text;
        return "<html>" + text + "</html>";
    }

    public static String tag(String tag, String text) {
        // Text is inserted as is, so any markup in it is kept.
        return "<" + tag + ">" + text + "</" + tag + ">";
    }

    public static String strong(String text) {
        return tag("strong", text);
    }

    /**
     * A bulleted list of the items.
     */
    public static String getHtmlList(Collection<?> items) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (Object o : items)
            sb.append(tag("li", String.valueOf(o)));
        return sb.append("</ul>").toString();
    }

    public static String getHtmlList(Object[] items) {
        return getHtmlList(java.util.Arrays.asList(items));
    }

    /**
     * The lines, each followed by a line break.
     */
    public static String toBreakedLines(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String s : lines)
            sb.append(s).append("<br>");
        return sb.toString();
    }
}
