/*
 * Keeps stream results in shared preferences as one JSON array under "VideoStream", keyed by their
 * title field. Reads parse the array, drop entries older than a given number of hours and keep the
 * newest entry per title. putRecord and removeRecord are synchronized load-modify-save cycles that
 * pass Float.MAX_VALUE, so they keep entries whatever their age.
 */
package cn.valvonex.streaminforetriever;

import android.content.Context;
import android.content.SharedPreferences;

import cn.valvonex.common.entity.WebPageResult;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class StreamHistory {
    private static void saveHistory(Context context, Map map, float f) {
        // An empty map deletes the stored key instead of writing an empty array.
        if (map == null || map.size() == 0) {
            getPreferences(context).edit().remove("VideoStream").commit();
            return;
        }
        ArrayList arrayList = new ArrayList(map.size());
        for (WebPageResult webPageResult : (Collection<WebPageResult>) map.values()) {
            // Age in hours must be below f: with f = 1.0, a record 90 minutes old gives 1.5 and is
            // dropped.
            if (((float) (System.currentTimeMillis() - webPageResult.timestamp)) / 3600000.0f < f) {
                arrayList.add(webPageResult);
            }
        }
        String json = new GsonBuilder().create().toJson(arrayList);
        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putString("VideoStream", json).commit();
    }

    private static Map loadHistory(Context context, float f) {
        HashMap hashMap = new HashMap(10);
        String string = getPreferences(context).getString("VideoStream", null);
        // When nothing is stored, Gson returns null for the null string, and an empty map is
        // returned.
        WebPageResult[] results = new GsonBuilder().create().fromJson(string, WebPageResult[].class);
        if (results != null && results.length > 0) {
            for (WebPageResult webPageResult : results) {
                if (((float) (System.currentTimeMillis() - webPageResult.timestamp)) / 3600000.0f < f) {
                    WebPageResult existing = (WebPageResult) hashMap.get(webPageResult.title);
                    if (existing == null || webPageResult.timestamp > existing.timestamp) {
                        hashMap.put(webPageResult.title, webPageResult);
                    }
                }
            }
        }
        return hashMap;
    }

    public static WebPageResult getRecord(Context context, String key, float f) {
        return (WebPageResult) loadHistory(context, f).get(key);
    }

    private static SharedPreferences getPreferences(Context context){
        return context.getApplicationContext().getSharedPreferences("History", 0);
    }

    public static synchronized void removeRecord(Context context, String key) {
        Map history = loadHistory(context, Float.MAX_VALUE);
        history.remove(key);
        saveHistory(context, history, Float.MAX_VALUE);
    }

    public static synchronized void putRecord(Context context, String key, WebPageResult webPageResult) {
        // The caller's object is changed: its title becomes the key and its timestamp the current
        // time, which loading relies on to index and age it.
        webPageResult.title = key;
        webPageResult.timestamp = System.currentTimeMillis();
        Map history = loadHistory(context, Float.MAX_VALUE);
        history.put(key, webPageResult);
        saveHistory(context, history, Float.MAX_VALUE);
    }
}
