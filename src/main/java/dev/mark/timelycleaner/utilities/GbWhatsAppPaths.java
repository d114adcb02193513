/*
 * Absolute paths of the GBWhatsApp media and database folders on primary external storage, held as
 * public constants that are computed once when the class is initialized. Each path joins the
 * storage root with a fixed relative suffix. The groups are Sent subfolders, whole media-type
 * folders, Private subfolders, voice notes and databases.
 */
package dev.mark.timelycleaner.utilities;

import android.os.Environment;

import java.io.File;
import java.util.regex.Matcher;

public final class GbWhatsAppPaths {

    /**
     * Declared before the path fields because static initializers run in textual order, and each
     * concatenation below reads this value, which stays fixed for the life of the loaded class.
     */
    private static final String externalStoragePrimaryVolumePath = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * The method call binds tighter than +, so replaceAll rewrites only the literal suffix, not
     * the root. quoteReplacement keeps a backslash separator from being read as an escape. With
     * '/' as the separator the suffix is unchanged, so a root of /storage/emulated/0 gives
     * /storage/emulated/0/GBWhatsApp/Media/GBWhatsApp Images/Sent.
     */
    public static final String imagesSentDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Images/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String videoSentDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Video/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String gifsSentDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Animated Gifs/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String audioSentDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Audio/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String documentsSentDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Documents/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));

    /**
     * Each folder here is the parent of its Sent and Private entries, so a recursive walk of
     * imagesDir also reaches imagesSentDir and imagesPrivateDir.
     */
    public static final String imagesDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Images".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String videoDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Video".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String gifsDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Animated Gifs".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String audioDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Audio".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String documentsDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Documents".replaceAll("/", Matcher.quoteReplacement(File.separator));

    public static final String imagesPrivateDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Images/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String videoPrivateDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Video/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String gifsPrivateDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Animated Gifs/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String audioPrivateDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Audio/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String documentsPrivateDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Documents/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));

    /**
     * Voice notes have a single folder with no Sent or Private variants.
     */
    public static final String voiceNotesDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Media/GBWhatsApp Voice Notes".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Databases lies beside Media rather than inside it.
     */
    public static final String databasesDir = externalStoragePrimaryVolumePath + "/GBWhatsApp/Databases".replaceAll("/", Matcher.quoteReplacement(File.separator));
}
