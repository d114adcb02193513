/*
 * Content provider that stores media records in three SQLite files: sent, received and kept. The
 * constructor registers 18 URIs with integer codes. Each of delete, insert and query switches on
 * the matched code to choose a helper and a table name, then runs one SQLite call. Writes notify
 * observers through the content resolver, and query cursors register for those notifications. The
 * helpers and resolver are set in onCreate, which Android calls before any other provider method.
 */
package dev.mark.timelycleaner.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import dev.mark.timelycleaner.utilities.UriCodeMatcher;

/**
 * This class looks after the sent, received, and kept WhatsApp media records.
 * Any time any part of the app needs to create, read, or delete records,
 * they should use the URIs in
 * {@link MediaUris}.
 * <p>
 * Three database helpers are bundled with this provider:
 * {@link WhatsAppMediaRecordsContentProvider#sentMediaDatabase},
 * {@link WhatsAppMediaRecordsContentProvider#receivedMediaDatabase}, and
 * {@link WhatsAppMediaRecordsContentProvider#keptMediaDatabase}, each of which are put to uses
 * specific to their name.
 */
public final class WhatsAppMediaRecordsContentProvider extends ContentProvider {
    /**
     * Maps each registered URI to a code from 1 to 18, which the three switches below turn into a
     * helper and table. Any other code they receive ends in IllegalArgumentException.
     */
    private final UriCodeMatcher uriMatcher =
          new UriCodeMatcher(-1);

    /**
     * The three helpers stay null until onCreate runs.
     */
    private RecordsDbHelper sentMediaDatabase;
    private RecordsDbHelper receivedMediaDatabase;
    private RecordsDbHelper keptMediaDatabase;

    /**
     * Cached in onCreate so every write can call notifyChange.
     */
    private ContentResolver contentResolver;

    /**
     * These codes must match the case labels in delete, insert and query; adding a URI means
     * adding a case to all three. Code 10 is the single voice-note URI for both directions, and
     * code 11 is its kept counterpart.
     */
    public WhatsAppMediaRecordsContentProvider() {
        uriMatcher.addUri(SentImagesUris.uri, 1);
        uriMatcher.addUri(ReceivedImagesUris.uri, 2);
        uriMatcher.addUri(KeptImagesUri.uri, 3);
        uriMatcher.addUri(SentVideosUris.uri, 4);
        uriMatcher.addUri(ReceivedVideosUris.uri, 5);
        uriMatcher.addUri(KeptVideosUris.uri, 6);
        uriMatcher.addUri(SentGifsUris.uri, 7);
        uriMatcher.addUri(ReceivedGifsUris.uri, 8);
        uriMatcher.addUri(KeptGifsUri.uri, 9);
        uriMatcher.addUri(SentAndReceivedVoiceNotesUris.uri, 10);
        uriMatcher.addUri(KeptVoiceNotesUris.uri, 11);
        uriMatcher.addUri(SentAudioUris.uri, 12);
        uriMatcher.addUri(ReceivedAudioUris.uri, 13);
        uriMatcher.addUri(KeptAudioUri.uri, 14);
        uriMatcher.addUri(SentDocumentsUris.uri, 15);
        uriMatcher.addUri(ReceivedDocumentsUris.uri, 16);
        uriMatcher.addUri(KeptDocumentsUri.uri, 17);
        uriMatcher.addUri(CreatedDatabasesUri.uri, 18);
    }

    /**
     * Synchronized with insert and query, so only one of them runs on this provider at a time.
     */
    @Override
    public synchronized int delete(Uri uri, String selection,
                                   String[] selectionArgs) {
        // With a null where clause SQLite deletes every row but reports 0; passing "1" deletes the
        // same rows and returns the real count.
        if (isNullSelection(selection)) selection = "1";
        SQLiteDatabase db;
        String tableName;

        // Table names repeat across the three files, so the code decides which file a table name
        // refers to. For example, code 2 means the images table in the received file.
        switch (uriMatcher.match(uri)) {
            case 1:
                db = sentMediaDatabase.getWritableDatabase();
                tableName = "images";
                break;

            case 2:
                db = receivedMediaDatabase.getWritableDatabase();
                tableName = "images";
                break;

            case 3:
                db = keptMediaDatabase.getWritableDatabase();
                tableName = "images";
                break;

            case 4:
                db = sentMediaDatabase.getWritableDatabase();
                tableName = "videos";
                break;

            case 5:
                db = receivedMediaDatabase.getWritableDatabase();
                tableName = "videos";
                break;

            case 6:
                db = keptMediaDatabase.getWritableDatabase();
                tableName = "videos";
                break;

            case 7:
                db = sentMediaDatabase.getWritableDatabase();
                tableName = "gifs";
                break;

            case 8:
                db = receivedMediaDatabase.getWritableDatabase();
                tableName = "gifs";
                break;

            case 9:
                db = keptMediaDatabase.getWritableDatabase();
                tableName = "gifs";
                break;

            // The combined voice-note URI reads and writes the voice_notes table in the sent-media
            // file.
            case 10:
                db = sentMediaDatabase.getWritableDatabase();
                tableName = "voice_notes";
                break;
            case 11:
                db = keptMediaDatabase.getWritableDatabase();
                tableName = "voice_notes";
                break;

            case 12:
                db = sentMediaDatabase.getWritableDatabase();
                tableName = "audio";
                break;
            case 13:
                db = receivedMediaDatabase.getWritableDatabase();
                tableName = "audio";

                break;
            case 14:
                db = keptMediaDatabase.getWritableDatabase();
                tableName = "audio";
                break;

            case 15:
                db = sentMediaDatabase.getWritableDatabase();
                tableName = "documents";
                break;
            case 16:
                db = receivedMediaDatabase.getWritableDatabase();
                tableName = "documents";
                break;
            case 17:
                db = keptMediaDatabase.getWritableDatabase();
                tableName = "documents";
                break;
            // The databases table lives in the sent-media file.
            case 18:
                db = sentMediaDatabase.getWritableDatabase();
                tableName = "databases";
                break;

            default:
                throw new IllegalArgumentException("Content URI was invalid");
        }

        // Observers of the URI are notified even when zero rows were deleted.
        int rowsAffected = db.delete(tableName, selection, selectionArgs);
        contentResolver.notifyChange(uri, null);
        return rowsAffected;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Uses the same code-to-table mapping as delete, always with a writable database.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db;
        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1:
                db = sentMediaDatabase.getWritableDatabase();
                tableName = "images";
                break;
            case 2:
                db = receivedMediaDatabase.getWritableDatabase();
                tableName = "images";
                break;
            case 3:
                db = keptMediaDatabase.getWritableDatabase();
                tableName = "images";
                break;
            case 4:
                db = sentMediaDatabase.getWritableDatabase();
                tableName = "videos";
                break;
            case 5:
                db = receivedMediaDatabase.getWritableDatabase();
                tableName = "videos";
                break;
            case 6:
                db = keptMediaDatabase.getWritableDatabase();
                tableName = "videos";
                break;
            case 7:
                db = sentMediaDatabase.getWritableDatabase();
                tableName = "gifs";
                break;
            case 8:
                db = receivedMediaDatabase.getWritableDatabase();
                tableName = "gifs";
                break;
            case 9:
                db = keptMediaDatabase.getWritableDatabase();
                tableName = "gifs";
                break;
            case 10:
                db = sentMediaDatabase.getWritableDatabase();
                tableName = "voice_notes";
                break;
            case 11:
                db = keptMediaDatabase.getWritableDatabase();
                tableName = "voice_notes";
                break;
            case 12:
                db = sentMediaDatabase.getWritableDatabase();
                tableName = "audio";
                break;
            case 13:
                db = receivedMediaDatabase.getWritableDatabase();
                tableName = "audio";
                break;
            case 14:
                db = keptMediaDatabase.getWritableDatabase();
                tableName = "audio";
                break;
            case 15:
                db = sentMediaDatabase.getWritableDatabase();
                tableName = "documents";
                break;
            case 16:
                db = receivedMediaDatabase.getWritableDatabase();
                tableName = "documents";
                break;
            case 17:
                db = keptMediaDatabase.getWritableDatabase();
                tableName = "documents";
                break;
            case 18:
                db = sentMediaDatabase.getWritableDatabase();
                tableName = "databases";
                break;
            default:
                throw new IllegalArgumentException("Content URI was invalid");
        }

        // SQLiteDatabase.insert returns -1 on failure instead of throwing. With a null column
        // hack, an empty values set also fails this way.
        long rowId = db.insert(tableName, null, values);

        if (isValidRowId(rowId)) {
            // Example: row id 42 inserted through KeptImagesUri yields .../kept/images/42.
            Uri rowUri = ContentUris.withAppendedId(uri, rowId);
            /* Calling this method is necessary in order to ensure that our content observers
            will be notified. We pass null so that content observers are notified regardless. */
            contentResolver.notifyChange(rowUri, null);
            return rowUri;
        } else {
            // A failed insert sends no change notification.
            return null;
        }
    }

    /**
     * All three helpers get the same version number and a null cursor factory; only the file names
     * differ. Returning true reports that the provider loaded.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        sentMediaDatabase =
              new RecordsDbHelper(context, "WhatsAppSentMediaRecords.db", null, 68);
        receivedMediaDatabase = new RecordsDbHelper(context, "WhatsAppReceivedMediaRecords.db",
              null, 68);
        keptMediaDatabase = new RecordsDbHelper(context, "WhatsAppKeptMediaRecords.db",
              null, 68);

        contentResolver = context.getContentResolver();
        return true;
    }

    /**
     * Uses readable databases; the selection is passed to SQLite unchanged, and a null selection
     * returns every row.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db;
        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1:
                db = sentMediaDatabase.getReadableDatabase();
                tableName = "images";
                break;
            case 2:
                db = receivedMediaDatabase.getReadableDatabase();
                tableName = "images";
                break;
            case 3:
                db = keptMediaDatabase.getReadableDatabase();
                tableName = "images";
                break;
            case 4:
                db = sentMediaDatabase.getReadableDatabase();
                tableName = "videos";
                break;
            case 5:
                db = receivedMediaDatabase.getReadableDatabase();
                tableName = "videos";
                break;
            case 6:
                db = keptMediaDatabase.getReadableDatabase();
                tableName = "videos";
                break;
            case 7:
                db = sentMediaDatabase.getReadableDatabase();
                tableName = "gifs";
                break;
            case 8:
                db = receivedMediaDatabase.getReadableDatabase();
                tableName = "gifs";
                break;
            case 9:
                db = keptMediaDatabase.getReadableDatabase();
                tableName = "gifs";
                break;
            case 10:
                db = sentMediaDatabase.getReadableDatabase();
                tableName = "voice_notes";
                break;
            case 11:
                db = keptMediaDatabase.getReadableDatabase();
                tableName = "voice_notes";
                break;
            case 12:
                db = sentMediaDatabase.getReadableDatabase();
                tableName = "audio";
                break;
            case 13:
                db = receivedMediaDatabase.getReadableDatabase();
                tableName = "audio";
                break;
            case 14:
                db = keptMediaDatabase.getReadableDatabase();
                tableName = "audio";
                break;
            case 15:
                db = sentMediaDatabase.getReadableDatabase();
                tableName = "documents";
                break;
            case 16:
                db = receivedMediaDatabase.getReadableDatabase();
                tableName = "documents";
                break;
            case 17:
                db = keptMediaDatabase.getReadableDatabase();
                tableName = "documents";
                break;
            case 18:
                db = sentMediaDatabase.getReadableDatabase();
                tableName = "databases";
                break;
            default:
                throw new IllegalArgumentException("content URI was invalid");
        }

        // No grouping or having clause is applied.
        Cursor cursor = db.query(tableName, projection, selection, selectionArgs, null, null
              , sortOrder);

        // Cursor observers register for descendants of this URI, so a delete on it and an insert
        // notifying a row URI below it both trigger a requery.
        cursor.setNotificationUri(contentResolver, uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * -1 is the value SQLiteDatabase.insert returns when no row was written; any other id counts
     * as a success.
     */
    private boolean isValidRowId(long rowId) {
        final long failedInsertRowId = -1;
        return rowId != failedInsertRowId;
    }

    private boolean isNullSelection(String selection) {
        return selection == null;
    }
}
