/*
 * Returns true only for a null reference.
 */
package dev.mark.timelycleaner.utilities;

public final class ObjectNullChecks {

    public static boolean isNull(Object object) {
        return object == null;
    }
}
