/*
 * Launches the player once under Robolectric and dumps what it shows: the channel rows and the
 * playing URL go to standard output, and the drawn window goes to a PNG. It asserts nothing, so it
 * fails only if launching, drawing or writing the file throws.
 */
package me.sjva.sinaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: does the Android host's part under Robolectric. It launches
 * PlayerActivity, lets background tasks land, prints what the screen shows and draws it into
 * target/screen.png. Run it with `mvn -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // This gives about 150 × 20 ms, or 3 s of real time, for background tasks to finish.
        // Idling the main looper then runs the results they posted. Anything slower is not shown.
        for (int i = 0; i < 150; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter rows = activity.channelList.getAdapter();
        System.out.println("Channels: " + rows.getCount());
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("  " + rows.getItem(i));
        }
        // Prints null when nothing started playing, for example with an empty playlist.
        System.out.println("Playing: " + shadowOf(activity.videoView).getVideoURIString());
        View screen = activity.getWindow().getDecorView();
        // createBitmap needs a width and height above zero, so the window must already be laid
        // out, which setup() does.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
