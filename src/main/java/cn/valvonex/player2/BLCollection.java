/*
 * Keeps named collections of media entries in one JSON array, cached in memory and persisted as a
 * typed "valvonex.collections" message in collections.json in the internal files directory. Every
 * read goes through getCollections. On first use it loads the file, or falls back to built-in
 * defaults, fills in missing ids and hashes through normalizeAll, and caches the result. Every
 * mutation edits that cached array in place, and save then rewrites the whole file. Collections
 * are found by position, case-insensitive name or numeric id; entries are found by position or by
 * their id and mid fields. The dialog helpers report to a caller's Handler with what 1 and a
 * payload, or with what -1.
 */
package cn.valvonex.player2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLCollection {

    /**
     * App-specific external directory; getFile only uses it as the place a stray collections.json
     * is moved out of.
     */
    protected final File externalFile;
    protected final File internalFile;

    /**
     * Process-wide instance, created by getInstance from the first context it receives.
     */
    private static BLCollection instance;
    /**
     * Parsed collections shared by every method. getCollections treats null or an empty array as
     * not loaded, so an emptied array is reloaded on the next read.
     */
    protected JSONArray cache;

    public BLCollection(Context context) {
        internalFile = cn.valvonex.common.Utils.getFilesDir(context);
        externalFile = cn.valvonex.common.Utils.getExternalDir(context);
    }

    /**
     * The external copy is passed to moveFile toward the internal directory first, and the
     * internal path is returned in every case, so both loading and writing use internal storage.
     */
    protected File getFile() {
        final File fx = new File(externalFile, "collections.json");
        final File fi = new File(internalFile, "collections.json");
        cn.valvonex.common.Utils.moveFile(fx, fi, false);
        return fi;
    }

    /**
     * With no name, the user first picks a collection and then one of its entries, and
     * handleChoiceMessage turns that pick into a track multi-choice. With a name, the entry
     * single-choice reports straight to the caller's handler with what 1 and Pair(name, index).
     */
    public void pickItems(Activity activity, String name, Handler handler) {
        final Handler h = new Handler(Looper.getMainLooper(), message -> {
            return handleChoiceMessage(activity, handler, message);
        });

        if (name == null)
            showCollectionChoice(activity, true, h);
        else
            showItemChoice(activity, name, true, handler);
    }

    /**
     * Receives the entry pick from showItemChoice. Anything other than a Pair of String and
     * Integer is forwarded to the caller as what -1. That includes the what -1 cancel message,
     * whose obj is null.
     */
    private boolean handleChoiceMessage(Activity activity, Handler handler, Message message) {
        if (!(message.obj instanceof Pair)
            || !(((Pair) message.obj).first instanceof String)
            || !(((Pair) message.obj).second instanceof Integer))
            handler.obtainMessage(-1).sendToTarget();
        else {
            final Pair obj = (Pair) message.obj;
            final String o = (String) obj.first;
            final int which = (int) obj.second;
            // Track labels for the picked entry. Null means the entry's source has no URI list, so
            // the flow ends with -1.
            final String[] a = getTrackNames(activity, o, which);
            if (a != null) {
                // Label resolution runs off the main thread, and only the dialog is posted back to
                // the UI thread, where Android dialogs must be shown.
                new Thread(() -> {
                    final String[] names = cn.valvonex.common.Utils.resolveItemNames(a, "");
                    activity.runOnUiThread(() -> {
                        // The same flag array is given to the dialog and then forwarded. The
                        // caller reads the selection from it, together with the collection name,
                        // the entry index and the unresolved labels from getTrackNames.
                        final boolean[] isSelected = new boolean[a.length];
                        cn.valvonex.common.Utils.showMultiChoice(activity, Utils.newDialogBuilder(activity),
                                new Handler(message1 -> {
                                    if (message1.what == 1)
                                        handler.obtainMessage(1, new Object[]{o, which, isSelected, a}).sendToTarget();
                                    else
                                        handler.obtainMessage(-1).sendToTarget();
                                    return true;
                                }),
                                true, names, isSelected, null);
                    });
                }).start();
            } else
                handler.obtainMessage(-1).sendToTarget();
        }
        return true;
    }

    /**
     * optString returns an empty string for a missing key, so only a null object yields null here.
     */
    public String getName(JSONObject object) {
        return object == null ? null : object.optString("name");
    }

    public static String getTitle(JSONObject object) {
        return object == null ? null : object.optString("title");
    }

    public static JSONObject getSrcAt(JSONArray a, int i) {
        final JSONObject o = a == null ? null : a.optJSONObject(i);
        return o == null ? null : o.optJSONObject("src");
    }

    public static JSONArray getList(JSONObject object) {
        return object == null ? null : object.optJSONArray("list");
    }

    /**
     * Collections and entries both keep their id under the "id" key; 0 stands for absent.
     */
    private static long getId(JSONObject object) {
        return object == null ? 0 : object.optLong("id");
    }

    public static long getMid(JSONObject object) {
        return object == null ? 0 : object.optLong("mid");
    }

    public static boolean isCollectionJson(JSONObject object) {
        return cn.valvonex.common.Utils.isType(object, "valvonex.collections");
    }

    public long getIdAt(int position) {
        return getId(getCollectionAt(position));
    }

    public long getIdByName(String name) {
        return getId(getCollectionByName(name));
    }

    private static JSONObject getObjectAt(JSONArray a, int position) {
        return a == null ? null : a.optJSONObject(position);
    }

    private static JSONObject getItemAt(JSONObject col, int pos) {
        return col == null ? null
                : getObjectAt(getList(col), pos);
    }

    /**
     * The pair holds the collection position first and the entry position second. Both must be
     * boxed Integers, or the cast throws.
     */
    public JSONObject getItemByPosition(Pair p) {
        return p == null ? null :
                getItemAt(
                        getCollectionAt((int) p.first),
                        (int) p.second);
    }

    private static int indexOfItemMid(JSONObject col, long mid) {
        return findItemIndex(getList(col), mid, 0);
    }

    private static int indexOfItemId(JSONObject col, long id) {
        return findItemIndex(getList(col), 0, id);
    }

    /**
     * Returns the first index whose entry has a mid equal to a nonzero mid, or an id equal to a
     * nonzero id. Callers pass 0 for the field they don't search, and passing 0 for both returns
     * -1 without scanning.
     */
    private static int findItemIndex(JSONArray a, long mid, long id) {
        if (a == null || a.length() == 0
                || mid == 0 && id == 0)
            return -1;
        for (int i = 0; i < a.length(); i++) {
            final JSONObject o = a.optJSONObject(i);
            if (o != null && (mid != 0 && getMid(o) == mid
                    || id != 0 && getItemId(o) == id)) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject findItemByMid(JSONObject col, long mid) {
        if (col == null) return null;
        return getItemAt(col, indexOfItemMid(col, mid));
    }

    /**
     * 先在指定 id 的列表里查找 mid 相同的 item，没有该列表时在所有列表里查找。
     */
    private JSONObject findItem(long id, long mid) {
        try {
            final JSONObject col = getCollectionById(id);
            if (col != null) return findItemByMid(col, mid);
            final JSONArray a = getCollections();
            for (int i = 0; i < a.length(); i++) {
                final JSONObject item = findItemByMid(a.optJSONObject(i), mid);
                if (item != null) return item;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The value -1 is answered with -1 before the collections are loaded; any other id is found by
     * a linear scan.
     */
    private int indexOfId(long id) {
        if (id == -1L) return -1;
        try {
            JSONArray a = getCollections();
            for (int i = 0; i < a.length(); i++) {
                final JSONObject o = a.optJSONObject(i);
                if (getId(o) == id) return i;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Names compare case-insensitively, so "tv" finds the collection "TV". Any exception during
     * the scan yields -1.
     */
    private int indexOfName(String name) {
        if (name != null) {
            try {
                JSONArray a = getCollections();
                for (int i = 0; i < a.length(); i++) {
                    final JSONObject o = a.optJSONObject(i);
                    if (getName(o).equalsIgnoreCase(name))
                        return i;
                }
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Writes the whole cached array. removeItem, renameItem and the other mutators that report
     * success return this result, while appendItem and mergeSource ignore it.
     */
    private boolean save() {
        return writeToFile(getCollections());
    }

    public static boolean isCollectionUri(Uri uri) {
        return uri != null && "tv".equals(uri.getScheme())
                && "valvonex.collections".equals(uri.getAuthority());
    }

    /**
     * Puts the collection id in the path and the entry index in the fragment. For example, id 42
     * and index 3 come back from parseCollectionUri as Pair("42", 3).
     */
    public static Uri buildUri(long id, int idx) {
        return Uri.parse("tv://valvonex.collections/" + id + "#" + idx);
    }

    public static Pair parseCollectionUri(Uri uri) {
        if (isCollectionUri(uri)) {
            // The decoded segment stays text because it may be an id or a collection name;
            // resolveName decides which later.
            final String name = URLDecoder.decode(uri.getLastPathSegment());
            final int index = cn.valvonex.common.Utils.parseInt(uri.getFragment());
            return new Pair(name, index);
        } else {
            return null;
        }
    }

    /**
     * Continuing the example above, Pair("42", 3) becomes Pair(name of collection 42, 3), or keeps
     * "42" when no collection has that id.
     */
    public Pair parseIntent(Intent intent) {
        if (intent != null) {
            final Pair col = parseCollectionUri(intent.getData());
            if (col != null) {
                final String name = resolveName((String) col.first);
                return new Pair(name, col.second);
            }
        }
        return null;
    }

    /**
     * Numeric text is looked up as a collection id. When no collection has that id, or its name is
     * empty, the text is returned unchanged.
     */
    public String resolveName(String name) {
        if (cn.valvonex.common.Utils.isNumeric(name)) {
            final long id = cn.valvonex.common.Utils.parseLong(name);
            final String n = getNameById(id);
            if (!TextUtils.isEmpty(n)) name = n;
        }
        return name;
    }

    /**
     * Returns Pair(collection position, entry position). The second argument is compared against
     * each entry's id field, not its mid, and 0 or -1 in either argument gives null.
     */
    public Pair findPosition(long id, long mid) {
        if (id == -1 || id == 0 || mid == -1 || mid == 0)
            return null;
        final int id2 = indexOfId(id);
        if (id2 == -1) return null;
        final int mid2 = indexOfItemId(getCollectionAt(id2), mid);
        if (mid2 == -1) return null;
        return new Pair(id2, mid2);
    }

    /**
     * An idInOut of -1 searches every collection id in order. Any other value targets that one
     * collection, although findItem falls back to all collections when no collection has that id.
     * itemId is compared against the entries' mid, and the first match wins.
     */
    public JSONObject findItemInCollections(long idInOut, long itemId) {
        if (itemId == 0)
            return null;
        long[] idsInOut = null;
        if (idInOut == -1L) {
            final Pair p = getNamesAndIds();
            if (p != null) {
                idsInOut = (long[]) p.second;
            }
        } else {
            idsInOut = new long[]{idInOut};
        }
        if (idsInOut == null) return null;
        for (long id : idsInOut) {
            final JSONObject col = findItem(id, itemId);
            if (col != null) return col;
        }
        return null;
    }

    /**
     * From API 19, JSONArray.remove edits the list in place and returns null for an index out of
     * range. Older platforms build an array without the entry and store it back under the list
     * key.
     */
    public boolean removeItem(String name, int pos) {
        try {
            final JSONArray a = getListByName(name);
            boolean ok;
            if (a == null || a.length() == 0) ok = false;
            else if (Build.VERSION.SDK_INT >= 19)
                ok = a.remove(pos) != null;
            else {
                final Object item = a.get(pos);
                final JSONArray a2 = cn.valvonex.common.Utils.removeFromArray(pos, a);
                ok = item != null && a2 != null && putList(getCollectionByName(name), a2);
            }
            // The file is rewritten only after a successful removal.
            return ok && save();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * posTo is a collection position, not an entry position. The entry is appended to the end of
     * that collection's list and stays in the source list; moveToGroup removes it afterwards.
     */
    public boolean moveItem(String name, int posFrom, int posTo) {
        boolean ok = false;
        try {
            final JSONArray a = getListByName(name);
            if (a == null) return false;
            final JSONObject item = a.optJSONObject(posFrom);
            if (item == null) return false;
            final JSONObject col2 = getCollectionAt(posTo);
            if (col2 != null) {
                JSONArray a2 = getList(col2);
                // A collection created without entries has no list key yet, so one is attached
                // before appending.
                if (a2 == null) {
                    a2 = new JSONArray();
                    putList(col2, a2);
                }
                // The same JSONObject is referenced from both lists until it is removed from the
                // source.
                a2.put(item);
                ok = true;
            }
            return ok && save();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean renameItem(String name, int pos, String title) {
        try {
            final JSONArray a = getListByName(name);
            boolean ok;
            if (a == null || a.length() <= 0)
                return false;
            else {
                final JSONObject item = a.optJSONObject(pos);
                ok = item != null;
                if (ok)
                    item.put("title", title);
            }
            return ok && save();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean replaceItem(String name, int pos, JSONObject newObj) {
        try {
            JSONArray a = getListByName(name);
            boolean ok;
            if (a == null || a.length() == 0)
                return false;
            // pos is normalized against the list length by wrapPosition before the lookup.
            pos = cn.valvonex.common.Utils.wrapPosition(pos, a.length());
            JSONObject item = a.optJSONObject(pos);
            ok = item != null;
            if (ok) {
                // The entry is rebuilt rather than edited. The old title is kept, while src comes
                // from newObj, mid is recomputed from it, and id, tc and ta all take the current
                // time.
                item = createItem(getTitle(item), newObj, System.currentTimeMillis());
                a.put(pos, item);
            }
            return ok && save();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns -1 for a missing or empty list; otherwise returns pos normalized by wrapPosition.
     */
    public int wrapIndex(int pos, String name) {
        JSONArray a = getListByName(name);
        return a == null || a.length() <= 0 ? -1 : cn.valvonex.common.Utils.wrapPosition(pos, a.length());
    }

    public int getItemIndexByMid(long id, long mid) {
        return indexOfItemMid(getCollectionById(id), mid);
    }

    public boolean renameCollectionById(long id, String name) {
        return renameCollection(indexOfId(id), name);
    }

    public boolean renameCollection(int pos, String name) {
        // An empty or null name deletes the collection instead of renaming it. Deleting needs
        // JSONArray.remove, so below API 19 the request is refused.
        if (name == null || name.isEmpty()) {
            if (Build.VERSION.SDK_INT >= 19)
                return removeAt(pos);
            else
                return false;
        }
        // Any case-insensitive match blocks the rename, including the collection itself, so
        // changing only the letter case returns false.
        if (getCollectionByName(name) != null) return false;
        final JSONObject col = getCollectionAt(pos);
        if (col == null) return false;
        try {
            col.put("name", name);
            return save();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean removeAt(int pos) {
        try {
            // remove returns null for a position out of range, and then the save is skipped.
            if (getCollections().remove(pos) != null)
                return save();
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    public String getTitleAtIn(String name, int i) {
        final JSONArray a = getListByName(name);
        // i is wrapped into range first; a missing list passes -1, and getTitleAt then answers
        // null.
        return getTitleAt(a, a == null ? -1 : cn.valvonex.common.Utils.wrapPosition(i, a.length()));
    }

    protected static String getTitleAt(JSONArray a, int i) {
        return a == null || a.length() == 0 ? null :
                getTitle(a.optJSONObject(i));
    }

    public JSONObject getCollectionAt(int i) {
        try {
            final JSONArray a = getCollections();
            return a.optJSONObject(i);
        } catch (Exception e) {
            return null;
        }
    }

    public static long getItemId(JSONObject jo) {
        return jo == null ? 0 : jo.optLong("id");
    }

    /**
     * Builds a fresh entry. mid is the playlist hash of src and is left out when that hash is 0. A
     * nonzero time is written as id, tc and ta alike, so the id is the creation time in
     * milliseconds.
     */
    public static JSONObject createItem(String title, JSONObject src, long time) throws JSONException {
        final JSONObject jo = new JSONObject();
        jo.put("title", title);
        jo.put("src", src);
        final long mid = Utils.getJsonPlaylistHash(src);
        if (mid != 0) jo.put("mid", mid);
        if (time != 0) {
            jo.put("id", time);
            jo.put("tc", time);
            jo.put("ta", time);
        }
        return jo;
    }

    /**
     * Finds toCol by name and, when createCol is set, creates it first. Unless force is set, an
     * entry with the same mid already in the target collection is returned instead of a new one; a
     * source whose hash is 0 never matches. Any failure returns null.
     */
    public JSONObject appendItem(JSONObject newObj, String title, String toCol,
                                 long time, boolean createCol, boolean force) {
        try {
            JSONObject targetCol = getCollectionByName(toCol);
            if (targetCol == null && createCol && createCollection(toCol)) {
                targetCol = getCollectionByName(toCol);
            }
            if (targetCol == null) return null;
            JSONArray a = getList(targetCol);
            if (a == null) {
                a = new JSONArray();
                putList(targetCol, a);
            }
            final JSONObject jo = createItem(title, newObj, time);
            if (!force) {
                final JSONObject old = findItemInCollections(getId(targetCol), getMid(jo));
                if (old != null) return old;
            }
            a.put(jo);
            save();
            return jo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns Pair(title, src) for the entry at itemIndex after wrapping the index into range.
     * Returns null when the list is empty or the entry has no src object.
     */
    public Pair getSourceWithTitle(String fromCol, int itemIndex) {
        final JSONArray a = getListByName(fromCol);
        if (a != null && a.length() > 0) {
            final int index = cn.valvonex.common.Utils.wrapPosition(itemIndex, a.length());
            final JSONObject o = getSrcAt(a, index);
            if (o != null) {
                final String title = getTitleAt(a, index);
                return new Pair(title, o);
            }
        }
        return null;
    }

    /**
     * Merges the entry's current src with newObj through mergeSources, then replaces the entry
     * with a new one that keeps the title but gets a new id and timestamps. itemIndex is not
     * wrapped, so it must already be in range. True is returned once the entry is replaced,
     * whatever save reports.
     */
    public boolean mergeSource(JSONObject newObj, String toCol, int itemIndex) {
        try {
            JSONArray a = getListByName(toCol);
            if (a == null || a.length() <= itemIndex) return false;
            JSONObject item = a.optJSONObject(itemIndex);
            if (item == null) return false;
            final String title = getTitle(item);
            final JSONObject old = getSrcAt(a, itemIndex);
            if (title == null || old == null) return false;
            final List<JSONObject> list = new ArrayList<>(2);
            list.add(old);
            list.add(newObj);
            final JSONObject merged = mergeSources(list);
            if (merged == null) return false;
            item = createItem(title, merged, System.currentTimeMillis());
            a.put(itemIndex, item);
            save();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns Pair(String[] names, long[] ids) with matching positions. A missing name becomes
     * "collection " plus its position, and any element that is not an object makes the whole call
     * return null.
     */
    public Pair getNamesAndIds() {
        try {
            final JSONArray a = getCollections();
            final String[] names = new String[a.length()];
            final long[] ids = new long[a.length()];
            for (int i = 0; i < a.length(); i++) {
                final JSONObject o = a.getJSONObject(i);
                names[i] = o.optString("name", "collection " + i);
                ids[i] = getId(o);
            }
            return new Pair(names, ids);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Feeds every source to a single MediaSourceBuilder in list order and returns the builder's
     * combined JSON.
     */
    private JSONObject mergeSources(List<JSONObject> sources) {
        if (sources == null) return null;
        final Utils.MediaSourceBuilder b = new Utils.MediaSourceBuilder(true);
        for (JSONObject src : sources) {
            b.addFromJson(src);
        }
        return b.toJson(true);
    }

    /**
     * Uses the same fallback names as getNamesAndIds. A non-object element makes it return an
     * empty array.
     */
    public String[] getNames() {
        try {
            JSONArray a = getCollections();
            String[] names = new String[a.length()];
            for (int i = 0; i < a.length(); i++) {
                names[i] = a.getJSONObject(i).optString("name", "collection " + i);
            }
            return names;
        } catch (JSONException e) {
            return new String[0];
        }
    }

    public JSONArray getListByName(String collection) {
        return getList(getCollectionByName(collection));
    }

    public JSONArray getListById(long id) {
        return getList(getCollectionById(id));
    }

    public String[] getTitles(String collection, String def) {
        return cn.valvonex.common.Utils.getStringArray(getListByName(collection), "title", def);
    }

    /**
     * A single placeholder collection named "transfer", which buildTransferJson fills with the
     * exported entries.
     */
    private static JSONArray defaultTemplate() throws JSONException {
        return new JSONArray("[{'name': 'transfer'}]");
    }

    public static JSONObject buildTransferJson(JSONArray list) throws JSONException {
        JSONArray a = defaultTemplate();
        a.getJSONObject(0).put("list", list);
        // Uses the same typed wrapper as the storage file, so importFromText and isCollectionJson
        // accept the result.
        return cn.valvonex.common.Utils.wrapMessage("valvonex.collections", "1.0", a);
    }

    /**
     * ids is a one-element counter shared across calls, so successive imports draw distinct ids.
     * fillIds fills the collection's id and tc and its entries' ids, then advances ids[0] past the
     * values it used.
     */
    private boolean addItem(JSONObject item, long[] ids) {
        ids[0] = fillIds(item, new boolean[]{false}, ids[0]);
        getCollections().put(item);
        return save();
    }

    /**
     * The collection's own name gets " - " plus the current month, day, hour and minute. A
     * collection without a name gets only that suffix, because getName returns an empty string.
     */
    private String addWithDefaultName(JSONObject item, long[] ids) {
        try {
            String name = getName(item);
            name +=
                    " - " + new SimpleDateFormat("MM-dd HH:mm").format(new Date());
            item.put("name", name);
            return addItem(item, ids) ? name : null;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Rejects empty names and any case-insensitive duplicate. Through fillIds the new collection
     * gets the current time as both its id and its tc.
     */
    public boolean createCollection(String name) {
        if (TextUtils.isEmpty(name)) return false;
        if (getCollectionByName(name) != null) return false;
        try {
            final JSONObject col = new JSONObject();
            col.put("name", name);
            return addItem(col, new long[]{System.currentTimeMillis()});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 把选中的 item 的数据源合并成一个新 item，加到同一个列表里。
     */
    public boolean mergeSelected(String name, boolean[] selected, String title) {
        // selected must hold exactly one flag per entry, and flagged object entries contribute
        // their src in list order. An empty selection returns true with no change. The merged
        // entry is appended with force set, so it is added even when an entry with the same mid
        // exists.
        final JSONObject col = getCollectionByName(name);
        if (col == null) return false;
        try {
            final JSONArray a = getList(col);
            if (a == null || a.length() == 0 || a.length() != selected.length)
                return false;
            final List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < selected.length; i++) {
                if (selected[i] && a.get(i) instanceof JSONObject)
                    list.add(getSrcAt(a, i));
            }
            if (list.isEmpty()) return true;
            final JSONObject merged = mergeSources(list);
            return merged != null
                    && appendItem(merged, title, name, System.currentTimeMillis(), false, true) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 把列表里的 item 向上或向下移一位。
     * @return 移动后的位置，失败时为 -1。
     */
    public int shiftItem(String name, int pos, boolean up) {
        if (getCollectionByName(name) != null) {
            try {
                final JSONArray a = getListByName(name);
                if (a != null && a.length() != 0) {
                    // shiftInArray moves the entry by -1 for up or +1 for down and reports the new
                    // index. A result outside the list, or a failed save, gives -1.
                    final int newPos = cn.valvonex.common.Utils.shiftInArray(a, pos, up ? -1 : 1);
                    if (newPos >= 0 && newPos < a.length() && save())
                        return newPos;
                }
            } catch (Exception e) {
            }
        }
        return -1;
    }

    public void chooseForPlay(Activity activity, Handler handler) {
        showCollectionChoice(activity, true, handler);
    }

    public void chooseForAdd(Activity activity, Handler handler) {
        showCollectionChoice(activity, false, handler);
    }

    private void showCollectionChoice(Activity activity, boolean forPlay, Handler handler) {
        final String[] names = getNames();
        // With no collections a toast is shown and the handler gets no message. With exactly one
        // collection the picker is skipped and its entries are shown at once.
        if (names == null || names.length == 0)
            cn.valvonex.common.Utils.showShortToastRes(activity, R.string.no_collection);
        else if (names.length == 1)
            showItemChoice(activity, names[0], forPlay, handler);
        else {
            final String[] t = names;
            cn.valvonex.common.Utils.showSingleChoiceDialog(Utils.newDialogBuilder(activity),
                    activity.getString(R.string.choose_collection),
                    names, -1, true, null, null, null,
                    (dialog, i) -> onCollectionPicked(activity, t, forPlay, handler, dialog, i),
                    dialog -> {
                        // Reports -1, the value every caller of these dialogs treats as no pick.
                        handler.obtainMessage(-1).sendToTarget();
                    });
        }
    }

    private void onCollectionPicked(Activity activity, String[] names, boolean forPlay, Handler handler, DialogInterface dialog, int i) {
        showItemChoice(activity, names[i], forPlay, handler);
    }

    /**
     * Returns the flagged entries in order, or null when the list is missing or selected lacks one
     * flag per entry. With removeHeaders, ids, mid, timestamps and src.videotitle are stripped, so
     * an import gets fresh ids and hashes through fillIds.
     */
    private JSONArray buildSelectedSubset(String collection, boolean[] selected, boolean removeHeaders) {
        final JSONArray a = getListByName(collection);
        if(a == null || selected == null || a.length() != selected.length) return null;
        final JSONArray a2 = new JSONArray();
        for (int i = 0; i < selected.length; i++) {
            if (!selected[i]) continue;
            try {
                JSONObject item = a.optJSONObject(i);
                // Stripping works on a copy of the stored item, so the in-memory collection keeps
                // its fields.
                if(removeHeaders) {
                    item = new JSONObject(item.toString());
                    item.remove("ta");
                    item.remove("tc");
                    item.remove("id");
                    item.remove("mid");
                    final JSONObject src = item.optJSONObject("src");
                    if(src != null) src.remove("videotitle");
                }
                a2.put(item);
            } catch (Exception e) {
            }
        }
        return a2;
    }

    /**
     * @param content 传进来的参数可由 {@code buildTransferJson} 生成
     */
    public List importFromText(String content) {
        try {
            JSONObject js = new JSONObject(content);
            if (!isCollectionJson(js)) return null;
            JSONArray a = (JSONArray) cn.valvonex.common.Utils.getPayload(js);
            List newCols = new ArrayList(a.length());
            long[] ids = new long[]{System.currentTimeMillis()};
            for (int i = 0; i < a.length(); i++) {
                String name = addWithDefaultName(a.getJSONObject(i), ids);
                if (name != null) newCols.add(name);
            }
            return newCols;
        } catch (JSONException e) {
        }
        return null;
    }

    public JSONObject buildTransfer(String col, boolean[] states) throws JSONException {
        // Exports the flagged entries of col with their ids stripped, wrapped as the single
        // "transfer" collection.
        final JSONArray a = buildSelectedSubset(col,  states, true);
        return buildTransferJson(a);
    }

    private JSONObject getCollectionByName(String name) {
        try {
            // Returns the first case-insensitive match; when there is none, optJSONObject(-1)
            // gives null.
            return name == null ? null : getCollections().optJSONObject(indexOfName(name));
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject getCollectionById(long id) {
        return getCollectionAt(indexOfId(id));
    }

    public String getNameById(long id) {
        return getName(getCollectionById(id));
    }

    /**
     * 获得所有的列表。如果没有本地文件，就返回内置的列表。
     */
    private JSONArray getCollections() {
        JSONArray a = getCache();
        // A cached but empty array counts as not loaded. After every collection is removed, the
        // next read reloads the file, and if that is empty too the built-in collections come back.
        if (a != null && a.length() != 0) return a;
        a = loadFromFile();
        if (a == null || a.length() == 0) try {
            a = defaultCollections();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Normalizing fills in ids and mids, drops unusable entries and rewrites the file when
        // anything changed, so the built-in list is persisted on first load.
        if (a != null && a.length() > 0) normalizeAll(a);
        setCache(a != null ? a : new JSONArray());
        return a;
    }

    /**
     * Any read, parse or type failure yields null, which getCollections handles like an empty
     * file.
     */
    protected JSONArray loadFromFile() {
        final File fi = getFile();
        try {
            JSONObject js = new JSONObject(cn.valvonex.common.Utils.readFile(fi));
            if (isCollectionJson(js))
                return (JSONArray) cn.valvonex.common.Utils.getPayload(js);
        } catch (Exception e) {
        }
        return null;
    }

    protected JSONArray defaultCollections() throws JSONException {
        return new JSONArray("[{'name': 'TV'}, {'name': 'Favor'}, {'name': 'The Best'}]");
    }

    protected void setCache(JSONArray a) {
        cache = a;
    }

    protected JSONArray getCache() {
        return cache;
    }

    /**
     * Creates the shared instance on the first call. That call's context fixes both directories,
     * and the contexts passed later are ignored.
     */
    public static BLCollection getInstance(Context context) {
        try {
            if (instance == null)
                instance = new BLCollection(context);
            return instance;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 保存所有列表，到一个文件里。
     */
    private boolean writeToFile(JSONArray arr) {
        // Wraps the array in the same typed message that loadFromFile checks for, then writes it
        // over the file. A null array or any exception returns false.
        if (arr == null) return false;
        try {
            final JSONObject o = cn.valvonex.common.Utils.wrapMessage("valvonex.collections", "1.0", arr);
            return cn.valvonex.common.Utils.writeFile(getFile(), o.toString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null item counts as success, with nothing stored.
     */
    private static boolean putList(JSONObject item, JSONArray list) {
        if (item != null) try {
            item.put("list", list);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 补齐丢失的 id。
     * @param modifiedOut 有改动时，modifiedOut[0] 被设为 true。
     * @param id 下一个可以使用的 id。
     * @return 补齐 id 后，返回剩下的可以使用的 id。
     */
    private long fillIds(JSONObject o, boolean[] modifiedOut, long id) {
        // Collections (objects with a name) and each of their entries get tc set to now and id
        // taken from the counter when either value is 0. For example, starting at T, a named
        // collection with no id gets T, its two entries without ids get T+1 and T+2, and T+3 is
        // returned.
        if (o == null) return id;
        try {
            if (o.optString("name", null) != null) {
                long tc = o.optLong("tc"), id2 = getId(o);
                if (tc == 0 || id2 == 0) {
                    if (tc == 0) tc = System.currentTimeMillis();
                    if (id2 == 0) id2 = id++;
                    o.put("tc", tc);
                    o.put("id", id2);
                    modifiedOut[0] = true;
                }
            }
            JSONArray a = getList(o);
            final List<Integer> list = new ArrayList<>();
            if (a != null && a.length() > 0) {
                for (int i = 0; i < a.length(); i++) {
                    final JSONObject item = a.optJSONObject(i);

                    if (item != null) {
                        long tc = item.optLong("tc");
                        long id2 = getItemId(item);
                        if (tc == 0 || id2 == 0) {
                            if (tc == 0) tc = System.currentTimeMillis();
                            if (id2 == 0) id2 = id++;
                            item.put("tc", tc);
                            item.put("id", id2);
                            modifiedOut[0] = true;
                        }
                        // A missing mid is recomputed from the entry's src. Entries whose hash is
                        // 0, and list elements that are not objects, are marked for removal.
                        if (getMid(item) == 0) {
                            final JSONObject src = getSrcAt(a, i);
                            final long mid = Utils.getJsonPlaylistHash(src);
                            item.put("mid", mid);
                            modifiedOut[0] = true;
                            if (mid == 0)
                                list.add(i);
                        }
                    } else {
                        list.add(i);
                    }
                }
                if (!list.isEmpty()) {
                    // Removing from the highest marked index down keeps the lower marked indexes
                    // valid, because each removal shifts only later elements.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        a = cn.valvonex.common.Utils.removeFromArray(list.get(i), a);
                    }
                    // The result of removeFromArray is stored back as the collection's list.
                    putList(o, a);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * One id counter, starting at the current time, runs across all collections, so ids given out
     * in one pass are distinct. The file is rewritten only if fillIds reported a change.
     */
    private void normalizeAll(JSONArray col) {
        boolean[] modified = new boolean[]{false};
        if (col != null && col.length() > 0) {
            long id = System.currentTimeMillis();
            for (int i = 0; i < col.length(); i++) {
                id = fillIds(col.optJSONObject(i), modified, id);
            }
        }
        if (modified[0]) writeToFile(col);
    }

    /**
     * Play mode shows a single choice over the entry titles; add mode gives the caller's handler
     * to a multi-choice dialog over the same titles, along with the collection name.
     */
    private void showItemChoice(Activity activity, String name, boolean forPlay, Handler handler) {
        String[] names = getTitles(name, "");
        final boolean[] isSelected = new boolean[names.length];
        if (forPlay)
            cn.valvonex.common.Utils.showSingleChoiceDialog(Utils.newDialogBuilder(activity), name, names, -1, true, null, null,
                    null,
                    (dialog, i) -> {
                        isSelected[i] = true;
                        // Inside this branch forPlay is true, so the message always carries
                        // Pair(name, index).
                        handler.obtainMessage(1, forPlay ? new Pair(name, i) : new Pair(isSelected, name)).sendToTarget();
                    },
                    dialog -> {
                        handler.obtainMessage(-1).sendToTarget();
                    });
        else cn.valvonex.common.Utils.showMultiChoice(activity, Utils.newDialogBuilder(activity), handler,
                    true, names, isSelected, name);
    }

    /**
     * Labels each source URI of the entry. A track uses its own title when that is present and
     * doesn't start with "📀 ". Otherwise it uses the display name resolved from the URI, and
     * failing that the title, or "?", plus its 1-based position. For example, an untitled third
     * track with no display name becomes "?#3". Null means the source has no URI list.
     */
    public String[] getTrackNames(Context ctx, String collection, int index) {
        final JSONObject src = getSrcAt(getListByName(collection), index);
        final String[] uris = Utils.getUriStringArray(src);
        if (uris == null)
            return null;
        List<String> titles = Utils.buildTitleListFromObject(src, uris.length, null);
        final String[] names = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            String dispName = titles == null ? null : titles.get(i);
            if (!TextUtils.isEmpty(dispName) && !dispName.startsWith("📀 "))
                names[i] = dispName;
            else {
                final String uriName = Utils.getDisplayName(ctx, Uri.parse(uris[i]), null);
                if (TextUtils.isEmpty(uriName))
                    names[i] = ((TextUtils.isEmpty(dispName) ? "?" : dispName)
                            + "#" + (i + 1));
                else
                    names[i] = uriName;
            }
        }
        return names;
    }

    /**
     * Index of the entry beside pos in the named collection (the one before it when previous),
     * or -1 when there is none.
     */
    public int findNextIndex(String name, int pos, boolean previous) {
        final JSONArray a = getListByName(name);
        final int next = previous ? pos - 1 : pos + 1;
        // There is no wrapping here: in a 5-entry list, pos 4 moving forward gives -1 rather than
        // 0.
        return a != null && next >= 0 && next < a.length() ? next : -1;
    }

    /**
     * Moves the entry at pos of the named collection to the end of the collection at groupIndex.
     */
    public boolean moveToGroup(String name, int pos, int groupIndex) {
        // Collections are compared by reference, which works because both lookups return objects
        // from the same cached array; moving into the same collection returns false. The append
        // happens before the removal, so if removeItem fails the entry stays in both lists.
        return getCollectionAt(groupIndex) != getCollectionByName(name)
                && moveItem(name, pos, groupIndex) && removeItem(name, pos);
    }

}
