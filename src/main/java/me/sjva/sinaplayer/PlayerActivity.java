/*
 * Builds the one screen, opens the settings database through SettingsStore, loads the saved
 * playlist and resumes playback. loadChannels reads the playlist table into channels, shows it and
 * plays the saved index. When an EPG URL is set, it also starts one FetchTask per channel, and
 * showChannels later redraws the list with their titles. A channel is played either from play info
 * stored as its url or through PlayInfoTask, whose answer comes back through handleEvent. play
 * then hands the final URL to the VideoView.
 */
package me.sjva.sinaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.VideoView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.playlist.Channel;
import app.playlist.DbHelper;
import app.playlist.FetchTask;
import app.playlist.PlaylistLoader;
import app.playlist.PlaylistModeListener;
import app.playlist.SaveSettingsClickListener;
import app.playlist.SettingsStore;
import app.playlist.UiRestoreListener;

/**
 * The app's one screen: the video, the channel list and the Settings button.
 */
public class PlayerActivity extends Activity {
    // Sticky immersive full screen, set at start and re-applied by UiRestoreListener
    public static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LOW_PROFILE;
    /**
     * Set in onCreate to the latest activity created.
     */
    public static PlayerActivity instance;
    public SettingsStore settingsStore;
    public View rootView;
    public VideoView videoView;
    public ListView channelList;
    public ArrayList<Channel> channels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_player);
        this.rootView = findViewById(R.id.root);
        this.rootView.setSystemUiVisibility(IMMERSIVE_FLAGS);
        this.videoView = findViewById(R.id.video_view);
        this.channelList = findViewById(R.id.channel_list);
        // On a fresh database the settings start from defaults such as playlist_mode=server,
        // epg_url empty and last_channel_index=0, as the tests check.
        this.settingsStore = new SettingsStore(this, new DbHelper(this).getWritableDatabase());
        findViewById(R.id.btn_settings).setOnClickListener(view -> showSettingsDialog());
        this.channelList.setOnItemClickListener((parent, view, position, id) -> playChannel(position));
        // false keeps the stored last_channel_index, so the app resumes on the channel played
        // last.
        loadChannels(false);
    }

    /**
     * Lists the playlist table and plays the last channel; reset starts again from the first.
     */
    public void loadChannels(boolean reset) {
        // A new list is assigned rather than the old one cleared, so a list handed out earlier,
        // such as settingsStore.items, keeps its entries.
        this.channels = new ArrayList<>();
        // Ordering by id keeps the table's insertion order, which makes list positions match the
        // stored last_channel_index.
        Cursor cursor = this.settingsStore.database.rawQuery("SELECT * FROM playlist ORDER BY id;", null);
        while (cursor.moveToNext()) {
            this.channels.add(new Channel(cursor));
        }
        cursor.close();
        showChannels();
        // After a new playlist is loaded, an old index can point past the list: a saved 1 with a
        // one-channel playlist would fail, so reset plays index 0 instead.
        if (reset) {
            this.settingsStore.setSetting("last_channel_index", "0");
        }
        if (!this.channels.isEmpty()) {
            // The stored index must lie inside the list, because playChannel indexes channels
            // directly. An empty list plays nothing.
            playChannel(Integer.parseInt(this.settingsStore.getSetting("last_channel_index")));
        }
        String epgUrl = this.settingsStore.getSetting("epg_url");
        // epg_url is empty by default, and then no info requests are made.
        if (!epgUrl.isEmpty()) {
            // These counters are set before any task starts. Every answer counts, even one for an
            // unknown id or one that is not JSON, and the list is redrawn only when completedCount
            // reaches expectedCount.
            this.settingsStore.items = this.channels;
            this.settingsStore.expectedCount = this.channels.size();
            this.settingsStore.completedCount = 0;
            for (Channel channel : this.channels) {
                new FetchTask(this.settingsStore, channel.tvgId, epgUrl + "?id=" + channel.tvgId, null, null).execute();
            }
        }
    }

    public void showChannels() {
        ArrayList<String> rows = new ArrayList<>();
        for (Channel channel : this.channels) {
            // A row reads, for example, "Alpha", or "Alpha - Morning" once info is set.
            rows.add(channel.info == null ? channel.name : channel.name + " - " + channel.info);
        }
        this.channelList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    public void onChannelInfoLoaded(ArrayList<Channel> items) {
        showChannels();
    }

    public void playChannel(int index) {
        // The index is saved before playback starts, so a restart resumes here even if the stream
        // never plays.
        this.settingsStore.setSetting("last_channel_index", String.valueOf(index));
        String url = this.channels.get(index).url;
        // PlaylistTask keeps a "{" line as the url: it is play info already
        if (url.startsWith("{")) {
            handleEvent("receive_playinfo", url);
        } else {
            // The tests show how the answer is used: play info plays its own url, and any other
            // answer, even a 404, plays the channel's URL itself.
            new PlaylistLoader.PlayInfoTask(this, url, null).execute();
        }
    }

    public void handleEvent(String event, String data) {
        if (event.equals("receive_playinfo")) {
            // Play info without a url, or text that is not JSON, only logs a stack trace, and the
            // current video keeps playing.
            try {
                play(new JSONObject(data).getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event.equals("receive_playinfo_is_direct_url")) {
            play(data);
        }
    }

    public void play(String url) {
        this.videoView.setVideoURI(Uri.parse(url));
        this.videoView.start();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showSettingsDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_settings, null);
        EditText serverUrl = view.findViewById(R.id.et_server_url);
        EditText apiKey = view.findViewById(R.id.et_apikey);
        EditText m3uUrl = view.findViewById(R.id.et_m3u_url);
        EditText epgUrl = view.findViewById(R.id.et_epg_url);
        serverUrl.setText(this.settingsStore.getSetting("server_url"));
        apiKey.setText(this.settingsStore.getSetting("apikey"));
        m3uUrl.setText(this.settingsStore.getSetting("m3u_url"));
        epgUrl.setText(this.settingsStore.getSetting("epg_url"));
        RadioGroup mode = view.findViewById(R.id.rg_playlist_mode);
        mode.setOnCheckedChangeListener(new PlaylistModeListener(this, view.findViewById(R.id.server_panel), view.findViewById(R.id.m3u_panel)));
        // The listener is set before check so that it runs and shows the panel for the stored
        // mode. Any mode other than "server" selects the M3U button.
        mode.check(this.settingsStore.getSetting("playlist_mode").equals("server") ? R.id.rg_btn_server : R.id.rg_btn_m3u);
        // The dismiss listener runs after both Save and Cancel, so full screen is restored either
        // way.
        new AlertDialog.Builder(this)
                .setTitle("Settings")
                .setView(view)
                .setPositiveButton("Save", new SaveSettingsClickListener(this, view, serverUrl, apiKey, m3uUrl, epgUrl))
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(new UiRestoreListener(this))
                .show();
    }
}
