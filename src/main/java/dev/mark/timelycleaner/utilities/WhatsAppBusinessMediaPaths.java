/*
 * Builds the same set of directory strings as the legacy layout, but under the primary root's
 * Android/Media folder and a package-named folder. Each field puts the external storage root
 * before a literal suffix, and replaceAll turns that suffix's slashes into File.separator. All
 * values are fixed by the static initializer in declaration order, so the root field must stay
 * declared first. Except for that inserted prefix, each field here matches the legacy field of the
 * same name.
 */
package dev.mark.timelycleaner.utilities;

import android.os.Environment;

import java.io.File;
import java.util.regex.Matcher;

/**
 * This is the same layout as the legacy WhatsApp Business paths, placed under
 * Android/Media/com.whatsapp.w4b on the primary volume. Values are fixed once, when the class
 * loads.
 */
public final class WhatsAppBusinessMediaPaths {

    /**
     * replaceAll applies only to each literal suffix, because a method call binds tighter than +,
     * so this root is never rewritten.
     */
    private static final String externalStoragePrimaryVolumePath = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * For a root of /storage/emulated/0, this gives /storage/emulated/0/Android/Media/
     * com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Images/Sent.
     */
    public static final String imagesSentPath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Images/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Inside the inserted prefix, the suffix is the same as the legacy video Sent path.
     */
    public static final String videoSentPath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Video/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Animated gifs have their own category folder here too, not a subfolder of video.
     */
    public static final String animatedGifsSentPath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Animated Gifs/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Audio Sent is the audio category path with /Sent appended.
     */
    public static final String audioSentPath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Audio/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Each suffix begins with a separator because getAbsolutePath gives the root without a
     * trailing one.
     */
    public static final String documentsSentPath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Documents/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));

    /**
     * Every Sent and Private path below is a subdirectory of one of these.
     */
    public static final String imagesPath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Images".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Category paths share everything up to the last folder name, which names the category.
     */
    public static final String videoPath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Video".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * This is the parent of the animated gifs Sent and Private paths.
     */
    public static final String animatedGifsPath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Animated Gifs".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String audioPath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Audio".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Documents is the last category with Sent and Private children.
     */
    public static final String documentsPath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Documents".replaceAll("/", Matcher.quoteReplacement(File.separator));

    /**
     * quoteReplacement keeps a backslash separator literal in the replacement.
     */
    public static final String imagesPrivatePath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Images/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Private sits beside Sent inside the same category folder.
     */
    public static final String videoPrivatePath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Video/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String animatedGifsPrivatePath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Animated Gifs/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String audioPrivatePath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Audio/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * The documents Private path is the documents category path with /Private appended.
     */
    public static final String documentsPrivatePath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Documents/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));

    /**
     * Voice notes and databases have only one directory each.
     */
    public static final String voiceNotesPath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Voice Notes".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * This sits beside Media, not inside it.
     */
    public static final String databasesPath = externalStoragePrimaryVolumePath + "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Databases".replaceAll("/", Matcher.quoteReplacement(File.separator));
}
