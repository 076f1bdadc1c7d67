/*
 * Handles a click on the settings dialog: it stores the playlist mode and the four trimmed text
 * fields through SettingsStore, then starts a PlaylistTask whose URL depends on the mode just
 * saved. The task downloads and stores the playlist in the background and then tells the activity
 * to reload its channels.
 */
package app.playlist;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import me.sjva.sinaplayer.PlayerActivity;
import me.sjva.sinaplayer.R;

public class SaveSettingsClickListener implements DialogInterface.OnClickListener {
    public final PlayerActivity activity;
    public final EditText apiKeyInput;
    public final View dialogView;
    public final EditText epgUrlInput;
    public final EditText m3uUrlInput;
    public final EditText serverUrlInput;

    public SaveSettingsClickListener(PlayerActivity activity, View view, EditText serverUrlInput, EditText apiKeyInput, EditText m3uUrlInput, EditText epgUrlInput) {
        this.activity = activity;
        this.dialogView = view;
        this.serverUrlInput = serverUrlInput;
        this.apiKeyInput = apiKeyInput;
        this.m3uUrlInput = m3uUrlInput;
        this.epgUrlInput = epgUrlInput;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        // Any state other than the server button being checked is saved as m3u mode, including no
        // button checked.
        if (((RadioButton) this.dialogView.findViewById(R.id.rg_btn_server)).isChecked()) {
            this.activity.settingsStore.setSetting("playlist_mode", "server");
        } else {
            this.activity.settingsStore.setSetting("playlist_mode", "m3u");
        }
        // Values are trimmed so that stray spaces do not end up inside the request URL built
        // below.
        this.activity.settingsStore.setSetting("server_url", this.serverUrlInput.getText().toString().trim());
        this.activity.settingsStore.setSetting("apikey", this.apiKeyInput.getText().toString().trim());
        this.activity.settingsStore.setSetting("m3u_url", this.m3uUrlInput.getText().toString().trim());
        this.activity.settingsStore.setSetting("epg_url", this.epgUrlInput.getText().toString().trim());
        PlayerActivity playerActivity = PlayerActivity.instance;
        // Reads back the values just written: in server mode with server_url "S" and apikey "K"
        // the URL is "S/alive/api/m3u?apikey=K"; in m3u mode it is the m3u_url value as entered.
        PlaylistLoader.PlaylistTask task = new PlaylistLoader.PlaylistTask(playerActivity, playerActivity.settingsStore.getSetting("playlist_mode").equals("server") ? PlayerActivity.instance.settingsStore.getSetting("server_url") + "/alive/api/m3u?apikey=" + PlayerActivity.instance.settingsStore.getSetting("apikey") : PlayerActivity.instance.settingsStore.getSetting("m3u_url"), null);
        Toast.makeText(PlayerActivity.instance.getApplicationContext(), "Loading Playlist", Toast.LENGTH_LONG).show();
        task.execute();
    }
}
