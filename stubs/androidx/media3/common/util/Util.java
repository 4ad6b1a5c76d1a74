// Stand-in for androidx.media3.common.util.Util: the helpers this project calls.
// Minified names are kept where the callers use only them; each carries a comment.
package androidx.media3.common.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Build;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Objects;

public final class Util {
    /** a: SDK_INT. */
    public static final int a = Build.VERSION.SDK_INT;

    private Util() {
    }

    public static boolean areEqual(Object o1, Object o2) {
        return Objects.equals(o1, o2);
    }

    @SuppressWarnings("TypeParameterUnusedInFormals")
    public static <T> T castNonNull(T value) {
        return value;
    }

    public static float constrainValue(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /** The permanent commands plus the seek commands that the player's current state allows. */
    public static Player.Commands getAvailableCommands(Player player, Player.Commands permanentAvailableCommands) {
        Timeline timeline = player.getCurrentTimeline();
        boolean empty = timeline.isEmpty();
        boolean ad = player.E0();
        boolean seekable = false;
        boolean dynamic = false;
        if (!empty) {
            Timeline.Window window = timeline.getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window());
            seekable = window.isSeekable;
            dynamic = window.isDynamic;
        }
        boolean live = player.R0();
        boolean hasPrevious = player.l0();
        boolean hasNext = player.I();
        Player.Commands.Builder b = new Player.Commands.Builder().addAll(permanentAvailableCommands);
        removeUnless(b, Player.COMMAND_SEEK_TO_DEFAULT_POSITION, !ad);
        removeUnless(b, Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, seekable && !ad);
        removeUnless(b, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, hasPrevious && !ad);
        removeUnless(b, Player.COMMAND_SEEK_TO_PREVIOUS, !empty && (hasPrevious || !live || seekable) && !ad);
        removeUnless(b, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, hasNext && !ad);
        removeUnless(b, Player.COMMAND_SEEK_TO_NEXT, !empty && (hasNext || (live && dynamic)) && !ad);
        removeUnless(b, Player.COMMAND_SEEK_TO_MEDIA_ITEM, !ad);
        removeUnless(b, Player.COMMAND_SEEK_BACK, seekable && !ad);
        removeUnless(b, Player.COMMAND_SEEK_FORWARD, seekable && !ad);
        return b.build();
    }

    /**
     * Media3 builds this set with addIf, so a seek command that its condition allows is added even
     * when permanentAvailableCommands lacks it; this stub only removes commands, so a command
     * missing from the permanent set never appears.
     */
    private static void removeUnless(Player.Commands.Builder builder, int command, boolean condition) {
        if (!condition) builder.g(command);
    }

    /** o0: getPcmEncoding(bitDepth, byteOrder). */
    public static int o0(int bitDepth, ByteOrder byteOrder) {
        boolean little = byteOrder.equals(ByteOrder.LITTLE_ENDIAN);
        switch (bitDepth) {
            case 8:
                return C.ENCODING_PCM_8BIT;
            case 16:
                return little ? C.ENCODING_PCM_16BIT : C.ENCODING_PCM_16BIT_BIG_ENDIAN;
            case 24:
                return little ? C.ENCODING_PCM_24BIT : C.ENCODING_PCM_24BIT_BIG_ENDIAN;
            case 32:
                return little ? C.ENCODING_PCM_32BIT : C.ENCODING_PCM_32BIT_BIG_ENDIAN;
            default:
                return C.ENCODING_INVALID;
        }
    }

    /** N0: isEncodingLinearPcm. */
    public static boolean N0(int encoding) {
        return encoding == C.ENCODING_PCM_8BIT || encoding == C.ENCODING_PCM_16BIT
                || encoding == C.ENCODING_PCM_16BIT_BIG_ENDIAN || encoding == C.ENCODING_PCM_24BIT
                || encoding == C.ENCODING_PCM_24BIT_BIG_ENDIAN || encoding == C.ENCODING_PCM_32BIT
                || encoding == C.ENCODING_PCM_32BIT_BIG_ENDIAN || encoding == C.ENCODING_PCM_FLOAT;
    }

    /** M0: isEncodingHighResolutionPcm (more than 16 bits a sample). */
    public static boolean M0(int encoding) {
        return encoding == C.ENCODING_PCM_24BIT || encoding == C.ENCODING_PCM_24BIT_BIG_ENDIAN
                || encoding == C.ENCODING_PCM_32BIT || encoding == C.ENCODING_PCM_32BIT_BIG_ENDIAN
                || encoding == C.ENCODING_PCM_FLOAT;
    }

    /** q0: getPcmFrameSize(pcmEncoding, channelCount). */
    public static int q0(int pcmEncoding, int channelCount) {
        switch (pcmEncoding) {
            case C.ENCODING_PCM_8BIT:
                return channelCount;
            case C.ENCODING_PCM_16BIT:
            case C.ENCODING_PCM_16BIT_BIG_ENDIAN:
                return channelCount * 2;
            case C.ENCODING_PCM_24BIT:
            case C.ENCODING_PCM_24BIT_BIG_ENDIAN:
                return channelCount * 3;
            case C.ENCODING_PCM_32BIT:
            case C.ENCODING_PCM_32BIT_BIG_ENDIAN:
            case C.ENCODING_PCM_FLOAT:
                return channelCount * 4;
            default:
                throw new IllegalArgumentException();
        }
    }

    /** N: getAudioTrackChannelConfig(channelCount). */
    public static int N(int channelCount) {
        switch (channelCount) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            case 3:
                return AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 4:
                return AudioFormat.CHANNEL_OUT_QUAD;
            case 5:
                return AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 7:
                return AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
            case 8:
                return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
            default:
                return AudioFormat.CHANNEL_INVALID;
        }
    }

    /** H0: inferContentTypeForMimeType (0 DASH, 1 SmoothStreaming, 2 HLS, 3 RTSP, 4 other). */
    public static int H0(String mimeType) {
        if (mimeType == null) return 4;
        switch (mimeType.toLowerCase(Locale.ROOT)) {
            case "application/dash+xml":
                return 0;
            case "application/vnd.ms-sstr+xml":
                return 1;
            case "application/x-mpegurl":
            case "application/vnd.apple.mpegurl":
                return 2;
            case "application/x-rtsp":
                return 3;
            default:
                return 4;
        }
    }

    /** G0: inferContentType(uri), from the scheme and the path's extension. */
    public static int G0(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme != null && scheme.equalsIgnoreCase("rtsp")) return 3;
        // Only the last path segment is read here, so a path such as /video.ism/Manifest gives 4,
        // its last segment being Manifest; Media3 also matches the whole path against an .ism
        // pattern and gives SmoothStreaming, or DASH or HLS for the matching format= suffix.
        String path = uri.getLastPathSegment();
        if (path == null) return 4;
        path = path.toLowerCase(Locale.ROOT);
        if (path.endsWith(".mpd")) return 0;
        if (path.endsWith(".m3u8")) return 2;
        if (path.endsWith(".ism") || path.endsWith(".isml") || path.endsWith(".ism/manifest")) return 1;
        return 4;
    }

    /** R0: isTv (the device runs in television UI mode). */
    public static boolean R0(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getApplicationContext().getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** e0: getDrawable(context, resources, drawableRes). */
    public static Drawable e0(Context context, Resources resources, int drawableRes) {
        return resources.getDrawable(drawableRes, context.getTheme());
    }
}
