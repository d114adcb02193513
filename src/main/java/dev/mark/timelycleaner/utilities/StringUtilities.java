/*
 * Returns true only for a null reference; an empty string gives false.
 */
package dev.mark.timelycleaner.utilities;

public final class StringUtilities {

    public static boolean isNull(String string) {
        return string == null;
    }
}
