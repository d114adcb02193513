/*
 * Runs requests to move media files into user-chosen document-tree folders on one background
 * thread while a foreground notification is shown. onStartCommand checks the storage permission
 * and mount state, then queues either a MediaFileMover for a whole category or a MoveFilesRunnable
 * for a list of paths, followed by a MoveCompletionRunnable that stops the service for that start
 * id. The executor has a single thread and runs tasks in submit order, so each completion task
 * runs only after the move queued before it. MediaFileMover reports through shared preferences,
 * with a moved-file count and an inaccessible-folder flag. onDestroy reads those to post
 * notifications, releases queued tree URI permissions and broadcasts to
 * OnMediaMovingCompleteBroadcastReceiver, which clears the keys.
 */
package dev.mark.timelycleaner.moving;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.database.KeptAudioUri;
import dev.mark.timelycleaner.database.KeptDocumentsUri;
import dev.mark.timelycleaner.database.KeptGifsUri;
import dev.mark.timelycleaner.database.KeptImagesUri;
import dev.mark.timelycleaner.database.KeptVideosUris;
import dev.mark.timelycleaner.database.KeptVoiceNotesUris;
import dev.mark.timelycleaner.ui.media.ViewMediaActivity;
import dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity;
import dev.mark.timelycleaner.utilities.Logger;
import dev.mark.timelycleaner.utilities.MediaType;
import dev.mark.timelycleaner.utilities.media.MediaCategories;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MoveFilesService extends Service {
    /**
     * Single-thread executor created in onCreate. onDestroy calls shutdownNow, which drops queued
     * tasks and interrupts the running one. MediaFileMover checks for interruption between files,
     * and its sleep then throws InterruptedException, which ends its loop.
     */
    private ExecutorService executor;
    private final String logTag = MoveFilesService.class.getSimpleName();
    /**
     * Tree URIs from individual-move intents that asked for their persisted permission to be
     * released. They are released in onDestroy, not when the move finishes, so a later queued move
     * to the same folder still has access.
     */
    private List<Uri> urisToRelease = new ArrayList<>();
    /**
     * Formats the moved-file count for the default locale. For example, 1234 becomes "1,234" under
     * an English locale.
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Creates a notification channel to be used for moving progress notifications.
     *
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createProgressChannel() {
        // Only called on Oreo and later; createOngoingNotification calls it before building the
        // foreground notification.
        NotificationManager notificationManager
                = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CharSequence name = getString(R.string.notifications_moving_progress_channel_name);
        String description = getString(R.string.notifications_moving_progress_channel_description);
        // Low importance keeps the progress and completion notifications on this channel silent.
        int importance = NotificationManager.IMPORTANCE_LOW;
        // This id must match the channel id passed to every Oreo builder that posts to this
        // channel. Creating a channel with an existing id does not add a second channel.
        NotificationChannel channel = new NotificationChannel(
                MoveFilesService.class.getName() + ".moving_progress_channel_id",
                name, importance);
        channel.setDescription(description);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Creates a pending intent to open the app's details settings when
     * a storage permission notification is tapped.
     *
     * @return a new pending intent
     */
    private PendingIntent createAppSettingsPendingIntent() {
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
        // Some devices may have no activity for the app details settings action, so the code
        // checks before building the pending intent.
        if (!isActivityAvailable(settingsIntent)) {
            // Fall back to ViewMediaActivity
            settingsIntent = new Intent(getApplicationContext(), ViewMediaActivity.class);
        }
        // Request code 4 and flags 0. The same pending intent is built for both branches of
        // showPermissionNeededNotification.
        return PendingIntent.getActivity(getApplicationContext(), 4,
                settingsIntent, 0);
    }

    /**
     * Checks whether the app holds the required storage permissions.
     *
     * @return whether the required permissions are granted
     */
    private boolean hasStoragePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // checkSelfPermission returns either GRANTED or DENIED, so this is true only when
        // WRITE_EXTERNAL_STORAGE is granted.
        return result != PackageManager.PERMISSION_DENIED;
    }

    /**
     * Checks whether the device's external storage is mounted.
     *
     * @return whether external storage is mounted
     */
    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes. Read-only or unmounted storage makes onStartCommand stop
        // without moving anything.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    private boolean isBeforeOreo() {
        // Notification channels exist from Oreo onward. Every notification here picks a builder
        // constructor based on this check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * Informs the user that the app couldn't move some files because the target directory
     * is not accessible.
     *
     */
    private void showInaccessibleFolderNotification() {
        NotificationManager notificationManager
                = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle()
                .bigText(getString(R.string.moving_progress_inaccessible_folder_content_text));
        Intent intent = new Intent(this, MoveFilesSettingsActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);
        // The back stack includes the parent activities declared for MoveFilesSettingsActivity, so
        // pressing Back from the settings screen returns into the app. Request code 13.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(13, 0);

        // Before Oreo the priority is set on the notification. From Oreo onward the progress
        // channel's importance applies instead.
        Notification notification = isBeforeOreo() ? new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(getString(R.string.moving_progress_inaccessible_folder_content_title))
                .setContentText(getString(R.string.moving_progress_inaccessible_folder_content_text))
                .setStyle(bigTextStyle)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setPriority(Notification.PRIORITY_DEFAULT).build() :
                new Notification.Builder(this,
                        MoveFilesService.class.getName()
                                + ".moving_progress_channel_id")
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(getString(R.string.moving_progress_inaccessible_folder_content_title))
                        .setContentText(getString(R.string.moving_progress_inaccessible_folder_content_text))
                        .setAutoCancel(true)
                        .setContentIntent(resultPendingIntent)
                        .setStyle(bigTextStyle).build();
        // Each notification kind has its own id: 4 for permission, 6 for foreground, 7 for
        // inaccessible folder, 9 for completion. A new post replaces only an earlier notification
        // of the same kind.
        int notificationID = 7;
        notificationManager.notify(notificationID, notification);
    }

    /**
     * Notifies the user that the app can't move media files because
     * of insufficient storage permission.
     *
     */
    private void showPermissionNeededNotification() {
        NotificationManager notificationManager
                = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Unlike the others, the Oreo branch here posts to the channel id "miscellaneous" rather
        // than the progress channel.
        Notification notification = isBeforeOreo() ? new Notification.Builder(this)
                .setContentTitle(getString(R.string.permission_needed_notification_content_title))
                .setContentText(getString(R.string.storage_permission_needed_for_file_moving_notification_content_text))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(getString(R.string.storage_permission_needed_for_file_moving_notification_big_text_content_text)))
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(createAppSettingsPendingIntent()).build() :
                new Notification.Builder(this, "miscellaneous")
                        .setContentTitle(getString(R.string.permission_needed_notification_content_title))
                        .setContentText(getString(R.string.storage_permission_needed_for_file_moving_notification_content_text))
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(getString(R.string.storage_permission_needed_for_file_moving_notification_big_text_content_text)))
                        .setAutoCancel(true)
                        .setContentIntent(createAppSettingsPendingIntent()).build();
        int notificationID = 4;
        notificationManager.notify(notificationID, notification);
    }

    @Override
    public void onCreate() {
        // onCreate runs once per service instance, so every start command shares this executor and
        // its queue until the service is destroyed.
        executor = Executors.newSingleThreadExecutor();
        // Building the ongoing notification also creates the progress channel on Oreo and later.
        // The completion and inaccessible-folder notifications in onDestroy depend on that
        // channel.
        startForeground(6, createOngoingNotification());
    }

    @Override
    public void onDestroy() {
        // Stops further moving before the results are read, so no task can still be adding to the
        // count while the notifications are built.
        executor.shutdownNow();
        SharedPreferences preferences =
                getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
        ContentResolver contentResolver = getContentResolver();
        // MediaFileMover sets this through markInaccessibleFolder, under the same key string, when
        // a target folder lacks a write grant or no longer exists.
        boolean isInaccessibleFolderFound
                = preferences.getBoolean("dev.mark.timelycleaner.moving.MoveFilesRunnable.inaccessible_folder_found", false);
        // MediaFileMover increments this through recordMovedFile for each copied file. The keys
        // are not cleared here; the broadcast at the end handles that.
        int filesMovedCount
                = preferences.getInt("dev.mark.timelycleaner.moving.MoveFilesRunnable.files_moved_count", 0);
        // With zero files moved, no completion notification is posted. The inaccessible-folder
        // notice can still appear.
        if (filesMovedCount > 0) {
            showCompletionNotification(filesMovedCount);
        }
        if (isInaccessibleFolderFound) {
            showInaccessibleFolderNotification();
        }
        for (Uri uri : urisToRelease) {
            // Skips URIs whose grant is already gone, such as a second entry for the same folder
            // after the first was released.
            if (hasPersistedPermission(contentResolver, uri)) {
                contentResolver.releasePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        // Broadcast move completion so the stored moving state can be cleared.
        Intent intent = new Intent(this, OnMediaMovingCompleteBroadcastReceiver.class);
        // The intent is explicit and targets the receiver class directly. The receiver removes the
        // count and the flag so the next run starts from zero.
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing permission posts a notification and stops. Unmounted storage or a missing
        // action stops silently. All three paths return START_NOT_STICKY.
        if (hasStoragePermission()) {
            if (isExternalStorageMounted()) {
                String action = intent.getAction();
                if (action != null) {
                    // The extra must hold the exact name of a MediaType constant, as
                    // MoveFilesIntentHelper writes with mediaType.name(). Enum.valueOf throws for
                    // a null or unknown name.
                    MediaType mediaType = MediaType.valueOf(intent.getStringExtra(
                            "dev.mark.timelycleaner.moving.MoveFilesService.MEDIA_CATEGORY_IDENTIFIER_KEY"));
                    // Only IMAGES, VIDEOS, GIFS, AUDIO, VOICE_NOTES and DOCUMENTS have a case in
                    // createMoveRunnable. Any other type, such as DATABASES, reaches its default
                    // and throws.
                    if (action.equals("dev.mark.timelycleaner.moving.MoveFilesService.action_move_category_files")) {
                        // Move a complete category of media files
                        executor.submit(createMoveRunnable(mediaType));
                    } else if (action.equals("dev.mark.timelycleaner.moving.MoveFilesService.action_move_individual_files")) {
                        // Move individual files
                        String[] filePaths = intent.getStringArrayExtra(
                                "dev.mark.timelycleaner.moving.MoveFilesService.file_paths");
                        // This is the list URI that MoveFilesIntentHelper sets as the intent data.
                        // It points to where the chosen file paths are stored in a content
                        // provider.
                        Uri mediaFilesUri = intent.getData();
                        // The key, including its double dot, must match the one
                        // MoveFilesIntentHelper writes, or this returns null.
                        Uri targetDocumentUri = intent
                                .getParcelableExtra("dev.mark.timelycleaner.moving.MoveFilesService..document_tree_uri");
                        // The MediaStore URI and data column for this category are passed on with
                        // the paths.
                        Uri mediaStoreUri = MediaCategories.getContentUri(mediaType);
                        String dataColumn = MediaCategories.getDataColumn(mediaType);
                        MoveFilesRunnable moveFilesRunnable
                                = new MoveFilesRunnable(this, filePaths, mediaFilesUri,
                                targetDocumentUri, mediaStoreUri, dataColumn);
                        executor.submit(moveFilesRunnable);
                        boolean releasePermissions =
                                intent.getBooleanExtra("dev.mark.timelycleaner.moving.MoveFilesService.RELEASE_DOCUMENT_TREE_URI_PERSISTED_PERMISSIONS_ON_DESTROY",
                                        false);
                        // MoveFilesIntentHelper always sets this flag to true. When it is set, the
                        // target URI is queued for release in onDestroy.
                        if (releasePermissions) {
                            urisToRelease.add(targetDocumentUri);
                        }
                    }
                    // Queued for every non-null action, including one that matches neither branch,
                    // so stopSelf(startId) always follows. stopSelf(startId) stops the service
                    // only if no newer start command has arrived. With overlapping requests, the
                    // service therefore stays alive until the last queued completion runs.
                    executor.submit(new MoveCompletionRunnable(startId));
                    // If the process dies before the matching stopSelf, the system restarts the
                    // service and redelivers this intent, which queues the same move again.
                    return START_REDELIVER_INTENT;
                } else {
                    stopSelf(startId);
                }
            } else {
                stopSelf(startId);
            }
        } else {
            showPermissionNeededNotification();
            stopSelf(startId);
        }
        // Reached only when nothing was queued. The start is already stopped, so the system should
        // not restart the service for it.
        return START_NOT_STICKY;
    }

    /**
     * Creates the notification shown while this service runs in the foreground to indicate that
     * a file moving is in progress.
     *
     * @return a notification used with this service
     */
    private Notification createOngoingNotification() {
        Notification.Builder notificationBuilder;
        // The pre-Oreo builder sets a low priority. In both branches, setProgress(0, 0, true)
        // shows an indeterminate bar, because the number of files is not known here.
        if (isBeforeOreo()) {
            notificationBuilder =
                    new Notification.Builder(this)
                            .setSmallIcon(R.drawable.ic_notification_icon)
                            .setContentTitle(getString(R.string.moving_progress_ongoing_notification_content_title))
                            .setContentText(getString(R.string.moving_progress_ongoing_notification_content_text))
                            .setOngoing(true)
                            .setPriority(Notification.PRIORITY_LOW)
                            .setProgress(0, 0, true);
        } else {
            // The channel must exist before a notification on it is shown. startForeground posts
            // this notification right away in onCreate.
            createProgressChannel();
            notificationBuilder =
                    new Notification.Builder(this,
                            MoveFilesService.class.getName() + ".moving_progress_channel_id")
                            .setSmallIcon(R.drawable.ic_notification_icon)
                            .setContentTitle(getString(R.string.moving_progress_ongoing_notification_content_title))
                            .setContentText(getString(R.string.moving_progress_ongoing_notification_content_text))
                            .setOngoing(true)
                            .setProgress(0, 0, true);
        }
        return notificationBuilder.build();
    }

    /**
     * Creates a Runnable that moves the files of category which is represented by mediaType.
     * @param mediaType the media category of which files will be moved to a user specified folder
     * @return a Runnable that moves the files of media category which is represented by mediaType
     */
    private Runnable createMoveRunnable(MediaType mediaType) {
        // Each case supplies the kept-files list URI, an optional MediaStore URI and data column,
        // and two preference keys: one for the target tree URI and one for the folder's display
        // name. GIFS uses the Video store. VOICE_NOTES and DOCUMENTS pass nulls, so MediaFileMover
        // skips its MediaStore deletion for them.
        switch(mediaType) {
            case IMAGES:
                return new MediaFileMover(this, KeptImagesUri.uri,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.ImageColumns.DATA,
                        "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_images_to",
                        "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_images_directory_name");
            case VIDEOS:
                return new MediaFileMover(this, KeptVideosUris.uri,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Video.VideoColumns.DATA,
                        "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_videos_to",
                        "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_videos_directory_name");
            case GIFS:
                return new MediaFileMover(this, KeptGifsUri.uri,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Video.VideoColumns.DATA,
                        "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_gifs_to",
                        "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_gifs_directory_name");
            case AUDIO:
                return new MediaFileMover(this, KeptAudioUri.uri,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Audio.AudioColumns.DATA,
                        "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_audio_to",
                        "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_audio_directory_name");
            case VOICE_NOTES:
                return new MediaFileMover(this, KeptVoiceNotesUris.uri,
                        null, null,
                        "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_voice_notes_to",
                        "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_voice_notes_directory_name");
            case DOCUMENTS:
                return new MediaFileMover(this, KeptDocumentsUri.uri,
                        null,null,
                        "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_documents_to",
                        "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_documents_directory_name");
            default:
                throw new IllegalArgumentException("Unknown media category");
        }
    }

    /**
     * Checks whether an activity can handle the intent.
     *
     * @param intent a fully specified intent
     * @return whether an activity can perform the intent's action
     */
    private boolean isActivityAvailable(Intent intent) {
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        // A non-empty result means at least one activity can handle the intent.
        return !resolveInfoList.isEmpty();
    }

    /**
     * Displays a notification to inform the user that files are moved with some of the
     * contents being the number of files moved, localized based on the locale.
     *
     * @param filesMoved the number of files moved
     */
    private void showCompletionNotification(int filesMoved) {
        NotificationManager notificationManager
                = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The text is the localized label, a space, and the formatted count. For example, 1500
        // files appear as the label followed by "1,500" in an English locale.
        Notification notification = isBeforeOreo() ? new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(getString(R.string.file_moving_complete_text))
                .setContentText(getString(R.string.moving_progress_complete_notification_content_text)
                        + " " + numberFormat.format(filesMoved)).build() :
                new Notification.Builder(this,
                        MoveFilesService.class.getName() + ".moving_progress_channel_id")
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(getString(R.string.file_moving_complete_text))
                        .setContentText(getString(R.string.moving_progress_complete_notification_content_text)
                                + " " + numberFormat.format(filesMoved)).build();
        int notificationID = 9;
        notificationManager.notify(notificationID, notification);
    }

    private boolean hasPersistedPermission(ContentResolver contentResolver, Uri uri) {
        // Any persisted grant with an equal URI counts, whether it is read or write.
        List<UriPermission> uriPermissions = contentResolver.getPersistedUriPermissions();
        for (UriPermission permission : uriPermissions) {
            Uri permissionUri = permission.getUri();
            if (permissionUri.equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the executor thread after the move queued just before it, whether that move
     * succeeded, failed or was interrupted.
     */
    private class MoveCompletionRunnable implements Runnable {
        private final int startId;
        @Override
        public void run() {
            Logger.logDebug(logTag, "Media moving was completed successfully");
            stopSelf(startId);
        }

        private MoveCompletionRunnable(int startId) {
            this.startId = startId;
        }
    }
}
