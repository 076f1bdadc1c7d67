/*
 * Turns either one M3U header line or one row of the playlist table into a channel record with
 * public fields. The line constructor matches HEADER against the whole line, then looks up each
 * known attribute by key in the captured attribute text. The cursor constructor reads columns by
 * position, so it depends on the table's column order.
 */
package app.playlist;

import android.database.Cursor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One playlist entry. PlaylistTask builds it from an "#EXTINF:-1" header line and sets its url
 * from the URL line after it; FetchTask sets its info.
 */
public class Channel {
    // The key="value" attributes after "#EXTINF:-1", then the name after the comma that ends them.
    public static final Pattern HEADER = Pattern.compile("#EXTINF:-1((?:\\s+[\\w-]+=\"[^\"]*\")*)[^,]*,(.*)");
    public String tvgId;
    public String tvgName;
    public String tvgLogo;
    public String groupTitle;
    public String tvgChno;
    public String tvgChnum;
    public String name;
    public String url;
    public String info;

    public Channel(String line) {
        Matcher header = HEADER.matcher(line);
        // A header whose duration is not -1, such as "#EXTINF:0,Intro", does not match, and every
        // field stays null.
        if (header.matches()) {
            String attributes = header.group(1);
            this.tvgId = attribute(attributes, "tvg-id");
            this.tvgName = attribute(attributes, "tvg-name");
            this.tvgLogo = attribute(attributes, "tvg-logo");
            this.groupTitle = attribute(attributes, "group-title");
            this.tvgChno = attribute(attributes, "tvg-chno");
            this.tvgChnum = attribute(attributes, "tvg-chnum");
            // The attribute group takes whole quoted values, commas included, so the name starts
            // after the first comma outside them: for #EXTINF:-1 group-title="A, B",Plain,
            // "quoted" the group title is A, B and the name is Plain, "quoted".
            this.name = header.group(2).trim();
        }
    }

    /**
     * A row of the playlist table, whose columns after id are in the order of the fields above.
     */
    public Channel(Cursor row) {
        // Column 0 is the id and is skipped, and info is never read, so it stays null here.
        this.tvgId = row.getString(1);
        this.tvgName = row.getString(2);
        this.tvgLogo = row.getString(3);
        this.groupTitle = row.getString(4);
        this.tvgChno = row.getString(5);
        this.tvgChnum = row.getString(6);
        this.name = row.getString(7);
        this.url = row.getString(8);
    }

    /**
     * Returns the attribute's value, or null when it is absent.
     */
    public static String attribute(String attributes, String key) {
        // The leading \s means a key matches only at the start of an attribute, so "id" cannot
        // match the tail of tvg-id. The key goes into the pattern unescaped. With duplicate keys,
        // find() returns the first one.
        Matcher matcher = Pattern.compile("\\s" + key + "=\"([^\"]*)\"").matcher(attributes);
        return matcher.find() ? matcher.group(1) : null;
    }
}
