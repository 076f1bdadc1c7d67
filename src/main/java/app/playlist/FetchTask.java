/*
 * Fetches one URL off the main thread, then on the main thread parses the response into the info
 * of the channel in the owning SettingsStore's items whose tvgId matches. Each finished task bumps
 * the store's shared completedCount, and the task that brings it level with expectedCount hands
 * the whole list to the activity.
 */
package app.playlist;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

public class FetchTask extends AsyncTask<Void, Void, String> {
    public static final String TAG = PlaylistLoader.class.getName();
    public SettingsStore owner;
    public final String tvgId;
    public final String url;
    public final ContentValues values;

    @Override
    public String doInBackground(Void... params) {
        Log.d(TAG, "URL : " + this.url);
        return new HttpFetcher().fetch(this.url, this.values);
    }

    @Override
    public void onPostExecute(String response) {
        super.onPostExecute(response);
        SettingsStore settingsStore = this.owner;
        String targetId = this.tvgId;
        // The task is counted before parsing, so a null response or a failed parse still moves the
        // batch toward completion.
        settingsStore.completedCount++;
        // An exception in parsing is printed and swallowed; the response still counts below.
        try {
            for (Channel next : settingsStore.items) {
                if (next.tvgId == targetId) {
                    next.info = InfoParser.parse(settingsStore.activity, response);
                    // Only the first matching channel is updated.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Notify the activity once every queued request has answered
        if (settingsStore.expectedCount == settingsStore.completedCount) {
            settingsStore.activity.onChannelInfoLoaded(settingsStore.items);
        }
    }

    public FetchTask(SettingsStore owner, String tvgId, String url, ContentValues contentValues, Handler handler) {
        this.owner = owner;
        this.tvgId = tvgId;
        this.url = url;
        this.values = null;
    }
}
