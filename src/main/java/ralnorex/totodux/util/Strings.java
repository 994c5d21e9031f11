package ralnorex.totodux.util;

/**
 * Reads the items of a server answer, each the text of a &lt;p&gt;…&lt;/p&gt; element, in order.
 */
public class Strings {
    private final String text;
    private int position = 0;

    public Strings(StringBuilder response) {
        text = response == null ? "" : response.toString();
    }

    /**
     * Returns the trimmed text of the next &lt;p&gt; element, or null when none is left.
     */
    public String nextP() {
        int start = text.indexOf("<p>", position);
        if (start < 0) return null;
        int end = text.indexOf("</p>", start);
        if (end < 0) return null;
        position = end + 4;
        return text.substring(start + 3, end).trim();
    }
}
