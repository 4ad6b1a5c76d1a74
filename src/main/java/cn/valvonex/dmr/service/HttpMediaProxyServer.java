/*
 * Serves GET and HEAD requests for media objects that SessionConfig holds as Bundles, keyed by the
 * second-to-last path segment. There are three routes: a byte proxy that forwards ranges to the
 * upstream source, a cover-art lookup with sibling-file and embedded-artwork fallbacks, and a
 * playback route that decodes the source with ExoPlayer and streams the decoded audio as WAV
 * through a pipe. Request threads post all player creation, setup and release to a main-looper
 * Handler. They then poll shared atomics (playback state, byte length, duration) until a player
 * callback reports a format or a failure, or until a timeout of 15 s (playback) or 3 s (art) runs
 * out.
 */
package cn.valvonex.dmr.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import cn.valvonex.common.SessionConfig;
import cn.valvonex.httpserver.HttpServer;
import cn.valvonex.player2.AudioPipedOutputStream;
import cn.valvonex.player2.BLMediaSourceFactory;
import cn.valvonex.player2.BLRenderersFactory;
import cn.valvonex.player2.Utils;
import cn.valvonex.player2.WavHeader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class HttpMediaProxyServer extends HttpServer {

    private final Context context;
    /**
     * Every ExoPlayer here is built, driven and released inside tasks posted to this handler, so
     * each player is used only from the main looper thread while request threads just sleep and
     * poll.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts playback players: it goes up when handleObjectPlayback builds one and down in
     * releasePlayerAsync. The art-extraction players from preparePlayerForUri are not counted. The
     * value is only logged.
     */
    private final AtomicInteger playerCount = new AtomicInteger(0);

    public HttpMediaProxyServer(int port, File wwwroot, Context context) {
        super(null, port, wwwroot);
        this.context = context;
    }

    /**
     * Only GET and HEAD are routed, and only for paths ending in .jpg or accepted by isMediaFile.
     * Under /upnp-object-proxy/, .jpg paths go to art and others to the byte proxy. Under
     * /upnp-object-playback/, every such path, .jpg included, goes to playback. Media-like paths
     * under any other prefix, and every other method, fall through to the final text/html 404.
     * Non-media paths get "Media 404". Any exception thrown while routing becomes a 500.
     */
    @Override
    public HttpServer.Response serve(String msg,
                                     HttpServer.Method method,
                                     Map<String, String> header,
                                     Map<String, String> parms,
                                     Map<String, String> files) {
        try {
            Log.i("HttpMediaProxyServer", method + " " + msg + " " + header);

            if (HttpServer.Method.GET.equals(method) || HttpServer.Method.HEAD.equals(method)) {
                if (msg.endsWith(".jpg") || cn.valvonex.common.Utils.isMediaFile(msg, null)) {
                    if (msg.startsWith("/upnp-object-proxy/")) {
                        if (msg.endsWith(".jpg")) {
                            return handleArtProxy(msg, parms);
                        } else {
                            return handleObjectProxy(msg, header);
                        }
                    } else if (msg.startsWith("/upnp-object-playback/")) {
                        return handleObjectPlayback(msg, header, parms);
                    }
                } else {
                    Log.i("HttpMediaProxyServer", "Not found: " + msg);
                    return new HttpServer.Response(HttpServer.Response.Status.NOT_FOUND, "text/plain", "Media 404");
                }
            }
        } catch (Exception e) {
            return new HttpServer.Response(HttpServer.Response.Status.INTERNAL_ERROR, "text/plain", "500");
        }
        return new HttpServer.Response(HttpServer.Response.Status.NOT_FOUND, "text/html", "404");
    }

    /**
     * Streams an object as WAV decoded on the fly, honouring a single byte range. For
     * "/upnp-object-playback/abc/track.wav" the split gives ["", "upnp-object-playback", "abc",
     * "track.wav"], so the object id is "abc". The method blocks the request thread for up to 15 s
     * while the posted player task reports the decoded format or a failure.
     */
    public HttpServer.Response handleObjectPlayback(String msg, Map<String, String> header, Map<String, String> parms) {
        HttpServer.Response response;
        String[] uriSplit = msg.split("/");
        String objectId = uriSplit[uriSplit.length - 2];
        Bundle bundle = SessionConfig.getBundle(objectId);
        try {
            if (bundle == null) {
                Log.i("HttpMediaProxyServer", "Not found: " + msg);
                response = new Response(HttpServer.Response.Status.NOT_FOUND, "text/plain", "Entry 404");
            } else {
                boolean partial = false;
                long requestRangeInterval = -1L;
                long entryLength = bundle.getLong("length");
                long requestRangeRight = entryLength != -1L ? entryLength - 1L : -1L;
                long requestRangeLeft = -1L;
                // For "bytes=100-199" the left end is the text between '=' and the first '-'
                // (100). The right end is the text after the first '-' of the whole specifier
                // (199), giving an interval of 100. For "bytes=100-" the '-' is the last
                // character, so the right end keeps its default.
                if (header.containsKey("Range") || header.containsKey("range")) {
                    partial = true;
                    String rangesSpecifier = header.get("Range");
                    if (rangesSpecifier == null) {
                        rangesSpecifier = header.get("range");
                    }
                    rangesSpecifier = rangesSpecifier.trim();
                    String rangeValue = rangesSpecifier.substring(rangesSpecifier.indexOf("=") + 1).split("-")[0].trim();
                    requestRangeLeft = cn.valvonex.common.Utils.parseLong(rangeValue);
                    int rangeSepIndex = rangesSpecifier.indexOf("-");
                    if (rangeSepIndex >= 0 && rangeSepIndex < rangesSpecifier.length() - 1) {
                        rangeValue = rangesSpecifier.substring(rangeSepIndex + 1).trim();
                        requestRangeRight = cn.valvonex.common.Utils.parseLong(rangeValue);
                    }

                    // The interval is only computed when the right end is known; otherwise it
                    // stays -1 until the length is resolved below.
                    if (requestRangeRight != -1L) {
                        requestRangeInterval = requestRangeRight - requestRangeLeft + 1L;
                    }
                } else {
                    // Without a Range header the stream starts at byte 0 and partial stays false,
                    // so the reply is 200 rather than 206.
                    requestRangeLeft = 0;
                }

                // The request thread and the main-thread task share these holders. playbackState
                // is 0 while pending, 1 once the format is known, -1 after a repeated player
                // error, and 404 when the player is ready but has no audio format. length and
                // durations start from the bundle and may be -1 until the format callback fills
                // them in.
                PipedInputStream inputStream = new PipedInputStream();
                AtomicBoolean ended = new AtomicBoolean(false);
                // A one-element array so the lambdas and listener can reach the player, which is
                // only assigned later inside the posted task.
                final ExoPlayer[] player = new ExoPlayer[1];
                AtomicInteger playbackState = new AtomicInteger(0);
                AtomicLong length = new AtomicLong(bundle.getLong("length"));

                AtomicLong durations = new AtomicLong(bundle.getLong("duration"));
                final long rangeLeft = requestRangeLeft;
                Response rangeResponse;
                // Offsets that land near the end of a known length get a body-less 206 straight
                // away, without starting a player (see buildRangeResponse).
                if ((rangeResponse = buildRangeResponse(rangeLeft, bundle)) != null)
                    return rangeResponse;
                final Uri uri = Uri.parse(bundle.getString("url"));
                final String[] headers = bundle.getStringArray("headers");

                // Decoded audio goes from the renderers into this stream and comes out of
                // inputStream, which becomes the response body.
                AudioPipedOutputStream outputStream = new AudioPipedOutputStream(inputStream);
                handler.post(() -> {
                    final BLRenderersFactory renderersFactory = Utils.createRenderersFactory(context, true, outputStream);
                    // Called once the decoded audio format is known
                    outputStream.setCallback(() -> {
                        // When isCommandAvailable(16) is false, this callback leaves playbackState
                        // at 0, and the request thread then waits until either the listener sets a
                        // state or the 15 s timeout ends.
                        if (player[0].isCommandAvailable(16)) {
                            // Length and duration are derived only while the duration is still -1.
                            // Then getDuration() (ms) is scaled by 1000 to µs, trimmed by the
                            // "start"/"len" parameters (whole seconds, scaled to µs), and turned
                            // into a WAV byte length.
                            if (durations.get() == -1L) {
                                durations.set(player[0].getDuration());
                                // The three format values are read from these stream fields and
                                // passed positionally to calculateFileLength and setAudioFormat;
                                // both calls take them in the same order as bits, number, rate
                                // here.
                                int bits = outputStream.bufferStart;
                                int number = outputStream.lastRead;
                                int rate = outputStream.lastWrite;

                                long files = (durations.get() * 1000L);

                                long start = 0, len = 0;
                                if (parms.containsKey("start")) {
                                    String timeText = parms.get("start");
                                    start = cn.valvonex.common.Utils.parseLong(timeText);
                                    start *= 1000000L;
                                }
                                if (parms.containsKey("len")) {
                                    String timeText = parms.get("len");
                                    len = cn.valvonex.common.Utils.parseLong(timeText);
                                    len *= 1000000L;
                                }
                                // A positive "len" caps the time and otherwise "start" is
                                // subtracted. Example: 300,000 ms total with start=60 gives
                                // 240,000,000 µs, so durations becomes 240,000.
                                if (start > 0 || len > 0) {
                                    if (len > 0) {
                                        files = Math.min(len, files);
                                    } else {
                                        files = files - start;
                                    }
                                    durations.set(files / 1000L);
                                }
                                files = WavHeader.calculateFileLength(bits, number, rate, (files));
                                length.set(files);
                                // Publishes the derived length, duration and format for this
                                // object id to SessionConfig.
                                SessionConfig.setAudioFormat(objectId, length.get(), durations.get(), bits, number, rate);
                            }
                            // Set whether or not the duration had to be derived, so a duration
                            // already known from the bundle still releases the waiting request
                            // thread.
                            playbackState.set(1);
                        }
                    });

                    player[0] = new ExoPlayer
                            .Builder(context)
                            .setRenderersFactory(renderersFactory)
                            .setMediaSourceFactory(new BLMediaSourceFactory(context)).build();
                    playerCount.incrementAndGet();
                    player[0].Y0(2);
                    player[0].N(new Player.Listener() {
                        private boolean errorReported = false;

                        @Override
                        public void H(int state) {
                            if (state == Player.STATE_ENDED) {
                                if (playbackState.get() == 1) {
                                    ended.set(true);
                                }
                            } else if (state == Player.STATE_READY) {
                                // A player that becomes ready while still pending but yields no
                                // audio format from Utils.getAudioFormat is marked 404, which the
                                // request thread answers with NOT_FOUND.
                                if (playbackState.get() == 0) {
                                    if (Utils.getAudioFormat(player[0]) == null) {
                                        playbackState.set(404);
                                    }
                                }
                            }
                        }

                        @Override
                        public void S(PlaybackException error) {
                            // The first error calls e() and h() on the same player once more. Any
                            // later error marks the request as failed (-1), which the request
                            // thread answers with a 500.
                            if (errorReported) {
                                playbackState.set(-1);
                            } else {
                                errorReported = true;
                                player[0].e();
                                player[0].h();
                            }
                        }

                    });
                    player[0].e();

                    // Parses start and len again, this time scaled to milliseconds rather than the
                    // microseconds used in the format callback. For example, start=60 becomes
                    // 60,000.
                    long start = 0, len = 0;
                    if (parms.containsKey("start")) {
                        String timeText = parms.get("start");
                        start = cn.valvonex.common.Utils.parseLong(timeText);
                        start *= 1000L;
                    }
                    if (parms.containsKey("len")) {
                        String timeText = parms.get("len");
                        len = cn.valvonex.common.Utils.parseLong(timeText);
                        len *= 1000L;
                    }
                    // Map the requested byte offset in the WAV stream to a playback start time
                    // in ms, the unit of the clipping range ("start"/"len" come in whole seconds)
                    long[] startLen;
                    if (rangeLeft > 0 || start > 0 || len > 0) {
                        if (len <= 0) {
                            // Long.MIN_VALUE marks an unknown len. With a known duration of
                            // 300,000 and start 60,000, the next step turns it into 240,000.
                            len = Long.MIN_VALUE;
                        }
                        if (len == Long.MIN_VALUE && durations.get() != -1L) {
                            len = durations.get() - start;
                        }
                        // Maps the byte offset to a start time by proportion, with both offsets
                        // measured past the 44-byte header. Example: rangeLeft 500,044, total length
                        // 1,000,043, len 100,000 ms and start 0 give 500,000 × 100,000 / 999,999
                        // = 50,000 ms, 50 s in. With len or the total length unknown, or with the
                        // offset inside the header, only "start" is used.
                        startLen = new long[]{start + ((rangeLeft > 44 && len != Long.MIN_VALUE && length.get() > 44) ? (rangeLeft - 44) * len / (length.get() - 44) : 0), len};
                    } else {
                        // With no offset and no clipping parameters, buildMediaItem gets no
                        // start/len pair.
                        startLen = null;
                    }
                    MediaItem mediaItem = Utils.buildMediaItem(uri, headers,
                            startLen);
                    player[0].P0(mediaItem);
                    player[0].h();
                });
                long now = SystemClock.elapsedRealtime();
                while (playbackState.get() == 0 && (SystemClock.elapsedRealtime() - now) < (15 * 1000L)) {
                    Thread.sleep(100);
                }
                // The WAV header is prepended only when the requested offset falls inside its 44
                // bytes and the format is known. It is built from the bundle's bits, num and rate
                // and the duration in µs, then cut from rangeLeft. For example, rangeLeft 10 sends
                // bytes 10 to 43 (34 bytes) before the piped audio. If generateHeader throws
                // IOException, header44 stays null and no header is sent.
                byte[] header44 = null;
                // The reply is 206 only when a Range header was sent and the total length is
                // known; otherwise it is 200.
                boolean partialSeeking = (partial && length.get() != -1);
                if (rangeLeft < 44 && playbackState.get() == 1) {
                    try {
                        int bits = bundle.getInt("bits");
                        int number = bundle.getInt("num");
                        int rate = bundle.getInt("rate");
                        long files = (durations.get() * 1000L);
                        header44 = WavHeader.generateHeader(rate, number, bits, files);
                        Log.i("HttpMediaProxyServer", "===generateHeader() durations=" + ((files / 1000000L / 60L)));
                        header44 = Arrays.copyOfRange(header44, (int) rangeLeft, 44);
                    } catch (IOException e) {
                    }
                }
                // Fills the open right end from the length now known. When the length is still -1,
                // the right end becomes -2, and with rangeLeft 0 the interval becomes -1.
                if (requestRangeRight == -1) {
                    requestRangeRight = length.get() - 1;
                    requestRangeInterval = requestRangeRight - rangeLeft + 1L;
                }
                // On failure, an error body is sent and the player is released at once instead of
                // through the response callback.
                if (playbackState.get() == -1 || playbackState.get() == 404) {
                    HttpServer.Response.Status st = playbackState.get() == 404 ? HttpServer.Response.Status.NOT_FOUND : HttpServer.Response.Status.INTERNAL_ERROR;
                    response = new HttpServer.Response(st, "text/plain", "By player");
                    releasePlayerAsync(player);
                } else {
                    HttpServer.Response.Status status = partialSeeking ? HttpServer.Response.Status.PARTIAL_CONTENT : HttpServer.Response.Status.OK;
                    // The callback passed to the Response releases the player on the main thread.
                    // When it runs is decided by HttpServer.Response.
                    response = new HttpServer.Response(status, "audio/wav", inputStream, header44, requestRangeInterval, ended, () -> {
                        releasePlayers(player);
                    });
                }
                // Range headers are added only for a ready player with a known length. For
                // example, a left end of 1,000 on a 1,000,043-byte stream gives "bytes
                // 1000-1000042/1000043".
                if (playbackState.get() == 1) {
                    if (length.get() != -1) {
                        response.addHeader("Accept-Ranges", "bytes");
                        response.addHeader("Content-Length", "" + (requestRangeInterval));
                        if (partialSeeking) {
                            response.addHeader("Content-Range", "bytes " + rangeLeft + "-" + requestRangeRight + "/" + length.get());
                        }
                    }
                }
            }
        } catch (Exception exception) {
            // Any exception from parsing, the wait or the response setup becomes a 500 whose body
            // is the exception class and message.
            response = new Response(HttpServer.Response.Status.INTERNAL_ERROR, "text/plain", exception.getClass().getName() + "\n" + exception.getMessage());
            exception.printStackTrace();
        }

        return response;
    }

    /**
     * Returns null to let normal playback go ahead, unless the offset is non-zero, the length is
     * known, and the scaled remaining time is at most 2000. Example: length 1,000,044, duration
     * 300,000 and rangeLeft 995,044 leave 5,000 bytes, and (5,000 − 44) × 300,000 / 1,000,000 =
     * 1,486. That yields a 206 with Content-Length 5000, "bytes 995044-1000043/1000044", and no
     * body stream.
     */
    private Response buildRangeResponse(long rangeLeft, Bundle bundle) {
        if (rangeLeft == 0) {
            return null;
        }
        long len = bundle.getLong("length");
        if (len == -1) return null;
        len -= rangeLeft;
        if ((len - 44) * bundle.getLong("duration") / (bundle.getLong("length") - 44) > 2000L) {
            return null;
        }
        Response response = new Response(HttpServer.Response.Status.PARTIAL_CONTENT, "audio/wav",
                null, null, len,
                null, null);
        response.addHeader("Accept-Ranges", "bytes");
        response.addHeader("Content-Length", "" + (len));
        len = bundle.getLong("length");
        response.addHeader("Content-Range", "bytes " + rangeLeft + "-" + (len - 1) + "/" + len);
        return response;
    }

    /**
     * Accepts a name only if it holds no slash or backslash and is not "." or ".." at any of up to
     * four rounds of URL decoding, and it must stop changing within those rounds. Example: "%252F"
     * decodes to "%2F", then to "/", which is rejected on the third check. A name still changing
     * after four rounds is rejected.
     */
    private static boolean isPlainFileName(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return false;
        }
        String name = filename;
        for (int i = 0; i < 4; i++) {
            if (name.contains("/") || name.contains("\\") || name.equals("..") || name.equals(".")) {
                return false;
            }
            String decoded = Uri.decode(name);
            if (decoded.equals(name)) {
                return true;
            }
            name = decoded;
        }
        return false;
    }

    private void releasePlayers(ExoPlayer[] player) {
        releasePlayerAsync(player);
    }

    /**
     * Posted to the main looper so release happens on the thread that built the player. player[0]
     * stays null if the posted creation task threw before assigning it, and then the count is left
     * unchanged.
     */
    private void releasePlayerAsync(Player[] player) {
        handler.post(() -> {
            if (player[0] != null) {
                player[0].stop();
                player[0].release();
                Log.i("HttpMediaProxyServer", "------player released, left " + playerCount.decrementAndGet());
            }
        });
    }

    /**
     * Builds a player only to read embedded artwork. When metadata brings artworkData, the
     * listener wraps the bytes into inputStream[0] and sets the state to 1. The first error calls
     * e() once more, and a second sets -1. An exception during setup is printed and swallowed,
     * leaving the state at 0 so the caller waits out its 3 s timeout.
     */
    private void preparePlayerForUri(AudioPipedOutputStream outputStream, ExoPlayer[] player, InputStream[] inputStream, AtomicInteger
            playbackState,
                                     Uri uri, String[]
                                             headers) {
        try {
            final BLRenderersFactory renderersFactory = Utils.createRenderersFactory(context, false, outputStream);
            player[0] = new ExoPlayer
                    .Builder(context)
                    .setRenderersFactory(renderersFactory)
                    .setMediaSourceFactory(new BLMediaSourceFactory(context)).build();
            player[0].Y0(2);

            player[0].N(new Player.Listener() {
                private boolean errorReported = false;

                @Override
                public void S(PlaybackException error) {
                    if (errorReported) {
                        playbackState.set(-1);
                    } else {
                        errorReported = true;
                        player[0].e();
                    }
                }

                @Override
                public void N(MediaMetadata mediaMetadata) {
                    if (player[0].J0().artworkData != null) {
                        inputStream[0] = new ByteArrayInputStream(player[0].J0().artworkData);
                        playbackState.set(1);
                    }
                }
            });
            MediaItem mediaItem = Utils.buildMediaItem(uri, headers,
                    null);
            player[0].P0(mediaItem);
            player[0].e();
            player[0].h();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Proxies the upstream bytes unchanged, with a MIME type derived from the source URI. Range
     * parsing matches handleObjectPlayback, except that the left end defaults to 0 and the
     * interval is set only when the right end is explicit. The offset and interval are passed to
     * openInputStream, and a null stream becomes "Upstream 404".
     */
    public HttpServer.Response handleObjectProxy(String msg, Map<String, String> header) {
        HttpServer.Response response;
        String[] uriSplit = msg.split("/");
        Bundle bundle = SessionConfig.getBundle(uriSplit[uriSplit.length - 2]);
        try {
            if (bundle == null) {
                response = new Response(HttpServer.Response.Status.NOT_FOUND, "text/plain", "Entry 404");
            } else {
                Uri originalUri = Uri.parse(bundle.getString("url"));
                String finalMime = Utils.normalizeMimeType(cn.valvonex.common.Utils.getMimeType(context, originalUri));

                boolean partial = false;
                long requestRangeInterval = -1L;
                long requestRangeLeft = 0L;
                long requestRangeRight = -1L;
                if (header.containsKey("Range") || header.containsKey("range")) {
                    partial = true;
                    String rangesSpecifier = header.get("Range");
                    if (rangesSpecifier == null) {
                        rangesSpecifier = header.get("range");
                    }
                    rangesSpecifier = rangesSpecifier.trim();
                    String rangeValue = rangesSpecifier.substring(rangesSpecifier.indexOf("=") + 1).split("-")[0].trim();
                    requestRangeLeft = cn.valvonex.common.Utils.parseLong(rangeValue);
                    int rangeSepIndex = rangesSpecifier.indexOf("-");
                    if (rangeSepIndex >= 0 && rangeSepIndex < rangesSpecifier.length() - 1) {
                        rangeValue = rangesSpecifier.substring(rangeSepIndex + 1).trim();
                        requestRangeRight = cn.valvonex.common.Utils.parseLong(rangeValue);
                        requestRangeInterval = requestRangeRight - requestRangeLeft + 1L;
                    }
                }
                String[] finalHeaders = bundle.getStringArray("headers");
                Utils.DataSourceInputStream abstractDataSourceInputStream = Utils.openInputStream(context, originalUri, finalHeaders,
                        requestRangeLeft, requestRangeInterval);
                if (abstractDataSourceInputStream == null) {
                    return new Response(HttpServer.Response.Status.NOT_FOUND, "text/plain", "Upstream 404");
                }
                Map<String, List<String>> responseHeaders;
                // When the source supplies response headers, an empty map counts as none. Upstream
                // headers decide the status (206 if Content-Range is present), and the first value
                // of each of the three range headers is copied.
                if ((responseHeaders = abstractDataSourceInputStream.getResponseHeaders()) != null && !responseHeaders.equals(Collections.EMPTY_MAP)) {
                    partial = responseHeaders.containsKey("Content-Range");
                    HttpServer.Response.Status status = partial ? HttpServer.Response.Status.PARTIAL_CONTENT : HttpServer.Response.Status.OK;
                    response = new Response(status, finalMime, abstractDataSourceInputStream);
                    for (String header2 : new String[]{"Accept-Ranges", "Content-Length", "Content-Range"}) {
                        if (responseHeaders.containsKey(header2)) {
                            response.addHeader(header2, Objects.requireNonNull(responseHeaders.get(header2)).get(0));
                        }
                    }
                } else {
                    // Without upstream headers, a second stream from offset 0 is opened only to
                    // read the total length and is closed at once. The interval then becomes the
                    // length of the ranged stream.
                    Utils.DataSourceInputStream lengthStream = Utils.openInputStream(context, originalUri,
                            finalHeaders,
                            0, -1);
                    long totalLength = lengthStream.getLength();
                    lengthStream.close();
                    requestRangeInterval = abstractDataSourceInputStream.getLength();
                    // A start at or beyond the known total length is answered as 500, not 416.
                    boolean reached = (totalLength != -1L && requestRangeLeft >= totalLength);
                    if (reached) {
                        abstractDataSourceInputStream.close();
                        response = new Response(HttpServer.Response.Status.INTERNAL_ERROR, "text/plain", "DataSourceException.POSITION_OUT_OF_RANGE(request)");
                    } else if (requestRangeInterval == -1L) {
                        response = new Response(HttpServer.Response.Status.OK, finalMime, abstractDataSourceInputStream);
                    } else {
                        // An open right end is filled from the total length. For "bytes=100-" on
                        // 1,000 bytes, the right end is 999, the length is 900, and the header
                        // reads "bytes 100-999/1000".
                        if (requestRangeRight == -1) {
                            if (totalLength != -1L) {
                                requestRangeRight = totalLength - 1;
                            }
                        }
                        long reportLength = requestRangeRight - requestRangeLeft + 1L;
                        response = new Response(partial
                                ? HttpServer.Response.Status.PARTIAL_CONTENT
                                : HttpServer.Response.Status.OK, finalMime, abstractDataSourceInputStream);
                        if (requestRangeInterval != -1L) {
                            response.addHeader("Accept-Ranges", "bytes");
                            response.addHeader("Content-Length", "" + reportLength);
                        }
                        if (partial) {
                            response.addHeader("Content-Range", "bytes " + requestRangeLeft + "-" +
                                    requestRangeRight + "/" + totalLength);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            response = new Response(HttpServer.Response.Status.INTERNAL_ERROR, "text/plain", exception.getClass().getName() + "\n" + exception.getMessage());
            exception.printStackTrace();
        }
        return response;
    }

    /**
     * Serves cover art for an object. A bundle "art_url" wins. Otherwise the request's file name
     * must pass isPlainFileName and is resolved as a sibling of the object URI. The MIME type
     * comes from the request path, not from the art source. Each source is opened with
     * openLimitedInputStream using the same headers and trailing arguments.
     */
    private HttpServer.Response handleArtProxy(String msg, Map<String, String> parms) {
        Response response;
        String[] uriSplit = msg.split("/");
        Bundle bundle = SessionConfig.getBundle(uriSplit[uriSplit.length - 2]);
        try {
            if (bundle == null) {
                response = new Response(HttpServer.Response.Status.NOT_FOUND, "text/plain", "Entry 404");
            } else {
                Uri uri = Uri.parse(msg);
                Uri objectUri = Uri.parse(bundle.getString("url"));
                String artUrl = bundle.getString("art_url");
                Uri artUrlUri = null;
                if (!TextUtils.isEmpty(artUrl)) {
                    artUrlUri = Uri.parse(artUrl);
                }
                Uri artUri;
                if (artUrlUri != null) {
                    artUri = artUrlUri;
                } else {
                    String filename = cn.valvonex.common.Utils.getFileName(msg);
                    // Names that decode to a path separator or to "." or ".." are refused before
                    // any sibling is resolved.
                    if (!isPlainFileName(filename)) {
                        return new Response(HttpServer.Response.Status.NOT_FOUND, "text/plain", "Entry 404");
                    }
                    artUri = cn.valvonex.common.Utils.resolveSibling(objectUri, filename);
                }
                String finalMime = Utils.normalizeMimeType(cn.valvonex.common.Utils.getMimeType(context, uri));
                String[] finalHeaders = bundle.getStringArray("headers");
                InputStream[] inputStream = new InputStream[1];
                inputStream[0] = Utils.openLimitedInputStream(context, artUri, finalHeaders, 0L, -1L, 4999999L);
                if (inputStream[0] == null) {
                    // Runs sleepQuietly(3000L) before the fallbacks are tried.
                    cn.valvonex.common.Utils.sleepQuietly(3000L);
                    // Fall back to common cover image names next to the media
                    Uri uri0 = cn.valvonex.common.Utils.resolveSibling(objectUri, "folder.jpg");
                    inputStream[0] = Utils.openLimitedInputStream(context, uri0, finalHeaders,
                            0, -1, 4999999L);
                    if (inputStream[0] == null) {
                        uri0 = cn.valvonex.common.Utils.resolveSibling(objectUri, "front.jpg");
                        inputStream[0] = Utils.openLimitedInputStream(context, uri0, finalHeaders,
                                0, -1, 4999999L);
                        if (inputStream[0] == null) {
                            // Last resort: let the player extract embedded artwork
                            AtomicInteger playbackState = new AtomicInteger(0);
                            final ExoPlayer[] player = new ExoPlayer[1];
                            PipedInputStream inputStream0 = new PipedInputStream();
                            AudioPipedOutputStream outputStream = new AudioPipedOutputStream(inputStream0);
                            // The player task writes inputStream[0] from the main thread when
                            // metadata arrives. This thread polls the state for up to 3 s and then
                            // reads the same array slot.
                            handler.post(() -> preparePlayerForUri(outputStream, player, inputStream, playbackState, objectUri, finalHeaders));
                            long now = SystemClock.elapsedRealtime();
                            while (playbackState.get() == 0 && (SystemClock.elapsedRealtime() - now) < 3000) {
                                Thread.sleep(100);
                            }
                            // Posted whether or not artwork arrived, so the extraction player is
                            // always stopped and released and both pipe ends are closed. Close
                            // errors are ignored.
                            handler.post(() -> {
                                player[0].stop();
                                player[0].release();
                                try {
                                    inputStream0.close();
                                } catch (IOException e) {
                                }

                                try {
                                    outputStream.close();
                                } catch (IOException ignored) {
                                }
                            });
                        }
                    }
                }
                // The first source that opened is returned with status 200. When every source
                // failed, the result is "Upstream 404".
                if (inputStream[0] != null) {
                    HttpServer.Response.Status status = HttpServer.Response.Status.OK;
                    response = new Response(status, finalMime, inputStream[0]);
                } else {
                    response = new Response(HttpServer.Response.Status.NOT_FOUND, "text/plain", "Upstream 404");
                }
            }
        } catch (Exception exception) {
            response = new Response(HttpServer.Response.Status.INTERNAL_ERROR, "text/plain", exception.getClass().getName() + "\n" + exception.getMessage());
            exception.printStackTrace();
        }
        return response;
    }
}
