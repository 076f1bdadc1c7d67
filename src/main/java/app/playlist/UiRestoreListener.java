package app.playlist;

import android.content.DialogInterface;

import me.sjva.sinaplayer.PlayerActivity;

/**
 * The constructor argument is not kept; onDismiss works through PlayerActivity.instance.
 */
public class UiRestoreListener implements DialogInterface.OnDismissListener {
    public UiRestoreListener(PlayerActivity activity) {
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public void onDismiss(DialogInterface dialogInterface) {
        // Re-apply the sticky immersive fullscreen flags after the dialog closes
        PlayerActivity.instance.rootView.setSystemUiVisibility(PlayerActivity.IMMERSIVE_FLAGS);
    }
}
