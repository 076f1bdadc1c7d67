/*
 * Runs PlayerActivity end to end under Robolectric against a local HTTP server whose replies come
 * from the answers map. Each test writes channels and settings into the database the activity
 * opens before start() creates the activity. It then drives clicks, dialogs or task callbacks and
 * checks the list rows, the playing URL, the stored settings and the toasts. Background results
 * land on the main looper, so waitFor keeps idling it until the expected state appears. Some tests
 * call onPostExecute directly to check parsing and counting without the network.
 */
package me.sjva.sinaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.playlist.Channel;
import app.playlist.DbHelper;
import app.playlist.FetchTask;
import app.playlist.PlaylistLoader;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    // Answers by path and query; any other request gets 404
    private final Map<String, String> answers = new HashMap<>();
    private HttpServer server;
    private String base;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = answers.get(exchange.getRequestURI().toString());
            // -1 sends no body. The length counts characters, which equals the byte count only
            // because every answer here is ASCII.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            exchange.getResponseBody().write(body == null ? new byte[0] : body.getBytes());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        db = new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void setting(String key, String value) {
        // This only updates a key that is already seeded; an unknown key changes nothing, and no
        // error is raised.
        db.execSQL("UPDATE setting SET setting_value = ? WHERE setting_key = ?;", new String[]{value, key});
    }

    private void channel(String tvgId, String name, String url) {
        // Columns not named here stay NULL, so for example tvgLogo reads back as null.
        db.execSQL("INSERT INTO playlist (tvgId, name, url) values(?,?,?);", new String[]{tvgId, name, url});
    }

    private static PlayerActivity start() {
        return Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition, fails once 5 s have passed, idles the main looper, then
        // sleeps 20 ms so the server and task threads can move on.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String rows(PlayerActivity activity) {
        ListAdapter adapter = activity.channelList.getAdapter();
        String rows = "";
        for (int i = 0; i < adapter.getCount(); i++) {
            // Two channels give "Alpha;Beta;", and an empty list gives "".
            rows += adapter.getItem(i) + ";";
        }
        return rows;
    }

    private static String playing(PlayerActivity activity) {
        return shadowOf(activity.videoView).getVideoURIString();
    }

    private static AlertDialog openSettings(PlayerActivity activity) {
        activity.findViewById(R.id.btn_settings).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText field(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private static String panels(AlertDialog dialog) {
        // 0 is VISIBLE and 4 is INVISIBLE, so "4,0" means the server panel is hidden and the M3U
        // panel is shown.
        return dialog.findViewById(R.id.server_panel).getVisibility() + "," + dialog.findViewById(R.id.m3u_panel).getVisibility();
    }

    private static void save(PlayerActivity activity, int mode, String serverUrl, String apiKey, String m3uUrl, String toast) throws InterruptedException {
        AlertDialog dialog = openSettings(activity);
        dialog.findViewById(mode).performClick();
        field(dialog, R.id.et_server_url).setText(serverUrl);
        field(dialog, R.id.et_apikey).setText(apiKey);
        field(dialog, R.id.et_m3u_url).setText(m3uUrl);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast is the only sign that the load started by Save has finished, for example
        // "Playlist loading completed : 2".
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void freshStartSeedsSettingsAndGoesFullScreen() {
        PlayerActivity activity = start();
        assertTrue(activity.getDatabasePath("sinaplayer.db").exists());
        Cursor cursor = db.rawQuery("SELECT setting_key, setting_value FROM setting ORDER BY id;", null);
        String settings = "";
        while (cursor.moveToNext()) {
            settings += cursor.getString(0) + "=" + cursor.getString(1) + ";";
        }
        // The settings are listed in seeding order, which comes from ORDER BY id.
        assertEquals("playlist_mode=server;server_url=http://localhost:9999;apikey=;m3u_url=;epg_url=;last_channel_index=0;", settings);
        // 4871 is 4096 + 512 + 256 + 4 + 2 + 1, the sum of IMMERSIVE_FLAGS.
        assertEquals(4871, activity.rootView.getSystemUiVisibility());
        assertEquals("", rows(activity));
    }

    @Test
    public void startListsSavedChannelsAndPlaysTheLastOne() {
        channel("a", "Alpha", "{\"url\": \"http://h/a\"}");
        channel("b", "Beta", "{\"url\": \"http://h/b\"}");
        setting("last_channel_index", "1");
        PlayerActivity activity = start();
        assertEquals("Alpha;Beta;", rows(activity));
        assertEquals("http://h/b", playing(activity));
    }

    @Test
    public void settingsDialogShowsStoredValuesSwitchesPanelsAndRestoresFullScreen() {
        setting("playlist_mode", "m3u");
        setting("apikey", "KEY");
        setting("m3u_url", "http://h/list.m3u");
        setting("epg_url", "http://h/epg");
        PlayerActivity activity = start();
        AlertDialog dialog = openSettings(activity);
        assertEquals("http://localhost:9999 KEY http://h/list.m3u http://h/epg", field(dialog, R.id.et_server_url).getText() + " "
                + field(dialog, R.id.et_apikey).getText() + " " + field(dialog, R.id.et_m3u_url).getText() + " " + field(dialog, R.id.et_epg_url).getText());
        assertEquals("4,0", panels(dialog));
        dialog.findViewById(R.id.rg_btn_server).performClick();
        assertEquals("0,4", panels(dialog));
        dialog.findViewById(R.id.rg_btn_m3u).performClick();
        assertEquals("4,0", panels(dialog));
        // The flags are cleared first, so their return proves that the dismiss listener set them
        // again.
        activity.rootView.setSystemUiVisibility(0);
        dialog.dismiss();
        // Idling runs the dismiss callback posted by dismiss().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4871, activity.rootView.getSystemUiVisibility());
    }

    @Test
    public void saveInServerModeLoadsThePlaylistWithTheApiKey() throws Exception {
        answers.put("/alive/api/m3u?apikey=KEY", "#EXTINF:-1,Alpha\n{\"url\": \"http://h/a\"}\n#EXTINF:-1,Beta\nhttp://h/b\n");
        channel("old", "Old", "{\"url\": \"http://h/old\"}");
        PlayerActivity activity = start();
        // The padding around the URL and key checks that both are stored trimmed. The old channel
        // is replaced, and index 0 (Alpha) plays.
        save(activity, R.id.rg_btn_server, "  " + base + " ", " KEY ", "", "Playlist loading completed : 2");
        assertEquals(base + " KEY", activity.settingsStore.getSetting("server_url") + " " + activity.settingsStore.getSetting("apikey"));
        assertEquals("Alpha;Beta;", rows(activity));
        assertEquals("http://h/a", playing(activity));
    }

    @Test
    public void saveInM3uModeLoadsThePlaylistFromTheM3uUrl() throws Exception {
        answers.put("/list.m3u", "#EXTM3U\n#EXTINF:-1,Gamma\n{\"url\": \"http://h/g\"}\n");
        channel("a", "Alpha", "{\"url\": \"http://h/a\"}");
        channel("b", "Beta", "{\"url\": \"http://h/b\"}");
        setting("last_channel_index", "1");
        PlayerActivity activity = start();
        // The saved index 1 is reset to 0, so Gamma, the only channel, plays.
        save(activity, R.id.rg_btn_m3u, "", "", base + "/list.m3u", "Playlist loading completed : 1");
        assertEquals("m3u", activity.settingsStore.getSetting("playlist_mode"));
        assertEquals("Gamma;", rows(activity));
        assertEquals("http://h/g", playing(activity));
    }

    @Test
    public void failedDownloadKeepsTheOldPlaylist() throws Exception {
        channel("old", "Old", "{\"url\": \"http://h/old\"}");
        PlayerActivity activity = start();
        save(activity, R.id.rg_btn_m3u, "", "", base + "/missing.m3u", "NetworkError or Playlist is empty.");
        // Reloading from the table shows that the failed download left the old playlist stored.
        activity.loadChannels(false);
        assertEquals("Old;", rows(activity));
    }

    @Test
    public void playlistParsingRules() {
        PlayerActivity activity = start();
        // Calls the parser directly on playlist text. Intro (duration 0) and Clip (duration 10)
        // are dropped together with their URL lines, and the URL line after each kept header
        // becomes its url as written, play info included.
        new PlaylistLoader.PlaylistTask(activity, base, null).onPostExecute("#EXTM3U\n"
                + "#EXTINF:0,Intro\nhttp://h/intro\n"
                + "#EXTINF:-1 tvg-id=\"news1\" tvg-name=\"News 1\" tvg-logo=\"http://h/n.png\" group-title=\"News\" tvg-chno=\"7\",News One\n"
                + "http://h/news1\n"
                + "#EXTINF:10 tvg-id=\"clip\",Clip\nhttp://h/clip\n"
                + "#EXTINF:-1 group-title=\"A, B\",Plain, \"quoted\"\n"
                + "{\"url\": \"http://h/plain\"}\n");
        assertEquals(2, activity.channels.size());
        Channel news = activity.channels.get(0);
        assertEquals("news1|News 1|http://h/n.png|News|7|null|News One|http://h/news1", news.tvgId + "|" + news.tvgName + "|"
                + news.tvgLogo + "|" + news.groupTitle + "|" + news.tvgChno + "|" + news.tvgChnum + "|" + news.name + "|" + news.url);
        Channel plain = activity.channels.get(1);
        // An absent tvg-id gives null, and the comma inside the quoted group title does not end
        // the attributes.
        assertEquals("null|A, B|Plain, \"quoted\"|{\"url\": \"http://h/plain\"}", plain.tvgId + "|" + plain.groupTitle + "|" + plain.name + "|" + plain.url);
    }

    @Test
    public void tappedChannelPlaysItsPlayInfoOrItsOwnUrl() throws Exception {
        answers.put("/info", "{\"url\": \"http://h/stream\"}");
        answers.put("/plain", "not play info");
        channel("a", "Alpha", base + "/info");
        channel("b", "Beta", base + "/plain");
        channel("c", "Gamma", base + "/missing");
        PlayerActivity activity = start();
        waitFor(() -> "http://h/stream".equals(playing(activity)));
        // Position 2 is Gamma. Its 404 falls back to playing base/missing, and the position is
        // saved.
        activity.channelList.performItemClick(null, 2, 2);
        waitFor(() -> (base + "/missing").equals(playing(activity)));
        assertEquals("2", activity.settingsStore.getSetting("last_channel_index"));
        activity.channelList.performItemClick(null, 1, 1);
        // Beta's answer is not JSON, so its own URL plays.
        waitFor(() -> (base + "/plain").equals(playing(activity)));
    }

    @Test
    public void epgUrlFillsEachChannelsInfo() throws Exception {
        answers.put("/epg?id=a", "{\"title\": \"Morning\"}");
        answers.put("/epg?id=b", "{\"title\": \"Film\"}");
        channel("a", "Alpha", "{\"url\": \"http://h/a\"}");
        channel("b", "Beta", "{\"url\": \"http://h/b\"}");
        setting("epg_url", base + "/epg");
        PlayerActivity activity = start();
        // The tvgIds a and b lead to /epg?id=a and /epg?id=b, and the rows are redrawn with the
        // titles once both answers have come in.
        waitFor(() -> rows(activity).equals("Alpha - Morning;Beta - Film;"));
    }

    @Test
    public void fetchTaskCountsEveryAnswerAndNotifiesAfterTheLast() {
        channel("a", "Alpha", "{\"url\": \"http://h/a\"}");
        channel("b", "Beta", "{\"url\": \"http://h/b\"}");
        PlayerActivity activity = start();
        activity.settingsStore.items = activity.channels;
        // With three expected answers, the redraw comes only after the third call below.
        activity.settingsStore.expectedCount = 3;
        Channel alpha = activity.channels.get(0);
        // The adapter is removed, so a redraw shows up as a non-null adapter.
        activity.channelList.setAdapter(null);
        // An unknown tvgId matches no channel but still counts as an answer.
        new FetchTask(activity.settingsStore, "zz", base, null, null).onPostExecute("{\"title\": \"Lost\"}");
        // An answer that is not JSON also counts and leaves info null.
        new FetchTask(activity.settingsStore, alpha.tvgId, base, null, null).onPostExecute("not json");
        assertNull(alpha.info);
        assertNull(activity.channelList.getAdapter());
        new FetchTask(activity.settingsStore, activity.channels.get(1).tvgId, base, null, null).onPostExecute("{\"title\": \"Film\"}");
        // The third answer reaches expectedCount, and the redraw shows Beta's title.
        assertEquals("Alpha;Beta - Film;", rows(activity));
    }
}
