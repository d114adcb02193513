/*
 * Runs as a foreground service that cleans media of one category per start request and reports
 * progress in an ongoing notification. Each start checks storage permission and mounted storage
 * and reads the category and optional direction from the intent. It then counts matching files on
 * one single-thread executor while a second one runs the cleaning task, this category's preference
 * resets and finally a CompletionTask that stops this start id. NotificationProgressListener,
 * created once in onCreate, merges both streams into the progress bar. onDestroy stops both
 * executors, posts a completion notification and broadcasts completion.
 */
package dev.mark.timelycleaner.cleaning;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.cleaning.CleaningCallback.FileCountTask;
import dev.mark.timelycleaner.database.MediaUris;
import dev.mark.timelycleaner.moving.MoveFilesIntentHelper;
import dev.mark.timelycleaner.ui.media.ViewMediaActivity;
import dev.mark.timelycleaner.utilities.Logger;
import dev.mark.timelycleaner.utilities.MediaType;
import dev.mark.timelycleaner.utilities.MediaType.MessageDirection;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Assists in cleaning of various media categories
 */
public final class MediaCleaningService extends Service {

    /**
     * Single thread, so tasks run in submission order: the cleaning task, then the preference
     * resets, then CompletionTask.
     */
    private ExecutorService backgroundExecutor;

    /**
     * Kept separate so counting runs alongside cleaning; its count may therefore arrive after some
     * deletions were already reported.
     */
    private ExecutorService fileCountExecutor;

    private final String logTag = MediaCleaningService.class.getSimpleName();

    /**
     * Formats with the device's default locale, e.g. 1234 becomes 1,234 in a US locale.
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    /**
     * Created once per service instance in onCreate and shared by every start, so its counts add
     * up across starts until the service is destroyed.
     */
    private NotificationProgressListener progressListener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    /**
     * Checks whether the specified category has a sub-category and reads it from {@code intent}
     *
     * @param intent The intent that was called to start the service
     * @return The sub-category associated with this category or {@code null} if there
     * isn't such a category
     */
    @Nullable
    private MessageDirection readSubCategory(Intent intent) {

        MessageDirection restoredSubCategory;

        Serializable identifier = intent.getSerializableExtra(
                "dev.mark.timelycleaner.cleaning.MediaCleaningService.media_sub_category_identifier");

        // The serializable extra is preferred; the byte array holds the enum constant's name as a
        // fallback.
        if (identifier == null) {

            byte[] backUpIdentifierBytes = intent.getByteArrayExtra(
                    "dev.mark.timelycleaner.cleaning.MediaCleaningService.media_sub_category_identifier_back_up");

            if (backUpIdentifierBytes != null) {

                // Decodes with the platform default charset; a name that matches no constant makes
                // valueOf throw IllegalArgumentException.
                String backUpIdentifierString = new String(backUpIdentifierBytes);

                restoredSubCategory = MessageDirection.valueOf(backUpIdentifierString);
            } else {

                restoredSubCategory = null;
            }
        } else {

            restoredSubCategory = (MessageDirection) identifier;
        }

        return restoredSubCategory;
    }

    /**
     * Builds the tap action of the permission notification.
     */
    private PendingIntent createContentIntent() {

        Intent appSettingsIntent = new Intent (Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.fromParts("package", getPackageName(), null);

        appSettingsIntent.setData(uri);

        // Falls back to ViewMediaActivity when no activity can show this app's settings details
        // screen.
        Intent contentIntent = hasActivityFor(appSettingsIntent)
                ?
                appSettingsIntent
                :
                new Intent(getApplicationContext(), ViewMediaActivity.class);

        return PendingIntent.getActivity(
                getApplicationContext(), 4, contentIntent, 0
        );
    }

    private String getDeletedFileCountText() {

        SharedPreferences sharedPreferences =
                getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                        Context.MODE_PRIVATE);

        int totalDeletedFileCount =
                sharedPreferences.getInt(
                        "dev.mark.timelycleaner.cleaning.UpdateMediaCleaningProgressRunnable.incomplete_total_deleted_file_count",
                        0);

        // A missing or zero count shows the file_deleted_count_unknown text instead of 0.
        if (totalDeletedFileCount == 0) {

            return getString(R.string.file_deleted_count_unknown);
        } else {

            return numberFormat.format(totalDeletedFileCount);
        }
    }

    private boolean hasStoragePermission() {

        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=
                PackageManager.PERMISSION_DENIED;
    }

    /**
     * Any state other than MEDIA_MOUNTED, including read-only storage, fails this check.
     */
    private boolean isExternalStorageMounted() {

        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private boolean isBelowOreo() {

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * Uses id 10, distinct from the ongoing notification's id 3, so it survives the cancel(3) in
     * onDestroy; it is not ongoing, and setProgress(0, 0, false) shows no bar.
     */
    private void showCompletionNotification() {

        Notification notification;

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (isBelowOreo()) {

            notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.cleaning_progress_notification_small_icon)
                    .setContentTitle(getString(R.string.cleaning_progress_complete_notification_content_title))
                    .setContentText(getString(R.string.cleaning_progress_complete_notification_content_text)
                            +
                            " "
                            +
                            getDeletedFileCountText())
                    .setOngoing(false)
                    .setProgress(0, 0, false)
                    .build();
        } else {

            // Posts on the same channel as the ongoing notification; that channel is created in
            // onCreate before this runs.
            notification = new Notification.Builder(this,
                    "dev.mark.timelycleaner.cleaning.ShowMediaCleaningProgressRunnable.deleted_files_channel_id")
                    .setSmallIcon(R.drawable.cleaning_progress_notification_small_icon)
                    .setContentTitle(getString(R.string.cleaning_progress_complete_notification_content_title))
                    .setContentText(getString(R.string.cleaning_progress_complete_notification_content_text)
                            + " "
                            + getDeletedFileCountText())
                    .setOngoing(false)
                    .setProgress(0, 0, false)
                    .build();
        }

        manager.notify(10, notification);
    }

    /**
     * Posted under id 4 when storage permission is missing; tapping opens the app settings screen
     * (or ViewMediaActivity) and dismisses it.
     */
    private void showPermissionNotification() {

        Notification notification;

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (isBelowOreo()) {

            notification = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.permission_needed_notification_content_title))
                    .setContentText(getString(R.string.storage_permission_needed_for_cleaning_notification_content_text))
                    .setSmallIcon(R.drawable.permission_needed_notification_small_icon)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(getString(R.string.storage_permission_needed_for_cleaning_notification_big_text_content_text)))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(createContentIntent())
                    .build();
        } else {

            notification = new Notification.Builder(this, "miscellaneous")
                    .setContentTitle(getString(R.string.permission_needed_notification_content_title))
                    .setContentText(getString(R.string.storage_permission_needed_for_cleaning_notification_content_text))
                    .setSmallIcon(R.drawable.permission_needed_notification_small_icon)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(getString(R.string.storage_permission_needed_for_cleaning_notification_big_text_content_text)))
                    .setAutoCancel(true)
                    .setContentIntent(createContentIntent())
                    .build();
        }

        manager.notify(4, notification);
    }

    /**
     * Runs once per service instance, before the first onStartCommand, so the executors and
     * listener exist for every start.
     */
    @Override
    public void onCreate() {

        backgroundExecutor = Executors.newSingleThreadExecutor();
        fileCountExecutor = Executors.newSingleThreadExecutor();

        // The same builder is handed to the listener and used for startForeground, so progress
        // updates keep this title and text.
        Notification.Builder notificationBuilder = createOngoingNotificationBuilder();

        // Initialize the listener
        progressListener = new NotificationProgressListener(this, notificationBuilder);

        // Put the service in the foreground
        startForeground(3, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {

        // shutdownNow attempts to interrupt running tasks and discards queued ones, including any
        // preference reset or CompletionTask not yet run.
        backgroundExecutor.shutdownNow();
        fileCountExecutor.shutdownNow();

        // Shown whenever the service is destroyed, with the count read from shared preferences.
        showCompletionNotification();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Remove the foreground notification
        manager.cancel(3);

        // Explicit broadcast to OnMediaCleaningCompletedBroadcastReceiver.
        sendBroadcast(new Intent(this, OnMediaCleaningCompletedBroadcastReceiver.class));
    }

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SharedPreferences sharedPreferences = getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                MODE_PRIVATE
        );

        // Without permission or mounted storage, this start id is stopped at once, and
        // START_NOT_STICKY keeps it from being restarted.
        if (hasStoragePermission()) {

            if (isExternalStorageMounted()) {

                long eligibilityTime = getEligibilityTime(sharedPreferences);

                NotificationManager manager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                manager.cancel(2);

                // readMediaCategory requires one of the two category extras; the sub-category may
                // be absent and is then null.
                MediaType mediaCategory = readMediaCategory(intent);
                MessageDirection subCategory = readSubCategory(intent);

                // The FileCountTask reports counts through progressListener.onFileCountKnown.
                Runnable task =
                        createFileCountTask(mediaCategory, subCategory, eligibilityTime);

                // Submit the file count task to its own executor
                fileCountExecutor.submit(task);

                // Submit the media cleaning task
                submitTask(MediaCleaningTaskFactory.createTask(this, progressListener,
                        mediaCategory, subCategory, eligibilityTime));

                // Clear the stored counts of newly found files for this category
                submitTasks(createNewFileCountResetTasks(mediaCategory, sharedPreferences));

                // Queued after the cleaning and reset tasks on the same thread, so the stop comes
                // after they finish. stopSelf(startId) only stops when startId is the latest
                // start, so an overlapping start keeps the service alive until its own
                // CompletionTask runs.
                backgroundExecutor.submit(new CompletionTask(startId));

                MoveFilesIntentHelper intentHelper = new MoveFilesIntentHelper(getApplicationContext());

                // Perform moving operation
                if (intentHelper.hasFolderForCategory(mediaCategory)) {

                    Intent moveIntent = intentHelper.createMoveCategoryIntent(mediaCategory);

                    // Request the service to move files to another location
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        startForegroundService(moveIntent);
                    } else {

                        startService(moveIntent);
                    }
                }

                // If the process is killed before stopSelf, the system restarts the service with
                // this same intent, so the extras are read again.
                return START_REDELIVER_INTENT;
            } else {

                // Unmounted storage stops without posting the notification that the permission
                // path posts.
                stopSelf(startId);
            }
        } else {

            // Notify the user that we don't have the permission needed
            // for the task
            showPermissionNotification();

            stopSelf(startId);
        }

        return START_NOT_STICKY;
    }

    /**
     * Both flags default in favour of the stored time: with nothing saved, controls read true and
     * the stored time reads 0L, so 0 is returned.
     */
    private long getEligibilityTime(SharedPreferences sharedPreferences) {

        long eligibilityTime;

        boolean notificationControlsEnabled =
                sharedPreferences.getBoolean(
                        "dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.NOTIFICATION_CONTROLS", true);

        boolean noSchedule =
                sharedPreferences.getBoolean(
                        "dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule", false);

        // If notification controls are enabled or there is no schedule, use the
        // stored eligibility time. Otherwise, use the current time.
        if (notificationControlsEnabled || noSchedule) {

            eligibilityTime = sharedPreferences
                    .getLong("dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint",
                            0L);
        } else {

            eligibilityTime = System.currentTimeMillis();
        }

        return eligibilityTime;
    }

    /**
     * Starts as an indeterminate bar with max 0 and progress 0; NotificationProgressListener later
     * switches it to a determinate bar.
     */
    private Notification.Builder createOngoingNotificationBuilder() {

        Notification.Builder notificationBuilder;

        // Use different build aspects based on device capabilities
        if (isBelowOreo()) {

            notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.cleaning_progress_notification_small_icon)
                    .setContentTitle(getString(R.string.cleaning_progress_ongoing_notification_content_title))
                    .setContentText(getString(R.string.cleaning_progress_ongoing_notification_content_text))
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setProgress(0, 0, true);
        } else {

            // The channel must exist before notifications are posted with its id; from Oreo on,
            // its LOW importance takes the place of the priority set in the pre-Oreo branch.
            createNotificationChannel();

            notificationBuilder = new Notification.Builder(this,
                    "dev.mark.timelycleaner.cleaning.ShowMediaCleaningProgressRunnable.deleted_files_channel_id")
                    .setSmallIcon(R.drawable.cleaning_progress_notification_small_icon)
                    .setContentTitle(getString(R.string.cleaning_progress_ongoing_notification_content_title))
                    .setContentText(getString(R.string.cleaning_progress_ongoing_notification_content_text))
                    .setOngoing(true)
                    .setProgress(0, 0, true);
        }

        return notificationBuilder;
    }

    /**
     * Unlike readSubCategory, there is no null result: an intent with neither category extra makes
     * new String(null) throw NullPointerException, and an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    private MediaType readMediaCategory(Intent intent) {

        MediaType mediaCategory;

        Serializable serializableExtra = intent.getSerializableExtra(
                "dev.mark.timelycleaner.cleaning.MediaCleaningService.media_category_identifier");

        if (serializableExtra == null) {

            byte[] backUpData = intent.getByteArrayExtra(
                    "dev.mark.timelycleaner.cleaning.MediaCleaningService.media_category_identifier_back_up");

            String stringIdentifier = new String(backUpData);

            mediaCategory = MediaType.valueOf(stringIdentifier);
        } else {

            mediaCategory = (MediaType) serializableExtra;
        }

        return mediaCategory;
    }

    /**
     * Checks whether the specified intent can be handled
     *
     * @param intent The intent to be checked
     * @return {@code true} if the intent can be handled or {@code false}
     * otherwise
     */
    private boolean hasActivityFor(Intent intent) {

        PackageManager packageManager = getPackageManager();

        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        return !resolveInfos.isEmpty();
    }

    private Runnable createFileCountTask(MediaType mediaCategory,
                                         MessageDirection subCategory,
                                         long eligibilityTime) {

        // Uses the same eligibility time the cleaning task receives, so counting and cleaning
        // select files by one value.
        Uri mediaUri = MediaUris.getMediaUri(mediaCategory, subCategory);

        return new FileCountTask(progressListener, getContentResolver(),
                mediaUri, eligibilityTime);
    }

    /**
     * Each category maps to the preference keys holding its newly found file counts; DATABASES
     * clears two keys, and every other listed category clears one. A category outside this switch
     * throws IllegalArgumentException; because onStartCommand calls this after queuing the
     * cleaning task, that task still runs while no CompletionTask is queued.
     */
    private Runnable[] createNewFileCountResetTasks(MediaType category, SharedPreferences preferences) {

        Runnable[] tasks;

        // Use different clean up tasks for different category of files
        switch (category) {

            case IMAGES:

                tasks = new Runnable[]{

                        // Remove the record for the new image count
                        new PreferenceRemover(preferences,
                                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_image_files_added")
                };

                break;

            case VIDEOS:

                tasks = new Runnable[]{

                        // Remove the record for the new video count
                        new PreferenceRemover(preferences,
                                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_video_files_added")
                };

                break;

            case GIFS:

                tasks = new Runnable[]{

                        // Remove the record for the new GIF count
                        new PreferenceRemover(preferences,
                                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_gif_files_added")
                };

                break;

            case AUDIO:

                tasks = new Runnable[]{

                        // Remove the record for the new audio file count
                        new PreferenceRemover(preferences,
                                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_audio_files_added")
                };

                break;

            case VOICE_NOTES:

                tasks = new Runnable[]{

                        // Remove the record for the new voice notes count
                        new PreferenceRemover(preferences,
                                "dev.mark.timelycleaner.monitoring.VoiceNoteScanningRunnable.new_voice_note_files_added")
                };

                break;

            case DOCUMENTS:

                tasks = new Runnable[]{

                        // Remove the record for the new document file count
                        new PreferenceRemover(preferences,
                                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_document_files_added")
                };

                break;

            case DATABASES:

                tasks = new Runnable[]{

                        // Remove the record for the new database file count
                        new PreferenceRemover(preferences,
                                "dev.mark.timelycleaner.monitoring.DatabaseScanningRunnable.new_database_files_added"),
                        new PreferenceRemover(preferences,
                                "dev.mark.timelycleaner.monitoring.NewMediaFilesFoundUpdater.total_previously_found_database_files_key")
                };

                break;

            default:

                throw new IllegalArgumentException("Unknown media category");
        }

        return tasks;
    }

    private void submitTask(Runnable task) {

        backgroundExecutor.submit(task);
    }

    /**
     * Submits in array order, which the single thread preserves.
     */
    private void submitTasks(Runnable[] tasks) {

        for (Runnable task : tasks) {

            submitTask(task);
        }
    }

    /**
     * Called only on Oreo and later, from createOngoingNotificationBuilder; creating a channel
     * that already exists does not reset the user's settings for it.
     */
    private void createNotificationChannel() {

        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String name =
                getString(R.string.notifications_cleaning_progress_channel_name);

        String description =
                getString(R.string.notifications_cleaning_progress_channel_description);

        NotificationChannel channel =
                new NotificationChannel(
                        "dev.mark.timelycleaner.cleaning.ShowMediaCleaningProgressRunnable.deleted_files_channel_id",
                        name,
                        NotificationManager.IMPORTANCE_LOW
                );

        channel.setDescription(description);

        manager.createNotificationChannel(channel);
    }

    /**
     * Updates the foreground notification with the progress of the service. The file count and
     * the cleaning task call it from their own executors, so its methods are synchronized.
     */
    static class NotificationProgressListener implements CleaningCallback {

        /**
         * Both counts start at 0 and only grow during the service's lifetime.
         */
        private int deletedFileCount;

        private int totalFileCount;

        private final Notification.Builder builder;

        private final NotificationManager manager;

        private NotificationProgressListener(Context context,
                                             Notification.Builder builder) {

            this.builder = builder;

            manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        }

        @Override
        public synchronized void onFileCountKnown(int fileCount) {

            // Counts add up: reports of 40 and 20 give a maximum of 60, and 15 deletions then show
            // 15 of 60. A deletion reported before any count shows progress against a maximum of
            // 0.
            totalFileCount += fileCount;

            builder.setProgress(totalFileCount, deletedFileCount, false);

            // Notifies under id 3, replacing the foreground notification posted by
            // startForeground.
            manager.notify(3, builder.build());
        }

        @Override
        public synchronized void onFileDeleted() {

            ++deletedFileCount;

            builder.setProgress(totalFileCount, deletedFileCount, false);

            manager.notify(3, builder.build());
        }

    }

    /**
     * Logs the completion and stops the service for the given start id
     */
    private class CompletionTask implements Runnable {

        private final int startId;

        private CompletionTask(int startId) {

            this.startId = startId;
        }

        @Override
        public void run() {

            Logger.logDebug(
                    logTag,
                    "Media cleaning was completed successfully"
            );

            // Notify Android that the service can be killed
            stopSelf(startId);
        }

    }

    /**
     * Removes a stored setting
     */
    private class PreferenceRemover implements Runnable {

        private final SharedPreferences preferences;

        private final String key;

        /**
         * commit writes synchronously on the background thread, so the key is gone before the
         * queued CompletionTask stops the service.
         */
        @SuppressLint("ApplySharedPref")
        @Override
        public void run() {

            // Remove the stored key
            preferences.edit().remove(key).commit();
        }

        private PreferenceRemover(SharedPreferences preferences, String key) {

            this.preferences = preferences;

            this.key = key;
        }

    }

}
