package cn.valvonex.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebFolderUtils {

    /**
     * The short keys s, t, u and p are the ones fromJson reads back; a failure while building
     * returns null.
     */
    public static JSONObject toJson(WebFolderSettings webFolderSettings) {
        if (webFolderSettings == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("id", webFolderSettings.id);
            json.put("s", webFolderSettings.scheme);
            json.put("t", webFolderSettings.title);
            json.put("url", webFolderSettings.url);
            json.put("u", webFolderSettings.user);
            json.put("p", webFolderSettings.path);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Entries whose toJson is null are skipped, and the array sits under "list", the key parseList
     * reads.
     */
    public static JSONObject listToJson(List list) {
        if (list == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                JSONObject json = toJson((WebFolderSettings) it.next());
                if (json != null) {
                    array.put(json);
                }
            }
            JSONObject result = new JSONObject();
            result.put("list", array);
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Rebuilds the URI as scheme://id/path, with the path taken relative to the folder's base URL.
    public static Uri rewriteUri(Uri uri, WebFolderSettings webFolderSettings) {
        if (uri == null) {
            return null;
        }
        if (webFolderSettings == null || webFolderSettings.url == null) {
            return uri;
        }
        String path;
        if (uri.isRelative()) {
            path = uri.getEncodedPath();
        } else {
            String basePath = Uri.parse(webFolderSettings.url).getEncodedPath();
            path = uri.getEncodedPath();
            if (path != null && basePath != null && path.startsWith(basePath)) {
                path = path.substring(basePath.length());
            }
        }
        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }
        return new Uri.Builder().scheme(webFolderSettings.scheme).authority(String.valueOf(webFolderSettings.id)).encodedPath(path).build();
    }

    public static File secretsFile(Context context) {
        return new File(Utils.getFilesDirectory(context), "WebFolderSecrets");
    }

    public static Map readSecrets(Context context) {
        File secretsFile = secretsFile(context);
        if (secretsFile.exists()) {
            try (FileInputStream fileInputStream = new FileInputStream(secretsFile)) {
                return Utils.parseIndexedMap(Utils.decryptCredentials(context, fileInputStream));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A missing file or any failure gives the shared immutable empty map, which is why
        // saveEntry swaps it for a HashMap before writing.
        return Collections.EMPTY_MAP;
    }

    public static List loadWebFolders(Context context) {
        String stringPref = Utils.getStringPref(context, "pref_web_folders");
        ArrayList folders = new ArrayList();
        if (!TextUtils.isEmpty(stringPref)) {
            // Copied into a fresh ArrayList so callers always get a list they can change, even
            // when parseList returns the immutable empty list.
            folders.addAll(parseList(stringPref));
        }
        return folders;
    }

    // Resolves the URI's path against the given base URL.
    public static String resolveUrl(Uri uri, String baseUrl) {
        if (uri == null || baseUrl == null) {
            return null;
        }
        String path;
        if (uri.isRelative()) {
            path = uri.getEncodedPath();
        } else {
            String basePath = Uri.parse(baseUrl).getEncodedPath();
            path = uri.getEncodedPath();
            if (path != null && basePath != null && path.startsWith(basePath)) {
                path = path.substring(basePath.length());
            }
        }
        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }
        return Uri.parse(baseUrl).buildUpon().appendEncodedPath(path).build().toString();
    }

    public static WebFolderSettings fromJson(JSONObject json) {
        int id = json.optInt("id");
        String title = json.optString("t");
        String scheme = json.optString("s");
        String url = json.optString("url");
        String user = json.optString("u");
        String path = json.optString("p");
        // optInt and optString give 0 and an empty string for missing keys, so an entry lacking
        // any of these fields is dropped; the scheme is taken as read.
        if (id <= 0 || TextUtils.isEmpty(title) || TextUtils.isEmpty(url) || TextUtils.isEmpty(user) || TextUtils.isEmpty(path)) {
            return null;
        }
        return new WebFolderSettings(id, scheme, title, url, user, path);
    }

    public static List parseList(String json) {
        try {
            JSONArray array = new JSONObject(json).optJSONArray("list");
            ArrayList folders = new ArrayList();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    WebFolderSettings settings = fromJson(array.optJSONObject(i));
                    if (settings != null) {
                        folders.add(settings);
                    }
                }
            }
            return folders;
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Removes only the first entry with the id, then stops; a null or empty list is left as is.
     */
    public static void removeById(int id, List list) {
        if (list != null && !list.isEmpty()) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                if (id == ((WebFolderSettings) it.next()).id) {
                    it.remove();
                    return;
                }
            }
        }
    }

    // A value of "\n" clears the entry; a value starting with "\n" only selects the id for the next entry.
    public static boolean saveEntry(Context context, Map map, int[] idHolder, String value) {
        // idHolder is a one-element array carrying the id between calls: "\n7" sets it to 7 and
        // returns true without writing, and a later value is then stored under 7.
        if (value != null) {
            if ("\n".equals(value)) {
                value = "";
            } else if (value.startsWith("\n")) {
                idHolder[0] = Utils.parseIntOrZero(value.substring(1));
                return true;
            }
        }
        // Any empty map, including the immutable one from readSecrets, is replaced by a new
        // HashMap; a non-empty map is changed in place, so the caller sees the new entry.
        if (map == null || map.equals(Collections.EMPTY_MAP)) {
            map = new HashMap();
        }
        // The whole map is encrypted and rewritten each time a value is stored.
        map.put(idHolder[0], value);
        return saveSecrets(context, map);
    }

    public static boolean saveSecrets(Context context, Map map) {
        try {
            // Opening the FileOutputStream truncates the secrets file before the encrypted text is
            // written; any exception returns false.
            return Utils.encryptToStream(context, Utils.toJsonObject(map).toString(), new FileOutputStream(secretsFile(context)));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean addFolder(Context context, WebFolderSettings webFolderSettings, List list) {
        if (webFolderSettings == null || list == null) {
            return false;
        }
        // Works on a copy so the caller's list is untouched, and an entry with the same id is
        // replaced instead of duplicated.
        ArrayList<WebFolderSettings> folders = new ArrayList<>(list);
        if (!folders.isEmpty()) {
            removeById(webFolderSettings.id, folders);
        }
        folders.add(webFolderSettings);
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(folders, (first, second) -> {
            return first.title.compareTo(second.title);
        });
        return saveFolders(context, folders);
    }

    public static boolean saveFolders(Context context, List list) {
        // The id map is refreshed first, so getById and getByUrl see this list from here on; the
        // preference then gets the same list as {"list":[...]}.
        WebFolderSettings.replaceAll(list);
        JSONObject json = listToJson(list);
        if (json == null) {
            return false;
        }
        Utils.putStringPref(context, "pref_web_folders", json.toString());
        return true;
    }
}
