/*
 * Switches between two panels, one for server settings and one for an M3U URL, as the checked
 * playlist-mode radio button changes, showing the matching panel and hiding the other.
 */
package app.playlist;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import me.sjva.sinaplayer.PlayerActivity;
import me.sjva.sinaplayer.R;

public class PlaylistModeListener implements RadioGroup.OnCheckedChangeListener {
    public final LinearLayout m3uPanel;
    public final LinearLayout serverPanel;

    public PlaylistModeListener(PlayerActivity activity, LinearLayout serverPanel, LinearLayout m3uPanel) {
        this.serverPanel = serverPanel;
        this.m3uPanel = m3uPanel;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // These ids are the radio buttons SaveSettingsClickListener checks, so the visible panel
        // agrees with the mode that gets saved.
        if (checkedId == R.id.rg_btn_server) {
            // The hidden panel is View.INVISIBLE, not GONE, so it keeps its layout
            // space. Any other id leaves both panels unchanged.
            this.serverPanel.setVisibility(View.VISIBLE);
            this.m3uPanel.setVisibility(View.INVISIBLE);
        } else if (checkedId == R.id.rg_btn_m3u) {
            this.serverPanel.setVisibility(View.INVISIBLE);
            this.m3uPanel.setVisibility(View.VISIBLE);
        }
    }
}
