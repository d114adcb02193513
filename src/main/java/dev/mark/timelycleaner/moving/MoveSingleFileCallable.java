/*
 * Copies one file to a destination Uri and then completes the move once the copy's result is
 * known. call() performs the copy and reports it as one of two marker strings.
 * ResultProcessorRunnable takes the Future of that call and waits for it. On success it removes
 * the source file's media records and the file itself; on failure it deletes the destination
 * document. Either way it posts a toast to the main thread.
 */
package dev.mark.timelycleaner.moving;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.Toast;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.utilities.ToastShower;
import dev.mark.timelycleaner.utilities.media.MediaFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class MoveSingleFileCallable implements Callable<String> {

    private final Context context;

    private final Uri uri;

    private final File file;

    public MoveSingleFileCallable(Context context, Uri uri, File file) {
        this.context = context;
        this.uri = uri;
        this.file = file;
    }

    @Override
    public String call() {
        String callableFutureResponse;

        boolean copySuccessful = MediaFiles.copyFileToUri(context, file, uri);
        if (copySuccessful) {
            callableFutureResponse = ResultProcessorRunnable.SUCCESS;
        } else {
            callableFutureResponse = ResultProcessorRunnable.FAILURE;
        }

        return callableFutureResponse;
    }

    /**
     * Must be given the Future returned for a MoveSingleFileCallable. Because run() blocks on that
     * Future, running it on the main thread would stall the UI until the copy ends.
     */
    public static final class ResultProcessorRunnable implements Runnable {

        // Message that will be returned if a file was moved successfully
        private static final String SUCCESS =
                "dev.mark.timelycleaner.moving.MoveSingleFileCallable.ResultProcessorRunnable.SUCCESS";

        // Message that will be returned if a file was not moved successfully
        private static final String FAILURE =
                "dev.mark.timelycleaner.moving.MoveSingleFileCallable.ResultProcessorRunnable.FAILURE";

        private final Context context;

        private final File file;

        /**
         * The destination document of the copy. It is deleted only when the copy did not report
         * SUCCESS.
         */
        private final Uri documentUri;

        private final Uri mediaUri;

        private final Future<String> resultFuture;

        private final Uri mediaStoreUri;

        private final String dataColumn;

        public ResultProcessorRunnable(Future<String> resultFuture, Context context,
                                       File file, Uri documentUri, Uri mediaUri,
                                       Uri mediaStoreUri, String dataColumn) {
            this.resultFuture = resultFuture;
            this.context = context;
            this.file = file;
            this.documentUri = documentUri;
            this.mediaUri = mediaUri;
            this.mediaStoreUri = mediaStoreUri;
            this.dataColumn = dataColumn;
        }

        @Override
        @SuppressLint("NewApi")
        public void run() {
            ContentResolver contentResolver = context.getContentResolver();
            // Toasts are posted through a Handler on the main looper, so they are shown on the
            // main thread whichever thread runs this.
            Handler handler = new Handler(Looper.getMainLooper());

            // Specify that this one file should be deleted
            List<File> filesToDelete = new ArrayList<>();
            filesToDelete.add(file);

            // Assume failure unless the callable reports success
            String callableFutureResponse = FAILURE;

            try {
                // Blocks until the callable finishes. An ExecutionException, a cancellation or an
                // interruption is caught below and leaves the FAILURE default in place.
                callableFutureResponse = resultFuture.get();
            } catch (Exception e) {
                // Treated as a failure
            }

            if (callableFutureResponse.equals(SUCCESS)) {
                // Remove the moved file from the media database
                MediaFiles.deleteFilesByPath(mediaUri, filesToDelete, contentResolver);

                // If a MediaStore table and data column were given, remove the moved file's record there as well
                if (mediaStoreUri != null && dataColumn != null) {
                    MediaFiles.deleteFilesByColumn(mediaStoreUri, dataColumn, filesToDelete, contentResolver);
                }
                // The source is deleted only after its media records are removed, which completes
                // the move.
                file.delete();

                Runnable messageRequest = new ToastShower(context.getApplicationContext(),
                        R.string.file_moving_complete_text, Toast.LENGTH_SHORT);
                handler.post(messageRequest);
            } else {
                // Attempt to remove the incomplete copy at the destination
                try {
                    DocumentsContract.deleteDocument(contentResolver, documentUri);
                } catch (FileNotFoundException e) {
                    // Nothing to delete
                }

                Runnable messageRequest = new ToastShower(context.getApplicationContext(),
                        R.string.error_text, Toast.LENGTH_LONG);
                handler.post(messageRequest);
            }
        }
    }
}
