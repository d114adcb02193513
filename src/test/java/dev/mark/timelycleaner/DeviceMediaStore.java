/*
 * A fake media store registered under MediaStore.AUTHORITY that records deletes in a static list;
 * queries return null and the other calls do nothing.
 */
package dev.mark.timelycleaner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the device's media store, where the WhatsApp files are indexed too: keeps each
 * delete the app asks for ("table path") and answers it with a count of one.
 */
public class DeviceMediaStore extends ContentProvider {
    /**
     * Copy-on-write, so deletes coming from app worker threads can be added while a test reads the
     * list.
     */
    public static final List<String> deleted = new CopyOnWriteArrayList<>();

    public static void install() {
        // Cleared before registering, so each test sees only its own deletes.
        deleted.clear();
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Expects at least one selection argument, and stores the uri and that first argument
        // separated by a space.
        deleted.add(uri + " " + args[0]);
        return 1;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
