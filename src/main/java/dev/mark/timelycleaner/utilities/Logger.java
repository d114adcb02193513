/*
 * Static logging hooks whose bodies are empty, so every call returns without recording anything.
 */
package dev.mark.timelycleaner.utilities;

public final class Logger {

    public static void logError(String tag, String message, Exception e) {
    }

    public static void logInfo(String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }
}
