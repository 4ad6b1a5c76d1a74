/*
 * Holds one playable video's identity, display metadata and playback state, fills it from compact
 * JSON, and moves it through Android Parcels. streamUrl packs a title and a subtitle as two
 * space-separated parts. getStreamTitle and getStreamSubtitle read them back through
 * Utils.getSplitPart, and setSubtitle rewrites only the second part. compositeId joins sourceId
 * and videoId with a tab. It is not parcelled, so a Video read from a Parcel has no compositeId.
 */
package cn.valvonex.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import cn.valvonex.common.Utils;

import org.json.JSONObject;

public class Video implements Parcelable
{
    public long rowId = 0;
    public String movieGuid = null;
    public String sourceId = null;
    public String videoId = null;
    public String compositeId = null;

    public String title = null;
    public String imageUrl = null;
    public int length = 0;
    public int displayOrder = 0;
    public int feature = 0;
    public int count = 0;
    public int flag = 0;
    public int episode = 0;
    public int fragment = 0;
    public int width = 0;
    public int height = 0;
    public long dateWatched = 0;
    public int cache = 0;
    public int initialPlaybackTime = 0;

    public String streamUrl = null;

    public String getStreamTitle()
    {
        return firstPart(streamUrl);
    }

    public String getStreamSubtitle()
    {
        return secondPart(streamUrl);
    }

    /**
     * Null or empty input clears the subtitle part. Input that contains a space is first cut down
     * to its own second part, because a space would otherwise be taken as the separator inside
     * streamUrl.
     */
    private void setSubtitle(String subtitle)
    {
        if (Utils.isEmpty2(subtitle))
            subtitle = null;
        else
        {
            if (subtitle.contains(" "))
                subtitle = secondPart(subtitle);
        }

        streamUrl = joinWithSpace(getStreamTitle(), subtitle);
    }

    /**
     * Returns null only when both parts are null; otherwise exactly one space sits between them,
     * so ("t", null) gives "t " and (null, "s") gives " s".
     */
    public static String joinWithSpace(String t, String s)
    {
        if (t == null && s == null)
            return null;
        return "" + (t == null ? "" : t) + " " + (s == null ? "" : s);
    }

    /**
     * With a null s the result is t alone; otherwise it is s, a tab, then t.
     */
    public static String joinWithTab(String s, String t)
    {
        if (s != null)
            return s + "\t" + t;
        return t;
    }

    public static String firstPart(String t)
    {
        return Utils.getSplitPart(t, " ", 0);
    }

    public static String secondPart(String t)
    {
        return Utils.getSplitPart(t, " ", 1);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * optString returns "" for missing "id", "s" or "t", so sourceId is never null here. With "s"
     * = "s1" and "id" = "v9", compositeId becomes "s1\tv9".
     */
    public void readFromJson(JSONObject vJson, String movieGuid)
    {
        this.movieGuid = movieGuid;
        videoId = vJson.optString("id");
        sourceId = vJson.optString("s");
        compositeId = Video.joinWithTab(sourceId, videoId);
        title = vJson.optString("t");
        imageUrl = vJson.optString("i", "");
        // A null default is passed so that a missing "su" clears the subtitle instead of storing
        // an empty string.
        setSubtitle(vJson.optString("su", null));
        length = vJson.optInt("l", 0);
        displayOrder = vJson.optInt("n", 0);
        feature = vJson.optInt("f", 0);
        count = vJson.optInt("c", 0);
    }

    public String toString()
    {
        String result = "\nrowId: " + rowId +
                "\nmovieGuid: " + movieGuid +
                "\nsourceId: " + sourceId +
                "\nvideoId: " + videoId +
                "\ntitle: " + title +
                "\nimageUrl: " + imageUrl +
                "\nlength: " + length +
                "\ndisplayOrder: " + displayOrder +
                "\nfeature: " + feature +
                "\ncount: " + count +
                "\nflag: " + flag +
                "\nepisode: " + episode +
                "\nfragment: " + fragment +
                "\nwidth: " + width +
                "\nheight: " + height +
                "\ndateWatched: " + dateWatched +
                "\ncache: " + cache +
                "\ninitialPlaybackTime: " + initialPlaybackTime +
                "\nstreamUrl: " + streamUrl;

        return result;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; compositeId is not part of the
     * stream.
     */
    private void readFields(Parcel in)
    {
        rowId = in.readLong();
        movieGuid = in.readString();
        sourceId = in.readString();
        videoId = in.readString();
        title = in.readString();
        imageUrl = in.readString();
        length = in.readInt();
        displayOrder = in.readInt();
        feature = in.readInt();
        count = in.readInt();
        flag = in.readInt();
        episode = in.readInt();
        fragment = in.readInt();
        width = in.readInt();
        height = in.readInt();
        dateWatched = in.readLong();
        cache = in.readInt();
        initialPlaybackTime = in.readInt();
        streamUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeLong(rowId);
        out.writeString(movieGuid);
        out.writeString(sourceId);
        out.writeString(videoId);
        out.writeString(title);
        out.writeString(imageUrl);
        out.writeInt(length);
        out.writeInt(displayOrder);
        out.writeInt(feature);
        out.writeInt(count);
        out.writeInt(flag);
        out.writeInt(episode);
        out.writeInt(fragment);
        out.writeInt(width);
        out.writeInt(height);
        out.writeLong(dateWatched);
        out.writeInt(cache);
        out.writeInt(initialPlaybackTime);
        out.writeString(streamUrl);
    }

    /**
     * Rebuilds a Video by creating a default instance and overwriting its fields from the Parcel.
     */
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>()
    {
        public Video createFromParcel(Parcel in)
        {
            Video video = new Video();
            video.readFields(in);
            return video;
        }

        public Video[] newArray(int size)
        {
            return new Video[size];
        }
    };
}
