/*
 * Builds fixed absolute directory strings for the business app's media and database folders. Each
 * one puts the primary external storage root before a literal relative suffix. Every suffix goes
 * through replaceAll, which swaps each forward slash for File.separator; on Android that separator
 * is already a slash, so the text stays the same. All fields are set in the static initializer in
 * declaration order, so the root field must stay declared above the fields that read it.
 */
package dev.mark.timelycleaner.utilities;

import android.os.Environment;

import java.io.File;
import java.util.regex.Matcher;

/**
 * The WhatsApp Business layout directly under the storage root. Paths are fixed once, when the
 * class loads, so a later change to the root is not reflected.
 */
public final class WhatsAppBusinessLegacyPaths {

    /**
     * replaceAll applies only to each literal suffix, because a method call binds tighter than +,
     * so this root is never rewritten.
     */
    private static final String externalStoragePrimaryVolumePath = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * For a root of /storage/emulated/0, this gives /storage/emulated/0/WhatsApp Business/Media/
     * WhatsApp Business Images/Sent.
     */
    public static final String imagesSentPath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Images/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Every Sent path is its category path with /Sent appended.
     */
    public static final String videoSentPath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Video/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Animated gifs have their own category folder here, separate from the video folder.
     */
    public static final String animatedGifsSentPath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Animated Gifs/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String audioSentPath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Audio/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Each suffix begins with a separator because getAbsolutePath gives the root without a
     * trailing one.
     */
    public static final String documentsSentPath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Documents/Sent".replaceAll("/", Matcher.quoteReplacement(File.separator));

    /**
     * Every Sent and Private path below is a subdirectory of one of these.
     */
    public static final String imagesPath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Images".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Category paths differ from one another only in the last folder name.
     */
    public static final String videoPath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Video".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String animatedGifsPath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Animated Gifs".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String audioPath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Audio".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Documents is the last category with Sent and Private children; the voice notes folder has
     * neither.
     */
    public static final String documentsPath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Documents".replaceAll("/", Matcher.quoteReplacement(File.separator));

    /**
     * quoteReplacement keeps a backslash separator literal in the replacement.
     */
    public static final String imagesPrivatePath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Images/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Private sits beside Sent inside the same category folder.
     */
    public static final String videoPrivatePath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Video/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String animatedGifsPrivatePath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Animated Gifs/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    public static final String audioPrivatePath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Audio/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * Same pattern as the other Private paths: the documents category path with /Private appended.
     */
    public static final String documentsPrivatePath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Documents/Private".replaceAll("/", Matcher.quoteReplacement(File.separator));

    /**
     * Voice notes and databases have only one directory each.
     */
    public static final String voiceNotesPath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Media/WhatsApp Business Voice Notes".replaceAll("/", Matcher.quoteReplacement(File.separator));
    /**
     * This sits beside Media, not inside it.
     */
    public static final String databasesPath = externalStoragePrimaryVolumePath + "/WhatsApp Business/Databases".replaceAll("/", Matcher.quoteReplacement(File.separator));
}
