/*
 * Keeps a most-recent-first list of at most 50 playback positions in a single string preference,
 * as a JSON array of one-key objects keyed by the MD5 hex of the video id. savePosition loads the
 * list, drops entries for the same hash, trims, prepends the new entry and writes it back, while
 * getPosition returns the first match. Both read through loadPositions, which returns null when
 * nothing is stored or the text is not a JSON array.
 */
package cn.valvonex.mplayer;

import android.content.Context;

import cn.valvonex.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackPositioning {
    private static String positionKey = "playback_position";
    /**
     * Cap on stored entries; savePosition drops the last, oldest entry once it is reached.
     */
    private static int maxEntries = 50;

    public static String getPosition(Context context, String videoId) {
        String hash = Utils.md5Hex(videoId);
        List<Map<String, Object>> positions = loadPositions(context);
        if (positions != null && positions.size() > 0) {
            int i, j;
            for (i = 0, j = positions.size(); i < j; i++) {
                if (positions.get(i).containsKey(hash)) {
                    // The first match is the newest one because savePosition always prepends.
                    return (String) positions.get(i).get(hash);
                }
            }
        }
        return null;
    }

    private static List<Map<String, Object>> loadPositions(Context context) {
        String json = Utils.getStringPref(context, positionKey);
        if (json != null) {
            JSONArray data;
            try {
                data = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            List<Map<String, Object>> positions = new ArrayList<Map<String, Object>>(maxEntries);

            try {
                int i, j;
                for (i = 0, j = data.length(); i < j; i++) {
                    Object value = data.get(i);
                    if (value instanceof JSONObject) {
                        JSONObject item = (JSONObject) value;
                        // Only the first name of each object is kept.
                        String key = (String) item.names().get(0);
                        if (item.length() > 0) {
                            positions.add(new HashMap<String, Object>() {{
                                put(key, item.get(key));
                            }});
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // entries read before a failure are still returned
            return positions;
        }
        return null;
    }

    public static void savePosition(final Context context, final String videoId,
                                    final int position, final int resumeIndex) {
        String hash = Utils.md5Hex(videoId);
        int i;
        List<Map<String, Object>> positions = loadPositions(context);
        if (positions == null) {
            positions = new ArrayList<Map<String, Object>>(1);
        } else {
            i = positions.size() - 1;
            for (; i >= 0; i--)
                if (positions.get(i).containsKey(hash))
                    positions.remove(i);

            // With 50 entries and none for this hash, the oldest is dropped and the new one
            // prepended, leaving 50.
            if (positions.size() >= maxEntries) {
                positions.remove(positions.size() - 1);
            }
        }

        positions.add(0, new HashMap<String, Object>() {{
            final int timePosition = position;
            // Position 90500 with resume index 2 is stored as "90500;2"; an index of 0 or less
            // gives just "90500".
            final String resumeIndexStr = resumeIndex > 0 ? ";" + resumeIndex : "";
            put(hash, "" + timePosition + resumeIndexStr);
        }});

        String json = new JSONArray(positions).toString();
        Utils.putStringPref(context, positionKey, json);
    }
}
