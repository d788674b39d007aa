package com.zenvolor;

/**
 * Text helpers for the list rows.
 */
public class TextUtil {

    /**
     * Android reports a named network's SSID inside double quotes; this drops them.
     */
    public static String trimSSID(String ssid) {
        // A length above 1 keeps a lone quote character from being cut to an empty string. For
        // example, "\"Home\"" becomes Home, while Home is returned unchanged.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Each word with a capital first letter and the rest in lower case.
     */
    public static String toTitleCase(String text) {
        // A null text throws. Only whitespace starts a new word, so "mBPS" gives "Mbps" and
        // "o'neil-SMITH" gives "O'neil-smith".
        StringBuilder titleCase = new StringBuilder(text.length());
        boolean nextUpper = true;
        for (char c : text.toCharArray()) {
            titleCase.append(nextUpper ? Character.toUpperCase(c) : Character.toLowerCase(c));
            nextUpper = Character.isWhitespace(c);
        }
        return titleCase.toString();
    }
}
