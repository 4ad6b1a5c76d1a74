/*
 * Static helpers grouped by concern: string and array checks, selection arrays, JSON conversion,
 * URI and file-name rules, app folders, AES-GCM credentials, default preferences, local network
 * addresses, toasts, intents, a notification, a play history, and AlertDialog builders. Several
 * dialog helpers report back through a Handler message whose what code the caller switches on.
 * Player intents pass through the replaceable playerLauncher by way of the Launcher instance. The
 * history helpers all share the "pref_history" preference, which addHistory writes newest first
 * and the readers index from 0. Two static fields hold network choices for the whole process.
 */
package cn.valvonex.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import cn.valvonex.common.utility.PackageFileTypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by every module: dialogs and toasts, files and URIs, JSON, preferences,
 * network addresses and the messaging URLs.
 */
public final class Utils {
    private static final String TAG = "Utils";

    /** Replaces path separators of archive entries, so every entry lands directly in the target folder. */
    public static char pathReplaceChar = '_';
    /** Joins the parts of a label such as folder and file name. */
    public static final String separator = " \u203a ";

    /**
     * The extensions are lower-case and have no dot. hasExtension lower-cases the name's extension
     * before the lookup, so "MKV" matches.
     */
    private static final String[] MEDIA_EXTENSIONS = {"3gp", "aac", "ac3", "aiff", "amr", "ape", "asf", "avi", "dts", "f4v", "flac", "flv",
            "m2ts", "m3u8", "m4a", "m4v", "mka", "mkv", "mov", "mp2", "mp3", "mp4", "mpeg", "mpg", "mts", "ogg", "ogm", "ogv", "opus",
            "rm", "rmvb", "ts", "vob", "wav", "webm", "wma", "wmv", "wv"};
    private static final String[] SUBTITLE_EXTENSIONS = {"ass", "idx", "lrc", "smi", "srt", "ssa", "sub", "sup", "ttml", "vtt"};
    /**
     * Each list is matched against the text after the last dot only, so "x.tar.gz" is looked up as
     * "gz".
     */
    private static final String[] ARCHIVE_EXTENSIONS = {"7z", "rar", "zip"};
    private static final String[] FONT_EXTENSIONS = {"otf", "ttc", "ttf"};
    private static final String[] TEXT_EXTENSIONS = {"cue", "json", "m3u", "txt"};
    private static final String[] IMAGE_EXTENSIONS = {"bmp", "gif", "jpeg", "jpg", "png", "webp"};
    private static final String[] DOCUMENT_EXTENSIONS = {"doc", "docx", "htm", "html", "pdf"};

    /** Port of the Wi-Fi message server that other devices push to. */
    private static final int MESSAGING_PORT = 58080;

    /**
     * Written by setRequestCode and read by getCounter. It lives only in memory and starts at 0 in
     * each new process.
     */
    private static int networkChoice;
    /**
     * Set through setNetworkLikeWifi. While it is true, isSpecialNetwork answers true without
     * asking ConnectivityManager.
     */
    private static boolean networkLikeWifi;
    /**
     * Bound to the main looper, so runOnMainThread and the toasts can post to it from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Chooses how player intents start. Launcher reads getLaunchMode to pick between launch and
     * launchForResult, and the default instance below starts them as ordinary activities.
     */
    public interface IPlayerLauncher {
        /** 1 for the local player, which callers start directly; 2 sends the media to a DLNA renderer. */
        default int getLaunchMode() {
            return 1;
        }

        default int getRequestCode() {
            // With startActivityForResult, a negative request code delivers no result, so the
            // default behaves like a plain start.
            return -1;
        }

        void launch(Context context, Intent intent);

        void launchForResult(Activity activity, Intent intent, int requestCode);
    }

    /** The launcher that opens player intents; DlnaUtils swaps it while a renderer is selected. */
    public static IPlayerLauncher playerLauncher = new IPlayerLauncher() {
        @Override
        public void launch(Context context, Intent intent) {
            // A null request code makes startIntent do a plain start, adding
            // FLAG_ACTIVITY_NEW_TASK for a non-Activity context.
            startIntent(context, intent, null);
        }

        @Override
        public void launchForResult(Activity activity, Intent intent, int requestCode) {
            startIntent(activity, intent, requestCode);
        }
    };

    /**
     * Keeps no state of its own and reads playerLauncher on every call, so swapping the launcher
     * takes effect at once.
     */
    public static final Launcher launcher = new Launcher();

    /** Starts intents through the current playerLauncher. */
    public static final class Launcher {
        public int getMode() {
            return playerLauncher.getLaunchMode();
        }

        public void start(Context context, Intent intent) {
            // Mode 1 with an Activity goes through launchForResult with the launcher's own request
            // code. Any other mode, or a non-Activity context, uses launch, so mode 2 with an
            // Activity still calls launch.
            if (getMode() == 1 && context instanceof Activity) {
                playerLauncher.launchForResult((Activity) context, intent, playerLauncher.getRequestCode());
            } else {
                playerLauncher.launch(context, intent);
            }
        }
    }

    /** Keeps the newest entries up to a fixed count, such as a log of recent commands. */
    public static class SizeLimitedQueue extends ArrayDeque<String> {
        /**
         * Maximum number of entries kept; add evicts from the head to stay within it.
         */
        private final int limit;

        public SizeLimitedQueue(int limit) {
            this.limit = limit;
        }

        /**
         * Evicts the oldest entries until there is room. With limit 3 and [a, b, c], adding d
         * leaves [b, c, d].
         */
        @Override
        public synchronized boolean add(String s) {
            while (size() >= limit) removeFirst();
            return super.add(s);
        }

        /**
         * Synchronized like add, so a snapshot is never taken halfway through an eviction.
         */
        @Override
        public synchronized Object[] toArray() {
            return super.toArray();
        }
    }

    /** The long-press of a multi-choice row: whether it lies at or above the first checked row. */
    public interface MultiChoiceLongClickListener {
        /**
         * which is the long-pressed row. isFirstItem is false when nothing is checked.
         */
        int onLongClick(DialogInterface dialog, int which, boolean isFirstItem);
    }

    /** A dialog callback that receives the chosen item; usable wherever a click listener is. */
    public interface DialogSelectCallbackInterface extends DialogInterface.OnClickListener {
        void onItemSelected(DialogInterface dialog, int which);

        @Override
        default void onClick(DialogInterface dialog, int which) {
            // Every click is forwarded to onItemSelected, including the negative button codes.
            onItemSelected(dialog, which);
        }
    }

    /**
     * Holds static helpers only, so no instance is ever created.
     */
    private Utils() {
    }

    // ---------------------------------------------------------------- strings and arrays

    public static boolean isEmpty2(String s) {
        // Unlike isBlank, a string of spaces counts as non-empty here: " " gives false.
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty2(s);
    }

    public static boolean isBlank(String s) {
        // trim removes all characters up to U+0020, so a string of only spaces and tabs is blank.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmptyList(List list) {
        return list == null || list.isEmpty();
    }

    /** True when the list holds nothing but nulls and empty strings. */
    public static boolean isListBlank(List list) {
        if (list != null) {
            for (Object o : list) {
                // Each element's toString is checked, so any object whose text is empty counts as
                // blank. A null list is blank too.
                if (o != null && !"".equals(o.toString())) return false;
            }
        }
        return true;
    }

    public static boolean isAllEmpty(String[] array) {
        if (array != null) {
            for (String s : array) {
                // TextUtils.isEmpty treats null and "" alike, and a null array counts as all
                // empty.
                if (!TextUtils.isEmpty(s)) return false;
            }
        }
        return true;
    }

    public static boolean isAllEmpty(String[][] array) {
        if (array != null) {
            // A null row counts as empty, because isAllEmpty(String[]) returns true for null.
            for (String[] a : array) {
                if (!isAllEmpty(a)) return false;
            }
        }
        return true;
    }

    public static boolean isAllEmpty(byte[][] array) {
        if (array != null) {
            for (byte[] a : array) {
                if (a != null && a.length > 0) return false;
            }
        }
        return true;
    }

    public static boolean allEqualTo(String[] array, String value) {
        // A null or empty array gives false, unlike the isAllEmpty checks, which give true. value
        // must be non-null, while a null element simply compares unequal.
        if (array == null || array.length == 0) return false;
        for (String s : array) {
            if (!value.equalsIgnoreCase(s)) return false;
        }
        return true;
    }

    public static String[] fillNullElements(String[] array, String value) {
        if (array == null) return null;
        // Works on a clone, so the caller's array keeps its nulls.
        String[] result = array.clone();
        for (int i = 0; i < result.length; i++) {
            if (result[i] == null) result[i] = value;
        }
        return result;
    }

    /** Marks the entries equal to value with the prefix. */
    public static String[] prefixItemsEqualTo(String[] array, String value, String prefix) {
        if (array == null) return null;
        String[] result = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            // The comparison is case-sensitive, unlike allEqualTo. Null entries stay null and
            // never match.
            result[i] = array[i] != null && array[i].equals(value) ? prefix + array[i] : array[i];
        }
        return result;
    }

    /** A title for the checked names merged into one: the prefix, then the names joined by " + ". */
    public static String prefixChecked(String[] names, boolean[] checked, String prefix) {
        List<String> result = new ArrayList<>();
        // Stops at the shorter of the two arrays. With nothing checked, the result is the prefix
        // alone.
        for (int i = 0; i < names.length && i < checked.length; i++) {
            if (checked[i]) result.add(names[i]);
        }
        return prefix + TextUtils.join(" + ", result);
    }

    /** Names for display: a null or empty one becomes the default. */
    public static String[] resolveItemNames(String[] names, String def) {
        // Empty strings become null first, then every null becomes def. Both steps clone, so names
        // is left untouched. Example: {"a", "", null} with "?" gives {"a", "?", "?"}.
        return fillNullElements(names == null ? null : replaceEmpty(names), def);
    }

    private static String[] replaceEmpty(String[] names) {
        String[] result = names.clone();
        for (int i = 0; i < result.length; i++) {
            if (result[i] != null && result[i].isEmpty()) result[i] = null;
        }
        return result;
    }

    /** "name  📺" for each entry whose mark is set (a collection that has a TV channel). */
    public static String[] combineLabels(String[] names, boolean[] marks) {
        // A null names array gives an empty array. A marks array shorter than names leaves the
        // extra names unmarked.
        if (names == null) return new String[0];
        String[] labels = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            boolean mark = marks != null && i < marks.length && marks[i];
            labels[i] = mark ? names[i] + "  \uD83D\uDCFA" : names[i];
        }
        return labels;
    }

    public static int countOccurrences(String text, String part) {
        if (text == null || TextUtils.isEmpty(part)) return 0;
        int count = 0;
        // Matches never overlap, because the search resumes after each one: "aaaa" with "aa"
        // counts 2, not 3. An empty part gives 0.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) count++;
        return count;
    }

    public static int commonPrefixLength(String a, String b) {
        // Compares character by character up to the shorter length: "abc" and "abd" give 2.
        int n = Math.min(a.length(), b.length());
        int i = 0;
        while (i < n && a.charAt(i) == b.charAt(i)) i++;
        return i;
    }

    /** Length of the prefix that all strings of the list share. */
    public static int getCommonPrefixLength(List list) {
        if (list == null || list.isEmpty()) return 0;
        // Every element is compared with the first and the minimum is kept. Elements pass through
        // String.valueOf, so null becomes "null". Example: ["abc", "abd", "ab"] gives 2.
        String first = String.valueOf(list.get(0));
        int len = first.length();
        for (Object o : list) {
            len = Math.min(len, commonPrefixLength(first, String.valueOf(o)));
        }
        return len;
    }

    /** True when a and b are equal up to the first separator of each. */
    public static boolean matchesUpToSeparator(String a, String b, char separator) {
        if (a == null || b == null) return false;
        // A string without the separator is compared whole, so "a/b" and "a" match with '/'. null
        // on either side gives false.
        int i = a.indexOf(separator);
        int j = b.indexOf(separator);
        return (i < 0 ? a : a.substring(0, i)).equals(j < 0 ? b : b.substring(0, j));
    }

    /** True when the name contains one of the strings of the list. */
    public static boolean matchesAny(String name, List list, boolean ignoreCase) {
        if (name == null || list == null) return false;
        for (Object o : list) {
            if (o == null) continue;
            String s = o.toString();
            // ignoreCase lower-cases both sides with Locale.ROOT, so the result does not depend on
            // the device language. Null list elements are skipped.
            if (ignoreCase ? name.toLowerCase(Locale.ROOT).contains(s.toLowerCase(Locale.ROOT)) : name.contains(s)) return true;
        }
        return false;
    }

    public static String join(String[] values) {
        // null stays null rather than becoming "".
        return values == null ? null : TextUtils.join(" ", values);
    }

    public static String joinWithSeparator(String[] values, char separator) {
        return values == null ? null : TextUtils.join(String.valueOf(separator), values);
    }

    /** The part of s at index after splitting on the delimiter; "" when there is none. */
    public static String getSplitPart(String s, String delimiter, int index) {
        if (s == null) return "";
        // Pattern.quote makes the delimiter literal, so "." or "|" split on that character rather
        // than act as regex. split drops trailing empty parts, so "a;b;;" has two parts and index
        // 2 gives "".
        String[] parts = s.split(java.util.regex.Pattern.quote(delimiter));
        return index < parts.length ? parts[index] : "";
    }

    /** Drops a trailing "S01E02" style marker and what follows it. */
    public static String stripSeasonEpisode(String title) {
        if (title == null) return null;
        // The match ignores case and also removes any spaces, dots, underscores or dashes right
        // before the marker. Example: "Show.Name.S01E02.720p" gives "Show.Name".
        return title.replaceAll("(?i)[ ._-]*S\\d{1,2}E\\d{1,3}.*$", "").trim();
    }

    public static String formatIndex(int index, int count) {
        // Pads with zeros to the digit count of count: with count 120 the width is 3, so index 7
        // gives "007". A count below 1 counts as 1, which means no padding.
        int width = String.valueOf(Math.max(count, 1)).length();
        return String.format(Locale.ROOT, "%0" + width + "d", index);
    }

    /** h:mm:ss, or m:ss below an hour. */
    public static String formatDuration(int seconds) {
        // Example: 3725 s gives "1:02:05" and 125 s gives "2:05".
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    public static float clamp(float value, float min, float max) {
        // max is applied before min, so when min exceeds max the result is min.
        return Math.max(min, Math.min(max, value));
    }

    /** A position wrapped into 0..length-1, so -1 is the last entry. */
    public static int wrapPosition(int position, int length) {
        // Java's % keeps the sign of the dividend, so -1 % 5 is -1 and adding the length gives 4,
        // while 7 with length 5 gives 2. A length of 0 or less gives -1.
        if (length <= 0) return -1;
        int p = position % length;
        return p < 0 ? p + length : p;
    }

    /** Index of the last value not above key, or -1 when all are above it. */
    public static int lowerBound(long[] values, long key) {
        // Binary search on an ascending array. lo ends at the first value above key, and the
        // answer is the index before it. Example: {10, 20, 30} with key 20 gives 1, key 5 gives -1
        // and key 99 gives 2.
        int lo = 0, hi = values.length;
        while (lo < hi) {
            // The unsigned shift gives the right midpoint even when lo + hi passes
            // Integer.MAX_VALUE.
            int mid = (lo + hi) >>> 1;
            if (values[mid] <= key) lo = mid + 1;
            else hi = mid;
        }
        return lo - 1;
    }

    public static int getIdentityHash(Object o) {
        // This is the identity hash, not hashCode, so two equal strings usually give different
        // values.
        return System.identityHashCode(o);
    }

    public static boolean isNumeric(String s) {
        // Accepts an optional minus sign followed by digits only, so "+5", " 5" and "1.0" fail.
        // Passing does not mean the value fits an int.
        return !TextUtils.isEmpty(s) && s.matches("-?\\d+");
    }

    public static int parseInt(String s) {
        try {
            // trim sits inside the try, so null input lands in the catch as well. Null, "" and
            // numbers beyond the int range all give -1.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public static int parseIntOrZero(String s) {
        try {
            // Same parsing as parseInt but gives 0 on failure, so a caller cannot tell "0" from
            // bad input.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseLong(String s) {
        try {
            // A "position;index" text gives its position.
            return Long.parseLong(s.split(";")[0].trim());
        } catch (Exception e) {
            // Also -1 for null or an empty first part, while "123;4" yields 123.
            return -1L;
        }
    }

    public static long parseLongOrZero(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /** The number at the start of s, such as 12.5 for "12.5px"; 0 when there is none. */
    public static double parseLeadingDouble(String s) {
        if (s == null) return 0;
        // Accepts leading spaces, an optional sign, and then "12", "12.", "12.5" or ".5". For
        // example "-.5em" gives -0.5, while "px" gives 0.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)").matcher(s);
        return m.find() ? Double.parseDouble(m.group().trim()) : 0;
    }

    public static String urlEncode(String s) {
        try {
            // Form encoding: spaces become "+" rather than "%20", and null encodes as "". The
            // catch is for UnsupportedEncodingException, which UTF-8 does not raise.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** URL-safe Base64 of the UTF-8 text, as the json64 parameter of message links carries it. */
    public static String base64Encode(String s) {
        // No padding and no line breaks, so the text can go straight into a query parameter. Two
        // bytes give three characters instead of four.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Reads URL-safe and standard Base64 alike; null when the text is no Base64. */
    public static String base64Decode(String s) {
        if (s == null) return null;
        try {
            // Standard-alphabet characters are mapped onto their URL-safe forms first. A space
            // also maps to '-', so a '+' that form decoding turned into a space is still read.
            // Missing padding is accepted.
            String urlSafe = s.trim().replace('+', '-').replace('/', '_').replace(' ', '-');
            return new String(Base64.decode(urlSafe, Base64.URL_SAFE), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // The decoded bytes are not checked as UTF-8, so malformed sequences turn into
            // replacement characters rather than null.
            return null;
        }
    }

    public static String md5Hex(String s) {
        return digestHex("MD5", s);
    }

    /** SHA-1 of the text, or of its lower-case form when caseless. */
    public static String hashString(String s, boolean ignoreCase) {
        // Lower-casing before hashing makes "A.mkv" and "a.mkv" hash to the same key.
        return digestHex("SHA-1", ignoreCase ? s.toLowerCase(Locale.ROOT) : s);
    }

    /** The signature that a Wi-Fi push carries: SHA-256 of salt and text. */
    public static String hashWithSalt(String s, String salt) {
        // The peer must hash exactly salt, a colon, then the text, all in UTF-8, to get the same
        // hex string.
        return digestHex("SHA-256", salt + ":" + s);
    }

    /**
     * Returns null when the algorithm is unknown or s is null, since the catch covers both.
     */
    private static String digestHex(String algorithm, String s) {
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Each byte gives two lower-case hex digits, and a negative byte prints as its unsigned
        // value, so -1 gives "ff". A SHA-256 digest thus yields 64 characters.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    /** Text decoded as UTF-8, or as GBK when it is no valid UTF-8; a BOM is dropped. */
    public static String decodeBytes(byte[] data, boolean strict) {
        if (data == null) return null;
        // The UTF-8 byte-order mark is three bytes. When it is present, decoding starts at offset
        // 3 so the mark does not show up as a character.
        int offset = data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf ? 3 : 0;
        try {
            // A decoder from newDecoder reports malformed input as an exception rather than
            // replacing it, and that exception is what triggers the GBK fallback.
            return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(data, offset, data.length - offset)).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            // strict gives null rather than trying another charset.
            if (strict) return null;
            return new String(data, offset, data.length - offset, Charset.forName("GBK"));
        }
    }

    public static String findCookie(List<String> cookies, String key) {
        if (cookies == null || key == null) return null;
        for (String c : cookies) {
            String t = c.trim();
            int eq = t.indexOf('=');
            // The first entry whose trimmed key matches exactly wins, so "a = 1" with key "a"
            // gives "1". Entries without '=' or with an empty key are skipped.
            if (eq > 0 && t.substring(0, eq).trim().equals(key)) return t.substring(eq + 1).trim();
        }
        return null;
    }

    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers further up still see the interruption;
            // the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable finishes before this returns. Elsewhere it is queued and
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else mainHandler.post(runnable);
    }

    public static String getCallerMethodName() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Takes the frame at index 3 of the current thread's trace, so which method that is
        // depends on how many frames the VM places above the caller. A trace of fewer than four
        // frames gives "".
        return trace.length > 3 ? trace[3].getMethodName() : "";
    }

    public static long getStartOfDayMillis(Calendar calendar) {
        // Works on a clone, so the caller's calendar keeps its time. Fields are set in the
        // calendar's own time zone.
        Calendar c = (Calendar) calendar.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Progress below 5 % or after 95 % is not worth a "continue watching" entry. */
    public static boolean shouldReportStall(long position, long duration, boolean scrubbing) {
        // duration / 20 is 5 %. For a 100000 ms item, positions below 5000 or above 95000 return
        // true, as do scrubbing and a duration of 0 or less.
        return scrubbing || duration <= 0 || position < duration / 20 || position > duration - duration / 20;
    }

    // ---------------------------------------------------------------- selections

    public static List<Integer> getCheckedIndices(boolean[] checked) {
        List<Integer> result = new ArrayList<>();
        // A null array gives an empty list. Indices come back in ascending order.
        if (checked != null) {
            for (int i = 0; i < checked.length; i++) {
                if (checked[i]) result.add(i);
            }
        }
        return result;
    }

    /** The checked index nearest from start in the given direction, wrapping around; -1 when none is checked. */
    public static int findCheckedIndex(boolean[] checked, int start, boolean forward) {
        // Scans at most n slots, and start is its own first candidate. Example: with {F, T, F, T}
        // and start 2, forward gives 3 and backward gives 1. An empty array gives -1 without
        // calling wrapPosition.
        int n = checked.length;
        for (int k = 0; k < n; k++) {
            int i = wrapPosition(forward ? start + k : start - k, n);
            if (checked[i]) return i;
        }
        return -1;
    }

    /** No check at all means all of them. */
    public static void normalizeSelection(boolean[] checked) {
        // Fills the caller's array in place, so after this call the checked array itself has every
        // entry set.
        if (getCheckedIndices(checked).isEmpty()) Arrays.fill(checked, true);
    }

    public static List selectStrings(String[] values, boolean[] checked) {
        List result = new ArrayList();
        // Stops at the shorter array; the result keeps the order of values.
        for (int i = 0; i < values.length && i < checked.length; i++) {
            if (checked[i]) result.add(values[i]);
        }
        return result;
    }

    public static List selectLongs(long[] values, boolean[] checked) {
        List result = new ArrayList();
        for (int i = 0; i < values.length && i < checked.length; i++) {
            if (checked[i]) result.add(values[i]);
        }
        return result;
    }

    public static List selectByIndices(String[] values, int[] indices) {
        List result = new ArrayList();
        // Out-of-range indices are skipped, so {0, 9} over three values gives one item. Repeated
        // indices repeat their value.
        for (int i : indices) {
            if (i >= 0 && i < values.length) result.add(values[i]);
        }
        return result;
    }

    public static List selectLongsByIndex(long[] values, int[] indices) {
        List result = new ArrayList();
        for (int i : indices) {
            if (i >= 0 && i < values.length) result.add(values[i]);
        }
        return result;
    }

    public static int[] toIntArray(List<Integer> list) {
        if (list == null) return null;
        int[] result = new int[list.size()];
        // Null elements become 0 instead of failing on unboxing.
        for (int i = 0; i < result.length; i++) result[i] = list.get(i) == null ? 0 : list.get(i);
        return result;
    }

    public static int[] toIntArray(JSONArray array) {
        if (array == null) return null;
        int[] result = new int[array.length()];
        // optInt gives 0 for missing or non-numeric entries and converts numeric strings such as
        // "5".
        for (int i = 0; i < result.length; i++) result[i] = array.optInt(i);
        return result;
    }

    public static int getMaxKey(Map map) {
        int max = 0;
        for (Object key : map.keySet()) {
            // Keys that are not Integers are parsed from their text, and those that do not parse
            // count as 0. The result is never below 0, so an empty map or all-negative keys give
            // 0.
            int k = key instanceof Integer ? (Integer) key : parseIntOrZero(String.valueOf(key));
            if (k > max) max = k;
        }
        return max;
    }

    // ---------------------------------------------------------------- JSON

    /** {"type": type, "version": version, "data": data}, the envelope of shared messages and exported collections. */
    public static JSONObject wrapMessage(String type, String version, Object data) {
        // A null data removes the "data" key in org.json, after which isType rejects the message.
        try {
            JSONObject o = new JSONObject();
            o.put("type", type);
            o.put("version", version);
            o.put("data", data);
            return o;
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean isType(JSONObject o, String type) {
        // The type must match exactly and "data" must exist, even when it holds JSON null.
        return o != null && type.equals(o.optString("type")) && o.has("data");
    }

    public static Object getPayload(JSONObject o) {
        return o == null ? null : o.opt("data");
    }

    public static void putStringArray(JSONObject json, String key, String[] values) {
        try {
            json.put(key, toJsonArray(values));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String[] optStringArray(JSONObject json, String key) {
        return json == null ? null : toStringArray(json.optJSONArray(key));
    }

    /** The string at index, null for a JSON null or a missing entry. */
    public static String optStringOrNull(JSONArray array, int index) {
        // isNull is true both for JSON null and for an index past the end. Numbers and booleans
        // come back as their text.
        if (array == null || array.isNull(index)) return null;
        return array.optString(index, null);
    }

    public static String[] toStringArray(JSONArray array) {
        if (array == null) return null;
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) result[i] = optStringOrNull(array, i);
        return result;
    }

    public static String[][] toStringArrays(JSONArray array) {
        if (array == null) return null;
        String[][] result = new String[array.length()][];
        // An element that is not an array gives a null row, not an empty one.
        for (int i = 0; i < result.length; i++) result[i] = toStringArray(array.optJSONArray(i));
        return result;
    }

    /** Field key of each object in the array; def where it is missing. */
    public static String[] getStringArray(JSONArray array, String key, String def) {
        if (array == null) return new String[0];
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            JSONObject o = array.optJSONObject(i);
            // An element that is not an object also gets def. optString turns numbers and booleans
            // into text.
            result[i] = o == null ? def : o.optString(key, def);
        }
        return result;
    }

    public static long[] toLongArray(JSONArray array) {
        if (array == null) return null;
        long[] result = new long[array.length()];
        // optLong gives 0 for missing or non-numeric entries.
        for (int i = 0; i < result.length; i++) result[i] = array.optLong(i);
        return result;
    }

    public static JSONArray toJsonArray(String[] values) {
        JSONArray array = new JSONArray();
        // Nulls become JSONObject.NULL so the array keeps every position. A null input gives an
        // empty array.
        if (values != null) for (String s : values) array.put(s == null ? JSONObject.NULL : s);
        return array;
    }

    /** Values that are all equal shrink to a one-element array. */
    public static JSONArray toJsonArrayCollapsingRepeats(String[] values) {
        if (values != null && values.length > 1) {
            boolean same = true;
            // same stays true only if every element equals the first under TextUtils.equals, which
            // treats two nulls as equal. {"x", "x", "x"} gives ["x"], while {"x", "y"} is written
            // whole.
            for (String s : values) same &= TextUtils.equals(s, values[0]);
            if (same) return toJsonArray(new String[]{values[0]});
        }
        return toJsonArray(values);
    }

    public static JSONArray listToJsonArray(List list) {
        JSONArray array = new JSONArray();
        if (list != null) for (Object o : list) array.put(o == null ? JSONObject.NULL : o);
        return array;
    }

    public static JSONArray toNestedJsonArray(String[][] values) {
        JSONArray array = new JSONArray();
        // A null row is written as JSON null, and nulls inside a row stay as JSON null.
        if (values != null) for (String[] a : values) array.put(a == null ? JSONObject.NULL : toJsonArray(a));
        return array;
    }

    public static JSONObject toJsonObject(Map map) {
        JSONObject o = new JSONObject();
        if (map != null) {
            for (Object e : map.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                try {
                    // Keys go through String.valueOf, so an Integer key 3 is stored as "3" and
                    // parseIndexedMap turns it back. An entry whose value JSONObject rejects, such
                    // as a non-finite double, is skipped.
                    o.put(String.valueOf(entry.getKey()), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return o;
    }

    /** The map that toJsonObject wrote, with integer keys again. */
    public static Map parseIndexedMap(String json) throws JSONException {
        Map map = new HashMap();
        if (json == null) return map;
        JSONObject o = new JSONObject(json);
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String key = it.next();
            // Keys that are not integers all map to 0 and overwrite one another. Values come back
            // as strings, or as null for JSON null.
            map.put(parseIntOrZero(key), o.isNull(key) ? null : o.optString(key));
        }
        return map;
    }

    public static JSONArray removeFromArray(int index, JSONArray array) {
        // A null array or an out-of-range index returns the very same object. Otherwise a new
        // array is built and the input stays as it was.
        if (array == null || index < 0 || index >= array.length()) return array;
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index) result.put(array.opt(i));
        }
        return result;
    }

    /** Moves the entry at position by delta and returns its new position, or -1 when it cannot move. */
    public static int shiftInArray(JSONArray array, int position, int delta) {
        // The two entries trade places in place: with delta 1, entries 2 and 3 swap and 3 is
        // returned. A target outside 0..length-1 gives -1 and leaves the array as is. With a
        // larger delta, the entries in between stay where they are.
        int target = position + delta;
        if (position < 0 || position >= array.length() || target < 0 || target >= array.length()) return -1;
        try {
            Object o = array.get(position);
            array.put(position, array.get(target));
            array.put(target, o);
            return target;
        } catch (JSONException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- URIs and names

    public static Uri[] parseUris(String[] values) {
        if (values == null) return null;
        Uri[] uris = new Uri[values.length];
        // Null strings stay null, so positions line up with the input.
        for (int i = 0; i < values.length; i++) uris[i] = values[i] == null ? null : Uri.parse(values[i]);
        return uris;
    }

    public static String[] uriArrayToStrings(Uri[] uris) {
        if (uris == null) return null;
        String[] result = new String[uris.length];
        for (int i = 0; i < uris.length; i++) result[i] = uris[i] == null ? null : uris[i].toString();
        return result;
    }

    /** Reads a Uri array extra, stored either as parcelables or as strings. */
    public static Uri[] getUriArrayExtra(Intent intent, String key) {
        if (intent == null) return null;
        // The extra is read untyped, so any of the three stored forms is accepted. No extras, or
        // any other type, gives null.
        Object extra = intent.getExtras() == null ? null : intent.getExtras().get(key);
        if (extra instanceof String[]) return parseUris((String[]) extra);
        if (extra instanceof android.os.Parcelable[]) {
            android.os.Parcelable[] p = (android.os.Parcelable[]) extra;
            Uri[] uris = new Uri[p.length];
            // Each parcelable is cast to Uri, so the array must hold only Uris.
            for (int i = 0; i < p.length; i++) uris[i] = (Uri) p[i];
            return uris;
        }
        if (extra instanceof ArrayList) {
            List list = (List) extra;
            Uri[] uris = new Uri[list.size()];
            for (int i = 0; i < uris.length; i++) {
                Object o = list.get(i);
                // Elements may be Uri objects or strings; anything else is parsed from its
                // toString.
                uris[i] = o instanceof Uri ? (Uri) o : o == null ? null : Uri.parse(o.toString());
            }
            return uris;
        }
        return null;
    }

    /** A file URI for a plain path, the URI itself otherwise. */
    public static Uri normalizeUri(Uri uri) {
        // Only an absolute path without a scheme, such as "/sdcard/a.mp4", becomes a file URI.
        // Relative paths and URIs with a scheme come back unchanged.
        if (uri != null && uri.getScheme() == null && uri.getPath() != null && uri.getPath().startsWith("/")) {
            return Uri.fromFile(new File(uri.getPath()));
        }
        return uri;
    }

    /** An http(s) URI without query and fragment, as a stable key for the media. */
    public static Uri simplifyHttpUri(Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // The scheme check ignores case. Content, file and other schemes keep their query.
            return uri.buildUpon().clearQuery().fragment(null).build();
        }
        return uri;
    }

    public static Uri appendSuffix(Uri uri, String suffix) {
        // The suffix is appended to the full text, so it lands after any query or fragment: a URI
        // ending in "?x=1" with ".srt" gives "?x=1.srt".
        return uri == null ? null : Uri.parse(uri.toString() + suffix);
    }

    /** The URI of a file with the given name in the same folder. */
    public static Uri resolveSibling(Uri uri, String name) {
        if (uri == null) return null;
        List<String> segments = uri.getPathSegments();
        // The path is cleared and every segment but the last is appended again, followed by name.
        // A URI ending in /dir/a.mp4 with "a.srt" ends in /dir/a.srt. The query and fragment are
        // dropped.
        Uri.Builder b = uri.buildUpon().path(null).clearQuery().fragment(null);
        for (int i = 0; i < segments.size() - 1; i++) b.appendPath(segments.get(i));
        return b.appendPath(name).build();
    }

    public static boolean isSameUriIgnoringSlash(Uri a, Uri b) {
        // Two nulls are equal and one null is not. Only one trailing slash is removed from each
        // side, so "a/" equals "a" but "a//" does not.
        if (a == null || b == null) return a == b;
        return trimSlash(a.toString()).equals(trimSlash(b.toString()));
    }

    private static String trimSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public static boolean isSameHost(String host, String otherHost) {
        return host != null && otherHost != null && host.equalsIgnoreCase(otherHost);
    }

    public static boolean isValidUri(String url) {
        if (TextUtils.isEmpty(url)) return false;
        Uri uri = Uri.parse(url);
        // Needs both a scheme and a non-empty host, so an http URI with a host passes while a
        // plain path or a file URI with an empty authority fails.
        return uri.getScheme() != null && !TextUtils.isEmpty(uri.getHost());
    }

    public static boolean isTreeUri(Uri uri) {
        List<String> segments = uri == null ? null : uri.getPathSegments();
        // Document-tree URIs have a path of "tree" followed by the tree id, so at least two
        // segments with "tree" first.
        return segments != null && segments.size() >= 2 && "tree".equals(segments.get(0));
    }

    public static boolean isTreeDocumentUri(Context context, Uri uri) {
        // Adds the content-scheme check to the path test of isTreeUri.
        return isTreeUri(uri) && "content".equals(uri.getScheme());
    }

    /** Folders of the external storage, other than the app's own, need tree access. */
    public static boolean requiresTreeAccess(Uri uri) {
        // Only URIs of the platform's external-storage documents provider match. Other providers
        // and file URIs give false.
        return uri != null && "content".equals(uri.getScheme()) && "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static String getFileName(String path) {
        if (path == null) return null;
        String p = path;
        // The query is cut first, so "a/b.mp4?x=1/2" gives "b.mp4" rather than "2". A path without
        // '/' comes back whole.
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** The display name of a content URI, or the last path segment. */
    public static String getFileName(Context context, Uri uri) {
        if (uri == null) return null;
        if ("content".equals(uri.getScheme())) {
            // Asks the provider only for DISPLAY_NAME. An error or a missing row is logged, and
            // the last path segment is used instead.
            try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    String name = c.getString(0);
                    if (!TextUtils.isEmpty(name)) return name;
                }
            } catch (Exception e) {
                Log.w(TAG, "getFileName: " + e);
            }
        }
        String name = uri.getLastPathSegment();
        // A URI without path segments falls back to its whole text, so the result is non-null
        // whenever uri is.
        return name != null ? name : uri.toString();
    }

    public static String getDisplayName(Context context, Uri uri, boolean stripExtension) {
        String name = getFileName(context, uri);
        return stripExtension ? stripExtension(name) : name;
    }

    public static String getDocumentPath(DocumentFile file) {
        Uri uri = file.getUri();
        try {
            // External-storage document ids have a volume prefix, a colon and then the path on
            // that volume. The text after the first colon is returned, and an id without a colon
            // comes back whole. A URI that is no document falls back to its last segment.
            String id = DocumentsContract.getDocumentId(uri);
            int colon = id.indexOf(':');
            return colon >= 0 ? id.substring(colon + 1) : id;
        } catch (Exception e) {
            return uri.getLastPathSegment();
        }
    }

    /** A label such as "folder › name" for the URI, the suffix removed; fallback when there is no name. */
    public static String buildPathLabel(Context context, Uri uri, CharSequence sep, String suffix, String fallback) {
        if (uri == null) return fallback;
        String name = getFileName(context, uri);
        if (TextUtils.isEmpty(name)) return fallback;
        // suffix must already be lower-case, since only the name is lower-cased for the test:
        // "Clip.MP4" with ".mp4" gives "Clip".
        if (suffix != null && name.toLowerCase(Locale.ROOT).endsWith(suffix)) name = name.substring(0, name.length() - suffix.length());
        List<String> segments = uri.getPathSegments();
        // Content URIs carry opaque ids, so only other schemes get the parent folder: a file URI
        // ending in Movies/Clip.mp4 with sep " / " gives "Movies / Clip".
        if (!"content".equals(uri.getScheme()) && segments.size() >= 2) {
            return segments.get(segments.size() - 2) + sep + name;
        }
        return name;
    }

    public static String getFileExtension(String name) {
        if (name == null) return "";
        // getFileName cuts the query and folders first, so "a.b/c" gives "". "x.tar.gz" gives
        // "gz", and a name ending in a dot gives "".
        String n = getFileName(name);
        int dot = n.lastIndexOf('.');
        return dot >= 0 ? n.substring(dot + 1) : "";
    }

    public static String stripExtension(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names such as ".nomedia" whole, and the dot must come after the last '/',
        // so "dir.v2/file" is unchanged.
        return dot > 0 && dot > name.lastIndexOf('/') ? name.substring(0, dot) : name;
    }

    public static String getBaseName(String name) {
        return stripExtension(getFileName(name));
    }

    public static String stripExtensionIfKnown(String name) {
        // Only known media, subtitle, image and cue extensions are stripped; any other dotted tail
        // stays.
        return isSupportedFile(name) || isAdditionalFile(name) ? stripExtension(name) : name;
    }

    public static String getJpgFileName(Uri uri) {
        if (uri == null) return null;
        // Gives null when the URI has no path segment.
        return stripExtension(uri.getLastPathSegment());
    }

    private static boolean hasExtension(String name, String[] extensions) {
        String ext = getFileExtension(name).toLowerCase(Locale.ROOT);
        // An empty extension never matches.
        return !ext.isEmpty() && Arrays.asList(extensions).contains(ext);
    }

    public static boolean isHiddenFileName(String name) {
        // Only the last name part is checked, so a hidden parent folder does not count:
        // "/.cache/a.mp4" gives false.
        return name != null && getFileName(name).startsWith(".");
    }

    public static boolean isMediaFile(String name, String mimeType) {
        // A video/ or audio/ MIME type wins, so a name with no extension can still count;
        // otherwise the extension list decides.
        if (mimeType != null && (mimeType.startsWith("video/") || mimeType.startsWith("audio/"))) return true;
        return hasExtension(name, MEDIA_EXTENSIONS);
    }

    public static boolean isArchiveFile(String name) {
        return hasExtension(name, ARCHIVE_EXTENSIONS);
    }

    public static boolean isFontFile(String name) {
        return hasExtension(name, FONT_EXTENSIONS);
    }

    public static boolean isTextFile(String name) {
        return hasExtension(name, TEXT_EXTENSIONS);
    }

    /** Media and subtitles, which the player opens directly. */
    public static boolean isSupportedFile(String name) {
        // The null MIME type makes the check depend on the extension alone.
        return isMediaFile(name, null) || hasExtension(name, SUBTITLE_EXTENSIONS);
    }

    /** Files that go along with media: subtitles, cue sheets and cover art. */
    public static boolean isAdditionalFile(String name) {
        // cue is tested on its own because it sits in TEXT_EXTENSIONS rather than in the subtitle
        // or image list.
        return hasExtension(name, SUBTITLE_EXTENSIONS) || hasExtension(name, IMAGE_EXTENSIONS) || "cue".equalsIgnoreCase(getFileExtension(name));
    }

    /** Subtitle files that a mapping folder holds. */
    public static boolean hasMappedPath(String name) {
        return hasExtension(name, SUBTITLE_EXTENSIONS);
    }

    /** A document whose name has no extension the app knows: listed as a folder, and left upwards through its uri. */
    public static boolean isUnsupportedExtension(DocumentFile file, boolean checkName) {
        if (file == null) return false;
        // checkName reads the path from the document id through getDocumentPath. Otherwise the
        // text comes from the document's g() call as it stands.
        String name = checkName ? getDocumentPath(file) : file.g();
        // A null name counts as unsupported. A name is supported when any of the five categories
        // knows its extension.
        return name == null || !(isMediaFile(name, null) || isAdditionalFile(name) || isArchiveFile(name) || isFontFile(name) || isTextFile(name));
    }

    public static String getMimeType(String name) {
        String ext = getFileExtension(name).toLowerCase(Locale.ROOT);
        // MimeTypeMap takes the extension lower-case and without the dot. Unknown extensions give
        // null.
        return ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public static String getMimeType(Context context, Uri uri) {
        String type = null;
        // Only content URIs have a provider to ask. A provider error is logged, and the file
        // name's extension decides instead.
        if ("content".equals(uri.getScheme())) {
            try {
                type = context.getContentResolver().getType(uri);
            } catch (Exception e) {
                Log.w(TAG, "getMimeType: " + e);
            }
        }
        return type != null ? type : getMimeType(getFileName(context, uri));
    }

    /**
     * Sorts shared paths into DocUri lists by type: media, subtitles, archives, cover art, cue sheets,
     * other images, documents and the rest. Names of content URIs are looked up when asked.
     */
    public static void classifyPaths(Activity activity, String[] paths, boolean lookUpNames, List media, List subtitles, List archives,
                                     List arts, ArrayList cueSheets, List images, List documents, List others) {
        if (paths == null) return;
        for (String path : paths) {
            if (path == null) continue;
            DocUri docUri = DocUri.parse(path);
            // A content URI's display name costs a provider query, so it is looked up only when
            // asked. Otherwise the name comes from the path text.
            String name = lookUpNames && "content".equals(docUri.getUri().getScheme()) ? docUri.getDisplayName(activity) : getFileName(path);
            // The first matching category wins, so a .cue goes to cueSheets and never to
            // documents. Images go to images only while media and arts are both empty. Example:
            // [a.jpg, b.mp4, c.jpg] puts a.jpg in images and c.jpg in arts.
            if (isMediaFile(name, null)) media.add(docUri);
            else if (hasExtension(name, SUBTITLE_EXTENSIONS)) subtitles.add(docUri);
            else if (isArchiveFile(name)) archives.add(docUri);
            else if ("cue".equalsIgnoreCase(getFileExtension(name))) cueSheets.add(docUri);
            else if (hasExtension(name, IMAGE_EXTENSIONS)) (media.isEmpty() && arts.isEmpty() ? images : arts).add(docUri);
            else if (hasExtension(name, DOCUMENT_EXTENSIONS) || isTextFile(name)) documents.add(docUri);
            else others.add(docUri);
        }
    }

    // ---------------------------------------------------------------- files and folders

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    public static String getFilesDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static File getExternalDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // When there is no external files folder, the internal files folder is used instead.
        return dir != null ? dir : context.getFilesDir();
    }

    public static File getExternalRoot(Context context) {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Creates the folder and any missing parents on first use. An existing folder is left as it
     * is.
     */
    private static File subDir(File parent, String name) {
        File dir = new File(parent, name);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static File getFontsDir(Context context) {
        // Fonts stay in internal storage, while the mapped, cue-sheet and snapshot folders go
        // under getExternalDir.
        return subDir(context.getFilesDir(), "ass_fonts");
    }

    public static File getMappedDir(Context context) {
        return subDir(getExternalDir(context), "mapped");
    }

    public static File getCueSheetsDir(Context context) {
        return subDir(getExternalDir(context), "cuesheets");
    }

    public static File getSnapshotFile(Context context, String name) {
        // ".jpg" is always appended, so name must be the base name: "x.jpg" would give
        // "x.jpg.jpg".
        return new File(subDir(getExternalDir(context), "snapshots"), name + ".jpg");
    }

    public static File getCacheDirectory(Context context, boolean external) {
        // Falls back to the internal cache when external is false or no external cache folder
        // exists.
        File dir = external ? context.getExternalCacheDir() : null;
        return dir != null ? dir : context.getCacheDir();
    }

    public static String getExternalDatabasesDir(Context context) {
        File dir = context.getExternalFilesDir("databases");
        // Unlike getExternalDir, this gives null rather than falling back to internal storage.
        return dir == null ? null : dir.getAbsolutePath();
    }

    /** The folder that downloaded media is saved to. */
    public static Uri getSaveFolder(Context context) {
        // A document-tree URI saved under "docRootUri" wins. Otherwise the Downloads folder inside
        // the app's external files folder is used, created when missing.
        String tree = getStringPref(context, "docRootUri");
        if (!TextUtils.isEmpty(tree)) return Uri.parse(tree);
        return Uri.fromFile(subDir(getExternalDir(context), Environment.DIRECTORY_DOWNLOADS));
    }

    public static boolean isWritableDir(File dir) {
        // Creates the folder when needed. Gives false for null, a plain file in the way, a failed
        // mkdirs or no write access.
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    public static void ensureDirectory(File dir) {
        if (!dir.exists()) dir.mkdirs();
    }

    public static void recreateDirectory(File dir) {
        // deleteRecursively removes children before their folder, because File.delete fails on a
        // folder that is not empty.
        deleteRecursively(dir);
        dir.mkdirs();
    }

    private static void deleteRecursively(File f) {
        // listFiles is null for a plain file, so such a file is simply deleted.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursively(c);
        f.delete();
    }

    public static void moveFile(File from, File to, boolean overwrite) {
        // A missing source, or an existing target without overwrite, ends the call with no change.
        if (!from.exists() || (to.exists() && !overwrite)) return;
        if (to.exists()) to.delete();
        // renameTo fails across mount points, so the bytes are copied instead. The source is
        // deleted only after the copy completes, and an IOException leaves it in place.
        if (!from.renameTo(to)) {
            try (InputStream in = new FileInputStream(from)) {
                copyStream(in, new FileOutputStream(to));
                from.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes out but not in, which stays the caller's to close. Copies 64 KiB at a time until read
     * reports the end.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }

    public static byte[] readAllBytes(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copyStream(in, out);
            // in is closed here once the copy completes. On an IOException the method returns null
            // instead of the bytes.
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return out.toByteArray();
    }

    public static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // readAllBytes already closed in, and closing a FileInputStream twice does nothing
            // more.
            byte[] data = readAllBytes(in);
            if (data == null) throw new IOException("cannot read " + file);
            // Decoded as UTF-8 with replacement characters, without the GBK fallback of
            // decodeBytes.
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public static boolean writeFile(File file, String text) {
        // FileOutputStream truncates an existing file. Any IOException, such as a missing parent
        // folder, gives false.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void sortFiles(File[] files) {
        if (files == null) return;
        Arrays.sort(files, (a, b) -> {
            // Folders come before files, then names compare without case: folder "B" sorts before
            // file "a.mp4".
            if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
            return a.getName().compareToIgnoreCase(b.getName());
        });
    }

    /** Sorts the folder adapters' (entry, shown name) pairs by the name, caseless. */
    public static void sortPairsByName(Pair[] pairs) {
        if (pairs == null) return;
        // Compares the text of each pair's second element, so a null second compares as "null".
        Arrays.sort(pairs, (a, b) -> String.valueOf(a.second).compareToIgnoreCase(String.valueOf(b.second)));
    }

    /** The archive type from the file's leading bytes. */
    public static PackageFileTypes getPackageFileType(File file) {
        // The leading four bytes are compared with the ZIP, RAR and 7z signatures. Six bytes are
        // read, but only four are used.
        byte[] head = new byte[6];
        try (InputStream in = new FileInputStream(file)) {
            // A read of fewer than four bytes counts as Unknown.
            if (in.read(head) < 4) return PackageFileTypes.Unknown;
        } catch (IOException e) {
            return PackageFileTypes.Unknown;
        }
        if (head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) return PackageFileTypes.Zip;
        if (head[0] == 'R' && head[1] == 'a' && head[2] == 'r' && head[3] == '!') return PackageFileTypes.Rar;
        if (head[0] == '7' && head[1] == 'z' && (head[2] & 0xff) == 0xbc && (head[3] & 0xff) == 0xaf) return PackageFileTypes.SevenZ;
        return PackageFileTypes.Unknown;
    }

    /** Width in the high and height in the low 32 bits; 0 when the image cannot be read. */
    public static long getImageDimensions(Context context, String name) {
        File file = getSnapshotFile(context, name);
        if (!file.exists()) return 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header: no bitmap is allocated, and outWidth and
        // outHeight hold the size, or -1 when decoding fails.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return 0;
        // A 1920 by 1080 image packs to (1920 << 32) | 1080. Callers get the width with >>> 32 and
        // the height by casting to int.
        return ((long) options.outWidth << 32) | options.outHeight;
    }

    /** The poster file of a media id; the version keeps launchers from showing a stale copy. */
    public static Uri buildPreviewUriById(String id, long version) {
        // The "v" query parameter changes with version, so a cached copy of the poster is fetched
        // again. The context comes from applicationContext.
        return Uri.fromFile(getSnapshotFile(applicationContext(), id)).buildUpon().appendQueryParameter("v", String.valueOf(version)).build();
    }

    public static Uri buildPreviewUri(String poster, String id) {
        // The id text is parsed as the version and gives 0 when it is not numeric. poster names
        // the snapshot file.
        return buildPreviewUriById(poster, parseLongOrZero(id));
    }

    // ---------------------------------------------------------------- encrypted secrets

    private static final String SECRET_KEY_PREF = "web_folder_key";

    /** A random AES key of the app's own, kept in its private preferences. */
    private static SecretKeySpec getSecretKey(Context context) {
        // Kept in a private "secrets" file rather than the default preferences.
        SharedPreferences prefs = context.getSharedPreferences("secrets", Context.MODE_PRIVATE);
        String encoded = prefs.getString(SECRET_KEY_PREF, null);
        byte[] key;
        if (encoded == null) {
            // 32 random bytes make an AES-256 key. commit writes synchronously, so the key is on
            // disk before any text encrypted with it.
            key = new byte[32];
            new SecureRandom().nextBytes(key);
            prefs.edit().putString(SECRET_KEY_PREF, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        } else {
            // Later calls decode the same key, so earlier data stays readable until this
            // preference is cleared.
            key = Base64.decode(encoded, Base64.NO_WRAP);
        }
        return new SecretKeySpec(key, "AES");
    }

    /** Writes the text AES-GCM encrypted: a 12-byte IV, then the cipher text. */
    public static boolean encryptToStream(Context context, String text, FileOutputStream out) {
        // try-with-resources closes the caller's stream even when encryption fails.
        try (OutputStream o = out) {
            // A fresh 12-byte IV is drawn for every call, because GCM must not reuse an IV with
            // the same key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag makes doFinal append 16 bytes, so the file holds 12 + text bytes + 16
            // bytes.
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(context), new GCMParameterSpec(128, iv));
            o.write(iv);
            o.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String decryptCredentials(Context context, FileInputStream in) throws Exception {
        byte[] data = readAllBytes(in);
        // Fewer than 12 bytes cannot hold an IV, which gives null. A different key or altered
        // bytes make doFinal throw AEADBadTagException, which reaches the caller.
        if (data == null || data.length < 12) return null;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read from the first 12 bytes, matching the layout encryptToStream writes.
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(context), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- preferences

    private static SharedPreferences prefs(Context context) {
        // The app's default preferences, shared by every pref helper here except readPreference,
        // saveSharedPref and the secrets key.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringPref(Context context, String key) {
        // Gives null when the key is missing; getPrefString differs only in taking the default.
        return prefs(context).getString(key, null);
    }

    public static String getPrefString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static String getStringPrefOrDefault(Context context, String key, String def) {
        String value = getStringPref(context, key);
        // An empty string also falls back to def.
        return TextUtils.isEmpty(value) ? def : value;
    }

    public static boolean getPrefBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void putStringPref(Context context, String key, String value) {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // read right after sees it.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putIntPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String readPreference(Context context, String name, String key) {
        // Uses the named private file instead of the default preferences.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void saveSharedPref(Context context, String name, String key, String value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void saveCurrentTimeMillisPref(Context context, String key) {
        prefs(context).edit().putLong(key, System.currentTimeMillis()).apply();
    }

    /** True when more than the given hours have passed since the time saved under key. */
    public static boolean isCacheExpired(Context context, String key, float hours) {
        long saved = prefs(context).getLong(key, 0L);
        // hours becomes milliseconds, so 1.5 gives 5400000. A missing time reads as 0, so the
        // cache counts as expired.
        return System.currentTimeMillis() - saved > (long) (hours * 3600000L);
    }

    public static boolean isWifiPushAccepted() {
        Context context = applicationContext();
        // When no context could be found, pushes are refused. The preference defaults to false.
        return context != null && getPrefBoolean(context, "pref_accept_wifi_push", false);
    }

    private static Context applicationContext() {
        try {
            // Fetches the current Application through ActivityThread.currentApplication by
            // reflection, for callers that hold no Context. Any failure gives null.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getResumePath(Context context) {
        // addHistory writes this preference as the data string of the last played intent.
        return getStringPref(context, "pref_to_be_continued");
    }

    public static String getProjectingPackageName(Context context) {
        return getStringPref(context, "pref_projecting_package_name");
    }

    /** Points the video cache at a folder of the given storage path. */
    public static boolean setVideoCacheSdPath(Context context, String path) {
        // The cache goes into this app's own folder on the chosen volume: path P gives
        // P/Android/data/<package>/cache. The path is saved only when that folder can be created
        // and written.
        File dir = new File(path, "Android/data/" + context.getPackageName() + "/cache");
        if (!isWritableDir(dir)) return false;
        putStringPref(context, "pref_video_cache_path", dir.getAbsolutePath());
        return true;
    }

    // ---------------------------------------------------------------- devices and ids

    public static String newUuidNoDashes(Context context) {
        // A random UUID without its dashes is 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String newRandomToken(Context context) {
        // 16 random bytes give a 32-character lower-case hex token.
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return toHex(b);
    }

    public static String getOrCreateDeviceId(Context context) {
        // Made once and kept in preferences, so it survives restarts but not cleared app data.
        String id = getStringPref(context, "device_id");
        if (TextUtils.isEmpty(id)) {
            id = newUuidNoDashes(context);
            putStringPref(context, "device_id", id);
        }
        return id;
    }

    /** The Android id, upper-cased and md5-hashed as asked. */
    public static String getDeviceId(Context context, boolean upperCase, boolean hashed) {
        // When ANDROID_ID is null, the stored random id is used. Hashing comes before
        // upper-casing, so the md5 hex itself is upper-cased.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) id = getOrCreateDeviceId(context);
        if (hashed) id = md5Hex(id);
        return upperCase ? id.toUpperCase(Locale.ROOT) : id;
    }

    public static int getVersionCode(Context context) {
        try {
            // The cast keeps the low 32 bits of the long version code.
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isTvMode(Context context) {
        // The mask separates the UI type bits from other bits, such as night mode, before
        // comparing.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isScreenOff(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is false while the screen is off. A missing PowerManager counts as screen
        // on.
        return pm != null && !pm.isInteractive();
    }

    public static boolean isActivityAlive(Activity activity) {
        // isDestroyed covers activities that have already finished their teardown, which
        // isFinishing alone can miss.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void logException(Context context, Exception e, String tag, String where) {
        Log.e(tag, where, e);
    }

    // ---------------------------------------------------------------- network

    /**
     * The device's address on the local network, Wi-Fi first; setting "pref_local_address" overrides
     * it.
     */
    public static String getLocalIpAddress(Context context, boolean ipv4Only, boolean preferWifi) {
        if (context != null) {
            // A non-empty pinned address is returned as it is, with no check that any interface
            // holds it.
            String pinned = getStringPref(context, "pref_local_address");
            if (!TextUtils.isEmpty(pinned)) return pinned;
        }
        String found = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped. With preferWifi, the first wlan
                // address returns at once; otherwise the first suitable address of any interface
                // is kept.
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // ipv4Only drops IPv6 addresses, whose text from getHostAddress can carry a
                    // scope suffix.
                    if (address.isLoopbackAddress() || (ipv4Only && !(address instanceof Inet4Address))) continue;
                    String host = address.getHostAddress();
                    if (preferWifi && ni.getName().startsWith("wlan")) return host;
                    if (found == null) found = host;
                }
            }
        } catch (Exception e) {
            // An enumeration error is logged, and whatever was found before it is still returned.
            // The result is null when nothing was found.
            Log.w(TAG, "getLocalIpAddress: " + e);
        }
        return found;
    }

    public static int getMessagingPort() {
        return MESSAGING_PORT;
    }

    /** The message endpoint of a device: peers GET it for its name and POST pushes to it. */
    public static String buildMessengerUrl(String host) {
        return "http://" + host + ":" + getMessagingPort() + "/messenger";
    }

    /** The page that the message server shows in a browser. */
    public static String getServerUrl(Context context) {
        // When no address is found, the text contains "null" in place of the host.
        return "http://" + getLocalIpAddress(context, true, true) + ":" + getMessagingPort() + "/";
    }

    public static String getWifiPushUrl(Context context) {
        return buildMessengerUrl(getLocalIpAddress(context, true, true));
    }

    /** Each media URL gets the proxy address in front, as the proxy expects "/proxy?url=". */
    public static String[] buildProxyUrls(String base, List urls) {
        String[] result = new String[urls.size()];
        // Each media URL is form-encoded, so its own "?" and "&" stay inside the url parameter.
        // base must not already carry a query.
        for (int i = 0; i < result.length; i++) result[i] = base + "?url=" + urlEncode(String.valueOf(urls.get(i)));
        return result;
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** On Wi-Fi, on Ethernet, or on a network the user called Wi-Fi-like. */
    public static boolean isSpecialNetwork(Activity activity) {
        // The user's override comes first and skips ConnectivityManager. Otherwise only the active
        // network's transports count.
        if (networkLikeWifi) return true;
        ConnectivityManager cm = connectivity(activity);
        Network n = cm == null ? null : cm.getActiveNetwork();
        // No active network, or no capabilities for it, gives false.
        NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    public static boolean isMobileDataEnabled(Activity activity) {
        ConnectivityManager cm = connectivity(activity);
        if (cm == null) return false;
        // Any cellular network counts, even one that is not the active network.
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return true;
        }
        return false;
    }

    public static void setNetworkLikeWifi(Activity activity, boolean likeWifi) {
        // Kept in memory only, so it resets when the process restarts.
        networkLikeWifi = likeWifi;
    }

    /** Binds this process to a network without mobile data, so playback never falls back to it. */
    public static void bindNonWifiNetwork(Activity activity) {
        ConnectivityManager cm = connectivity(activity);
        if (cm == null) return;
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            // Binds to the first network that has internet and no cellular transport. Later
            // connections of the whole process then go through it. When none is found, nothing
            // changes.
            if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                cm.bindProcessToNetwork(n);
                return;
            }
        }
    }

    /** The choice remembered for mobile data: 1 play, 2 play on Wi-Fi only, 0 ask. */
    public static int getCounter() {
        return networkChoice;
    }

    public static void setRequestCode(int choice) {
        networkChoice = choice;
    }

    // ---------------------------------------------------------------- toasts

    private static void toast(Context context, CharSequence text, boolean longDuration) {
        // Posted to the main thread, because a Toast needs a looper thread. The context is held
        // until the post runs.
        runOnMainThread(() -> Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    public static void showToast(Context context, String text) {
        toast(context, text, false);
    }

    public static void showToastRes(Context context, int resId, boolean longDuration) {
        toast(context, context.getString(resId), longDuration);
    }

    public static void showShortToastRes(Context context, int resId) {
        toast(context, context.getString(resId), false);
    }

    public static void showToastMessage(Context context, String text, boolean longDuration) {
        toast(context, text, longDuration);
    }

    public static void showMessage(Context context, int resId) {
        toast(context, context.getString(resId), true);
    }

    public static void showWaitingToast(Context context) {
        toast(context, "\u23f3 \u2026", false);
    }

    /** Repeats the message as a toast every 2 s while counter[0] stays above 0. */
    public static void startToastTimer(Context context, String name, int[] counter) {
        // A daemon timer, so it never keeps the process alive. The first toast comes after 2 s and
        // shows counter[0] as it is at that tick. The caller stops it by lowering counter[0].
        Timer timer = new Timer(name, true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling both the task and the timer ends the timer thread once the count
                // reaches 0 or less.
                if (counter[0] <= 0) {
                    cancel();
                    timer.cancel();
                    return;
                }
                toast(context, "\u23f3 " + counter[0], false);
            }
        }, 2000, 2000);
    }

    // ---------------------------------------------------------------- clipboard, browser, intents

    public static void copyTextToClipboard(Context context, String text, String label) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A null label becomes "text". Without a clipboard service, nothing happens.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(label == null ? "text" : label, text));
    }

    public static void copyToClipboard(Activity activity, String text) {
        copyTextToClipboard(activity, text, null);
    }

    public static void clearCookies(Context context) {
        // Removes every WebView cookie of every site, and flush writes the change to storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    public static void setCookie(Context context, String url, String cookie, WebView webView) {
        if (TextUtils.isEmpty(cookie)) return;
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so this happens only when one is given.
        if (webView != null) cm.setAcceptThirdPartyCookies(webView, true);
        // A header-style "a=1; b=2" string is split, because setCookie takes one cookie per call.
        for (String c : cookie.split(";")) cm.setCookie(url, c.trim());
        cm.flush();
    }

    public static void setBrowserHomepage(Context context, String url) {
        putStringPref(context, "pref_browser_homepage", url);
        // The URL is shown back as a short toast.
        toast(context, url, false);
    }

    public static void openUrlInBrowser(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // A chooser is shown even when a default browser is set. A missing handler turns into a
        // toast in startActivitySafely.
        startActivitySafely(activity, Intent.createChooser(intent, null), null);
    }

    /** Starts the intent, for a result when a request code is given and the context is an activity. */
    public static void startIntent(Context context, Intent intent, Integer requestCode) {
        // Only an Activity can receive a result. With any other context the request code is
        // dropped, and the intent gets FLAG_ACTIVITY_NEW_TASK, which startActivity needs outside
        // an activity.
        if (requestCode != null && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void startActivitySafely(Activity activity, Intent intent, Integer requestCode) {
        try {
            startIntent(activity, intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught; a SecurityException still reaches the
            // caller.
            toast(activity, e.toString(), true);
        }
    }

    /** The player of another package that is set as the projection target plays the URI. */
    public static void openVideo(Context context, Uri uri, String title, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        intent.putExtra("title", title);
        String pkg = getProjectingPackageName(context);
        if (pkg != null) intent.setPackage(pkg);
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toast(context, e.toString(), true);
        }
    }

    /** The activities of other packages that play videos. */
    public static List queryVideoPlayers(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("http://localhost/video.mp4"), "video/*");
        List result = new ArrayList();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (!context.getPackageName().equals(info.activityInfo.packageName)) result.add(info);
        }
        return result;
    }

    /** Opens the system photo picker for videos; false where there is none. */
    public static boolean launchMediaPicker(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < 33) return false;
        Intent intent = new Intent(android.provider.MediaStore.ACTION_PICK_IMAGES);
        intent.setType("video/*");
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean canOpenDocumentTree(Activity activity) {
        // True when some activity handles ACTION_OPEN_DOCUMENT_TREE.
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).resolveActivity(activity.getPackageManager()) != null;
    }

    /** Asks for access to a document tree, starting at the given URI. */
    public static void requestDocumentTree(Activity activity, Uri initial, int requestCode, String message, Handler handler,
                                           boolean multiple, boolean persistable) {
        // Passes tree = true, so the toast and the -1 message of pickDocument apply here too.
        pickDocument(activity, initial, requestCode, message, handler, multiple, true);
    }

    /** Opens the document picker, a tree when asked; the handler hears what -1 when there is none. */
    public static void pickDocument(Activity activity, Uri initial, int requestCode, String message, Handler handler,
                                    boolean multiple, boolean tree) {
        Intent intent = new Intent(tree ? Intent.ACTION_OPEN_DOCUMENT_TREE : Intent.ACTION_OPEN_DOCUMENT);
        // The category, MIME type and multiple selection apply only to single documents; a tree
        // pick takes none of them.
        if (!tree) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        }
        // EXTRA_INITIAL_URI only suggests where the picker opens.
        if (initial != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
        // The message toast appears as the picker opens.
        if (message != null) toast(activity, message, true);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // what -1 tells the caller that no picker was found. The toast shows the exception
            // text.
            if (handler != null) handler.obtainMessage(-1).sendToTarget();
            toast(activity, e.toString(), true);
        }
    }

    public static boolean hasStoragePermissions(Context context) {
        // From API 30, all-files access or READ_EXTERNAL_STORAGE is enough. Before that,
        // WRITE_EXTERNAL_STORAGE is required, which also grants read.
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager()
                || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermissions(Activity activity, int requestCode) {
        // Both permissions are asked in one request. The answer arrives in the activity's
        // onRequestPermissionsResult with requestCode.
        activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /** True when storage may be read; otherwise asks for it and returns false. */
    public static boolean checkStoragePermission(Activity activity, int requestCode, String packageName, boolean request) {
        if (hasStoragePermissions(activity)) return true;
        if (request) requestStoragePermissions(activity, requestCode);
        return false;
    }

    public static boolean checkMediaPermission(Activity activity, int requestCode) {
        // Below API 33 the storage permission decides, and it is requested when missing.
        if (Build.VERSION.SDK_INT < 33) return checkStoragePermission(activity, requestCode, activity.getPackageName(), true);
        String[] permissions = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
        for (String p : permissions) {
            // If either media permission is missing, both are requested together and false is
            // returned. The caller must check again after the permission result.
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- notifications

    /** Shows what plays with a tap that opens it again. */
    public static void showPlaybackNotification(Context context, Intent intent, String title, String text, long when) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        String channel = "playback";
        // Channels exist from API 26. Creating a channel with an existing id updates it rather
        // than adding a second one.
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with request code
        // 0, so a tap opens the latest intent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channel) : new Notification.Builder(context);
        b.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title).setContentText(text).setWhen(when)
                .setShowWhen(true).setContentIntent(pi).setAutoCancel(true);
        // A fixed notification id, so each call replaces the previous playback notification
        // instead of adding one.
        nm.notify(201, b.build());
    }

    // ---------------------------------------------------------------- history

    /** Played media, newest first, as the player records them under "pref_history". */
    public static JSONArray getHistory(Context context) {
        String json = getStringPref(context, "pref_history");
        try {
            // A missing or unreadable preference gives an empty array, so callers never get null.
            return json == null ? new JSONArray() : new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Puts what the player played first in the history, one entry per id (the TV links find it by
     * "id" and "link"), and keeps its uri as what is to be continued (getResumePath).
     */
    public static void addHistory(Context context, Intent intent, String id, String title, long duration) {
        JSONArray history = getHistory(context);
        JSONArray result = new JSONArray();
        try {
            // A new array is built because org.json cannot insert at index 0. The intent is saved
            // in URI_INTENT_SCHEME form so Intent.parseUri can read it back. A negative duration
            // is stored as "0".
            result.put(new JSONObject().put("intent", intent.toUri(Intent.URI_INTENT_SCHEME)).put("id", id)
                    .put("link", id).put("title", title).put("duration", String.valueOf(Math.max(duration, 0))));
        } catch (JSONException e) {
            // If building the entry fails, the history is left unchanged.
            return;
        }
        for (int i = 0; i < history.length(); i++) {
            JSONObject o = history.optJSONObject(i);
            // id must be non-null. Entries without an "id" read as "" and are kept unless id is
            // "".
            if (o != null && !id.equals(o.optString("id"))) result.put(o);
        }
        putStringPref(context, "pref_history", result.toString());
        // The data string is null when the intent has no data, which removes the preference.
        putStringPref(context, "pref_to_be_continued", intent.getDataString());
    }

    /**
     * The play intent of a history entry. An entry holds "intent" (the intent as a URI, see
     * Intent.toUri), "id", "title", "subtitle", "poster", "duration" and the TV "link".
     */
    public static Intent toIntent(JSONObject object, boolean newTask) {
        if (object == null) return null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Gives null rather than a bare VIEW intent when the entry has no usable intent.
        return applyIntentFromJson(intent, object, newTask) ? intent : null;
    }

    /** Puts the entry's data and extras into intent; false when the entry holds no intent. */
    public static boolean applyIntentFromJson(Intent intent, JSONObject object, boolean newTask) {
        String uri = object == null ? null : object.optString("intent", null);
        if (TextUtils.isEmpty(uri)) return false;
        try {
            // Only data, type, extras and component are copied from the saved intent. The caller's
            // own action and flags are left as they are.
            Intent saved = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            intent.setDataAndType(saved.getData(), saved.getType());
            if (saved.getExtras() != null) intent.putExtras(saved.getExtras());
            if (saved.getComponent() != null) intent.setComponent(saved.getComponent());
        } catch (java.net.URISyntaxException e) {
            return false;
        }
        // Needed when the intent is started from outside an activity.
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return true;
    }

    /** The history entry at index (a negative index gives the newest, entry 0), as an intent. */
    public static Intent getHistoryIntent(Context context, int index, boolean newTask) {
        JSONArray history = getHistory(context);
        // A negative index reads entry 0. An index past the end gives null.
        int i = index < 0 ? 0 : index;
        return i < history.length() ? toIntent(history.optJSONObject(i), newTask) : null;
    }

    /** Entry -1-group of the "to be continued" list. */
    public static Intent getPendingIntent(Context context, int index, boolean newTask) {
        // Index 0 maps to -1, which getHistoryIntent reads as entry 0. Index -2 maps to 1 and -3
        // to 2, while positive indices map below -1 and also read entry 0.
        return getHistoryIntent(context, -1 - index, newTask);
    }

    /** The first entry from offset whose "id" or deep link matches. */
    public static Pair<JSONObject, Integer> findEntryIndex(Context context, String id, String deepLink, int offset) {
        JSONArray history = getHistory(context);
        // A negative offset starts at 0, and null keys are ignored. Returns the entry with its
        // index, or null.
        for (int i = Math.max(offset, 0); i < history.length(); i++) {
            JSONObject o = history.optJSONObject(i);
            if (o == null) continue;
            if ((id != null && id.equals(o.optString("id"))) || (deepLink != null && deepLink.equals(o.optString("link")))) {
                return new Pair<>(o, i);
            }
        }
        return null;
    }

    /** title, subtitle, id, poster and duration of every history entry. */
    public static List<List<String>> buildHistoryList(Context context) {
        JSONArray history = getHistory(context);
        List<List<String>> result = new ArrayList<>();
        for (int i = 0; i < history.length(); i++) {
            JSONObject o = history.optJSONObject(i);
            // Entries without "id" are skipped. poster falls back to the id and duration to "0",
            // while a missing title or subtitle becomes "".
            if (o == null || !o.has("id")) continue;
            result.add(Arrays.asList(o.optString("title"), o.optString("subtitle"), o.optString("id"),
                    o.optString("poster", o.optString("id")), o.optString("duration", "0")));
        }
        return result;
    }

    /**
     * A shared JSON file: a "valvonex.sharing.media" message opens as a message link, as a push
     * does; anything else is imported as collections.
     */
    public static void handleSharedLink(Activity activity, String json) {
        try {
            // The message is sent again as the app's own message link with the whole text in
            // json64, so it takes the same path as a push. Text that is not a JSON object is
            // logged and then imported as collections.
            if (isType(new JSONObject(json), "valvonex.sharing.media")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("valvonex://message/?json64=" + base64Encode(json)));
                // setPackage keeps the link inside this app rather than offering other handlers.
                intent.setPackage(activity.getPackageName());
                startActivitySafely(activity, intent, null);
                return;
            }
        } catch (JSONException e) {
            Log.w(TAG, "handleSharedLink: " + e);
        }
        openCollectionJson(activity, json);
    }

    /** Imports the collections of the JSON text and tells how it went. */
    public static void openCollectionJson(Activity activity, String json) {
        // importFromText returns the names of the imported collections. A null or empty result
        // toasts the fixed symbol, and otherwise the names are joined by commas.
        List names = cn.valvonex.player2.BLCollection.getInstance(activity).importFromText(json);
        toast(activity, names == null || names.isEmpty() ? "\u2716" : TextUtils.join(", ", names), true);
    }

    /** Titles of the history entries, which the "to be continued" list offers. */
    public static String[] getCollectionNames(Activity activity) {
        JSONArray history = getHistory(activity);
        String[] names = new String[history.length()];
        for (int i = 0; i < names.length; i++) {
            JSONObject o = history.optJSONObject(i);
            // A missing title falls back to the id, and a non-object entry gives "" so that
            // indices match the history.
            names[i] = o == null ? "" : o.optString("title", o.optString("id"));
        }
        return names;
    }

    public static void clearCollections(Activity activity) {
        // Putting null removes the key, so getHistory then returns an empty array.
        putStringPref(activity, "pref_history", null);
    }

    // ---------------------------------------------------------------- dialogs

    /** Button clicks go to the listener and leave the dialog open; flags pick positive, negative, neutral. */
    public static void overrideButtonClicks(AlertDialog dialog, DialogInterface.OnClickListener listener,
                                            boolean positive, boolean negative, boolean neutral) {
        // The listeners go straight onto the Button views, bypassing the dialog's own handler,
        // which dismisses after a click. Buttons exist only once the dialog is shown, hence the
        // show listener.
        Runnable bind = () -> {
            int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            boolean[] flags = {positive, negative, neutral};
            for (int i = 0; i < 3; i++) {
                Button b = dialog.getButton(which[i]);
                final int w = which[i];
                if (flags[i] && b != null) b.setOnClickListener(v -> listener.onClick(dialog, w));
            }
        };
        // setOnShowListener replaces any show listener set earlier, including one from
        // setTitleListeners on the same dialog.
        if (dialog.isShowing()) bind.run();
        else dialog.setOnShowListener(d -> bind.run());
    }

    /** Left and right on the list move to the buttons; the list starts at the given row. */
    public static void bindDialogKeys(AlertDialog dialog, int position) {
        // Only the release of DPAD_RIGHT is consumed; every other key and action is left to the
        // dialog.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                focusDialogButton(dialog);
                return true;
            }
            return false;
        });
        ListView list = dialog.getListView();
        // getListView is null for a dialog without a list, and a negative position leaves the
        // selection alone.
        if (list != null && position >= 0) list.setSelection(position);
    }

    /** Focuses the first visible button. */
    public static void focusDialogButton(AlertDialog dialog) {
        // Checked in the order positive, neutral, negative. Missing buttons and those that are not
        // VISIBLE are skipped.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            Button b = dialog.getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE) {
                b.requestFocus();
                return;
            }
        }
    }

    /** Sets a button's text (null hides it) and whether it shows. */
    public static void setDialogButton(DialogInterface dialog, int which, String text, boolean visible) {
        Button b = ((AlertDialog) dialog).getButton(which);
        if (b == null) return;
        if (text != null) b.setText(text);
        // A null text keeps the current label. The button shows only when visible is set and its
        // label ends up non-empty, so (null, true) on a blank button hides it.
        b.setVisibility(visible && (text != null || b.getText().length() > 0) ? View.VISIBLE : View.GONE);
    }

    public static View getAlertTitleView(AlertDialog dialog) {
        Window w = dialog.getWindow();
        if (w == null) return null;
        // alertTitle is the framework's id for the title view, looked up by name. 0 means it was
        // not found.
        int id = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
        return id == 0 ? null : w.findViewById(id);
    }

    public static void setTitleListeners(AlertDialog dialog, View.OnClickListener click, View.OnLongClickListener longClick,
                                         View.OnTouchListener touch) {
        Runnable bind = () -> {
            View title = getAlertTitleView(dialog);
            if (title == null) return;
            // The title becomes focusable, so D-pad users can reach it and its listeners.
            title.setFocusable(true);
            if (click != null) title.setOnClickListener(click);
            if (longClick != null) title.setOnLongClickListener(longClick);
            if (touch != null) title.setOnTouchListener(touch);
        };
        if (dialog.isShowing()) bind.run();
        else dialog.setOnShowListener(d -> bind.run());
    }

    /** The row view of the list at position, or null when it is not on screen. */
    public static View getViewAtPosition(int position, ListView list, boolean scroll) {
        int first = list.getFirstVisiblePosition();
        // Child views exist only for visible rows, so the position minus the first visible
        // position is the child index: position 12 with first 10 is child 2.
        if (scroll && (position < first || position > list.getLastVisiblePosition())) list.setSelection(position);
        int index = position - list.getFirstVisiblePosition();
        return index >= 0 && index < list.getChildCount() ? list.getChildAt(index) : null;
    }

    /** A height that is the given part of the screen. */
    public static int getDialogHeight(AlertDialog dialog, float ratio) {
        // A ratio of 0.5 on a screen 1920 pixels high gives 960.
        return (int) (dialog.getContext().getResources().getDisplayMetrics().heightPixels * ratio);
    }

    /** Places the window: gravity, x, y, width, height, and dim amount out of 255 (MIN_VALUE keeps a value). */
    public static void layoutDialog(AlertDialog dialog, int gravity, int x, int y, int width, int height, int dim) {
        Window w = dialog.getWindow();
        if (w == null) return;
        WindowManager.LayoutParams lp = w.getAttributes();
        // gravity, x and y are always set. Width, height and dim change only when they are not
        // Integer.MIN_VALUE, and dim 128 gives a dim amount of about 0.5.
        lp.gravity = gravity;
        lp.x = x;
        lp.y = y;
        if (width != Integer.MIN_VALUE) lp.width = width;
        if (height != Integer.MIN_VALUE) lp.height = height;
        if (dim != Integer.MIN_VALUE) lp.dimAmount = dim / 255f;
        w.setAttributes(lp);
    }

    /** Adds the buttons that have a text and the cancel listener, then creates and shows the dialog. */
    private static AlertDialog showWithButtons(AlertDialog.Builder builder, String positive, String neutral, String negative,
                                               DialogInterface.OnClickListener listener,
                                               DialogInterface.OnCancelListener cancelListener) {
        // Buttons with a null text are not added. All three share one listener, which tells them
        // apart by which.
        if (positive != null) builder.setPositiveButton(positive, listener);
        if (neutral != null) builder.setNeutralButton(neutral, listener);
        if (negative != null) builder.setNegativeButton(negative, listener);
        if (cancelListener != null) builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        // The dialog is shown here, so callers get one whose buttons and list view already exist.
        dialog.show();
        return dialog;
    }

    /** A single-choice list; the buttons report to buttonListener, a tap on a row to itemListener. */
    public static AlertDialog buildSingleChoiceDialog(AlertDialog.Builder builder, String title, String[] items, int checked,
                                                      String positive, String neutral, String negative, boolean cancelable,
                                                      DialogInterface.OnClickListener itemListener,
                                                      DialogInterface.OnClickListener buttonListener,
                                                      DialogInterface.OnCancelListener cancelListener) {
        // checked -1 shows no row checked. A tap on a row does not close the dialog.
        builder.setTitle(title).setCancelable(cancelable).setSingleChoiceItems(items, checked, itemListener);
        return showWithButtons(builder, positive, neutral, negative, buttonListener, cancelListener);
    }

    public static void showSingleChoiceDialog(AlertDialog.Builder builder, String title, String[] items, int checked,
                                              boolean cancelable, String positive, String neutral,
                                              DialogInterface.OnClickListener buttonListener,
                                              DialogInterface.OnClickListener itemListener,
                                              DialogInterface.OnCancelListener cancelListener) {
        // The argument order differs from buildSingleChoiceDialog: buttonListener comes before
        // itemListener here, and no negative button is offered.
        buildSingleChoiceDialog(builder, title, items, checked, positive, neutral, null, cancelable, itemListener,
                buttonListener, cancelListener);
    }

    /** A multi-choice list; the buttons report to buttonListener. */
    public static AlertDialog createMultiChoiceDialog(AlertDialog.Builder builder, String title, String[] items, boolean[] checked,
                                                      String positive, String neutral, String negative, boolean cancelable,
                                                      DialogInterface.OnMultiChoiceClickListener itemListener,
                                                      DialogInterface.OnClickListener buttonListener,
                                                      DialogInterface.OnCancelListener cancelListener) {
        // The dialog writes each row tap into checked in place, so the array always holds the
        // current state.
        builder.setTitle(title).setCancelable(cancelable).setMultiChoiceItems(items, checked, itemListener);
        return showWithButtons(builder, positive, neutral, negative, buttonListener, cancelListener);
    }

    /**
     * Like the above with the buttons kept open when keepOpen is set, and the long-press of a row reported to
     * the second multi-choice listener.
     */
    public static void showMultiChoiceDialog(AlertDialog.Builder builder, String title, String[] items, String positive,
                                             String neutral, String negative, boolean[] checked, boolean cancelable,
                                             boolean keepOpen, DialogInterface.OnMultiChoiceClickListener itemListener,
                                             DialogInterface.OnClickListener buttonListener,
                                             MultiChoiceLongClickListener longClickListener,
                                             DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = createMultiChoiceDialog(builder, title, items, checked, positive, neutral, negative, cancelable,
                itemListener, buttonListener, cancelListener);
        // With keepOpen, the negative and neutral buttons report to buttonListener and leave the
        // dialog open. The positive button still closes it.
        if (keepOpen) overrideButtonClicks(dialog, buttonListener, false, true, true);
        if (longClickListener != null && dialog.getListView() != null) {
            dialog.getListView().setOnItemLongClickListener((parent, view, position, id) -> {
                // picked.get(0) is the lowest checked index. With rows 2 and 5 checked,
                // long-pressing row 1 or 2 gives true and row 3 gives false.
                List<Integer> picked = getCheckedIndices(checked);
                longClickListener.onLongClick(dialog, position, !picked.isEmpty() && position <= picked.get(0));
                // Returning true consumes the long press, so no click follows.
                return true;
            });
        }
    }

    /**
     * Multi-choice with OK: the handler hears what 1 with Pair(checked, title) on OK and what -1 on
     * cancel. Unless emptyAllowed, OK needs a check.
     */
    public static void showMultiChoice(Activity activity, AlertDialog.Builder builder, Handler handler, boolean emptyAllowed,
                                       String[] items, boolean[] checked, String title) {
        // A one-element array lets the lambdas set the flag. The dismiss listener runs after every
        // close, including OK, so the flag tells OK apart from cancel.
        boolean[] answered = {false};
        // The item listener copies each tap into checked, so the handler receives the final state.
        builder.setTitle(title).setMultiChoiceItems(items, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // With nothing checked and emptyAllowed false, OK sends nothing. The dialog
                    // still closes, and the dismiss listener then sends -1.
                    if (!emptyAllowed && getCheckedIndices(checked).isEmpty()) return;
                    answered[0] = true;
                    handler.obtainMessage(1, new Pair(checked, title)).sendToTarget();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(d -> {
                    if (!answered[0]) handler.obtainMessage(-1).sendToTarget();
                });
        builder.create().show();
    }

    /**
     * Multi-choice with a confirm: positive sends what 1 and negative what 2, each with Pair(checked,
     * items).
     */
    public static void showConfirmChoiceDialog(Activity activity, AlertDialog.Builder builder, Handler handler, boolean cancelable,
                                               String title, String positive, String negative, String[] items, boolean[] checked,
                                               String message) {
        // Each row tap is copied into checked, which both button messages carry.
        builder.setTitle(title).setCancelable(cancelable)
                .setMultiChoiceItems(items, checked, (d, which, isChecked) -> checked[which] = isChecked);
        if (message != null) builder.setMessage(message);
        // A null positive text uses the platform's OK label.
        builder.setPositiveButton(positive != null ? positive : activity.getString(android.R.string.ok),
                (d, which) -> handler.obtainMessage(1, new Pair(checked, items)).sendToTarget());
        // Without a negative text there is no negative button, and closing with back sends no
        // message.
        if (negative != null) builder.setNegativeButton(negative, (d, which) -> handler.obtainMessage(2, new Pair(checked, items)).sendToTarget());
        builder.create().show();
    }

    /** A yes/no question; yes runs the action. */
    public static void showConfirmDialog(Activity activity, String message, Runnable onConfirm) {
        // A null message shows "?". Cancel and back do nothing.
        new AlertDialog.Builder(activity).setMessage(message != null ? message : "?")
                .setPositiveButton(android.R.string.ok, (d, w) -> onConfirm.run())
                .setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /** A message with a text field; OK sends what 1 with the text to the handler. */
    public static void showMessageDialog(Activity activity, String title, String text, Handler handler) {
        // No message, cancelable, and the text is selected when the field gets focus.
        showTextInputDialog(activity, title, null, text, false, null, true, true, handler);
    }

    public static void showSimpleInputDialog(Activity activity, String title, String message, String text, boolean selectAll,
                                             Handler handler) {
        showTextInputDialog(activity, title, message, text, false, null, true, selectAll, handler);
    }

    /**
     * Asks for a line of text, masked for passwords. OK sends what 1 with the text, cancel what 0; hint shows when
     * the field is empty.
     */
    public static void showTextInputDialog(Activity activity, String title, String message, String text, boolean password,
                                           String hint, boolean cancelable, boolean selectAll, Handler handler) {
        // The field is built in code and wrapped in a padded layout so it does not touch the
        // dialog's edges.
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        // The password variation works only together with TYPE_CLASS_TEXT; the pair masks the
        // input.
        if (password) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (text != null) input.setText(text);
        if (hint != null) input.setHint(hint);
        if (selectAll) input.setSelectAllOnFocus(true);
        LinearLayout layout = new LinearLayout(activity);
        // 16 dp in pixels: at density 2 the side padding is 32 px and the top padding 16 px.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad / 2, pad, 0);
        layout.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(layout).setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // The text is read when OK is pressed, so it is the edited value. Back or a
                    // touch outside a cancelable dialog sends nothing.
                    if (handler != null) handler.obtainMessage(1, input.getText().toString()).sendToTarget();
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> {
                    if (handler != null) handler.obtainMessage(0).sendToTarget();
                }).create().show();
    }

    /** One click of the choice dialog's buttons: positive sends what 1 with the checked values. */
    public static void onSelectionDialogClick(Handler handler, boolean[] checked, Object target, Activity activity,
                                              AlertDialog.Builder builder, boolean flag, String firstText, String secondText,
                                              String selectedValue, String[] options, DialogInterface dialog, int which) {
        // A which of 0 or more is a row and only flips checked[which]. Button codes are negative:
        // neutral sets every entry to flag and sends 2, and any other button sends -1.
        if (which >= 0) {
            checked[which] = !checked[which];
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            handler.obtainMessage(1, new Pair(target, selectStrings(options, checked))).sendToTarget();
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            // flag true checks every entry and false clears them all.
            Arrays.fill(checked, flag);
            handler.obtainMessage(2, target).sendToTarget();
        } else {
            handler.obtainMessage(-1, target).sendToTarget();
        }
    }

    // Small holder class for selected index
    static class SelectedIndexListener implements DialogInterface.OnClickListener {
        /**
         * The array object is shared, so whoever holds it sees the latest click index in slot 0.
         */
        int[] selected;

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Stores the clicked index in slot 0; selected must exist.
            this.selected[0] = which;
        }
    }

    /** The button of the video-cache folder chooser: applies the folder picked through SelectedIndexListener. */
    static class CacheDirClickListener implements DialogInterface.OnClickListener {
        Context context;
        /**
         * Storage paths, indexed by the position the user chose.
         */
        String[] names;
        int[] indexes;
        /**
         * String resource shown when the folder cannot be used although permission is granted.
         */
        int toastResId;
        Handler handler;
        /**
         * Request code passed to the storage permission request after a failure.
         */
        int requestCode;

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // indexes[0] holds the chosen position and must be set first.
            String newCache = names[indexes[0]];
            // setVideoCacheSdPath saves the path only when the cache folder under it can be
            // created and written.
            if (!Utils.setVideoCacheSdPath(context, newCache)) {
                // On failure, this shows a toast if permissions exist, otherwise requests them from an
                // Activity.
                if (Utils.hasStoragePermissions(context)) {
                    Utils.showToastRes(context, toastResId, true);
                } else if (context instanceof Activity) {
                    Utils.requestStoragePermissions((Activity) context, requestCode);
                }
            }
            // Message 1 carries the chosen path even when setting it failed.
            if (handler != null) {
                handler.obtainMessage(1, newCache).sendToTarget();
            }
        }
    }
}
