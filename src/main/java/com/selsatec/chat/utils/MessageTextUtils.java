package com.selsatec.chat.utils;

/**
 * Text of a message about to be sent: leading and trailing blanks and line breaks are dropped.
 */
public abstract class MessageTextUtils {
    /** The text without surrounding whitespace; null stays null. */
    public static String trimMessage(String text) {
        return text == null ? null : text.trim();
    }

    public static String trimString(String text) {
        return trimMessage(text);
    }
}
