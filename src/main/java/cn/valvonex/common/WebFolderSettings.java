/*
 * Holds one web folder's connection fields and a class-wide map from id to settings. replaceAll
 * fills that map, and getById and getByUrl read it, with both map methods holding the class lock.
 * Static helpers validate a candidate's fields, check its id and title against a list, and choose
 * ids for new entries.
 */
package cn.valvonex.common;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Objects;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebFolderSettings {

    public int id;
    public String scheme;
    public String title;
    public String url;
    public String user;
    public String path;
    /**
     * Keys are boxed Integer ids, and getById boxes its int the same way, so lookups match.
     */
    private static final Map settingsById = new HashMap();

    public WebFolderSettings(int id, String scheme, String title, String url, String user, String path) {
        this.id = id;
        this.scheme = scheme;
        this.title = title;
        this.url = url;
        this.user = user;
        this.path = path;
    }

    /**
     * Starts from 0, so a null or empty list, or one with no positive id, yields 0.
     */
    public static int maxId(List list) {
        int maxId = 0;
        if (list != null && !list.isEmpty()) {
            Iterator iterator = list.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    return maxId;
                }
                WebFolderSettings next = (WebFolderSettings) iterator.next();
                if (next.id > maxId) {
                    maxId = next.id;
                }
            }
        }
        return 0;
    }

    /**
     * Example: ids 2 and 7 with minId 10 give max(7, 10) + 1 = 11.
     */
    public static int nextId(List list, int minId) {
        return Math.max(maxId(list), minId) + 1;
    }

    public static synchronized WebFolderSettings getById(int id) {
        return (WebFolderSettings) settingsById.get(id);
    }

    // The host part of a web folder URI holds the folder id.
    public static WebFolderSettings getByUrl(String url) {
        return getById(Utils.parseIntOrZero(Uri.parse(url).getHost()));
    }

    /**
     * A null list keeps the current map; otherwise the map is cleared first, and a later duplicate
     * id overwrites an earlier one.
     */
    public static synchronized void replaceAll(List list) {
        if (list != null) {
            settingsById.clear();
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                WebFolderSettings next = (WebFolderSettings) iterator.next();
                settingsById.put(next.id, next);
            }
        }
    }

    public static boolean isValid(String scheme, String title, String url, String user, String path) {
        return !TextUtils.isEmpty(scheme) && ("webdav".equals(scheme) || "smb".equals(scheme) || "ftps".equals(scheme)) && Utils.isValidUri(url) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(path);
    }

    /**
     * Editing id 3 "Home" against 3 "Home" and 5 "Work" passes, while adding it fails on the id; a
     * second entry with the same id, or the same title on another id, also fails. An empty or null
     * list only needs a positive id and a non-empty title.
     */
    public static boolean isUnique(boolean isNew, int id, String title, List list) {
        if (list != null && !list.isEmpty()) {
            boolean idSeen = false;
            for (WebFolderSettings next : (List<WebFolderSettings>) list) {
                if (id == next.id) {
                    if (isNew || idSeen) {
                        return false;
                    }
                    idSeen = true;
                }
                if (Objects.equals(title, next.title)) {
                    if (isNew) {
                        return false;
                    }
                    if (id != next.id) {
                        return false;
                    }
                }
            }
            return true;
        } else if (id <= 0 || TextUtils.isEmpty(title)) {
            return false;
        } else {
            return true;
        }
    }
}
