/*
 * Pulls the "title" string out of an EPG JSON answer. Text that is not a JSON object, or an object
 * without a title, throws JSONException to the caller.
 */
package app.playlist;

import org.json.JSONException;
import org.json.JSONObject;

import me.sjva.sinaplayer.PlayerActivity;

/**
 * Reads a channel's info from an EPG answer: the "title" of the programme now on.
 */
public class InfoParser {
    /**
     * Throws when the response, or null from a failed request, is not a JSON object with a title.
     */
    public static String parse(PlayerActivity activity, String response) throws JSONException {
        return new JSONObject(response).getString("title");
    }
}
