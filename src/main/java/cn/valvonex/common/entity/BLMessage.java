/*
 * Parses a JSON push message into a BLMessage whose movies array holds Movie and Video objects
 * built from the payload. parse builds the JSON object, detectType picks a message type from which
 * keys are present, and the private constructor stores the inputs and then calls fillMovies, which
 * reads the "ms" or "us" array according to that type. Only after the movies are filled does the
 * constructor pick a title, taking the first non-empty of the given title, the "title" key,
 * aps.alert, the first movie's title, or that movie's first video title. Every message that parse
 * returns is marked valid.
 */
package cn.valvonex.common.entity;

import cn.valvonex.common.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLMessage
{
    public int sourceType;
    public int messageType;
    public String title;
    public byte[] rawBody;

    public Movie[] movies = null;
    public byte[] rawBytes = null;
    public String extra = null;
    public boolean read = false;
    public int priority = 0;
    public int count = 0;
    public boolean pinned = false;

    public boolean valid = false;
    public long timestamp = 0;
    public String sender = null;
    public String receiver = null;

    /**
     * fillMovies has to run before the title fallbacks below, because the last fallback reads
     * movies[0]. rawBytes holds the message text encoded with the platform default charset by
     * String.getBytes().
     */
    private BLMessage(JSONObject msg, int sourceType, String title, int messageType, byte[] rawBody, String rawBytes)
    {
        this.sourceType = sourceType;
        this.messageType = messageType;
        this.title = title;
        this.rawBody = rawBody;
        this.rawBytes = rawBytes.getBytes();
        valid = true;
        fillMovies(msg, this.messageType);

        // Each fallback runs only while the title is still null or empty. A caller title "News"
        // skips all of them, while an empty caller title with {"title":"A"} ends as "A".
        if ((this.title == null || this.title.length() == 0) &&
                msg != null && msg.has("title"))
            this.title = msg.optString("title");

        if ((this.title == null || this.title.length() == 0) &&
                msg != null && msg.has("aps"))
        {
            JSONObject aps = msg.optJSONObject("aps");
            if (aps.has("alert"))
                this.title = aps.optString("alert");
        }

        if ((this.title == null || this.title.length() == 0) &&
                movies != null && movies.length > 0)
        {
            // A type 4 message always reaches this point with one movie whose title comes from "t"
            // or a fixed list heading, so the video-title step matters mostly for types 1 and 2.
            this.title = movies[0].title;
            if (this.title == null || this.title.length() == 0)
            {
                if (movies[0].videos != null && movies[0].videos.length > 0)
                    this.title = movies[0].videos[0].title;
            }
        }
    }

    /**
     * Returns null for null input, text that is not valid JSON, or a type 0 message not tagged
     * "valvonex.sharing.media". Shared media messages keep messageType 0, so movies stays null for
     * them.
     */
    public static BLMessage parse(String message, int sourceType, String title, byte[] rawBody)
    {
        // A null message skips parsing and falls through to return null.
        if (message != null)
        {
            try
            {
                JSONObject json = new JSONObject(message);
                final int messageType = detectType(json);
                // Recognised types keep the caller's sourceType.
                if (messageType != 0)
                {
                    BLMessage bmsg = new BLMessage(json, sourceType, title, messageType,
                            rawBody, message);
                    return bmsg;
                }
                else
                {
                    if (Utils.isType(json, "valvonex.sharing.media"))
                    {
                        // shared media messages get source type 3
                        BLMessage bmsg = new BLMessage(json, 3, title, messageType,
                                rawBody, message);
                        return bmsg;
                    }
                }
            }
            catch (JSONException e)
            {
            }
        }
        return null;
    }

    // 1: movies only, 2: movies with videos, 4: url list, 0: unknown
    private static int detectType(JSONObject json)
    {
        if (json.has("ms"))
        {
            JSONArray ms = json.optJSONArray("ms");
            if (ms != null && ms.length() > 0)
            {
                JSONObject m = ms.optJSONObject(0);
                if (m.has("v") || m.has("vs"))
                    return 2;
                else
                    return 1;
            }
        }
        else if (json.has("us"))
            return 4;
        return 0;
    }

    /**
     * Any type other than 1, 2 or 4 leaves movies unchanged.
     */
    public void fillMovies(JSONObject json, int messageType)
    {
        if (1 == messageType ||
                2 == messageType)
        {
            // Each "ms" entry becomes one Movie. "vs" wins over "v" when both are present, and
            // videos stays null unless the chosen key holds a non-empty array.
            JSONArray ms = json.optJSONArray("ms");
            movies = new Movie[ms.length()];
            for (int i = 0, count = ms.length(); i < count; i++)
            {
                JSONObject m = ms.optJSONObject(i);
                Movie movie = new Movie();
                movies[i] = movie;
                movie.fillFromJson(m);

                JSONArray vsJson = null;
                if (m.has("vs"))
                    vsJson = m.optJSONArray("vs");
                else if (m.has("v"))
                    vsJson = m.optJSONArray("v");
                if (vsJson != null && vsJson.length() > 0)
                {
                    Video[] vs = new Video[vsJson.length()];
                    movie.videos = vs;
                    for (int j = 0, vc = vsJson.length(); j < vc; j++)
                    {
                        JSONObject vJson = vsJson.optJSONObject(j);
                        Video v = new Video();
                        // Each Video gets its Movie's guid so it can be linked back to that movie.
                        v.readFromJson(vJson, movie.guid);
                        vs[j] = v;
                    }
                }
            }
        }
        else if (4 == messageType)
        {
            // A type 4 message folds the whole "us" list into a single Movie whose guid defaults
            // to "blv-weekly". Each entry becomes a Video with sourceId "url", videoId from "id",
            // and title from "t" with the id as fallback, so {"us":[{"id":"x"}]} gives one video
            // titled "x".
            JSONArray us = json.optJSONArray("us");

            String[] ids = new String[us.length()];
            String[] titles = new String[us.length()];
            Movie movie = new Movie();
            movies = new Movie[1];
            movies[0] = movie;
            movie.guid = json.optString("m", "blv-weekly");
            movie.title = json.optString("t",
                    "影视信息列表\n\n（请点信息标题打开观看）");
            Video[] vss = new Video[us.length()];
            movie.videos = vss;
            for (int i = 0, counti = us.length(); i < counti; i++)
            {
                Video v1 = new Video();
                vss[i] = v1;
                ids[i] = us.optJSONObject(i).optString("id");
                titles[i] = us.optJSONObject(i).optString("t", ids[i]);
                v1.movieGuid = movie.guid;
                v1.videoId = ids[i];
                v1.title = titles[i];
                v1.sourceId = "url";
            }
        }
    }
}
