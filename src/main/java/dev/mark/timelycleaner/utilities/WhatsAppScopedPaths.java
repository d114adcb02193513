/*
 * Absolute paths of WhatsApp folders under Android/Media/com.whatsapp on primary external storage,
 * computed once as public constants at class initialization. The fields mirror WhatsAppLegacyPaths
 * name for name, each suffix gaining that prefix, so the two sets can be matched field by field.
 * The groups are Sent subfolders, whole media-type folders, Private subfolders, voice notes and
 * databases.
 */
package dev.mark.timelycleaner.utilities;

import android.os.Environment;

import java.io.File;
import java.util.regex.Matcher;

public final class WhatsAppScopedPaths {

    /**
     * Read before the path fields because static initialization follows textual order, and every
     * constant below starts with this value.
     */
    private static final String externalStoragePrimaryVolumePath = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * replaceAll binds before +, so only the suffix literal is rewritten and the root is used as
     * returned. quoteReplacement keeps a backslash separator literal. With root
     * /storage/emulated/0 this gives
     * /storage/emulated/0/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Images/Sent.
     */
    public static final String imagesSentDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Images/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String videoSentDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Video/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String gifsSentDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Animated Gifs/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String audioSentDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Audio/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String documentsSentDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Documents/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));

    /**
     * Each of these contains its Sent and Private counterparts, so a recursive scan of videoDir,
     * for instance, also covers videoSentDir and videoPrivateDir.
     */
    public static final String imagesDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Images".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String videoDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Video".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String gifsDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Animated Gifs".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String audioDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Audio".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String documentsDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Documents".replaceAll("/", Matcher.quoteReplacement(File.separator));

    /**
     * There is one Private subfolder for each media type that has a Sent subfolder; voice notes
     * and databases have neither.
     */
    public static final String imagesPrivateDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Images/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String videoPrivateDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Video/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String gifsPrivateDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Animated Gifs/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String audioPrivateDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Audio/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String documentsPrivateDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Documents/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));

    /**
     * A single folder with no direction split, unlike the five media types above.
     */
    public static final String voiceNotesDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Databases sits under the WhatsApp folder beside Media, not inside it.
     */
    public static final String databasesDir = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp/WhatsApp/Databases".replaceAll("/", Matcher.quoteReplacement(File.separator));
}
