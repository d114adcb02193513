/*
 * Creates and migrates the SQLite schema of one records database, in which every table holds the
 * same four columns: a row id, a file's last-modified time, a unique file path and its parent
 * directory. The file name passed to the constructor picks the table set. Any name gets images,
 * videos, gifs, audio and documents; the sent and kept names also get voice_notes, and the sent
 * name alone also gets databases. SQLiteOpenHelper calls onCreate for a new file and onUpgrade
 * when the stored version is lower than the requested one, and both consult the saved name through
 * the three name checks. onUpgrade handles a whole (old, new) version pair in one call, adding the
 * tables the old version lacked and, from version 5, rebuilding audio and voice_notes.
 */
package dev.mark.timelycleaner.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Built with a file name and a schema version. The helper keeps the name because the table set and
 * every upgrade branch depend on which of the recognised names it is.
 */
final class RecordsDbHelper extends SQLiteOpenHelper {

    /**
     * Kept for the exact, case-sensitive comparisons in isSentRecordsDb, isKeptRecordsDb and
     * isWhatsAppRecordsDb. It must be non-null by the time onCreate or onUpgrade runs, since those
     * checks call equals on it.
     */
    private final String databaseName;

    /**
     * Passes all four arguments to SQLiteOpenHelper unchanged. The file is not opened here; it
     * opens only when a readable or writable database is first requested, which is when onCreate
     * or onUpgrade may run.
     */
    RecordsDbHelper(Context context,
                    String databaseName,
                    SQLiteDatabase.CursorFactory cursorFactory,
                    int version) {

        super(context, databaseName, cursorFactory, version);
        this.databaseName = databaseName;
    }

    /**
     * Builds the full current schema in one pass: five tables for any name, plus voice_notes when
     * isWhatsAppRecordsDb is true and databases when isSentRecordsDb is true. For example, the
     * sent name ends with seven tables, the kept name with six and any other name with five.
     */
    private void createTables(SQLiteDatabase db) {

        // Every table shares this layout. _id INTEGER PRIMARY KEY is an alias of SQLite's rowid,
        // so an insert that omits it gets the next id. The UNIQUE file_path rejects a second row
        // with the same path unless the insert names another conflict rule.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        // Both the sent and the kept name take this branch, so voice_notes exists in each of them
        // and never in a file with any other name.
        if (isWhatsAppRecordsDb()) {

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        }

        // Only the sent name matches here; the kept name and all other names get no databases
        // table.
        if (isSentRecordsDb()) {

            db.execSQL("CREATE TABLE databases (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        }

    }

    /**
     * True only for an exact match of the sent file name. It is used by createTables and by the
     * upgrade branches that add the databases table.
     */
    private boolean isSentRecordsDb() {

        return databaseName.equals("WhatsAppSentMediaRecords.db");
    }

    /**
     * True only for the kept file name. createTables never calls it; it matters only in onUpgrade,
     * where it selects the branches for the kept name.
     */
    private boolean isKeptRecordsDb() {

        return databaseName.equals("WhatsAppKeptMediaRecords.db");
    }

    /**
     * True for either the sent or the kept name, so it equals isSentRecordsDb() ||
     * isKeptRecordsDb(). A false result means any other name, which is why !isWhatsAppRecordsDb()
     * in onUpgrade selects every other records file.
     */
    private boolean isWhatsAppRecordsDb() {

        return databaseName.equals("WhatsAppSentMediaRecords.db") ||
                databaseName.equals("WhatsAppKeptMediaRecords.db");
    }

    /**
     * SQLiteOpenHelper calls this only when the file has no schema version yet, and it runs inside
     * the helper's transaction. Afterwards the helper stores the requested version, so a new file
     * never passes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        createTables(db);
    }

    /**
     * SQLiteOpenHelper calls this once with the stored and requested versions, not once per step,
     * so each (oldVersion, newVersion) pair needs its own branch. Branches are tried top to bottom
     * and only the first match runs; a pair that matches none, such as 7 to 68 for the kept name,
     * changes nothing. Every CREATE TABLE assumes its table is absent. Without IF NOT EXISTS, a
     * duplicate table throws SQLException, the helper's transaction rolls back and the old version
     * stays stored.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion == 1 && newVersion == 2) {

            // Version 1 to 2 adds videos for any name; this branch does not consult the name
            // checks.
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 2 && newVersion == 3) {

            // Version 2 to 3 adds gifs for any name.
            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 3 && newVersion == 4 && isWhatsAppRecordsDb()) {

            // Version 3 to 4 adds voice_notes for the sent and kept names only. For any other
            // name, the pair 3 to 4 matches no branch and the schema is left as it is.
            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 3 && newVersion == 68 && isSentRecordsDb()) {

            // Sent name, version 3 to 68: adds voice_notes, audio, documents and databases in one
            // step.
            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE databases (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 3 && newVersion == 68 && !isWhatsAppRecordsDb()) {

            // Any name other than sent or kept, version 3 to 68: adds documents and audio. This
            // gives the five-table set of createTables when images, videos and gifs already exist.
            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 3 && newVersion == 68 && isKeptRecordsDb()) {

            // Kept name, version 3 to 68: adds documents, voice_notes and audio. It adds no
            // databases table, which createTables reserves for the sent name.
            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 4 && newVersion == 5) {

            // Version 4 to 5 adds audio for every name, with no name check.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 4 && newVersion == 68 && isSentRecordsDb()) {

            // Sent name, version 4 to 68: voice_notes is not created here because the 3 to 4 step
            // already added it for this name.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE databases (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 4 && newVersion == 68 &&
                (!isWhatsAppRecordsDb() || isKeptRecordsDb())) {

            // Version 4 to 68 for the kept name or any other name: adds audio and documents. The
            // condition holds for every name except the sent one, which the branch above catches
            // first.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 1 && newVersion == 3) {

            // Version 1 to 3 for any name folds the 1 to 2 and 2 to 3 steps together: videos, then
            // gifs.
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 1 && newVersion == 4 && isWhatsAppRecordsDb()) {

            // Version 1 to 4, sent or kept name: videos and gifs from the earlier steps, plus
            // voice_notes from the 3 to 4 step.
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 1 && newVersion == 4 && !isWhatsAppRecordsDb()) {

            // Version 1 to 4 for other names: only videos and gifs, since the 3 to 4 step adds
            // nothing for them.
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 1 && (newVersion == 5 || newVersion == 6) &&
                isWhatsAppRecordsDb()) {

            // Version 1 to 5 or 1 to 6, sent or kept name: one set serves both targets. The 5 to 6
            // step only rebuilds existing tables, and voice_notes and audio created here already
            // use the same definition that createTables uses.
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 1 && (newVersion == 5 || newVersion == 6) &&
                !isWhatsAppRecordsDb()) {

            // Version 1 to 5 or 1 to 6 for other names: videos, gifs and audio.
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 1 && newVersion == 7 && isWhatsAppRecordsDb()) {

            // Version 1 to 7, sent or kept name: the 1 to 6 set plus documents, following the 6 to
            // 7 step.
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 1 && newVersion == 7 && !isWhatsAppRecordsDb()) {

            // Version 1 to 7 for other names: videos, gifs, audio and documents.
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 1 && newVersion == 68 && isSentRecordsDb()) {

            // Version 1 to 68, sent name: creates every table of this name's createTables set
            // except images, six in all.
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE databases (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 1 && newVersion == 68 && !isWhatsAppRecordsDb()) {

            // Version 1 to 68, name other than sent or kept: the four tables of the five-table set
            // other than images.
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 1 && newVersion == 68 && isKeptRecordsDb()) {

            // Version 1 to 68, kept name: the same as the sent case without databases.
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 2 && newVersion == 4 && isWhatsAppRecordsDb()) {

            // Version 2 to 4, sent or kept name: gifs and voice_notes, since the 1 to 2 step
            // already added videos.
            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 2 && newVersion == 4 && !isWhatsAppRecordsDb()) {

            // Version 2 to 4 for other names: gifs alone.
            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 2 && (newVersion == 5 || newVersion == 6) &&
                isWhatsAppRecordsDb()) {

            // Version 2 to 5 or 2 to 6, sent or kept name: gifs, voice_notes and audio.
            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 2 && (newVersion == 5 || newVersion == 6) &&
                !isWhatsAppRecordsDb()) {

            // Version 2 to 5 or 2 to 6, other names: gifs and audio.
            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 2 && newVersion == 68 && isSentRecordsDb()) {

            // Version 2 to 68, sent name: gifs, voice_notes, audio, documents and databases.
            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE databases (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 2 && newVersion == 68 && !isWhatsAppRecordsDb()) {

            // Worked case: a file with another name upgraded from 2 to 68 fails every earlier
            // 2-to-x test on newVersion or on the name, lands here and gains gifs, audio and
            // documents.
            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 2 && newVersion == 68 && isKeptRecordsDb()) {

            // Version 2 to 68, kept name: as for the sent name, minus databases.
            db.execSQL("CREATE TABLE gifs (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 3 && (newVersion == 5 || newVersion == 6) &&
                isWhatsAppRecordsDb()) {

            // Version 3 to 5 or 3 to 6, sent or kept name: voice_notes from the 3 to 4 step and
            // audio from the 4 to 5 step.
            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 3 && (newVersion == 5 || newVersion == 6) &&
                !isWhatsAppRecordsDb()) {

            // Version 3 to 5 or 3 to 6, other names: audio alone.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 3 && newVersion == 7 && isWhatsAppRecordsDb()) {

            // Version 3 to 7, sent or kept name: voice_notes, audio and documents.
            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 3 && newVersion == 7 && !isWhatsAppRecordsDb()) {

            // Version 3 to 7, other names: audio and documents.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 3 && newVersion == 68 && isSentRecordsDb()) {

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE databases (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 3 && newVersion == 68 && !isWhatsAppRecordsDb()) {

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 3 && newVersion == 68 && isKeptRecordsDb()) {

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 5 && newVersion == 6 && isWhatsAppRecordsDb()) {

            // Version 5 to 6, sent or kept name: rebuilds voice_notes and audio instead of adding
            // tables. The old tables are renamed first because the new ones take the same names,
            // and CREATE TABLE would fail while the originals still held them.
            db.execSQL("ALTER TABLE voice_notes RENAME TO temp_voices;");
            db.execSQL("ALTER TABLE audio RENAME TO temp_audio;");

            // The rebuilt tables get the column definitions written here, whatever the version 5
            // tables declared.
            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            // Copies only the three data columns. _id is left out, so SQLite numbers the rows
            // afresh. An old row with a repeated file_path or a null value breaks the UNIQUE or
            // NOT NULL rules, and the whole upgrade throws.
            db.execSQL("INSERT INTO voice_notes (file_last_modified_time, file_path, parent_directory) SELECT file_last_modified_time, file_path, parent_directory FROM temp_voices;");

            db.execSQL("INSERT INTO audio (file_last_modified_time, file_path, parent_directory) SELECT file_last_modified_time, file_path, parent_directory FROM temp_audio;");

            // The temporary tables are dropped only after both copies have run, so no rows are
            // lost; the order of the two drops does not matter.
            db.execSQL("DROP TABLE temp_audio");
            db.execSQL("DROP TABLE temp_voices");

        } else if (oldVersion == 5 && newVersion == 6 && !isWhatsAppRecordsDb()) {

            // Version 5 to 6, other names: the same rename, recreate, copy and drop sequence,
            // applied to audio alone, because voice_notes is never created for these names.
            db.execSQL("ALTER TABLE audio RENAME TO temp_audio;");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("INSERT INTO audio (file_last_modified_time, file_path, parent_directory) SELECT file_last_modified_time, file_path, parent_directory FROM temp_audio;");

            db.execSQL("DROP TABLE temp_audio");

        } else if (oldVersion == 5 && newVersion == 7 && isWhatsAppRecordsDb()) {

            // Version 5 to 7, sent or kept name: the 5 to 6 rebuild of voice_notes and audio
            // together with the 6 to 7 documents table.
            db.execSQL("ALTER TABLE voice_notes RENAME TO temp_voices;");
            db.execSQL("ALTER TABLE audio RENAME TO temp_audio;");

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            // documents is new at this step, so nothing is copied into it.
            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("INSERT INTO voice_notes (file_last_modified_time, file_path, parent_directory) SELECT file_last_modified_time, file_path, parent_directory FROM temp_voices;");

            db.execSQL("INSERT INTO audio (file_last_modified_time, file_path, parent_directory) SELECT file_last_modified_time, file_path, parent_directory FROM temp_audio;");

            db.execSQL("DROP TABLE temp_audio");
            db.execSQL("DROP TABLE temp_voices");

        } else if (oldVersion == 5 && (newVersion == 7 || newVersion == 68) &&
                !isWhatsAppRecordsDb()) {

            // Version 5 to 7 or 5 to 68 for other names: one branch covers both targets because
            // these names gain no tables between 7 and 68. audio is rebuilt and documents is
            // added.
            db.execSQL("ALTER TABLE audio RENAME TO temp_audio;");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("INSERT INTO audio (file_last_modified_time, file_path, parent_directory) SELECT file_last_modified_time, file_path, parent_directory FROM temp_audio;");

            db.execSQL("DROP TABLE temp_audio");

        } else if (oldVersion == 5 && newVersion == 68 && isSentRecordsDb()) {

            // Version 5 to 68, sent name: the voice_notes and audio rebuild, plus new documents
            // and databases tables that start empty.
            db.execSQL("ALTER TABLE voice_notes RENAME TO temp_voices;");
            db.execSQL("ALTER TABLE audio RENAME TO temp_audio;");

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE databases (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("INSERT INTO voice_notes (file_last_modified_time, file_path, parent_directory) SELECT file_last_modified_time, file_path, parent_directory FROM temp_voices;");

            db.execSQL("INSERT INTO audio (file_last_modified_time, file_path, parent_directory) SELECT file_last_modified_time, file_path, parent_directory FROM temp_audio;");

            db.execSQL("DROP TABLE temp_audio");
            db.execSQL("DROP TABLE temp_voices");

        } else if (oldVersion == 5 && newVersion == 68 && isKeptRecordsDb()) {

            // Version 5 to 68, kept name: the same as the sent case without databases.
            db.execSQL("ALTER TABLE voice_notes RENAME TO temp_voices;");
            db.execSQL("ALTER TABLE audio RENAME TO temp_audio;");

            db.execSQL("CREATE TABLE voice_notes (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("INSERT INTO voice_notes (file_last_modified_time, file_path, parent_directory) SELECT file_last_modified_time, file_path, parent_directory FROM temp_voices;");

            db.execSQL("INSERT INTO audio (file_last_modified_time, file_path, parent_directory) SELECT file_last_modified_time, file_path, parent_directory FROM temp_audio;");

            db.execSQL("DROP TABLE temp_audio");
            db.execSQL("DROP TABLE temp_voices");

        } else if (oldVersion == 6 && newVersion == 7) {

            // Version 6 to 7 adds documents for every name.
            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 6 && newVersion == 68 && isSentRecordsDb()) {

            // Version 6 to 68, sent name: documents plus databases.
            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

            db.execSQL("CREATE TABLE databases (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 6 && newVersion == 68 && !isSentRecordsDb()) {

            // Version 6 to 68 for any name except sent, the kept name included: documents only.
            db.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        } else if (oldVersion == 7 && newVersion == 68 && isSentRecordsDb()) {

            // Version 7 to 68 changes only the sent file, which gains databases. For the kept name
            // and all others, the pair matches no branch and nothing changes.
            db.execSQL("CREATE TABLE databases (_id INTEGER PRIMARY KEY, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, parent_directory TEXT NOT NULL);");

        }

    }


}
