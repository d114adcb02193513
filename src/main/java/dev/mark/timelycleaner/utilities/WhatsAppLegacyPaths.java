/*
 * Absolute paths of the WhatsApp folders under the root of primary external storage, fixed as
 * public constants when the class is first initialized. Each joins the storage root with a
 * relative suffix. The groups are Sent subfolders, whole media-type folders, Private subfolders,
 * voice notes and databases.
 */
package dev.mark.timelycleaner.utilities;

import android.os.Environment;

import java.io.File;
import java.util.regex.Matcher;

public final class WhatsAppLegacyPaths {

    /**
     * Must stay above the path fields, because static fields initialize in textual order and each
     * path concatenates this root.
     */
    private static final String externalStoragePrimaryVolumePath = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Only the literal suffix passes through replaceAll, since the call binds before +.
     * quoteReplacement makes the separator a literal replacement even if it were a backslash. A
     * root of /storage/emulated/0 yields /storage/emulated/0/WhatsApp/Media/WhatsApp Images/Sent.
     */
    public static final String imagesSentDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Images/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String videoSentDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Video/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String gifsSentDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Animated Gifs/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String audioSentDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Audio/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String documentsSentDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Documents/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));

    /**
     * These are parents of the Sent and Private folders listed around them, so walking one of
     * these recursively also visits those subfolders.
     */
    public static final String imagesDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Images".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String videoDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Video".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String gifsDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Animated Gifs".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String audioDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Audio".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String documentsDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Documents".replaceAll("/", Matcher.quoteReplacement(File.separator));

    public static final String imagesPrivateDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Images/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String videoPrivateDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Video/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String gifsPrivateDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Animated Gifs/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String audioPrivateDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Audio/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String documentsPrivateDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Documents/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));

    /**
     * Voice notes have a single folder with no Sent or Private split.
     */
    public static final String voiceNotesDir = externalStoragePrimaryVolumePath + "/WhatsApp/Media/WhatsApp Voice Notes".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * The Databases folder lies next to Media, not under it.
     */
    public static final String databasesDir = externalStoragePrimaryVolumePath + "/WhatsApp/Databases".replaceAll("/", Matcher.quoteReplacement(File.separator));
}
