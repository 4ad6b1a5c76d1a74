/*
 * Holds a movie's metadata and its Video array, and moves them through Android Parcels.
 * fillFromJson fills only some fields from compact JSON keys, derives photoUrl from imageUrl, and
 * makes a title from the guid when none is given. writeToParcel and readFields must list the
 * fields in the same order and with the same types, since Parcel reads are positional. The CREATOR
 * builds an empty Movie and then calls readFields on it.
 */
package cn.valvonex.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import cn.valvonex.common.Utils;

import org.json.JSONObject;

public final class Movie implements Parcelable
{
    public String guid = null;
    public String title = null;
    public String pageUrl = null;
    public String imageUrl = null;
    public String photoUrl = null;
    public String website = null;
    public String country = null;
    public String writer = null;
    public String director = null;
    public String pubDate = null;
    public String imdb = null;
    public String akaZhs = null;
    public String language = null;
    public String cast = null;
    public double rating = 0;
    public int raters = 0;
    public String akaEn = null;
    public String searchKey = null;
    public String tags = null;
    public String types = null;
    public int ofYear = 0;
    public String duration = null;
    public int runtime = 0;
    public String summary = null;
    public Video[] videos = null;
    public int season = -1;
    public int episode = -1;
    public boolean hidden = false;
    public boolean watched = false;
    public int progress = 0;
    public long createdAt = 0;
    public long updatedAt = 0;
    public long startTime = 0;
    public long endTime = 0;
    public int viewCount = 0;
    public byte[] extraBytes;

    public static enum AttributeName
    {
        NONE, WEBSITE, COUNTRY, WRITER, DIRECTOR, AKA, LANGUAGE, IMDB, CAST, PUBDATE
    }

    /**
     * Derives a larger image URL by swapping one path segment in imageUrl. "/mpic/" becomes
     * "/lpic/"; otherwise the first of "/icon/", "/small/" or "/thumb/" found becomes "/photo/",
     * so ".../small/p1.jpg" gives ".../photo/p1.jpg". String.replace swaps every occurrence of the
     * chosen segment, and when none of these segments appear photoUrl ends up equal to imageUrl.
     */
    private String buildPhotoUrl()
    {
        String photoUrl = null;
        if (imageUrl == null)
            return null;
        if (imageUrl.contains("/mpic/"))
            photoUrl = imageUrl.replace("/mpic/", "/lpic/");
        else
        {
            String sub = "/thumb/";
            if (imageUrl.contains("/icon/"))
                sub = "/icon/";
            else if (imageUrl.contains("/small/"))
                sub = "/small/";
            photoUrl = imageUrl.replace(sub, "/photo/");
        }
        return photoUrl;
    }

    /**
     * photoUrl is not recomputed on its own, so this has to be called again whenever imageUrl
     * changes.
     */
    public void refreshPhotoUrl()
    {
        photoUrl = buildPhotoUrl();
    }

    public void fillFromJson(JSONObject m)
    {
        // optString returns "" for a missing key, so unset text fields become empty strings rather
        // than null. guid falls back to "id" when "m" is empty.
        guid = m.optString("m");
        if(Utils.isEmpty2(guid))
            guid = m.optString("id");
        title = m.optString("t");
        akaEn = m.optString("ae");
        akaZhs = m.optString("az");
        language = m.optString("la");
        // A missing or non-numeric "y" leaves ofYear at 0.
        ofYear = m.optInt("y");
        imageUrl = m.optString("i");
        // This must follow the imageUrl assignment, because it reads the new value.
        refreshPhotoUrl();
        pageUrl = m.optString("u");
        duration = m.optString("l");
        types = m.optString("s");
        // Only a movie with a guid and no title gets a derived title: "blv-123" becomes "123", and
        // "abc" stays "abc".
        if(!Utils.isEmpty2(guid) && Utils.isEmpty2(title))
        {
            if(guid.startsWith("blv-"))
                title = guid.substring("blv-".length());
            else
                title = guid;
        }
    }

    /**
     * Builds a multi-line debug dump. photoUrl is printed without a label, and summary, videos and
     * all fields after runtime are left out.
     */
    public String toString()
    {
        String result = "\nGuid: " + guid +
                "\nTitle: " + title +
                "\nPageUrl: " + pageUrl +
                "\nimageUrl: " + imageUrl +
                "\n" + photoUrl +
                "\nwebsite: " + website +
                "\ncountry: " + country +
                "\nwriter: " + writer +
                "\ndirector: " + director +
                "\npubDate: " + pubDate +
                "\nimdb: " + imdb +
                "\nakaZhs: " + akaZhs +
                "\nlanguage: " + language +
                "\ncast: " + cast +
                "\nrating: " + rating +
                "\nraters: " + raters +
                "\nakaEn: " + akaEn +
                "\nsearchKey: " + searchKey +
                "\ntags: " + tags +
                "\ntypes: " + types +
                "\nofYear: " + ofYear +
                "\nduration: " + duration +
                "\nruntime: " + runtime;
        return result;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change to one must be
     * mirrored in the other. Booleans travel as ints, with any nonzero value read as true.
     */
    private void readFields(Parcel in)
    {
        guid = in.readString();
        title = in.readString();
        pageUrl = in.readString();
        imageUrl = in.readString();
        photoUrl = in.readString();
        website = in.readString();
        country = in.readString();
        writer = in.readString();
        director = in.readString();
        pubDate = in.readString();
        imdb = in.readString();
        akaZhs = in.readString();
        language = in.readString();
        cast = in.readString();
        rating = in.readDouble();
        raters = in.readInt();
        akaEn = in.readString();
        searchKey = in.readString();
        tags = in.readString();
        types = in.readString();
        ofYear = in.readInt();
        duration = in.readString();
        runtime = in.readInt();
        summary = in.readString();
        // Nested videos are rebuilt through Video.CREATOR, so a change to Video's parcel layout
        // also shifts this stream.
        videos = in.createTypedArray(Video.CREATOR);
        season = in.readInt();
        episode = in.readInt();
        hidden = (in.readInt() != 0);
        watched = (in.readInt() != 0);
        progress = in.readInt();
        viewCount = in.readInt();
        // viewCount is read before the four timestamps, matching the write order.
        createdAt = in.readLong();
        updatedAt = in.readLong();
        startTime = in.readLong();
        endTime = in.readLong();
        // createByteArray returns null when a null array was written, so a null extraBytes stays
        // null.
        extraBytes = in.createByteArray();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(guid);
        out.writeString(title);
        out.writeString(pageUrl);
        out.writeString(imageUrl);
        out.writeString(photoUrl);
        out.writeString(website);
        out.writeString(country);
        out.writeString(writer);
        out.writeString(director);
        out.writeString(pubDate);
        out.writeString(imdb);
        out.writeString(akaZhs);
        out.writeString(language);
        out.writeString(cast);
        out.writeDouble(rating);
        out.writeInt(raters);
        out.writeString(akaEn);
        out.writeString(searchKey);
        out.writeString(tags);
        out.writeString(types);
        out.writeInt(ofYear);
        out.writeString(duration);
        out.writeInt(runtime);
        out.writeString(summary);
        // writeTypedArray writes each Video through its own writeToParcel.
        out.writeTypedArray(videos, flags);
        out.writeInt(season);
        out.writeInt(episode);
        out.writeInt(hidden ? 1 : 0);
        out.writeInt(watched ? 1 : 0);
        out.writeInt(progress);
        out.writeInt(viewCount);
        out.writeLong(createdAt);
        out.writeLong(updatedAt);
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeByteArray(extraBytes);
    }

    /**
     * Rebuilds a Movie by creating a default instance and overwriting its fields from the Parcel.
     */
    public static final Parcelable.Creator<Movie> CREATOR = new Parcelable.Creator<Movie>()
    {
        public Movie createFromParcel(Parcel in)
        {
            Movie movie = new Movie();
            movie.readFields(in);
            return movie;
        }

        public Movie[] newArray(int size)
        {
            return new Movie[size];
        }
    };
}
