/*
 * Carries the outcome of loading a web page: url, success flag, title and timestamp. It also holds
 * a map of named string values, such as the matched URL, cookies, referer and user agent, keyed by
 * tokens like "@referer@". The constructors and setters fill the map. getValue resolves a token
 * directly, or for tokens like "@cookie(name)" it splits the stored cookie string on ";" and asks
 * Utils.findCookie for that one cookie. Title, url, success, timestamp and the whole map go to and
 * from a Parcel in a fixed order.
 */
package cn.valvonex.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import cn.valvonex.common.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class WebPageResult implements Parcelable
{
    /**
     * The constructors and named setters store keys in lower case, which the lookup fallback in
     * getValue depends on.
     */
    private HashMap values;

    public String title;
    public String url;
    public boolean success;
    public long timestamp;

    /**
     * The CREATOR uses this constructor before filling the instance with readFields.
     */
    public WebPageResult()
    {
        values = new HashMap(12);
    }

    /**
     * Stores all eleven named values, even null ones, so containsKey is true for each of them.
     */
    public WebPageResult(String url, boolean success, String urlMatched, String urlMatchedOriginal,
                         String self, String contentType, String captcha, String json,
                         String cookie, String cookieMatched, String cookieOriginal,
                         String referer, String userAgent)
    {
        values = new HashMap(12);
        this.url = url;
        this.success = success;
        values.put("@urlmatched@", urlMatched);
        values.put("@urlmatchedoriginal@", urlMatchedOriginal);
        this.values.put("@", self);
        this.values.put("@contenttype@", contentType);
        this.values.put("@captcha@", captcha);
        this.values.put("@json@", json);
        this.values.put("@cookie@", cookie);
        this.values.put("@cookiematched@", cookieMatched);
        this.values.put("@cookieoriginal@", cookieOriginal);
        this.values.put("@referer@", referer);
        this.values.put("@useragent@", userAgent);
    }

    /**
     * Sets only four named values; getValue returns null for the other tokens.
     */
    public WebPageResult(String url, boolean success, String urlMatched, String cookieMatched,
                         String referer, String userAgent)
    {
        values = new HashMap(12);
        this.url = url;
        this.success = success;
        values.put("@urlmatched@", urlMatched);
        this.values.put("@cookiematched@", cookieMatched);
        this.values.put("@referer@", referer);
        this.values.put("@useragent@", userAgent);
    }

    public String getValue(String key)
    {
        if (key.equalsIgnoreCase("@urlmatched@") ||
                key.equalsIgnoreCase("@urlmatchedoriginal@") ||
                key.equalsIgnoreCase("@") ||
                key.equalsIgnoreCase("@contenttype@") ||
                key.equalsIgnoreCase("@captcha@") ||
                key.equalsIgnoreCase("@json@") ||
                key.equalsIgnoreCase("@cookie@") ||
                key.equalsIgnoreCase("@cookiematched@") ||
                key.equalsIgnoreCase("@cookieoriginal@") ||
                key.equalsIgnoreCase("@referer@") ||
                key.equalsIgnoreCase("@useragent@"))
        {
            return (String) (values.containsKey(key) ? values.get(key)
                    : values.get(key.toLowerCase(Locale.ROOT)));
        }
        else if (key.startsWith("@cookie("))
        {
            // Removes the 8-character prefix "@cookie(" and the last character, so "@cookie(sid)"
            // asks for "sid". "@cookie@" itself was handled by the first branch.
            key = key.substring(8, key.length() - 1);
            String str = (String) values.get("@cookie@");
            // When no cookie string is stored, control falls through to return null.
            if (str != null)
            {
                return Utils.findCookie(Arrays.asList(str.split(";")), key);
            }
        }
        else if (key.startsWith("@cookiematched("))
        {
            // 15 is the length of "@cookiematched(".
            key = key.substring(15, key.length() - 1);
            String str = (String) values.get("@cookiematched@");
            if (str != null)
            {
                return Utils.findCookie(Arrays.asList(str.split(";")), key);
            }
        }
        else if (key.startsWith("@cookieoriginal("))
        {
            // 16 is the length of "@cookieoriginal(".
            key = key.substring(16, key.length() - 1);
            String str = (String) values.get("@cookieoriginal@");
            if (str != null)
            {
                return Utils.findCookie(Arrays.asList(str.split(";")), key);
            }
        }

        return null;
    }

    public String getUrlMatched()
    {
        return getValue("@urlmatched@");
    }

    public String getCookieMatched()
    {
        return getValue("@cookiematched@");
    }

    public String getReferer()
    {
        return getValue("@referer@");
    }

    public String getUserAgent()
    {
        return getValue("@useragent@");
    }

    /**
     * Stores the key exactly as given. getValue's lower-case fallback only finds values stored
     * under lower-case keys.
     */
    public void putValue(String key, String value)
    {
        values.put(key, value);
    }

    public void setUrlMatched(String value)
    {
        putValue("@urlmatched@", value);
    }

    public void setUserAgent(String value)
    {
        putValue("@useragent@", value);
    }

    static void fromParcel(WebPageResult pageResult, Parcel in)
    {
        pageResult.readFields(in);
    }

    /**
     * Reads in exactly the order writeToParcel writes; success is true only when the stored int is
     * 1.
     */
    private void readFields(Parcel in)
    {
        title = in.readString();
        url = in.readString();
        success = (in.readInt() == 1 ? true : false);
        timestamp = in.readLong();
        // The map's values are read back as strings, using the String class loader.
        values = in.readHashMap(String.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(url);
        out.writeInt(success ? 1 : 0);
        out.writeLong(timestamp);
        // The whole map, including null values, is written after the scalar fields.
        out.writeMap(values);
    }

    public static final Parcelable.Creator<WebPageResult> CREATOR =
            new Parcelable.Creator<WebPageResult>()
            {
                public WebPageResult createFromParcel(Parcel in)
                {
                    WebPageResult pageResult = new WebPageResult();
                    WebPageResult.fromParcel(pageResult, in);
                    return pageResult;
                }

                public WebPageResult[] newArray(int size)
                {
                    return new WebPageResult[size];
                }
            };
}
