/*
 * Sums the sizes of the files whose paths are listed under twelve content URIs and, if the total
 * reaches at least one megabyte, posts a notification that opens ViewMediaActivity. doWork first
 * checks a notification switch in shared preferences, then calls calculateTotalSize, which checks
 * isStopped between rows and between URIs so that a cancelled run returns early with a partial
 * sum. After a full pass, buildNotification formats the megabyte count, creating the channel first
 * on Oreo and later, and postNotification shows it under a fixed ID. The post time is then written
 * to the same preferences file.
 */
package dev.mark.timelycleaner.monitoring

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import dev.mark.timelycleaner.R
import dev.mark.timelycleaner.database.CreatedDatabasesUri
import dev.mark.timelycleaner.database.ReceivedAudioUris
import dev.mark.timelycleaner.database.ReceivedDocumentsUris
import dev.mark.timelycleaner.database.ReceivedGifsUris
import dev.mark.timelycleaner.database.ReceivedImagesUris
import dev.mark.timelycleaner.database.ReceivedVideosUris
import dev.mark.timelycleaner.database.SentAndReceivedVoiceNotesUris
import dev.mark.timelycleaner.database.SentAudioUris
import dev.mark.timelycleaner.database.SentDocumentsUris
import dev.mark.timelycleaner.database.SentGifsUris
import dev.mark.timelycleaner.database.SentImagesUris
import dev.mark.timelycleaner.database.SentVideosUris
import dev.mark.timelycleaner.ui.media.ViewMediaActivity
import dev.mark.timelycleaner.utilities.Logger
import java.io.File
import java.text.NumberFormat

/** This worker calculates the storage used by WhatsApp media. After the
 * size is calculated, a notification is posted.
 *
 * @property context used for accessing the ContentProvider and for posting
 * a notification.
 *
 * @property workerParameters not used in the class implementation.
 */
class PostWhatsAppStorageUseNotificationWorker(
    private val context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    private var TAG: String = PostWhatsAppStorageUseNotificationWorker::class.java.simpleName

    override fun doWork(): Result {

        // Passed as a MutableList because calculateTotalSize removes each URI once it has been
        // read.
        val uris = arrayListOf<Uri>(SentImagesUris.uri, ReceivedImagesUris.uri, SentVideosUris.uri,
            ReceivedVideosUris.uri, SentGifsUris.uri, ReceivedGifsUris.uri, SentAndReceivedVoiceNotesUris.uri,
            SentAudioUris.uri, ReceivedAudioUris.uri, SentDocumentsUris.uri, ReceivedDocumentsUris.uri, CreatedDatabasesUri.uri)

        // If postNotification preference is true
        val sharedPref: SharedPreferences = context.getSharedPreferences(
                SETTING_ACTIVITY_SHARED_PREF_NAME, Context.MODE_PRIVATE)

        // DEFAULT is true, so a missing key counts as enabled; a disabled switch skips the size
        // scan entirely.
        if (isNotificationEnabled(sharedPref)){
            val totalSize: Long = calculateTotalSize(uris)

            // Checked again because calculateTotalSize returns a partial sum when stopped, and
            // that sum must not be shown as a total.
            if (!isStopped) {
                // The next line uses integer division by 1,000,000, which truncates: 2,500,000
                // bytes gives 2. Anything under 1,000,000 bytes gives 0, so nothing is posted and
                // no time is saved, yet the work still reports success.
                Logger.logDebug(TAG, " Finalizing the work associated with the notification's content")
                //calculate to megabyte
                val mb = (totalSize / 1000000).toInt()
                //post notification to notification bar for total size
                if (mb != 0) {
                    val notification: Notification = buildNotification(mb)
                    postNotification(notification)
                    // save the time the notification was posted
                    sharedPref.edit().putLong(NOTIFICATION_LAST_POSTED_TIME, System.currentTimeMillis()).apply()
                }
                return Result.success()
            }
            Logger.logDebug(TAG, " The work associated with the notification had to be paused")
            // A stopped run asks WorkManager to run it again instead of reporting a partial
            // result.
            return Result.retry()
        }
        else{
            return Result.failure()
        }
    }

    /**
     * Sums the sizes of the files listed by each URI. A URI is removed from
     * the list once it has been processed; the sum so far is returned when
     * the work is stopped.
     */
    private fun calculateTotalSize(uris: MutableList<Uri>): Long {
        val contentResolver = context.contentResolver
        // Only one column is requested, so getString(0) below reads the file path.
        val projection = arrayOf("file_path")
        val iterator = uris.iterator()
        var totalSize: Long = 0

        while (iterator.hasNext()) {
            //check size of each messaging folder here
            val cursor = contentResolver.query(iterator.next(), projection, null, null, null)
            if (cursor != null) {
                cursor.use {
                    if (it.moveToFirst()) {
                        // The first row is read before isStopped is checked. The loop ends at the
                        // last row or as soon as the work is stopped.
                        do {
                            val filePath = it.getString(0)
                            // File.length() returns 0 for a path that does not exist, so missing
                            // files add nothing to the sum.
                            totalSize += File(filePath).length()
                        } while (it.moveToNext() && !isStopped)
                    }
                }

                // Runs after use has closed the cursor. The current URI is not removed, and the
                // partial sum is returned.
                if (isStopped) {
                    return totalSize
                }
            }
            // A null cursor also reaches this line, so that URI is dropped without adding
            // anything.
            iterator.remove()
        }
        return totalSize
    }

    private fun isNotificationEnabled(preferences: SharedPreferences): Boolean {
        return preferences.getBoolean(KEY_PREF_NOTIFICATION_CONTROLS, DEFAULT)
    }

    private fun isPreOreo(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
    }

    private fun postNotification(notification: Notification) {

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID means a new post replaces an earlier storage notification that is still
        // showing.
        notificationManager.notify(WHATSAPP_STORAGE_USE_NOTIFICATION_ID, notification)
    }

    private fun buildNotification(sum: Int): Notification {

        val nf: NumberFormat = NumberFormat.getNumberInstance()

        // Set the title, text, and icon

        val contentText: String
        val contentTitle: String
        val contentIntent: PendingIntent
        val builder: Notification.Builder

        // NumberFormat applies locale grouping, for example 1234 becomes "1,234" in an English
        // locale, before it fills the string resource's placeholder.
        contentText = context.getString(R.string.whatsapp_storage_use_notification_content_text, nf.format(sum.toLong()))
        contentTitle = context.getString(R.string.whatsapp_storage_use_notification_content_title)

        contentIntent = createContentIntent()

        val notificationBigTextStyle = Notification.BigTextStyle().bigText(contentText)

        // Before Oreo, alerting is set on the notification itself through PRIORITY_MAX and
        // DEFAULT_ALL. From Oreo on, the channel's importance and its light and vibration settings
        // take that role.
        if (isPreOreo()) {
            builder = Notification.Builder(context)
                .setContentTitle(contentTitle)
                .setSmallIcon(R.drawable.ic_baseline_perm_media_24)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(notificationBigTextStyle)
                .setDefaults(Notification.DEFAULT_ALL)

        } else {
            // The channel must exist before a notification that names its ID is posted, so it is
            // created on every build rather than once.
            createNotificationChannel()

            builder = Notification.Builder(
                context, WHATSAPP_STORAGE_USE_CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setSmallIcon(R.drawable.ic_baseline_perm_media_24)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setStyle(notificationBigTextStyle)
        }

        return builder.build()
    }

    /**
     * Creates NotificationChannel that's required from Android Oreo on.
     */
    private fun createNotificationChannel() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val name = context.getString(R.string.whatsapp_storage_use_notification_channel_name)
        val description = context.getString(R.string.whatsapp_storage_use_notificationchannel_description)
        // IMPORTANCE_HIGH matches the PRIORITY_MAX used on older versions.
        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel(WHATSAPP_STORAGE_USE_CHANNEL_ID, name, importance)
        mChannel.description = description

        // Configure the notification channel
        mChannel.enableLights(true)
        mChannel.enableVibration(true)
        // Re-creating a channel with an existing ID does not override the importance the user has
        // chosen for it.
        notificationManager.createNotificationChannel(mChannel)
    }

    /*
     * Creates a PendingIntent that opens ViewMediaActivity in a new task.
     */
    private fun createContentIntent(): PendingIntent {
        val contentIntent = Intent(applicationContext, ViewMediaActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Uses request code 0 with no flags, opening ViewMediaActivity in a new task when the
        // notification is tapped.
        return PendingIntent.getActivity(applicationContext, 0, contentIntent, 0)
    }

    companion object {
        /**
         * The name of the preferences file read for the switch and written with the post time;
         * these strings must match exactly wherever the same values are stored.
         */
        private const val SETTING_ACTIVITY_SHARED_PREF_NAME =
            "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference"
        private const val KEY_PREF_NOTIFICATION_CONTROLS =
            "dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.NOTIFICATION_CONTROLS"
        private const val DEFAULT = true
        /**
         * Key under which doWork stores System.currentTimeMillis() after each post.
         */
        private const val NOTIFICATION_LAST_POSTED_TIME =
            "dev.mark.timelycleaner.monitoring.PostWhatsAppStorageUseNotificationJobIntentService.NOTIFICATION_LAST_POSTED_TIME"
        private const val WHATSAPP_STORAGE_USE_CHANNEL_ID =
            "dev.mark.timelycleaner.monitoring.PostWhatsAppStorageUseNotificationJobIntentService.whatsapp_storage_use_channel_id"
        /**
         * Constant ID passed to notify.
         */
        private const val WHATSAPP_STORAGE_USE_NOTIFICATION_ID = 11
    }
}
