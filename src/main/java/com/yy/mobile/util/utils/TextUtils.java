/*
 * Turns stack frames into text for log lines, each frame preceded by a newline, a tab and "at ".
 */
package com.yy.mobile.util.utils;

public class TextUtils {
    /**
     * The frames as text, one a line.
     */
    public static String formatStackTrace(StackTraceElement[] stackTrace) {
        StringBuilder builder = new StringBuilder();
        // A null array gives the empty string instead of throwing.
        if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
                builder.append("\n\tat ").append(element);
            }
        }
        return builder.toString();
    }
}
