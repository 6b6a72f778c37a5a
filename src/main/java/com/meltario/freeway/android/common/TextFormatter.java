/*
 * Capitalises the first letter of each whitespace-separated word and lower-cases the rest.
 */
package com.meltario.freeway.android.common;

/**
 * Recases text for display.
 */
public final class TextFormatter {

    /** INITAL_CAPS_CASE: each word starts with a capital, the rest is lower case ("GOT IT" gives "Got It"). */
    public enum TextCase {
        INITAL_CAPS_CASE
    }

    private TextFormatter() {
    }

    public static CharSequence format(String text, TextCase textCase) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        boolean wordStart = true;
        // Only whitespace starts a new word, so "o'NEIL-SMITH" gives "O'neil-smith", and after
        // several spaces the next letter is still capitalised.
        for (char c : text.toCharArray()) {
            out.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
            wordStart = Character.isWhitespace(c);
        }
        return out;
    }
}
