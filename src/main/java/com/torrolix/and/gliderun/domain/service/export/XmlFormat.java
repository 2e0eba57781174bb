/*
 * Static helpers that build XML text for the exporters: UTC timestamps from one shared date
 * format, CDATA sections and simple elements. element inserts its value unescaped, so callers pass
 * plain or CDATA-wrapped text.
 */
package com.torrolix.and.gliderun.domain.service.export;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class XmlFormat {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    // The pattern ends in a literal 'Z', so times are written in UTC
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static String formatDate(Date date) {
        return dateFormat.format(date);
    }

    public static String cdata(CharSequence value) {
        // A ]]> inside the value would end the section early, so it is split across two sections:
        // a]]>b gives <![CDATA[a]]]]><![CDATA[>b]]>. A null value is written as the text null.
        return "<![CDATA[" + String.valueOf(value).replaceAll("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    public static String element(String name, CharSequence value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    public static String elementDate(String name, Date date) {
        return element(name, dateFormat.format(date));
    }

    public static String elementNumber(String name, double value) {
        // Uses Double.toString, so 12 prints as 12.0 and 10000000 as 1.0E7.
        return element(name, "" + value);
    }

    public static String cdataElement(String name, CharSequence value) {
        return element(name, cdata(value));
    }

}
