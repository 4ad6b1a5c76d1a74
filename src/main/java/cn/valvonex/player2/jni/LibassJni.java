/*
 * Feeds ASS/SSA subtitle tracks to a native renderer loaded through JNI, and keeps the Java-side
 * style and display settings that are pushed to it. The listener callback a() either makes a track
 * object current or queues it as next. The callback d() sends data chunks to handleData or buffers
 * them for the queued object, and c() holds one embedded font until initTrack hands it to the
 * native side. initTrack sets up a native track box, and for header-style tracks it parses the
 * script's Style lines to choose a default and a secondary style; handleData then sends dialogue
 * or whole-script bytes and marks dialogue ready. Each effective style value is resolved in the
 * order global settings, provider settings, script default, and is sent as a "Style.Field=value"
 * override string.
 */
package cn.valvonex.player2.jni;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.text.ssa.SsaParser;

import cn.valvonex.common.SessionConfig;
import cn.valvonex.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LibassJni implements SsaParser.SsaParserListener, MatroskaExtractor.MatroskaExtractorListener {
    /**
     * When true, which is the default, fonts passed to c() are dropped, initTrack adds no embedded
     * font, and f() only logs.
     */
    public boolean ignoreMkvFonts = true;
    /**
     * Guards against re-entry, so a renderAt call made while render is running returns without
     * drawing.
     */
    private boolean rendering = false;
    /**
     * Holds the AssTrackInfo entries added by initTrack; handleData looks up an object's mode here
     * and drops data for objects it cannot find. clearCurrentData empties it, so it usually holds
     * only the current track.
     */
    private List assTracks = new ArrayList();
    /**
     * Effective user settings; their style fields win over providerSettings and the script default
     * wherever values are resolved, and fields that are unset keep the AssStyle sentinels.
     */
    private AssSettings globalSettings = new AssSettings();
    /**
     * Defaults loaded from the SettingsProvider in the constructor or by applyProviderMap; they
     * come second in precedence, and applyProviderSettings copies them wholesale into
     * globalSettings.
     */
    private AssSettings providerSettings = new AssSettings();
    /**
     * Style chosen from the current script by pickDefaultStyle; a non-empty font name here marks
     * that a script style has been parsed, and its name becomes the prefix of every override
     * string.
     */
    private AssStyle originalDefaultStyle = new AssStyle();
    /**
     * Extra style that also gets the outline and shadow overrides, found through a \r tag or
     * through near-equal usage; null when no style qualifies.
     */
    private AssStyle secondaryStyle = null;
    /**
     * Single slot for the latest embedded font; a second font arriving before initTrack replaces
     * the first, and initTrack clears the slot once the font is added.
     */
    private byte[] pendingFontData = null;
    private String pendingFontName = null;
    /**
     * Private copies of the chunks that arrived for nextObject, replayed in arrival order through
     * handleData once that object becomes current.
     */
    private List pendingChunks = new ArrayList();
    private Context context;
    private ActivationListener activationListener;
    private SettingsProvider settingsProvider;
    /**
     * Read once from the pref_disable_ass preference; when false, most native calls are skipped,
     * and a() still returns this value to its caller.
     */
    public boolean assEnabled;
    /**
     * Last non-zero type passed to onSubtitleTypeChanged; only type 2 allows rendering at a real
     * position and makes isReady true.
     */
    private int subtitleType;
    /**
     * Found by findDefaultFontPath in the constructor, even when ASS is disabled.
     */
    private String defaultFontPath;
    /**
     * Object whose data goes straight to the native track; d() and kickOffNextObject compare it by
     * identity.
     */
    private Object currentObject;
    /**
     * Object queued by a() while another is current; kickOffNextObject promotes it, using
     * nextTracks as its init data.
     */
    private Object nextObject;
    private List nextTracks;
    /**
     * Set by handleData once a track's first data has been sent; it gates rendering and isReady,
     * and decides whether applySeriesSettings sends style overrides.
     */
    private boolean dialogueReady;
    /**
     * Holder last passed to setSurfaceAndSize; removeSurface detaches the surface only when given
     * this same holder.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Time of the last onNewTrackSelected call; a() checks it to decide whether a new object
     * replaces the current one within 999 ms.
     */
    private long lastSwitchTime;

    /**
     * Always null here, so a new or reset AssStyle starts with no font name and hasFontName
     * returns false.
     */
    private static final String defaultFontName = null;

    static {
        // Loads the native library when the class initialises, before any native method below can
        // be called.
        System.loadLibrary("BL");
    }

    /**
     * Identity hashes of both objects, for log lines.
     */
    private String debugState() {
        return "current " + Utils.getIdentityHash(this.currentObject) + " next " + Utils.getIdentityHash(this.nextObject);
    }

    /**
     * Renders the list as ["id: 1, mode: 1", "id: 2, mode: 3"] using AssTrackInfo.toString; an
     * empty list gives [].
     */
    private String describeTracks(List tracks) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");

        for (int i = 0; i < tracks.size(); ++i) {
            AssTrackInfo info = (AssTrackInfo) tracks.get(i);
            builder.append("\"");
            builder.append(info);
            builder.append("\", ");
        }

        int length = builder.length();
        if (!tracks.isEmpty()) {
            // drop the trailing ", "
            builder.delete(length - 2, length);
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Scans /system/fonts for two files: the largest file overall, and the largest font whose name
     * lacks "serif" or contains both "serif" and "sans". For example, with a largest file of 10 MB
     * and such a sans file of 8 MB, the gap ratio is 0.2, below 0.3, so the sans path wins; with a
     * 6 MB sans file the ratio is 0.4 and the largest file is returned. With no sans candidate its
     * size stays 0, the ratio is 1, and the largest file is chosen.
     */
    private String findDefaultFontPath() {
        File[] files = new File("/system/fonts/").listFiles();
        File largestFile = null;
        File largestSansFile = null;
        long largestSize = 0L;
        long largestSansSize = 0L;

        for (int i = 0; i < files.length; ++i) {
            File file = files[i];
            if (file.length() > largestSize) {
                largestSize = file.length();
                largestFile = file;
            }

            String lowerName = file.getName().toLowerCase();
            boolean isSerif = lowerName.contains("serif");
            if ((!isSerif || isSerif && lowerName.contains("sans")) && file.length() > largestSansSize) {
                largestSansSize = file.length();
                largestSansFile = file;
            }
        }

        // prefer the sans font when it is nearly as large as the largest font
        if ((float) Math.abs(largestSize - largestSansSize) * 1.0f / (float) largestSize < 0.3F) {
            return largestSansFile.getAbsolutePath();
        } else {
            return largestFile.getAbsolutePath();
        }
    }

    /**
     * Default for pref_ass_offset: 55 on a non-TV device running API 33 or newer, 115 otherwise.
     */
    private int defaultAssOffset() {
        return !Utils.isTvMode(this.context) && Build.VERSION.SDK_INT >= 33 ? 55 : 115;
    }

    /**
     * Map holding the four colour keys, each bound to null; containsStyleColorKeys returns true
     * for it because it tests keys, not values. applySettingsMap reads only 1c, 3c and 4c, so the
     * 2c entry has no effect there.
     */
    public static Map emptyStyleOverrides() {
        HashMap map = new HashMap(4);
        map.put("1c", (Object) null);
        map.put("2c", (Object) null);
        map.put("3c", (Object) null);
        map.put("4c", (Object) null);
        return map;
    }

    /**
     * Adds centiseconds to the result of parseTimestampSeconds, taken from the two digits at
     * colonIndex+7 and +8 that follow "MM:SS." after the hour colon. Example: for "1:23:45.67"
     * with colonIndex at the first colon, the seconds come to 5025, giving 5025000 + 600 + 70 =
     * 5025670 ms. The caller has already checked that colonIndex+8 lies inside the array.
     */
    private long parseTimestampMillis(byte[] bytes, int colonIndex) {
        return this.parseTimestampSeconds(bytes, colonIndex) * 1000L + (long) (100 * (bytes[colonIndex + 7] - 48)) + (long) (10 * (bytes[colonIndex + 8] - 48));
    }

    /**
     * Walks left from the colon over ASCII digits to find where the hour starts, so an hour of any
     * length parses: each hour digit is scaled by 3600 while the digits before it are multiplied
     * by 10. Minutes and seconds are read at fixed offsets, so the text must have the form
     * H:MM:SS. For "12:05:09" the hours give 43200 and the rest gives 300 + 9, so the result is
     * 43509.
     */
    private long parseTimestampSeconds(byte[] bytes, int colonIndex) {
        int i;
        for (i = colonIndex - 1; i >= 0; --i) {
            byte digit = bytes[i];
            if (digit < 48 || digit > 57) {
                break;
            }
        }

        long hours = 0L;

        for (i += 1; i < colonIndex; ++i) {
            hours = hours * 10L + (long) (3600 * (bytes[i] - 48));
        }

        return hours + (long) (600 * (bytes[colonIndex + 1] - 48)) + (long) (60 * (bytes[colonIndex + 2] - 48)) + (long) (10 * (bytes[colonIndex + 4] - 48)) + (long) (bytes[colonIndex + 5] - 48);
    }

    /**
     * Returns the stored offset in milliseconds. On first use the preference is seeded with
     * defaultAssOffset (Integer.MIN_VALUE marks it absent), and the value is clamped to [-1000,
     * 1000], so a stored 1500 yields 1000.
     */
    private int getAssOffsetMs() {
        int offset = SessionConfig.getInt("pref_ass_offset", Integer.MIN_VALUE);
        if (offset == Integer.MIN_VALUE) {
            offset = this.defaultAssOffset();
            SessionConfig.setInt("pref_ass_offset", offset);
        }

        return Math.min(Math.max(offset, -1000), 1000);
    }

    /**
     * False for a null or empty map; true when any of the four colour keys is present, even if
     * bound to null.
     */
    public static boolean containsStyleColorKeys(Map map) {
        return map != null && map.size() != 0 ? map.containsKey("1c") || map.containsKey("2c") || map.containsKey("3c") || map.containsKey("4c") : false;
    }

    /**
     * Linear search starting at index from; returns -1 when the byte is absent or from is past the
     * end.
     */
    private int indexOfByte(byte value, byte[] bytes, int from) {
        for (int i = from; i < bytes.length; ++i) {
            if (value == bytes[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Promotes nextObject to current when none is current, or when force is set, after clearing
     * the current native data. The promotion goes through a(), which with no current object takes
     * its init branch and calls initTrack. The buffered chunks are replayed only afterwards,
     * because handleData drops data for objects that initTrack has not yet registered. Without
     * force and with a current object, nothing happens.
     */
    private void kickOffNextObject(boolean force) {
        if (this.nextObject != null) {
            if (this.currentObject != null && force) {
                Log.w("LibassJni", "[subs-ass]kickOffNextIdObject by force " + this.debugState());
                this.clearCurrentData();
                this.currentObject = null;
            }

            if (this.currentObject == null) {
                Object next = this.nextObject;
                if (next != null) {
                    this.nextObject = null;
                    StringBuilder builder = new StringBuilder("[subs-ass]kickOffNextIdObject next become current ");
                    builder.append(Utils.getIdentityHash(next));
                    Log.d("LibassJni", builder.toString());
                    this.a(next, this.nextTracks);
                    this.nextTracks = null;

                    // Replayed chunks start at offset 0 because each one was already cut to its
                    // own range when buffered.
                    for (byte[] chunk : (List<byte[]>) this.pendingChunks) {
                        this.handleData(this.currentObject, chunk, 0, chunk.length);
                    }

                    this.pendingChunks.clear();
                }
            }

        }
    }

    /**
     * No-argument form used by the Runnable that a() posts.
     */
    private void kickOffNextForced() {
        this.kickOffNextObject(true);
    }

    /**
     * Builds the override strings for style, falling back per field to providerSettings and then
     * to the script default, and sends them in one call. The prefix is the script default style's
     * name, or "Default." when no script style has a name; the secondary style's prefix is used
     * only for outline and shadow.
     */
    private void applyStyleOverrides(AssStyle style) {
        ArrayList overrides = new ArrayList(7);
        AssStyle fallbackStyle = this.providerSettings.style;
        boolean noDefaultName = TextUtils.isEmpty(this.originalDefaultStyle.name);
        String secondaryPrefix = null;
        String prefix;
        if (!noDefaultName) {
            StringBuilder prefixBuilder = new StringBuilder();
            prefixBuilder.append(this.originalDefaultStyle.name);
            prefixBuilder.append(".");
            prefix = prefixBuilder.toString();
            if (this.secondaryStyle != null && !TextUtils.isEmpty(this.secondaryStyle.name)) {
                StringBuilder secondaryBuilder = new StringBuilder();
                secondaryBuilder.append(this.secondaryStyle.name);
                secondaryBuilder.append(".");
                secondaryPrefix = secondaryBuilder.toString();
            }
        } else {
            prefix = "Default.";
        }

        this.addStyleOverrides(prefix, secondaryPrefix, style, fallbackStyle, overrides);
        // Every resolved field is sent on each call, not just the one that changed.
        this.setStyleOverrides((String[]) overrides.toArray(new String[0]));
    }

    /**
     * Reads a V4+ Style line, which must split into exactly 23 comma-separated fields: name, font
     * name, size, primary, outline and back colours, bold, spacing, outline and shadow come from
     * fields 0, 1, 2, 3, 5, 6, 7, 13, 16 and 17. Spacing, outline and shadow are stored divided by
     * the font size, so an outline of 2 at size 20 becomes 0.1. Any other field count, or an
     * exception while parsing, gives null. Each parsed style also goes through mergeDefaultStyle,
     * so the first valid line fills any unset global values.
     */
    private AssStyle parseStyleLine(String line) {
        String[] fields = line.split(",");
        if (fields.length == 23) {
            AssStyle style = new AssStyle();

            try {
                style.name = fields[0].trim();
                double fontSize = Utils.parseLeadingDouble(fields[2]);
                style.primaryColor = AssStyle.parseAssColor(fields[3]);
                style.outlineColor = AssStyle.parseAssColor(fields[5]);
                style.backColor = AssStyle.parseAssColor(fields[6]);
                style.bold = Utils.parseIntOrZero(fields[7]);
                style.spacing = Utils.parseLeadingDouble(fields[13]) / fontSize;
                style.outline = Utils.parseLeadingDouble(fields[16]) / fontSize;
                style.shadow = Utils.parseLeadingDouble(fields[17]) / fontSize;
                style.fontName = fields[1];
                style.fontSize = fontSize;
                this.mergeDefaultStyle(style);
                return style;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Collects each Style line that follows a newline; the substring starts one character after
     * the colon, skipping the space, and ends at the next newline, so a final line without a
     * newline is skipped. It then picks the default and secondary styles, records the default, and
     * re-applies the provider's series settings, which reset and refill globalSettings when that
     * map is non-empty.
     */
    private void parseStylesFromScript(String script) {
        ArrayList styles = new ArrayList();
        int from = 0;

        while (true) {
            int styleStart = script.indexOf("\nStyle:", from);
            if (styleStart <= 0) {
                break;
            }

            from = styleStart + 7;
            int lineEnd = script.indexOf("\n", from);
            if (lineEnd > 0) {
                AssStyle style = this.parseStyleLine(script.substring(styleStart + 8, lineEnd));
                if (style != null) {
                    styles.add(style);
                }
            }
        }

        AssStyle defaultStyle = this.pickDefaultStyle(styles, script);
        if (defaultStyle != null) {
            this.secondaryStyle = this.pickSecondaryStyle(defaultStyle, styles, script);
            this.originalDefaultStyle = defaultStyle;
            // Merging again changes only the global fields that are still unset after the per-line
            // merges in parseStyleLine.
            this.mergeDefaultStyle(defaultStyle);
            StringBuilder builder = new StringBuilder("[subs-ass]originalDefaultStyle: ");
            builder.append(this.originalDefaultStyle);
            Log.d("LibassJni", builder.toString());
            SettingsProvider provider = this.settingsProvider;
            if (provider != null) {
                this.applySeriesSettings(provider.getSeriesSettings());
            }
        }
    }

    /**
     * Read by the AssStyle constructor and by AssStyle.reset.
     */
    static String getDefaultFontName() {
        return defaultFontName;
    }

    /**
     * Resets settings, then fills only the keys present. Values are strings: numbers are parsed by
     * the Utils helpers and colours by AssStyle.parseColor, so both "#RRGGBB" and "&HAABBGGRR"
     * forms are accepted. The keys match those written by getSettingsMap and getDefaultStyleMap. A
     * null map or null settings leaves everything untouched.
     */
    private void applySettingsMap(Map map, AssSettings settings) {
        if (map != null && settings != null) {
            settings.reset();
            if (map.containsKey("dimLevel")) {
                // The map calls brightness "dimLevel".
                settings.brightness = Utils.parseIntOrZero((String) map.get("dimLevel"));
            }

            if (map.containsKey("fontScale")) {
                settings.fontScale = Utils.parseLeadingDouble((String) map.get("fontScale"));
            }

            if (map.containsKey("linePosition")) {
                settings.linePosition = Utils.parseLeadingDouble((String) map.get("linePosition"));
            }

            if (map.containsKey("delayMillis")) {
                settings.delayMillis = Utils.parseIntOrZero((String) map.get("delayMillis"));
            }

            AssStyle style = settings.style;
            if (map.containsKey("fn")) {
                style.fontName = (String) map.get("fn");
            }

            if (map.containsKey("b")) {
                style.bold = Utils.parseIntOrZero((String) map.get("b"));
            }

            if (map.containsKey("bord")) {
                style.outline = Utils.parseLeadingDouble((String) map.get("bord"));
            }

            if (map.containsKey("fsp")) {
                style.spacing = Utils.parseLeadingDouble((String) map.get("fsp"));
            }

            if (map.containsKey("shad")) {
                settings.style.shadow = Utils.parseLeadingDouble((String) map.get("shad"));
            }

            if (map.containsKey("1c")) {
                style.primaryColor = AssStyle.parseColor((String) map.get("1c"));
            }

            if (map.containsKey("3c")) {
                style.outlineColor = AssStyle.parseColor((String) map.get("3c"));
            }

            if (map.containsKey("4c")) {
                style.backColor = AssStyle.parseColor((String) map.get("4c"));
            }
        }

    }

    /**
     * Resets the native state and the Java per-track state: the buffered font, the registered
     * tracks and the script default style. globalSettings, nextObject and pendingChunks are kept,
     * and AssStyle.reset keeps the default style's name.
     */
    private void clearCurrentData() {
        Log.d("LibassJni", "[subs-ass]clearCurrentData");
        this.reset();
        this.dialogueReady = false;
        this.pendingFontData = null;
        this.assTracks.clear();
        this.originalDefaultStyle.reset();
    }

    /**
     * For each field, the first set value among style, fallbackStyle and the script default wins.
     * Unset means 0 for colours, empty for the font name, negative for bold, outline and shadow,
     * and Double.MIN_VALUE for spacing. A fallback outline or shadow counts only when it is above
     * zero. Example: a global outline that is unset, a provider outline of 0.0, a script outline
     * of 0.1 and font size 20, with prefix "Main.", give "Main.Outline=2.0".
     */
    private void addStyleOverrides(String prefix, String secondaryPrefix, AssStyle style, AssStyle fallbackStyle, List overrides) {
        int color;
        if (style.primaryColor != 0) {
            color = style.primaryColor;
        } else if (fallbackStyle.primaryColor != 0) {
            color = fallbackStyle.primaryColor;
        } else {
            color = this.originalDefaultStyle.primaryColor;
        }

        StringBuilder builder;
        if (color != 0) {
            builder = new StringBuilder();
            builder.append(prefix);
            builder.append("PrimaryColour=");
            // Colours are written in ASS form; see toAssColorValue.
            builder.append(AssStyle.toAssColorText(color));
            overrides.add(builder.toString());
        }

        if (style.outlineColor != 0) {
            color = style.outlineColor;
        } else if (fallbackStyle.outlineColor != 0) {
            color = fallbackStyle.outlineColor;
        } else {
            color = this.originalDefaultStyle.outlineColor;
        }

        if (color != 0) {
            builder = new StringBuilder();
            builder.append(prefix);
            builder.append("OutlineColour=");
            builder.append(AssStyle.toAssColorText(color));
            overrides.add(builder.toString());
        }

        if (style.backColor != 0) {
            color = style.backColor;
        } else if (fallbackStyle.backColor != 0) {
            color = fallbackStyle.backColor;
        } else {
            color = this.originalDefaultStyle.backColor;
        }

        if (color != 0) {
            builder = new StringBuilder();
            builder.append(prefix);
            builder.append("BackColour=");
            builder.append(AssStyle.toAssColorText(color));
            overrides.add(builder.toString());
        }

        String fontName;
        if (!TextUtils.isEmpty(style.fontName)) {
            fontName = style.fontName;
        } else if (!TextUtils.isEmpty(fallbackStyle.fontName)) {
            fontName = fallbackStyle.fontName;
        } else {
            fontName = this.originalDefaultStyle.fontName;
        }

        if (!TextUtils.isEmpty(fontName)) {
            builder = new StringBuilder();
            builder.append(prefix);
            builder.append("Fontname=");
            builder.append(fontName);
            overrides.add(builder.toString());
        }

        int bold;
        if (style.bold >= 0) {
            bold = style.bold;
        } else if (fallbackStyle.bold >= 0) {
            bold = fallbackStyle.bold;
        } else {
            bold = this.originalDefaultStyle.bold;
        }

        if (bold >= 0) {
            builder = new StringBuilder();
            builder.append(prefix);
            builder.append("Bold=");
            builder.append(bold);
            overrides.add(builder.toString());
        }

        // spacing, outline and shadow are stored relative to the font size
        double fontSize = this.getFontSize();
        double value;
        if (style.spacing != Double.MIN_VALUE) {
            value = style.spacing;
        } else if (fallbackStyle.spacing != Double.MIN_VALUE) {
            value = fallbackStyle.spacing;
        } else {
            value = this.originalDefaultStyle.spacing;
        }

        if (value != Double.MIN_VALUE) {
            StringBuilder spacingBuilder = new StringBuilder();
            spacingBuilder.append(prefix);
            spacingBuilder.append("Spacing=");
            // Font size 20 and a relative spacing of 0.25 give Spacing=5.0.
            spacingBuilder.append(fontSize * value);
            overrides.add(spacingBuilder.toString());
        }

        if (style.outline >= 0.0) {
            value = style.outline;
        } else if (fallbackStyle.outline > 0.0) {
            value = fallbackStyle.outline;
        } else {
            value = this.originalDefaultStyle.outline;
        }

        if (value >= 0.0) {
            double scaledOutline = fontSize * value;
            StringBuilder outlineBuilder = new StringBuilder();
            outlineBuilder.append(prefix);
            outlineBuilder.append("Outline=");
            outlineBuilder.append(scaledOutline);
            overrides.add(outlineBuilder.toString());
            // The secondary style gets the same absolute outline, so both styles match.
            if (!TextUtils.isEmpty(secondaryPrefix)) {
                outlineBuilder = new StringBuilder();
                outlineBuilder.append(secondaryPrefix);
                outlineBuilder.append("Outline=");
                outlineBuilder.append(scaledOutline);
                overrides.add(outlineBuilder.toString());
            }
        }

        if (style.shadow >= 0.0) {
            value = style.shadow;
        } else if (fallbackStyle.shadow > 0.0) {
            value = fallbackStyle.shadow;
        } else {
            value = this.originalDefaultStyle.shadow;
        }

        if (value >= 0.0) {
            double scaledShadow = fontSize * value;
            StringBuilder shadowBuilder = new StringBuilder();
            shadowBuilder.append(prefix);
            shadowBuilder.append("Shadow=");
            shadowBuilder.append(scaledShadow);
            overrides.add(shadowBuilder.toString());
            if (!TextUtils.isEmpty(secondaryPrefix)) {
                shadowBuilder = new StringBuilder();
                shadowBuilder.append(secondaryPrefix);
                shadowBuilder.append("Shadow=");
                shadowBuilder.append(scaledShadow);
                overrides.add(shadowBuilder.toString());
            }
        }

    }

    /**
     * With more than one style, each style's usage is the count of ",Name," in the whole script,
     * which matches dialogue lines that use that Style field. Only the first style named "Default"
     * is treated as the default candidate, and ",*Default," is tried when the plain form is
     * absent. Ties keep the earlier style. Example for the rule below: Default used 5 times and
     * another style 40 times gives 40/10 = 4, below 5, so Default stays; at 60 uses, 6 is not
     * below 5 and the other style wins. Without a Default style its usage stays -1, and the
     * most-used style is returned.
     */
    private AssStyle pickDefaultStyle(List styles, String script) {
        if (styles.isEmpty()) {
            return null;
        } else if (styles.size() == 1) {
            return (AssStyle) styles.get(0);
        } else {
            AssStyle mostUsedStyle = null;
            AssStyle defaultStyle = null;
            int defaultUsage = -1;
            int maxUsage = -1;

            for (AssStyle style : (List<AssStyle>) styles) {
                int usage;
                if ("Default".equals(style.name) && defaultUsage == -1) {
                    usage = Utils.countOccurrences(script, ",Default,");
                    if (usage == 0) {
                        usage = Utils.countOccurrences(script, ",*Default,");
                    }

                    defaultUsage = usage;
                    defaultStyle = style;
                } else {
                    usage = Utils.countOccurrences(script, "," + style.name + ",");
                }

                // Kept on the style for findStyleByUsage.
                style.usageCount = usage;
                if (usage > maxUsage) {
                    mostUsedStyle = style;
                    maxUsage = usage;
                }
            }

            // keep "Default" unless another style is used more than ten times as often
            if (defaultUsage > maxUsage / 10) {
                mostUsedStyle = defaultStyle;
            }

            return mostUsedStyle;
        }
    }

    /**
     * Tries the \r tag route first and falls back to usage counts.
     */
    private AssStyle pickSecondaryStyle(AssStyle mainStyle, List styles, String script) {
        AssStyle secondary = this.findStyleByRTag(mainStyle, styles, script);
        if (secondary == null) {
            secondary = findStyleByUsage(mainStyle, styles);
        }

        return secondary;
    }

    /**
     * Looks for the main style's marker as ",Name," or ",*Name,". On each line containing it, the
     * first \r tag and its closing brace must both come before the line end, and the text between
     * them names the target. Example: a line ending ",Main,,0,0,0,,{\rSign}Text" yields "Sign".
     * The name must match a parsed style exactly, or the result is null. A final line without a
     * newline never matches, because lineEnd is -1 there.
     */
    private AssStyle findStyleByRTag(AssStyle mainStyle, List styles, String script) {
        String marker = "," + mainStyle.name + ",";
        if (Utils.countOccurrences(script, marker) == 0) {
            marker = ",*" + mainStyle.name + ",";
            if (Utils.countOccurrences(script, marker) == 0) {
                return null;
            }
        }

        // find the first \r style reset tag on a line that uses the main style
        String targetName = null;
        int from = 0;

        while (true) {
            int found = script.indexOf(marker, from);
            if (found <= 0) {
                break;
            }

            from = found + marker.length();
            int lineEnd = script.indexOf("\n", from);
            int tagStart = script.indexOf("\\r", from);
            if (tagStart > 0 && lineEnd > tagStart) {
                tagStart += 2;
                int tagEnd = script.indexOf("}", tagStart);
                if (tagEnd > 0 && lineEnd > tagEnd) {
                    targetName = script.substring(tagStart, tagEnd);
                    break;
                }
            }
        }

        if (targetName != null) {
            for (AssStyle candidate : (List<AssStyle>) styles) {
                if (targetName.equals(candidate.name)) {
                    StringBuilder builder = new StringBuilder("[subs-ass]secondaryStyleByRTag: ");
                    builder.append(candidate);
                    Log.d("LibassJni", builder.toString());
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Picks the most-used other style whose usage does not exceed the main style's; styles are
     * compared by identity, since AssStyle keeps Object.equals. The pick is accepted only when its
     * usage is within a tenth of the main style's: with main at 100, a best of 92 differs by 8, at
     * most 10, so it is returned, while 80 differs by 20 and gives null.
     */
    private static AssStyle findStyleByUsage(AssStyle mainStyle, List styles) {
        int mainUsage = mainStyle.usageCount;
        int bestUsage = -1;
        AssStyle result = null;
        AssStyle best = null;

        for (AssStyle candidate : (List<AssStyle>) styles) {
            if (candidate.usageCount <= mainUsage && !candidate.equals(mainStyle)) {
                if (candidate.usageCount > bestUsage) {
                    best = candidate;
                    bestUsage = candidate.usageCount;
                }
            }
        }

        // the runner-up counts only when used nearly as often as the main style
        if (best == null || mainStyle.usageCount - best.usageCount <= mainStyle.usageCount / 10) {
            result = best;
        }

        StringBuilder builder = new StringBuilder("[subs-ass]secondaryStyleByUsage: ");
        builder.append(result);
        Log.d("LibassJni", builder.toString());
        return result;
    }

    /**
     * Decodes the bytes with Utils.decodeBytes and parses styles from any non-empty text. It
     * returns the decoded text re-encoded in the platform default charset through
     * String.getBytes(), or the input array unchanged when decoding yields null. initTrack ignores
     * the result; handleData sends it to the native side.
     */
    private byte[] processScript(byte[] data) {
        String script = Utils.decodeBytes(data, false);
        if (!TextUtils.isEmpty(script)) {
            this.parseStylesFromScript(script);
        }

        byte[] result = data;
        if (script != null) {
            result = script.getBytes();
        }

        return result;
    }

    /**
     * Fills only the global style fields still unset (size -1, empty font name, zero colours) from
     * style; bold, spacing, outline and shadow are left alone.
     */
    private void mergeDefaultStyle(AssStyle style) {
        AssStyle globalStyle = this.globalSettings.style;
        if (Double.compare(globalStyle.fontSize, -1.0) == 0) {
            globalStyle.fontSize = style.fontSize;
        }

        if (TextUtils.isEmpty(globalStyle.fontName)) {
            globalStyle.fontName = style.fontName;
        }

        if (globalStyle.primaryColor == 0) {
            globalStyle.primaryColor = style.primaryColor;
        }

        if (globalStyle.outlineColor == 0) {
            globalStyle.outlineColor = style.outlineColor;
        }

        if (globalStyle.backColor == 0) {
            globalStyle.backColor = style.backColor;
        }

    }

    /**
     * Matches by identity against each weak reference's target; a cleared reference returns null
     * and never matches a non-null object. Returns null when nothing matches.
     */
    private static LibassJni.AssTrackInfo findTrackInfo(List tracks, Object idObject) {
        for (AssTrackInfo info : (List<AssTrackInfo>) tracks) {
            if (idObject == info.objectRef.get()) {
                return info;
            }
        }

        return null;
    }

    /**
     * destroy() runs before anything else, so setup starts from a destroyed native state. The
     * default font path is found even when ASS is disabled, while native font and directory setup
     * and the provider defaults load only when it is enabled.
     */
    public LibassJni(Context context, LibassJni.ActivationListener activationListener, LibassJni.SettingsProvider settingsProvider) {
        this.destroy();
        SsaParser.s(this);
        MatroskaExtractor.K(this, context);
        this.context = context;
        this.activationListener = activationListener;
        this.settingsProvider = settingsProvider;
        this.assEnabled = !Utils.getPrefBoolean(context, "pref_disable_ass", false);
        this.subtitleType = 0;
        this.defaultFontPath = this.findDefaultFontPath();
        if (this.assEnabled) {
            this.reset();
            this.dialogueReady = false;
            this.setDefaultFont(this.defaultFontPath);
            this.setFontsDir(this.getFontsDir().getAbsolutePath());
            if (settingsProvider != null) {
                this.applySettingsMap(settingsProvider.getDefaultSettings(), this.providerSettings);
            }

        }
    }

    /**
     * The folder that imported fonts are written to and the fonts provider lists.
     */
    private File getFontsDir() {
        return Utils.getFontsDir(this.context);
    }

    /**
     * Attaches the holder's surface when ASS is enabled, and sends the frame size only when width
     * and height are positive. A null holder detaches the native surface but leaves the stored
     * holder in place for removeSurface to compare against.
     */
    public void setSurfaceAndSize(SurfaceHolder holder, int width, int height) {
        StringBuilder builder = new StringBuilder("[subs-ass]setSurface ");
        builder.append(holder != null ? holder.getSurface() : null);
        Log.d("LibassJni", builder.toString());
        if (this.assEnabled) {
            if (holder != null) {
                this.surfaceHolder = holder;
                this.setSurface(holder.getSurface());
                if (width > 0 && height > 0) {
                    this.setFrameSize(width, height);
                }
            } else {
                this.setSurface(null);
            }

        }
    }

    /**
     * Effective outline as a fraction of font size, resolved as global, then provider, then script
     * default, each counting when not negative; -1 when none is set.
     */
    public double getOutlineWidth() {
        if (this.globalSettings.style.outline >= 0.0) {
            return this.globalSettings.style.outline;
        } else if (this.providerSettings.style.outline >= 0.0) {
            return this.providerSettings.style.outline;
        } else {
            return this.originalDefaultStyle.outline;
        }
    }

    /**
     * Type 0 is ignored. Leaving type 2 while the view is VISIBLE first renders at position -1,
     * which renderAt accepts for any type, and then clears the track data. The view is VISIBLE
     * only for type 2 and INVISIBLE otherwise, and type 2 also notifies the activation listener.
     */
    public void onSubtitleTypeChanged(int type, SurfaceView view) {
        StringBuilder builder = new StringBuilder("[subs-ass]subtitleTypeMightChanged(1-none,2-ass,3-srt,4-?): ");
        builder.append(type);
        Log.d("LibassJni", builder.toString());
        if (this.assEnabled && type != 0) {
            if (view != null) {
                if (type != 2 && view.getVisibility() == 0) {
                    this.renderLatest();
                    this.clearCurrentData();
                }

                view.setVisibility(type == 2 ? 0 : 4);
            }

            this.subtitleType = type;
            if (type == 2) {
                this.activationListener.onActivated();
            }

        }
    }

    /**
     * Same precedence as getOutlineWidth, applied to shadow.
     */
    public double getShadowWidth() {
        if (this.globalSettings.style.shadow >= 0.0) {
            return this.globalSettings.style.shadow;
        } else if (this.providerSettings.style.shadow >= 0.0) {
            return this.providerSettings.style.shadow;
        } else {
            return this.originalDefaultStyle.shadow;
        }
    }

    /**
     * Same precedence, with Double.MIN_VALUE as unset, so the result is that sentinel when no
     * level sets spacing.
     */
    public double getSpacing() {
        if (this.globalSettings.style.spacing != Double.MIN_VALUE) {
            return this.globalSettings.style.spacing;
        } else if (this.providerSettings.style.spacing != Double.MIN_VALUE) {
            return this.providerSettings.style.spacing;
        } else {
            return this.originalDefaultStyle.spacing;
        }
    }

    /**
     * Values come from the script default style, with font scale and line position fixed at 1.00
     * and 0.00. Numbers are formatted in Locale.US, as applySettingsMap reads them.
     */
    public Map getDefaultStyleMap() {
        HashMap map = new HashMap();
        StringBuilder builder = new StringBuilder();
        builder.append("");
        // Delay and dim level come from globalSettings, not from the script.
        builder.append(this.globalSettings.delayMillis);
        map.put("delayMillis", builder.toString());
        builder = new StringBuilder();
        builder.append("");
        builder.append(this.globalSettings.brightness);
        map.put("dimLevel", builder.toString());
        map.put("fontScale", String.format(Locale.US, "%.2f", 1.0f));
        map.put("linePosition", String.format(Locale.US, "%.2f", 0.0f));
        AssStyle style = this.originalDefaultStyle;
        map.put("fn", style.fontName);
        map.put("fsp", String.format(Locale.US, "%.2f", style.spacing));
        map.put("b", String.valueOf(style.bold));
        map.put("bord", String.format(Locale.US, "%.2f", style.outline));
        map.put("shad", String.format(Locale.US, "%.2f", style.shadow));
        map.put("1c", style.getPrimaryColorText());
        map.put("3c", style.getOutlineColorText());
        map.put("4c", style.getBackColorText());
        return map;
    }

    public String getProviderSettingsText() {
        return this.providerSettings.describe();
    }

    /**
     * The script default size once a script style has been parsed, else 18; relative spacing,
     * outline and shadow are multiplied by this value.
     */
    public double getFontSize() {
        return this.originalDefaultStyle.hasFontName() ? this.originalDefaultStyle.fontSize : 18.0;
    }

    public String describeDefaultStyle() {
        return this.originalDefaultStyle.toString();
    }

    /**
     * Writes only the fields that are set, in the same string forms applySettingsMap reads, so the
     * map round-trips through it; delay and dim level are always present. Example: an outline of
     * 0.1 becomes "bord" = "0.10".
     */
    public Map getSettingsMap() {
        HashMap map = new HashMap();
        StringBuilder builder = new StringBuilder();
        builder.append("");
        builder.append(this.globalSettings.delayMillis);
        map.put("delayMillis", builder.toString());
        builder = new StringBuilder();
        builder.append("");
        builder.append(this.globalSettings.brightness);
        map.put("dimLevel", builder.toString());
        map.put("fontScale", String.format(Locale.US, "%.2f", this.globalSettings.fontScale));
        if (this.globalSettings.linePosition != Double.MIN_VALUE) {
            map.put("linePosition", String.format(Locale.US, "%.2f", this.globalSettings.linePosition));
        }

        AssStyle style = this.globalSettings.style;
        if (!TextUtils.isEmpty(style.fontName)) {
            map.put("fn", style.fontName);
        }

        if (style.spacing != Double.MIN_VALUE) {
            map.put("fsp", String.format(Locale.US, "%.2f", style.spacing));
        }

        if (style.bold >= 0) {
            map.put("b", String.valueOf(style.bold));
        }

        if (style.outline >= 0.0) {
            map.put("bord", String.format(Locale.US, "%.2f", style.outline));
        }

        if (style.shadow >= 0.0) {
            map.put("shad", String.format(Locale.US, "%.2f", style.shadow));
        }

        if (style.primaryColor != 0) {
            map.put("1c", style.getPrimaryColorText());
        }

        if (style.outlineColor != 0) {
            map.put("3c", style.getOutlineColorText());
        }

        if (style.backColor != 0) {
            map.put("4c", style.getBackColorText());
        }

        return map;
    }

    public String describeGlobalSettings() {
        return this.globalSettings.describe();
    }

    /**
     * Delay in milliseconds times 1000, so 250 ms gives 250000.
     */
    public long getDelayMicros() {
        return this.globalSettings.delayMillis * 1000;
    }

    /**
     * Gates resetFontScale and adjustFontScale.
     */
    public boolean isReady() {
        return this.subtitleType == 2 && this.dialogueReady && this.assEnabled;
    }

    /**
     * Drops the current track and forces the queued one, if any, to become current; with nothing
     * queued, no object is current afterwards.
     */
    public void moveToNext() {
        StringBuilder builder = new StringBuilder("[subs-ass]moveToNext current is ");
        builder.append(Utils.getIdentityHash(this.currentObject));
        Log.d("LibassJni", builder.toString());
        this.clearCurrentData();
        this.currentObject = null;
        this.kickOffNextObject(true);
    }

    /**
     * Records the switch time that a() compares against, then forces any queued object to become
     * current.
     */
    public void onNewTrackSelected() {
        StringBuilder builder = new StringBuilder("[subs-ass]onNewTrackSelected ");
        builder.append(this.debugState());
        Log.i("LibassJni", builder.toString());
        this.lastSwitchTime = System.currentTimeMillis();
        this.kickOffNextObject(true);
    }

    /**
     * Decides where a new track object goes. If a current object exists and a script style has
     * been parsed, the new object is queued as next; when this call comes within 999 ms of
     * onNewTrackSelected, a forced promotion is also posted to the main looper rather than waiting
     * for a later moveToNext. Otherwise the new object becomes current at once and initTrack runs,
     * replacing any current object whose script style is still unparsed. Returns assEnabled.
     */
    @Override
    public boolean a(Object idObject, List dataList) {
        StringBuilder builder;
        if (this.currentObject != null && this.originalDefaultStyle.hasFontName()) {
            if (System.currentTimeMillis() - this.lastSwitchTime < 999L) {
                builder = new StringBuilder("[subs-ass]onInit: will replace current for forecast ");
                builder.append(Utils.getIdentityHash(idObject));
                Log.w("LibassJni", builder.toString());
                (new Handler(Looper.getMainLooper())).post(() -> {
                    this.kickOffNextForced();
                });
                this.nextObject = idObject;
                this.nextTracks = dataList;
            } else {
                builder = new StringBuilder("[subs-ass]onInit: save new object to next ");
                builder.append(Utils.getIdentityHash(idObject));
                Log.i("LibassJni", builder.toString());
                this.nextObject = idObject;
                this.nextTracks = dataList;
            }
        } else {
            if (this.currentObject == null) {
                builder = new StringBuilder("[subs-ass]onInit: set new object to current ");
                builder.append(Utils.getIdentityHash(idObject));
                Log.i("LibassJni", builder.toString());
            } else {
                builder = new StringBuilder("[subs-ass]onInit: set new object to current ");
                builder.append(Utils.getIdentityHash(idObject));
                builder.append(" due to originalDefaultStyle unset.");
                Log.i("LibassJni", builder.toString());
            }

            this.currentObject = idObject;
            this.nextObject = null;
            this.nextTracks = null;
            this.initTrack(idObject, dataList);
        }

        return this.assEnabled;
    }

    @Override
    public void b(Object idObject) {
    }

    /**
     * Does its work only once: it clears context, so later calls find it null and return. The
     * native side is destroyed only when destroyNative is set; globalSettings and the stored
     * surface holder are kept.
     */
    public void release(boolean destroyNative) {
        if (this.context != null) {
            if (destroyNative) {
                this.destroy();
            }

            this.context = null;
            this.pendingFontData = null;
            this.assTracks.clear();
            this.activationListener = null;
            this.settingsProvider = null;
            this.currentObject = null;
            this.nextObject = null;
            this.nextTracks = null;
            this.pendingChunks.clear();
        }
    }

    /**
     * Keeps an embedded font only when ignoreMkvFonts is false. When no bytes are given, the
     * attachment's d file is read into a buffer of its length, and only a zero-length result is
     * rejected. The attachment's b field is logged and kept as the font name for initTrack.
     */
    @Override
    public void c(Object idObject, MatroskaExtractor.AttachedFile attachedFile, byte[] fontData) {
        if (!this.ignoreMkvFonts) {
            StringBuilder builder = new StringBuilder("[subs-ass]MKV font arrived: ");
            builder.append(attachedFile.b);
            Log.d("LibassJni", builder.toString());
            if (fontData == null) {
                fontData = new byte[(int) attachedFile.d.length()];

                try (FileInputStream stream = new FileInputStream(attachedFile.d)) {
                    stream.read(fontData);
                } catch (Exception e) {
                    // a failed read keeps the allocated buffer
                }
            }

            if (fontData.length > 0) {
                this.pendingFontData = fontData;
                this.pendingFontName = attachedFile.b;
            } else {
                builder = new StringBuilder("[subs-ass]onFontReady: Font read failed: ");
                builder.append(attachedFile.b);
                Log.e("LibassJni", builder.toString());
            }

        }
    }

    /**
     * Detaches only when holder equals the holder last attached, so removing a stale holder does
     * not drop a newer surface.
     */
    public void removeSurface(SurfaceHolder holder) {
        StringBuilder builder = new StringBuilder("[subs-ass]removeSurface ");
        builder.append(holder != null ? holder.getSurface() : null);
        Log.d("LibassJni", builder.toString());
        SurfaceHolder current = this.surfaceHolder;
        if (current != null && current.equals(holder)) {
            this.surfaceHolder = null;
            this.setSurface(null);
        }

    }

    /**
     * Chunks for the current object go straight to handleData, chunks for the queued next object
     * are copied into pendingChunks, and chunks for any other object are logged and dropped.
     */
    @Override
    public void d(Object idObject, byte[] data, int offset, int length) {
        if (idObject != this.currentObject && idObject != this.nextObject) {
            StringBuilder builder = new StringBuilder("[subs-ass]onData: from object not current not next ");
            builder.append(Utils.getIdentityHash(idObject));
            Log.w("LibassJni", builder.toString());
            if (findTrackInfo(this.assTracks, idObject) == null) {
                builder = new StringBuilder("[subs-ass]onData: and it not in registered tracks ");
                builder.append(Utils.getIdentityHash(idObject));
                Log.w("LibassJni", builder.toString());
            }
        }

        if (idObject == this.currentObject) {
            this.handleData(idObject, data, offset, length);
        } else if (idObject == this.nextObject) {
            // Copies just the range from offset to offset+length, so the buffered chunk does not
            // depend on the passed array afterwards.
            this.pendingChunks.add(Arrays.copyOfRange(data, offset, length + offset));
        }
    }

    /**
     * First promotes a queued object when none is current. It renders only when dialogue is ready
     * and no render is running, and for a real position only with subtitle type 2. The render time
     * is the position minus the user delay, plus the stored offset unless ignoreOffset is set,
     * floored at 0: position 10000, delay 200 and offset 55 give 9855. A position of -1 is passed
     * through unchanged.
     */
    public void renderAt(long positionMs, int renderMode, boolean ignoreOffset) {
        this.kickOffNextObject(false);
        if (this.dialogueReady && !this.rendering) {
            this.rendering = true;
            if (this.subtitleType == 2 || positionMs == -1L) {
                long renderTime;
                if (positionMs != -1L) {
                    renderTime = Math.max(0L, positionMs - (long) this.globalSettings.delayMillis + (long) (ignoreOffset ? 0 : this.getAssOffsetMs()));
                } else {
                    renderTime = -1L;
                }

                this.render(renderTime, renderMode);
            }

            this.rendering = false;
        }
    }

    @Override
    public void e(Object idObject) {
    }

    /**
     * Clears native and per-track data and forgets the current object, the next object and the
     * buffered chunks; globalSettings and providerSettings are kept.
     */
    public void resetAll() {
        StringBuilder builder = new StringBuilder("[subs-ass]resetAll ");
        builder.append(this.debugState());
        Log.d("LibassJni", builder.toString());
        this.clearCurrentData();
        this.currentObject = null;
        this.nextObject = null;
        this.nextTracks = null;
        this.pendingChunks.clear();
    }

    /**
     * Only logs; the attachments are not used here.
     */
    @Override
    public void f(Object idObject, List attachments) {
        if (this.ignoreMkvFonts) {
            Log.d("LibassJni", "[subs-ass]onAttachmentsReady: MKV attachments arrived.");
        }

    }

    /**
     * 16 is the top of adjustBrightness's range and the AssSettings default.
     */
    public void resetBrightness() {
        this.globalSettings.brightness = 16;
        this.dimmer(16);
    }

    /**
     * Copies the script's bold value, which is -1 when unset; in that case addStyleOverrides falls
     * back to the provider and script values.
     */
    public void resetBoldToDefault() {
        AssStyle style = this.globalSettings.style;
        style.bold = this.originalDefaultStyle.bold;
        this.applyStyleOverrides(style);
    }

    /**
     * Acts only when isReady; otherwise the stored scale stays as it is.
     */
    public void resetFontScale() {
        if (this.isReady()) {
            this.globalSettings.fontScale = 1.0;
            this.setFontScale(1.0);
            StringBuilder builder = new StringBuilder("[subs-ass]font scale set to ");
            builder.append(this.globalSettings.fontScale);
            Log.d("LibassJni", builder.toString());
        }

    }

    /**
     * Uses the script spacing once a script style has been parsed, else 0; setSpacing then resends
     * all overrides.
     */
    public void resetSpacing() {
        double spacing;
        if (this.originalDefaultStyle.hasFontName()) {
            spacing = this.originalDefaultStyle.spacing;
        } else {
            spacing = 0.0;
        }

        this.setSpacing(spacing);
    }

    /**
     * Steps by 0.1 and clamps to [0.2, 2.0], but only when ready; the stored scale is returned
     * either way. Repeated steps can carry floating-point error, which the clamp bounds at both
     * ends.
     */
    public double adjustFontScale(boolean decrease) {
        if (this.isReady()) {
            AssSettings settings = this.globalSettings;
            settings.fontScale += decrease ? -0.1 : 0.1;
            settings = this.globalSettings;
            settings.fontScale = Math.min(Math.max(settings.fontScale, 0.2), 2.0);
            this.setFontScale(this.globalSettings.fontScale);
            StringBuilder builder = new StringBuilder("[subs-ass]font scale set to ");
            builder.append(this.globalSettings.fontScale);
            Log.d("LibassJni", builder.toString());
        }

        return this.globalSettings.fontScale;
    }

    /**
     * Uses the script outline once a script style has been parsed, else 1.0, in the same
     * font-size-relative unit.
     */
    public void resetOutline() {
        double outline;
        if (this.originalDefaultStyle.hasFontName()) {
            outline = this.originalDefaultStyle.outline;
        } else {
            outline = 1.0;
        }

        this.setOutline(outline);
    }

    /**
     * initTrack calls this before creating each new track box.
     */
    public void clearBeforeInit() {
        Log.d("LibassJni", "[subs-ass]clearBeforeInit");
        this.clearCurrentData();
    }

    /**
     * 0 is the bottom of adjustLinePosition's range and replaces the unset sentinel.
     */
    public void resetLinePosition() {
        this.globalSettings.linePosition = 0.0;
        this.setLinePosition(0.0);
    }

    /**
     * Same rule as resetOutline, applied to shadow.
     */
    public void resetShadow() {
        double shadow;
        if (this.originalDefaultStyle.hasFontName()) {
            shadow = this.originalDefaultStyle.shadow;
        } else {
            shadow = 1.0;
        }

        this.setShadow(shadow);
    }

    /**
     * Draws at position -1 with render mode 1 and no offset; renderAt accepts -1 even when the
     * subtitle type is not 2.
     */
    public void renderLatest() {
        this.renderAt(-1L, 1, true);
    }

    public void resetWithPlayer() {
        StringBuilder builder = new StringBuilder("[subs-ass]resetWithPlayer current ");
        builder.append(Utils.getIdentityHash(this.currentObject));
        Log.d("LibassJni", builder.toString());
        this.resetAll();
    }

    /**
     * Copies the provider values into globalSettings with source 0, which toString shows as
     * "default". Font size, style name and usage count are not copied, and nothing is sent to the
     * native side here.
     */
    public void applyProviderSettings() {
        this.globalSettings.copyFrom(this.providerSettings, 0);
    }

    /**
     * Resets providerSettings and fills it from map; see applySettingsMap.
     */
    public void applyProviderMap(Map map) {
        this.applySettingsMap(map, this.providerSettings);
    }

    /**
     * Stores the value in the global style and resends every override through applyStyleOverrides;
     * setBold, setSpacing, setOutline and setShadow work the same way.
     */
    public void setFontName(String fontName) {
        AssStyle style = this.globalSettings.style;
        style.fontName = fontName;
        this.applyStyleOverrides(style);
    }

    public void setBold(boolean bold) {
        AssStyle style = this.globalSettings.style;
        int boldValue;
        if (bold) {
            boldValue = 1;
        } else {
            boldValue = 0;
        }

        style.bold = boldValue;
        this.applyStyleOverrides(style);
    }

    public void setSpacing(double spacing) {
        AssStyle style = this.globalSettings.style;
        style.spacing = spacing;
        this.applyStyleOverrides(style);
    }

    /**
     * Steps by 2 and clamps to [5, 16] before sending the value to the dimmer: from 16 it goes to
     * 14, 12, 10, 8, 6, then 5.
     */
    public void adjustBrightness(boolean darker) {
        AssSettings settings = this.globalSettings;
        settings.brightness += darker ? -2 : 2;
        settings = this.globalSettings;
        settings.brightness = Math.max(Math.min(settings.brightness, 16), 5);
        this.dimmer(this.globalSettings.brightness);
    }

    /**
     * Steps the effective spacing by 0.02 of the font size; at size 20, 0.05 becomes 0.07, which
     * is sent as a Spacing of about 1.4.
     */
    public void adjustSpacing(boolean increase) {
        double spacing = this.getSpacing();
        double step;
        if (increase) {
            step = 0.02;
        } else {
            step = -0.02;
        }

        this.setSpacing(spacing + step);
    }

    /**
     * Registers idObject with mode 1 when dataList has exactly two entries, the second being the
     * script header, and mode 3 otherwise, when the whole script arrives later through handleData.
     * It creates a native track box keyed by the object's identity hash, pushes brightness, scale
     * and line position before any data is sent, and adds a pending embedded font once.
     * dialogueReady is reset, so style overrides are applied again when the first data arrives.
     */
    public void initTrack(Object idObject, List dataList) {
        if (this.assEnabled) {
            this.clearBeforeInit();
            // mode 1: header plus dialogue chunks, mode 3: whole script from the SSA parser
            int mode;
            if (dataList != null && dataList.size() == 2) {
                mode = 1;
            } else {
                mode = 3;
            }

            this.assTracks.add(new LibassJni.AssTrackInfo(idObject, mode));
            if (mode == 1 || mode == 3) {
                int trackId = Utils.getIdentityHash(idObject);
                this.initAssTrackBox(trackId);
                this.dimmer(this.globalSettings.brightness);
                this.setFontScale(this.globalSettings.fontScale);
                this.setLinePosition(this.globalSettings.linePosition);
                StringBuilder builder = new StringBuilder("[subs-ass]doInit: initAssTrackBox for id ");
                builder.append(trackId);
                Log.d("LibassJni", builder.toString());
                if (!this.ignoreMkvFonts) {
                    byte[] fontData = this.pendingFontData;
                    if (fontData != null) {
                        this.addFont(trackId, this.pendingFontName, fontData);
                        builder = new StringBuilder("[subs-ass]doInit: font ");
                        builder.append(this.pendingFontName);
                        builder.append(" has been set to ");
                        builder.append(trackId);
                        Log.d("LibassJni", builder.toString());
                        this.pendingFontData = null;
                        this.pendingFontName = null;
                    }
                }

                if (mode == 1) {
                    // The header's Style lines also set the default and secondary styles that
                    // later overrides use.
                    this.setAssHeader(trackId, (byte[]) dataList.get(1));
                    this.processScript((byte[]) dataList.get(1));
                }

                this.dialogueReady = false;
                builder = new StringBuilder("[subs-ass]doInit: isDialogueReady = false. ssa/ass dataList size is ");
                String sizeText;
                if (dataList != null) {
                    sizeText = String.valueOf(dataList.size());
                } else {
                    sizeText = "null";
                }

                builder.append(sizeText);
                Log.d("LibassJni", builder.toString());
            }

        }
    }

    public void setOutline(double outline) {
        AssStyle style = this.globalSettings.style;
        style.outline = outline;
        this.applyStyleOverrides(style);
    }

    /**
     * Sends data for a registered object to its native track. Mode 1 chunks carry start and end
     * times, which are parsed here; mode 3 takes one whole script and ignores later data once
     * dialogue is ready. The first successful send marks dialogue ready, applies style overrides
     * now that the script's styles are known, and notifies the listener.
     */
    public void handleData(Object idObject, byte[] data, int offset, int length) {
        if (this.assEnabled) {
            LibassJni.AssTrackInfo info = findTrackInfo(this.assTracks, idObject);
            if (info == null) {
                StringBuilder builder = new StringBuilder("[subs-ass]doOnData: from unknown idObject ");
                builder.append(Utils.getIdentityHash(idObject));
                builder.append(", while registeredAssTracks are ");
                builder.append(this.describeTracks(this.assTracks));
                Log.w("LibassJni", builder.toString());
                return;
            }

            int mode = info.mode;
            if (mode == 1) {
                // start and end times follow the first and second comma of the dialogue line
                int startColon = this.indexOfByte((byte) 58, data, 9);
                int firstComma = this.indexOfByte((byte) 44, data, 9);
                int endColon = firstComma >= 0 ? this.indexOfByte((byte) 58, data, firstComma) : -1;
                int secondComma = firstComma >= 0 ? this.indexOfByte((byte) 44, data, firstComma + 1) : -1;
                // Rejects chunks too short to hold H:MM:SS.CC after either colon, chunks missing a
                // comma, and ranges that fall outside the array or end before the byte after the
                // second comma.
                if (startColon < 0 || startColon + 8 >= data.length || endColon < 0 || endColon + 8 >= data.length
                        || secondComma < 0 || offset < 0 || length < 0 || offset + length > data.length
                        || secondComma + 1 > offset + length) {
                    Log.w("LibassJni", "[subs-ass]doOnData: malformed dialogue chunk");
                    return;
                }

                long startMs = this.parseTimestampMillis(data, startColon);
                long endMs = this.parseTimestampMillis(data, endColon);
                // Only the bytes after the second comma, up to the end of the given range, go to
                // the native track, with the parsed times in milliseconds.
                this.appendAssChunk(Utils.getIdentityHash(idObject), Arrays.copyOfRange(data, secondComma + 1, offset + length), startMs, endMs);
            } else if (mode == 3) {
                if (this.dialogueReady) {
                    return;
                }

                byte[] script = this.processScript(data);
                // An empty script gives 0 here and is rejected.
                byte first = script.length > 0 ? script[0] : 0;
                // a valid script starts with a UTF-8 BOM or a "[" section header
                if (first != -17 && first != 91) {
                    Log.w("LibassJni", "[subs-ass]doOnData: file data from SSA Parser INVALID");
                    return;
                }

                this.setAssContent(info.id, script);
                Log.d("LibassJni", "[subs-ass]doOnData: file data from SSA Parser");
            }

            if (!this.dialogueReady) {
                this.dialogueReady = true;
                this.applyStyleOverrides(this.globalSettings.style);
                LibassJni.ActivationListener listener = this.activationListener;
                if (listener != null) {
                    listener.onActivated();
                }
            }

        }
    }

    /**
     * Steps the effective outline by 0.01 of the font size, floored at 0; an unset -1 becomes 0.
     */
    public void adjustOutline(boolean increase) {
        double outline = this.getOutlineWidth();
        double step;
        if (increase) {
            step = 0.01;
        } else {
            step = -0.01;
        }

        this.setOutline(Math.max(0.0, outline + step));
    }

    /**
     * Steps by 1 and clamps to [0, 100]; from the unset sentinel, moving up gives about 1 and
     * moving down gives 0.
     */
    public void adjustLinePosition(boolean up) {
        AssSettings settings = this.globalSettings;
        double position = settings.linePosition;
        double step;
        if (up) {
            step = 1.0;
        } else {
            step = -1.0;
        }

        settings.linePosition = position + step;
        settings = this.globalSettings;
        settings.linePosition = Math.max(Math.min(settings.linePosition, 100.0), 0.0);
        this.setLinePosition(this.globalSettings.linePosition);
    }

    /**
     * A null or empty map does nothing. Otherwise it resets and refills globalSettings, sets
     * source 2 when "fromSeries" is "1" and 1 otherwise, and pushes dim level, scale and line
     * position. Style overrides are sent only once dialogue is ready, because handleData sends
     * them with the first data.
     */
    public void applySeriesSettings(Map map) {
        if (map != null && map.size() != 0) {
            this.applySettingsMap(map, this.globalSettings);
            AssSettings settings = this.globalSettings;
            int source;
            if ("1".equals(map.get("fromSeries"))) {
                source = 2;
            } else {
                source = 1;
            }

            settings.source = source;
            this.dimmer(this.globalSettings.brightness);
            this.setFontScale(this.globalSettings.fontScale);
            this.setLinePosition(this.globalSettings.linePosition);
            if (this.dialogueReady) {
                this.applyStyleOverrides(this.globalSettings.style);
            }

        }
    }

    public void setShadow(double shadow) {
        AssStyle style = this.globalSettings.style;
        style.shadow = shadow;
        this.applyStyleOverrides(style);
    }

    /**
     * Same stepping and floor at 0 as adjustOutline, applied to shadow.
     */
    public void adjustShadow(boolean increase) {
        double shadow = this.getShadowWidth();
        double step;
        if (increase) {
            step = 0.01;
        } else {
            step = -0.01;
        }

        this.setShadow(Math.max(0.0, shadow + step));
    }

    /**
     * Types 1, 3 and 4 match the 1c, 3c and 4c keys, and each uses the global, provider,
     * script-default precedence with 0 as unset; any other type returns 0.
     */
    public int getColorForType(int colorType) {
        if (colorType == 1) {
            if (this.globalSettings.style.primaryColor != 0) {
                return this.globalSettings.style.primaryColor;
            } else if (this.providerSettings.style.primaryColor != 0) {
                return this.providerSettings.style.primaryColor;
            } else {
                return this.originalDefaultStyle.primaryColor;
            }
        } else if (colorType == 3) {
            if (this.globalSettings.style.outlineColor != 0) {
                return this.globalSettings.style.outlineColor;
            } else if (this.providerSettings.style.outlineColor != 0) {
                return this.providerSettings.style.outlineColor;
            } else {
                return this.originalDefaultStyle.outlineColor;
            }
        } else if (colorType == 4) {
            if (this.globalSettings.style.backColor != 0) {
                return this.globalSettings.style.backColor;
            } else if (this.providerSettings.style.backColor != 0) {
                return this.providerSettings.style.backColor;
            } else {
                return this.originalDefaultStyle.backColor;
            }
        } else {
            return 0;
        }
    }

    /**
     * Takes microseconds and stores whole milliseconds, truncating: 1999 gives 1 and 250000 gives
     * 250.
     */
    public void setDelayMillis(long delayMicros) {
        this.globalSettings.delayMillis = (int) (delayMicros / 1000L);
    }

    /**
     * Native entry points; every int track id passed in is the object's identity hash, the same
     * value AssTrackInfo.id holds.
     */
    native int addFont(int trackId, String fontName, byte[] fontData);

    native void appendAssChunk(int trackId, byte[] chunk, long startMs, long endMs);

    native void destroy();

    native void dimmer(int level);

    native void initAssTrackBox(int trackId);

    native void render(long timeMs, int renderMode);

    native void reset();

    native void setAssContent(int trackId, byte[] content);

    native void setAssHeader(int trackId, byte[] header);

    native void setDefaultFont(String fontPath);

    public native void setFontScale(double scale);

    native void setFontsDir(String fontsDir);

    public native void setFrameSize(int width, int height);

    native void setLinePosition(double position);

    native void setStyleOverrides(String[] overrides);

    native void setSurface(Object surface);

    /**
     * Notified when subtitle type 2 is reported and when a track's first data reaches the native
     * side.
     */
    public interface ActivationListener {
        void onActivated();
    }

    /**
     * getDefaultSettings is read once, in the constructor, into providerSettings, and
     * getSeriesSettings is read each time a script's styles are parsed; both use the string keys
     * that applySettingsMap reads.
     */
    public interface SettingsProvider {
        Map getDefaultSettings();

        Map getSeriesSettings();
    }

    /**
     * Registry entry tying an id object to its mode; the weak reference does not keep the object
     * alive, and id is fixed at construction.
     */
    private class AssTrackInfo {
        public int id;
        public int mode;
        public WeakReference objectRef;

        public AssTrackInfo(Object idObject, int mode) {
            this.objectRef = new WeakReference(idObject);
            this.mode = mode;
            this.id = Utils.getIdentityHash(idObject);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("id: ");
            builder.append(this.id);
            builder.append(", mode: ");
            builder.append(this.mode);
            return builder.toString();
        }
    }

    /**
     * Settings bundle in which unset values carry sentinels; toString labels source 0 as default,
     * 1 as custom and 2 as series, and source starts at -1.
     */
    public static class AssSettings {
        public AssStyle style = new AssStyle();
        public int delayMillis = 0;
        public int brightness = 16;
        public double fontScale = 1.0;
        /**
         * Double.MIN_VALUE, the smallest positive double, marks this as unset; getSettingsMap then
         * omits the key and toString prints n/a.
         */
        public double linePosition = Double.MIN_VALUE;
        int source = -1;

        public String describe() {
            return this.toString();
        }

        public void reset() {
            this.style.reset();
            this.delayMillis = 0;
            this.brightness = 16;
            this.fontScale = 1.0;
            this.linePosition = Double.MIN_VALUE;
            this.source = -1;
        }

        /**
         * Copies everything except the style's font size, name and usage count, which
         * AssStyle.copyFrom skips, and records the given source.
         */
        public void copyFrom(LibassJni.AssSettings other, int source) {
            this.style.copyFrom(other.style);
            this.delayMillis = other.delayMillis;
            this.brightness = other.brightness;
            this.fontScale = other.fontScale;
            this.linePosition = other.linePosition;
            this.source = source;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("brightness: ");
            builder.append(this.brightness);
            builder.append(", font scale: ");
            // A scale of 1.25 prints as 125%.
            builder.append(String.format("%.0f%%", this.fontScale * 100.0));
            builder.append(", line position: ");
            if (Double.compare(this.linePosition, Double.MIN_VALUE) != 0) {
                builder.append(String.format("%.0f%%", this.linePosition));
            } else {
                builder.append("n/a");
            }

            builder.append(", delay: ");
            builder.append(this.delayMillis);
            builder.append("ms, from: ");
            int currentSource = this.source;
            String sourceText;
            if (currentSource == 0) {
                sourceText = "default";
            } else if (currentSource == 1) {
                sourceText = "custom";
            } else {
                sourceText = "series";
            }

            builder.append(sourceText);
            builder.append(", ");
            builder.append(this.style);
            return builder.toString();
        }
    }

    /**
     * Style values with sentinels for unset: 0 for colours, -1 for bold, font size, outline and
     * shadow, Double.MIN_VALUE for spacing, and a null font name. Spacing, outline and shadow are
     * fractions of the font size, and name and usageCount are set only by script parsing.
     */
    public static class AssStyle {
        public int primaryColor = 0;
        public int outlineColor = 0;
        public int backColor = 0;
        public int bold = -1;
        public String fontName;
        public double fontSize;
        public double spacing;
        public double outline;
        public double shadow;
        public String name;
        public int usageCount;

        public AssStyle() {
            this.fontName = LibassJni.getDefaultFontName();
            this.fontSize = -1.0;
            this.spacing = Double.MIN_VALUE;
            this.outline = -1.0;
            this.shadow = -1.0;
        }

        // converts "&HAABBGGRR" with inverted alpha into an ARGB int
        public static int parseAssColor(String text) {
            // Example: "&H00FFFFFF" gives alpha 255 and blue, green and red 255, so 0xFFFFFFFF.
            // Empty text, fewer than eight hex digits after the prefix, or non-hex text gives 0,
            // which callers treat as unset; text without the &H prefix is read from its first
            // character.
            if (TextUtils.isEmpty(text)) {
                return 0;
            } else {
                int start;
                if (!text.startsWith("&H") && !text.startsWith("&h")) {
                    start = 0;
                } else {
                    start = 2;
                }

                if (text.length() < start + 8) {
                    return 0;
                } else {
                    int color;
                    int red;
                    try {
                        int alpha = 255 - Integer.parseInt(text.substring(start, start + 2), 16) << 24;
                        int blue = Integer.parseInt(text.substring(start + 2, start + 4), 16);
                        int green = Integer.parseInt(text.substring(start + 4, start + 6), 16);
                        red = Integer.parseInt(text.substring(start + 6, start + 8), 16);
                        color = alpha | blue | green << 8;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 0;
                    }

                    return red << 16 | color;
                }
            }
        }

        /**
         * Text starting with "#" goes to Color.parseColor, which throws IllegalArgumentException
         * for forms it does not know; other text is read as an ASS colour.
         */
        public static int parseColor(String text) {
            if (TextUtils.isEmpty(text)) {
                return 0;
            } else {
                return text.startsWith("#") ? Color.parseColor(text) : parseAssColor(text);
            }
        }

        /**
         * Formats eight uppercase hex digits after &H: opaque white 0xFFFFFFFF gives "&H00FFFFFF".
         */
        public static String toAssColorText(int color) {
            return String.format("&H%08X", toAssColorValue(color));
        }

        /**
         * Inverts alpha and swaps the red and blue bytes, keeping green: opaque red 0xFFFF0000
         * gives 0x000000FF.
         */
        public static int toAssColorValue(int color) {
            // 前两个字节写透明度，这里是aa，要倒过来计算。
            return 255 - (color >>> 24) << 24 | color >> 16 & 255 | (color & 255) << 16 | color & '\uff00';
        }

        public boolean hasFontName() {
            return !TextUtils.isEmpty(this.fontName);
        }

        /**
         * Font size, name and usage count are not copied.
         */
        public void copyFrom(LibassJni.AssStyle other) {
            this.primaryColor = other.primaryColor;
            this.outlineColor = other.outlineColor;
            this.backColor = other.backColor;
            this.bold = other.bold;
            this.fontName = other.fontName;
            this.spacing = other.spacing;
            this.outline = other.outline;
            this.shadow = other.shadow;
        }

        public String getPrimaryColorText() {
            return toAssColorText(this.primaryColor);
        }

        public String getOutlineColorText() {
            return toAssColorText(this.outlineColor);
        }

        public String getBackColorText() {
            return toAssColorText(this.backColor);
        }

        /**
         * Sets every value back to its sentinel but keeps name and usageCount.
         */
        public void reset() {
            this.primaryColor = 0;
            this.outlineColor = 0;
            this.backColor = 0;
            this.bold = -1;
            this.fontName = LibassJni.getDefaultFontName();
            this.fontSize = -1.0;
            this.spacing = Double.MIN_VALUE;
            this.outline = -1.0;
            this.shadow = -1.0;
        }

        /**
         * Lists only the parts that are set, printing fractions as percentages, so an outline of
         * 0.1 shows as 10%.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("name: ");
            String text;
            if (TextUtils.isEmpty(this.name)) {
                text = "-";
            } else {
                text = this.name;
            }

            builder.append(text);
            builder.append(", font: ");
            if (TextUtils.isEmpty(this.fontName)) {
                text = "-";
            } else {
                text = this.fontName;
            }

            builder.append(text);
            builder.append(", bold: ");
            if (this.bold == -1) {
                text = "-";
            } else if (this.bold == 0) {
                text = "no";
            } else {
                text = "yes";
            }

            builder.append(text);
            if (this.fontSize != -1.0) {
                builder.append(", size: ");
                if (this.fontSize > 0.0) {
                    text = String.format("%.0f", this.fontSize);
                } else {
                    text = "-";
                }

                builder.append(text);
            }

            if (this.spacing != Double.MIN_VALUE) {
                builder.append(", spacing: ");
                if (Double.compare(this.spacing, Double.MIN_VALUE) != 0) {
                    text = String.format("%.0f%%", this.spacing * 100.0);
                } else {
                    text = "-";
                }

                builder.append(text);
            }

            if (this.outline != -1.0) {
                builder.append(", outline: ");
                if (this.outline >= 0.0) {
                    text = String.format("%.0f%%", this.outline * 100.0);
                } else {
                    text = "-";
                }

                builder.append(text);
            }

            if (this.shadow != -1.0) {
                builder.append(", shadow: ");
                if (this.shadow >= 0.0) {
                    text = String.format("%.0f%%", this.shadow * 100.0);
                } else {
                    text = "-";
                }

                builder.append(text);
            }

            if (this.primaryColor != 0) {
                builder.append(", color: ");
                if (this.primaryColor != 0) {
                    text = this.getPrimaryColorText();
                } else {
                    text = "-";
                }

                builder.append(text);
            }

            if (this.outlineColor != 0) {
                builder.append(", outline: ");
                if (this.outlineColor != 0) {
                    text = this.getOutlineColorText();
                } else {
                    text = "-";
                }

                builder.append(text);
            }

            if (this.backColor != 0) {
                builder.append(", shadow: ");
                if (this.backColor != 0) {
                    text = this.getBackColorText();
                } else {
                    text = "-";
                }

                builder.append(text);
            }

            return builder.toString();
        }
    }
}
