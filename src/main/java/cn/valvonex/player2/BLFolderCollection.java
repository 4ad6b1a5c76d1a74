/*
 * Keeps folder entries in folders.json under internalFile as a BLCollection whose defaults are
 * three lists named "_", "Audio" and "Video". Every folder operation here works on the "_" list,
 * whose id is looked up by name once and then cached in a static field. Items are appended to that
 * list, found by the hash of their title, and read back by index as a name, a first source or all
 * sources under a URI prefix.
 */
package cn.valvonex.player2;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLFolderCollection extends BLCollection {
    private static BLFolderCollection instance2;
    private static long rootFolderId = -1;
    /**
     * The cache is static, so all instances share it, and a negative result from getIdByName
     * leaves it unset so the next call looks the id up again.
     */
    private long getRootFolderId() {
        if(rootFolderId < 0) {
            rootFolderId = getIdByName("_");
        }
        return rootFolderId;
    }
    public BLFolderCollection(Context context) {
        super(context);
    }
    public static BLFolderCollection getInstance2(Context context) {
        // The first successful call fixes the instance; later calls return it whatever context
        // they pass. A failure while constructing prints the stack trace and returns null.
        try {

            if (instance2 == null)
                instance2 = new BLFolderCollection(context);
            return instance2;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void setCache(JSONArray cache) {
        this.cache = cache;
    }

    @Override
    protected JSONArray getCache() {
        return this.cache;
    }

    @Override
    protected File getFile() {
        return new File(internalFile, "folders.json");
    }

    @Override
    protected JSONArray defaultCollections() throws JSONException {
        return new JSONArray("[{'name': '_'}, {'name': 'Audio'}, {'name': 'Video'}]");
    }

    public void insertItem(JSONObject args, String src, String title, long groupId) {
        // The title argument is not used; the item always goes to the "_" list.
        appendItem(args, src, "_", groupId, true, true);
    }

    public int findIndex(String title) {
        // The lookup key is title.hashCode(), so a null title throws NullPointerException and two
        // titles with the same hash give the same index.
        return getItemIndexByMid(getRootFolderId(), title.hashCode());
    }
    public String getFolderName(int index) {
        JSONArray arrCollections = getListById(getRootFolderId());
        String result = null;
        if(arrCollections != null) {
            result = BLCollection.getTitleAt(arrCollections, index);
        }
        return result;
    }
    /**
     * Returns null when the "_" list is missing or the entry at index yields no sources; otherwise
     * returns the first of them.
     */
    public String getFirstPath(int index) {
        JSONArray arrCollections = getListById(getRootFolderId());
        String result = null;
        if(arrCollections != null) {
            String[] sources = Utils.getUriStringArray(BLCollection.getSrcAt(arrCollections, index));
            if(sources != null && sources.length > 0) {
                result = sources[0];
            }
        }
        return result;
    }
    public List listPaths(Uri parentUri) {
        JSONArray arrCollections = getListById(getRootFolderId());
        List list = new ArrayList();
        if(arrCollections != null) {
            // A null parent gives a null prefix, which lets every source through.
            String prefix = parentUri != null ? parentUri.toString() : null;

            for (int i = 0; i < arrCollections.length(); i++) {
                String[] sources = Utils.getUriStringArray(BLCollection.getSrcAt(arrCollections, i));
                for (String source : sources) {
                    // Matching is a plain string prefix test on the URI text, and a source listed
                    // under several entries is added once for each.
                    if(prefix == null || source.startsWith(prefix)) {
                        list.add(source);
                    }
                }
            }
        }
        return list;
    }
}
