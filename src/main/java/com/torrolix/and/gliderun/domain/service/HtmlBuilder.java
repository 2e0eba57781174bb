/*
 * Static helpers that append label and value pairs, line breaks and headings to a caller's
 * StringBuilder, writing simple HTML markup or plain text depending on the html flag.
 * appendResource looks the label up in the string resources and hands off to appendPair.
 * appendPair writes the label and then passes the value to appendItem, which frames it with
 * breaks. The class is final and holds no state, so every call works only on the builder it is
 * given.
 */
package com.torrolix.and.gliderun.domain.service;

import com.torrolix.and.util.ApplicationHolder;

public final class HtmlBuilder {

    /**
     * Prefix and suffix wrap the text only in HTML mode; plain text gets the bare text, so tags
     * such as bold markers never reach plain output.
     */
    private static void appendOptional(String text, String prefix, String suffix, StringBuilder sb, boolean html) {
        if (html) {
            sb.append(prefix);
            sb.append(text);
            sb.append(suffix);
        } else {
            sb.append(text);
        }
    }

    public static void appendResource(int resourceId, String value, String prefix, String suffix, StringBuilder sb, boolean html) {
        // Relies on ApplicationHolder.application having been set before any call.
        String name = ApplicationHolder.application.getString(resourceId);
        appendPair(name, value, prefix, suffix, sb, html);
    }

    public static void appendPair(String name, String value, String prefix, String suffix, StringBuilder sb, boolean html) {
        appendOptional(name, prefix, suffix, sb, html);
        appendItem(value, sb, html);
    }

    /**
     * The value is framed by two breaks, and a null value writes only the two breaks with no
     * separator; for value 5 km this gives <br/>&emsp;5 km<br/> in HTML, and a newline, " : 5 km"
     * and a newline in plain text.
     */
    private static void appendItem(Object item, StringBuilder sb, boolean html) {
        appendBreak(sb, html);

        if (item != null) {
            if (html) {
                sb.append("&emsp;");
            } else {
                sb.append(" : ");
            }
            sb.append(item);
        }
        appendBreak(sb, html);
    }

    /**
     * Returns the same builder so that callers can chain further appends.
     */
    public static StringBuilder appendBreak(StringBuilder sb, boolean html) {
        if (html) {
            sb.append("<br/>");
        } else {
            sb.append("\n");
        }
        return sb;
    }

    /**
     * Always writes HTML tags, whatever mode the surrounding text uses.
     */
    public static void appendHeading(String title, StringBuilder sb) {
        sb.append("<big><big><b>");
        sb.append(title);
        sb.append("</b></big></big>");
    }
}
