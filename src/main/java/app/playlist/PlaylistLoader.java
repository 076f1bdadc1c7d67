/*
 * Holds two AsyncTasks that fetch through HttpFetcher and report back to PlayerActivity.instance.
 * PlayInfoTask asks a URL for play info and routes the result either as a JSON event or as a
 * direct URL to play. PlaylistTask downloads an M3U playlist, parses it into channels, replaces
 * the rows of the playlist table with them and then has the activity reload its channels.
 */
package app.playlist;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import me.sjva.sinaplayer.PlayerActivity;

public class PlaylistLoader {
    public static final String TAG = "PlaylistLoader";

    public static class PlayInfoTask extends AsyncTask<Void, Void, String> {
        public String url;
        public ContentValues values;

        public PlayInfoTask(PlayerActivity playerActivity, String url, ContentValues contentValues) {
            this.url = url;
            this.values = null;
        }

        @Override // android.os.AsyncTask
        public String doInBackground(Void... params) {
            Log.d(PlaylistLoader.TAG, "Request : " + this.url);
            return new HttpFetcher().fetch(this.url, this.values);
        }

        @Override // android.os.AsyncTask
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            // A JSON response carries play info; otherwise the URL itself is played
            if (response != null && response.startsWith("{")) {
                PlayerActivity.instance.handleEvent("receive_playinfo", response);
                return;
            }
            // This branch also covers a null response from a failed fetch or a non-200 status, and
            // any body whose first character is not {.
            PlayerActivity.instance.handleEvent("receive_playinfo_is_direct_url", this.url);
        }
    }

    public static class PlaylistTask extends AsyncTask<Void, Void, String> {
        public String url;
        public ContentValues values;

        public PlaylistTask(PlayerActivity playerActivity, String url, ContentValues contentValues) {
            this.url = url;
            this.values = null;
        }

        @Override // android.os.AsyncTask
        public String doInBackground(Void... params) {
            return new HttpFetcher().fetch(this.url, this.values);
        }

        @Override // android.os.AsyncTask
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            // HttpFetcher returns null for network errors and non-200 statuses; an empty but
            // successful body is not null, so it goes on to store zero channels.
            if (response == null) {
                Toast.makeText(PlayerActivity.instance.getApplicationContext(), "NetworkError or Playlist is empty.", Toast.LENGTH_LONG).show();
                return;
            }
            String[] lines = response.split("\n");
            ArrayList<Channel> channels = new ArrayList<>();
            // Holds the channel started by the last header until its URL line arrives; a second
            // #EXTINF:-1 header before any URL replaces it, so the first is dropped.
            Channel channel = null;
            // Each #EXTINF line starts a channel; the following URL line completes it
            for (String line : lines) {
                // A line starting with "http" or "{" is a URL line and completes the channel that
                // the header just before it started. Only "#EXTINF:-1" headers start a channel, so
                // other #EXTINF durations, their URL lines and other tags are skipped.
                if ((line.startsWith("http") || line.startsWith("{")) && channel != null) {
                    channel.url = line.trim();
                    channels.add(channel);
                    channel = null;
                } else if (line.startsWith("#EXTINF:-1")) {
                    channel = new Channel(line.trim());
                }
            }
            PlayerActivity playerActivity = PlayerActivity.instance;
            SettingsStore store = playerActivity.settingsStore;
            // The old playlist is deleted before inserting, so the table holds only this
            // download's channels; a null response returns earlier and leaves it untouched.
            store.database.execSQL("DELETE FROM playlist;");
            for (Channel entry : channels) {
                store.database.execSQL("INSERT INTO playlist (tvgId, tvgName, tvgLogo, groupTitle, tvgChno, tvgChnum, name, url) values(?,?,?,?,?,?,?,?);", new String[]{entry.tvgId, entry.tvgName, entry.tvgLogo, entry.groupTitle, entry.tvgChno, entry.tvgChnum, entry.name, entry.url});
            }
            PlayerActivity.instance.showMessage(String.format("Playlist loading completed : %d", channels.size()));
            // Called after all inserts so that the reload reads the new rows.
            playerActivity.loadChannels(true);
        }
    }
}
