/*
 * Creates and seeds the local SQLite database: a key/value setting table pre-filled with default
 * rows, a playlist table whose columns match the channel fields the playlist loader inserts, and a
 * history table of URLs with an integer position. SettingsStore reads and updates the setting
 * rows, and the playlist loader replaces the playlist rows.
 */
package app.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    public DbHelper(Context context) {
        // Schema version 1; the null cursor factory gives SQLite's default cursors.
        super(context, "sinaplayer.db", null, 1);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE setting(id INTEGER PRIMARY KEY AUTOINCREMENT, setting_key TEXT NOT NULL,setting_value TEXT NOT NULL);");
        // Seeding each key matters because SettingsStore.setSetting only runs UPDATE, so a key
        // without a row here can never be stored.
        database.execSQL("INSERT INTO setting (setting_key, setting_value) values(?, ?);", new String[]{"playlist_mode", "server"});
        database.execSQL("INSERT INTO setting (setting_key, setting_value) values(?, ?);", new String[]{"server_url", "http://localhost:9999"});
        database.execSQL("INSERT INTO setting (setting_key, setting_value) values(?, ?);", new String[]{"apikey", ""});
        database.execSQL("INSERT INTO setting (setting_key, setting_value) values(?, ?);", new String[]{"m3u_url", ""});
        database.execSQL("INSERT INTO setting (setting_key, setting_value) values(?, ?);", new String[]{"epg_url", ""});
        database.execSQL("INSERT INTO setting (setting_key, setting_value) values(?, ?);", new String[]{"last_channel_index", "0"});

        database.execSQL("CREATE TABLE playlist(id INTEGER PRIMARY KEY AUTOINCREMENT, tvgId TEXT,tvgName TEXT,tvgLogo TEXT,groupTitle TEXT,tvgChno TEXT,tvgChnum TEXT,name TEXT,url TEXT);");
        database.execSQL("CREATE TABLE history(id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,position INTEGER);");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        onCreate(database);
    }
}
