// Stand-in for androidx.media3 (exoplayer ExoPlayerImpl): keeps the playlist, index, play/pause state and
// a position that runs with the clock. Each item's source comes from the media source factory and is
// opened through its data source; PCM WAV is read and written to the renderers' AudioSink on a playback
// thread, anything else is decoded by no one and plays for its duration when known. An item's clipping
// configuration bounds what is played, as the library's clipping source does.
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.BasePlayer;
import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.FlagSet;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.text.TextOutput;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

final class ExoPlayerImpl extends BasePlayer implements ExoPlayer {
    /**
     * Every command is always reported available in this stub; the library narrows the set by
     * player state, for example leaving out seeking to the next item when there is none.
     */
    private static final Commands COMMANDS = new Commands.Builder().addAllCommands().build();
    private static final DeviceInfo LOCAL_DEVICE = new DeviceInfo.Builder(DeviceInfo.PLAYBACK_TYPE_LOCAL).build();

    /** One playlist entry: its source and what loading it found out. */
    private static final class Entry {
        final MediaSource source;
        final Object uid = new Object();
        long durationUs = C.TIME_UNSET;
        Format audioFormat;

        Entry(MediaSource source) {
            this.source = source;
        }
    }

    private final Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    private final Handler handler = new Handler(looper);
    private final MediaSource.Factory mediaSourceFactory;
    private final AudioSink audioSink;
    private final long seekBackIncrementMs;
    private final long seekForwardIncrementMs;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final List<Entry> playlist = new ArrayList<>();
    private final Runnable itemEnd = this::onItemEnded;

    private int currentIndex;
    private long positionMs;
    private long baseRealtimeMs;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffleModeEnabled;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private PlaybackException playerError;
    private MediaMetadata mediaMetadata = MediaMetadata.EMPTY;
    private MediaMetadata playlistMetadata = MediaMetadata.EMPTY;
    private TrackSelectionParameters trackSelectionParameters;
    private AudioAttributes audioAttributes = AudioAttributes.DEFAULT;
    private float volume = 1f;
    private Loader loader;

    ExoPlayerImpl(Builder builder) {
        this.mediaSourceFactory = builder.mediaSourceFactory;
        this.seekBackIncrementMs = builder.seekBackIncrementMs;
        this.seekForwardIncrementMs = builder.seekForwardIncrementMs;
        TextOutput textOutput = new TextOutput() {};
        MetadataOutput metadataOutput = metadata -> handler.post(() -> onMetadata(metadata));
        AudioSink sink = null;
        for (Renderer renderer : builder.renderersFactory.createRenderers(handler, null, textOutput, metadataOutput)) {
            if (renderer instanceof DefaultRenderersFactory.AudioRenderer)
                sink = ((DefaultRenderersFactory.AudioRenderer) renderer).sink;
        }
        this.audioSink = sink;
    }

    // ---- listeners ----

    private void send(int event, Consumer<Listener> call) {
        FlagSet flags = new FlagSet.Builder().add(event).build();
        for (Listener listener : listeners) {
            call.accept(listener);
            // onEvents runs right after each single callback here, flagged with only that event;
            // the library batches the events raised together and calls onEvents once with all
            // their flags.
            listener.onEvents(this, new Events(flags));
        }
    }

    @Override
    public Looper getApplicationLooper() {
        return looper;
    }

    @Override
    public void N(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void K(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void T0(AnalyticsListener listener) {
        analyticsListeners.addIfAbsent(listener);
    }

    // ---- playlist ----

    private Timeline timeline() {
        final List<Entry> entries = new ArrayList<>(playlist);
        return new Timeline() {
            @Override
            public int B() {
                return entries.size();
            }

            @Override
            public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
                Entry entry = entries.get(windowIndex);
                return window.set(entry.uid, entry.source.getMediaItem(), null, C.TIME_UNSET, C.TIME_UNSET,
                        C.TIME_UNSET, entry.durationUs != C.TIME_UNSET, false, null, 0, entry.durationUs,
                        windowIndex, windowIndex, 0);
            }

            @Override
            public int u() {
                return entries.size();
            }

            @Override
            public Period getPeriod(int periodIndex, Period period, boolean setIds) {
                Entry entry = entries.get(periodIndex);
                return period.set(entry.uid, entry.uid, periodIndex, entry.durationUs, 0);
            }

            @Override
            public int getIndexOfPeriod(Object uid) {
                for (int i = 0; i < entries.size(); i++) if (entries.get(i).uid == uid) return i;
                return C.INDEX_UNSET;
            }

            @Override
            public Object getUidOfPeriod(int periodIndex) {
                return entries.get(periodIndex).uid;
            }
        };
    }

    private List<Entry> createEntries(List<MediaItem> mediaItems) {
        List<Entry> entries = new ArrayList<>();
        for (MediaItem item : mediaItems) entries.add(new Entry(mediaSourceFactory.a(item)));
        return entries;
    }

    /** Applies a playlist change; the current entry stays current unless it was removed. */
    private void changePlaylist(Runnable change, int newIndex, long newPositionMs) {
        Entry before = currentEntry();
        syncPosition();
        change.run();
        if (newIndex == C.INDEX_UNSET) {
            int kept = before == null ? -1 : playlist.indexOf(before);
            if (kept >= 0) {
                newIndex = kept;
                newPositionMs = positionMs;
            } else {
                newIndex = Math.min(currentIndex, Math.max(0, playlist.size() - 1));
                newPositionMs = 0;
            }
        }
        currentIndex = playlist.isEmpty() ? 0 : newIndex;
        positionMs = newPositionMs;
        Timeline timeline = timeline();
        send(EVENT_TIMELINE_CHANGED, l -> l.onTimelineChanged(timeline, 0));
        Entry after = currentEntry();
        if (after != before) {
            transition(after == null ? null : after.source.getMediaItem(), 3);
            if (playbackState != STATE_IDLE) load();
        }
        if (playlist.isEmpty() && playbackState != STATE_IDLE) setPlaybackState(STATE_ENDED);
    }

    @Override
    public void P0(MediaItem mediaItem) {
        addMediaItems(Integer.MAX_VALUE, List.of(mediaItem));
    }

    @Override
    public void a1(MediaSource mediaSource) {
        changePlaylist(() -> playlist.add(new Entry(mediaSource)), C.INDEX_UNSET, 0);
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition) {
        // Keeping the position still starts from index 0 in this stub, unlike the library, which
        // keeps the current item index as well as its position when resetPosition is false.
        setMediaItems(mediaItems, 0, resetPosition ? 0 : K0());
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        List<Entry> entries = createEntries(mediaItems);
        currentIndex = -1;
        changePlaylist(() -> {
            playlist.clear();
            playlist.addAll(entries);
        }, Math.max(0, startIndex), startPositionMs == C.TIME_UNSET ? 0 : startPositionMs);
    }

    @Override
    public void addMediaItems(int index, List<MediaItem> mediaItems) {
        List<Entry> entries = createEntries(mediaItems);
        changePlaylist(() -> playlist.addAll(Math.min(index, playlist.size()), entries), C.INDEX_UNSET, 0);
    }

    @Override
    public void moveMediaItems(int fromIndex, int toIndex, int newIndex) {
        changePlaylist(() -> {
            int to = Math.min(toIndex, playlist.size());
            List<Entry> moved = new ArrayList<>(playlist.subList(fromIndex, to));
            playlist.subList(fromIndex, to).clear();
            playlist.addAll(Math.min(newIndex, playlist.size()), moved);
        }, C.INDEX_UNSET, 0);
    }

    @Override
    public void replaceMediaItems(int fromIndex, int toIndex, List<MediaItem> mediaItems) {
        List<Entry> entries = createEntries(mediaItems);
        changePlaylist(() -> {
            int to = Math.min(toIndex, playlist.size());
            playlist.subList(fromIndex, to).clear();
            playlist.addAll(fromIndex, entries);
        }, C.INDEX_UNSET, 0);
    }

    @Override
    public void removeMediaItems(int fromIndex, int toIndex) {
        changePlaylist(() -> playlist.subList(fromIndex, Math.min(toIndex, playlist.size())).clear(), C.INDEX_UNSET, 0);
    }

    private Entry currentEntry() {
        return currentIndex >= 0 && currentIndex < playlist.size() ? playlist.get(currentIndex) : null;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline();
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return currentIndex;
    }

    @Override
    public int d0() {
        return currentIndex;
    }

    // ---- state and clock ----

    private boolean clockRunning() {
        return playWhenReady && playbackState == STATE_READY;
    }

    private void syncPosition() {
        positionMs = K0();
        baseRealtimeMs = SystemClock.elapsedRealtime();
    }

    /** Restarts the clock from the current position and schedules the end of an item of known length. */
    private void updateClock() {
        syncPosition();
        handler.removeCallbacks(itemEnd);
        Entry entry = currentEntry();
        if (loader != null) loader.setPlaying(clockRunning());
        if (clockRunning() && entry != null && entry.durationUs != C.TIME_UNSET && (loader == null || !loader.feeding)) {
            long remainingMs = entry.durationUs / 1000 - positionMs;
            handler.postDelayed(itemEnd, Math.max(0, (long) (remainingMs / playbackParameters.c)));
        }
    }

    private void setPlaybackState(int state) {
        if (state == playbackState) return;
        boolean wasPlaying = v0();
        syncPosition();
        playbackState = state;
        updateClock();
        send(EVENT_PLAYBACK_STATE_CHANGED, l -> {
            l.H(state);
            l.k0(playWhenReady, state);
        });
        for (AnalyticsListener listener : analyticsListeners) listener.onPlaybackStateChanged(state);
        boolean playing = v0();
        if (playing != wasPlaying) send(EVENT_IS_PLAYING_CHANGED, l -> l.w0(playing));
    }

    private void onItemEnded() {
        Entry entry = currentEntry();
        if (entry == null) return;
        int next = repeatMode == REPEAT_MODE_ONE ? currentIndex : d1();
        if (next == C.INDEX_UNSET) {
            if (entry.durationUs != C.TIME_UNSET) positionMs = entry.durationUs / 1000;
            setPlaybackState(STATE_ENDED);
            return;
        }
        currentIndex = next;
        positionMs = 0;
        baseRealtimeMs = SystemClock.elapsedRealtime();
        transition(currentEntry().source.getMediaItem(), repeatMode == REPEAT_MODE_ONE ? 0 : 1);
        load();
    }

    @Override
    public void e() {
        if (playbackState != STATE_IDLE) return;
        playerError = null;
        if (playlist.isEmpty()) {
            setPlaybackState(STATE_ENDED);
        } else {
            setPlaybackState(STATE_BUFFERING);
            load();
        }
    }

    @Override
    public void E(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        boolean wasPlaying = v0();
        syncPosition();
        this.playWhenReady = playWhenReady;
        updateClock();
        send(EVENT_PLAY_WHEN_READY_CHANGED, l -> {
            l.r0(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
            l.k0(playWhenReady, playbackState);
        });
        boolean playing = v0();
        if (playing != wasPlaying) send(EVENT_IS_PLAYING_CHANGED, l -> l.w0(playing));
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public int O() {
        return 0;
    }

    @Override
    public PlaybackException getPlayerError() {
        return playerError;
    }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs, int seekCommand, boolean isRepeatingCurrentItem) {
        if (mediaItemIndex < 0 || (!playlist.isEmpty() && mediaItemIndex >= playlist.size())) return;
        Entry before = currentEntry();
        currentIndex = mediaItemIndex;
        this.positionMs = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
        baseRealtimeMs = SystemClock.elapsedRealtime();
        send(EVENT_POSITION_DISCONTINUITY, l -> l.a0(1));
        Entry after = currentEntry();
        if (after != before && after != null) {
            transition(after.source.getMediaItem(), 2);
        }
        if (playbackState != STATE_IDLE && after != null) {
            if (playbackState == STATE_ENDED) setPlaybackState(STATE_BUFFERING);
            load();
        } else {
            updateClock();
        }
    }

    @Override
    public long K0() {
        long position = positionMs;
        if (clockRunning())
            position += (long) ((SystemClock.elapsedRealtime() - baseRealtimeMs) * playbackParameters.c);
        long duration = getDuration();
        return duration == C.TIME_UNSET ? position : Math.min(position, duration);
    }

    @Override
    public long getDuration() {
        Entry entry = currentEntry();
        return entry == null || entry.durationUs == C.TIME_UNSET ? C.TIME_UNSET : entry.durationUs / 1000;
    }

    @Override
    public long s0() {
        Entry entry = currentEntry();
        return entry != null && entry.durationUs != C.TIME_UNSET ? entry.durationUs / 1000 : K0();
    }

    @Override
    public long n() {
        return Math.max(0, s0() - K0());
    }

    @Override
    public long q0() {
        return K0();
    }

    @Override
    public long F0() {
        return s0();
    }

    @Override
    public boolean E0() {
        return false;
    }

    @Override
    public int L() {
        return C.INDEX_UNSET;
    }

    @Override
    public int m0() {
        return C.INDEX_UNSET;
    }

    @Override
    public long L0() {
        return seekBackIncrementMs;
    }

    @Override
    public long p0() {
        return seekForwardIncrementMs;
    }

    @Override
    public long a0() {
        return 3000;
    }

    @Override
    public boolean a() {
        return loader != null && !loader.done;
    }

    @Override
    public void i(int repeatMode) {
        if (this.repeatMode == repeatMode) return;
        this.repeatMode = repeatMode;
        send(EVENT_REPEAT_MODE_CHANGED, l -> l.v(repeatMode));
    }

    @Override
    public int j() {
        return repeatMode;
    }

    @Override
    public void M(boolean shuffleModeEnabled) {
        // Only the flag is stored; the library also tells listeners that the shuffle mode changed.
        this.shuffleModeEnabled = shuffleModeEnabled;
    }

    @Override
    public boolean m() {
        return shuffleModeEnabled;
    }

    @Override
    public Commands getAvailableCommands() {
        return COMMANDS;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        syncPosition();
        // Only the position clock and the end timer take the new speed; nothing passes it to the
        // audio sink, so WAV audio still plays at normal speed, unlike the library.
        this.playbackParameters = playbackParameters;
        updateClock();
        send(EVENT_PLAYBACK_PARAMETERS_CHANGED, l -> l.onPlaybackParametersChanged(playbackParameters));
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    @Override
    public void stop() {
        cancelLoad();
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void release() {
        cancelLoad();
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        if (audioSink != null) audioSink.release();
    }

    // ---- loading and the playback thread ----

    private void cancelLoad() {
        if (loader != null) loader.cancel();
        loader = null;
    }

    /** Opens the current entry's media from the current position. */
    private void load() {
        cancelLoad();
        Entry entry = currentEntry();
        if (entry == null) return;
        if (playbackState == STATE_READY) setPlaybackState(STATE_BUFFERING);
        loader = new Loader(entry, positionMs);
        loader.setPlaying(clockRunning());
        loader.start();
    }

    private void onLoaded(Loader from) {
        if (from != loader) return;
        Entry entry = from.entry;
        boolean durationKnown = entry.durationUs != C.TIME_UNSET;
        if (durationKnown) {
            Timeline timeline = timeline();
            send(EVENT_TIMELINE_CHANGED, l -> l.onTimelineChanged(timeline, 1));
        }
        setPlaybackState(STATE_READY);
    }

    private void onLoadError(Loader from, Exception e) {
        if (from != loader) return;
        loader = null;
        // Every load failure gets the same error code in this stub; the library derives the code
        // from the exception, such as a distinct code for a bad HTTP status.
        playerError = new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        PlaybackException error = playerError;
        send(EVENT_PLAYBACK_STATE_CHANGED, l -> l.S(error));
        setPlaybackState(STATE_IDLE);
    }

    private void onFed(Loader from) {
        if (from != loader) return;
        onItemEnded();
    }

    /** Reads one entry on its own thread: the WAV header, then (with a sink) the samples. */
    private final class Loader extends Thread {
        final Entry entry;
        final long startPositionMs;
        volatile boolean cancelled;
        volatile boolean done;
        volatile boolean feeding;
        private boolean playing;
        private boolean sinkPlaying;
        private DataSource dataSource;

        Loader(Entry entry, long startPositionMs) {
            // The library runs one playback thread for the player's whole life; this stub starts a
            // new thread for each load.
            super("ExoPlayer:Playback");
            this.entry = entry;
            this.startPositionMs = startPositionMs;
        }

        synchronized void setPlaying(boolean playing) {
            this.playing = playing;
            notifyAll();
        }

        void cancel() {
            cancelled = true;
            synchronized (this) {
                notifyAll();
            }
            interrupt();
        }

        /** Waits while paused; the sink pauses and plays with the player. */
        private synchronized boolean awaitPlaying() throws InterruptedException {
            if (!playing && sinkPlaying) {
                audioSink.pause();
                sinkPlaying = false;
            }
            while (!playing && !cancelled) wait();
            if (!cancelled && !sinkPlaying) {
                audioSink.n();
                sinkPlaying = true;
            }
            return !cancelled;
        }

        @Override
        public void run() {
            try {
                DataSource.Factory factory = entry.source.getDataSourceFactory();
                Wav wav = null;
                MediaItem item = entry.source.getMediaItem();
                if (factory != null && item.d != null) {
                    dataSource = factory.createDataSource();
                    dataSource.open(new DataSpec(item.d.c));
                    wav = Wav.read(dataSource);
                }
                MediaItem.ClippingConfiguration clip = item.clippingConfiguration;
                if (wav != null) {
                    long endUs = clip.y == C.TIME_END_OF_SOURCE ? wav.durationUs() : Math.min(wav.durationUs(), clip.y);
                    entry.durationUs = Math.max(0, endUs - clip.d);
                    entry.audioFormat = wav.format();
                } else if (clip.y != C.TIME_END_OF_SOURCE) {
                    entry.durationUs = clip.y - clip.d;
                }
                feeding = wav != null && audioSink != null;
                if (cancelled) return;
                handler.post(() -> onLoaded(this));
                if (feeding) feed(wav, clip);
            } catch (InterruptedException e) {
                // cancelled
            } catch (Exception e) {
                if (!cancelled) handler.post(() -> onLoadError(this, e));
            } finally {
                done = true;
                if (dataSource != null) dataSource.close();
            }
        }

        /** Writes the samples from the clip's start plus the start position to the clip's end. */
        private void feed(Wav wav, MediaItem.ClippingConfiguration clip) throws IOException, InterruptedException,
                AudioSink.ConfigurationException, AudioSink.WriteException {
            audioSink.p(wav.format(), 0, null);
            long frameRate = wav.sampleRate;
            long skipFrames = (clip.d + startPositionMs * 1000) * frameRate / 1_000_000;
            long skipBytes = Math.min(skipFrames * wav.blockAlign, wav.dataSize);
            long endBytes = clip.y == C.TIME_END_OF_SOURCE ? wav.dataSize
                    : Math.min(wav.dataSize, clip.y * frameRate / 1_000_000 * wav.blockAlign);
            long remaining = Math.max(0, endBytes - skipBytes);
            byte[] buffer = new byte[Math.max(wav.blockAlign, 4096 / wav.blockAlign * wav.blockAlign)];
            while (skipBytes > 0) {
                int n = dataSource.read(buffer, 0, (int) Math.min(buffer.length, skipBytes));
                if (n == C.RESULT_END_OF_INPUT) break;
                skipBytes -= n;
            }
            long framesDone = skipFrames;
            while (remaining > 0 && awaitPlaying()) {
                int n = dataSource.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (n == C.RESULT_END_OF_INPUT) break;
                remaining -= n;
                ByteBuffer data = ByteBuffer.wrap(buffer, 0, n);
                long timeUs = framesDone * 1_000_000L / frameRate;
                while (awaitPlaying() && !audioSink.o(data, timeUs, 1)) Thread.sleep(10);
                framesDone += n / wav.blockAlign;
            }
            if (cancelled) return;
            audioSink.q();
            // The item ends once the sink has played out what it was given.
            while (awaitPlaying() && !audioSink.b()) Thread.sleep(10);
            if (cancelled) return;
            handler.post(() -> onFed(this));
        }
    }

    /** The header of a PCM WAV file; the data source is left at the first sample. */
    private static final class Wav {
        int formatTag;
        int channels;
        int sampleRate;
        int blockAlign;
        int bitsPerSample;
        long dataSize;

        static Wav read(DataSource in) throws IOException {
            byte[] head = new byte[12];
            if (!readFully(in, head, 12) || !tag(head, 0, "RIFF") || !tag(head, 8, "WAVE")) return null;
            Wav wav = new Wav();
            byte[] chunk = new byte[8];
            while (readFully(in, chunk, 8)) {
                long size = le(chunk, 4, 4);
                if (tag(chunk, 0, "data")) {
                    if (wav.blockAlign == 0 || wav.encoding() == C.ENCODING_INVALID) return null;
                    wav.dataSize = size - size % wav.blockAlign;
                    return wav;
                }
                byte[] body = new byte[(int) (size + (size & 1))];
                if (!readFully(in, body, body.length)) return null;
                if (tag(chunk, 0, "fmt ") && size >= 16) {
                    wav.formatTag = (int) le(body, 0, 2);
                    if (wav.formatTag == 0xFFFE && size >= 26) wav.formatTag = (int) le(body, 24, 2);
                    wav.channels = (int) le(body, 2, 2);
                    wav.sampleRate = (int) le(body, 4, 4);
                    wav.blockAlign = (int) le(body, 12, 2);
                    wav.bitsPerSample = (int) le(body, 14, 2);
                }
            }
            return null;
        }

        int encoding() {
            if (formatTag == 3 && bitsPerSample == 32) return C.ENCODING_PCM_FLOAT;
            if (formatTag != 1) return C.ENCODING_INVALID;
            switch (bitsPerSample) {
                case 8: return C.ENCODING_PCM_8BIT;
                case 16: return C.ENCODING_PCM_16BIT;
                case 24: return C.ENCODING_PCM_24BIT;
                case 32: return C.ENCODING_PCM_32BIT;
                default: return C.ENCODING_INVALID;
            }
        }

        long durationUs() {
            return dataSize / blockAlign * 1_000_000L / sampleRate;
        }

        Format format() {
            return new Format.Builder().i0("audio/raw").K(channels).j0(sampleRate).c0(encoding()).H();
        }

        private static boolean tag(byte[] b, int offset, String tag) {
            for (int i = 0; i < 4; i++) if (b[offset + i] != tag.charAt(i)) return false;
            return true;
        }

        private static long le(byte[] b, int offset, int length) {
            long value = 0;
            for (int i = length - 1; i >= 0; i--) value = (value << 8) | (b[offset + i] & 0xFF);
            return value;
        }

        private static boolean readFully(DataSource in, byte[] b, int length) throws IOException {
            int done = 0;
            while (done < length) {
                int n = in.read(b, done, length - done);
                if (n == C.RESULT_END_OF_INPUT) return false;
                done += n;
            }
            return true;
        }
    }

    // ---- metadata, tracks and the rest ----

    /** The current item changed: its media metadata starts afresh until the new item's own arrives. */
    private void transition(MediaItem item, int reason) {
        // The library starts from the new item's own MediaItem metadata; this stub resets to
        // empty, so a title set on the MediaItem is not reported until timed metadata arrives.
        mediaMetadata = MediaMetadata.EMPTY;
        send(EVENT_MEDIA_ITEM_TRANSITION, l -> l.onMediaItemTransition(item, reason));
        send(EVENT_MEDIA_METADATA_CHANGED, l -> l.N(MediaMetadata.EMPTY));
    }

    private void onMetadata(Metadata metadata) {
        MediaMetadata.Builder builder = mediaMetadata.buildUpon();
        for (int i = 0; i < metadata.length(); i++) metadata.get(i).populateMediaMetadata(builder);
        mediaMetadata = builder.build();
        MediaMetadata changed = mediaMetadata;
        send(EVENT_MEDIA_METADATA_CHANGED, l -> l.N(changed));
    }

    @Override
    public MediaMetadata J0() {
        return mediaMetadata;
    }

    @Override
    public MediaMetadata u0() {
        return playlistMetadata;
    }

    @Override
    public void setPlaylistMetadata(MediaMetadata mediaMetadata) {
        playlistMetadata = mediaMetadata;
    }

    @Override
    public Tracks getCurrentTracks() {
        Entry entry = currentEntry();
        // Tracks are reported only for loaded WAV entries, as a single audio group; the library
        // reports the tracks of whatever format it extracts.
        if (entry == null || entry.audioFormat == null || playbackState == STATE_IDLE) return Tracks.EMPTY;
        return new Tracks(List.of(new Tracks.Group(C.TRACK_TYPE_AUDIO, new Format[] {entry.audioFormat},
                new int[] {C.FORMAT_HANDLED}, new boolean[] {true})));
    }

    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        // Null until set in this stub and never passed to any track selector, since the builder's
        // selector is ignored; the library takes these from its track selector and does not return
        // null.
        return trackSelectionParameters;
    }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
    }

    @Override
    public void Y0(int wakeMode) {
    }

    @Override
    public AudioAttributes getAudioAttributes() {
        return audioAttributes;
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        // handleAudioFocus is ignored and no listener is told; the library requests and abandons
        // audio focus itself when it is true, and reports the new attributes.
        this.audioAttributes = audioAttributes;
        if (audioSink != null) audioSink.f(audioAttributes);
    }

    @Override
    public void k(float volume) {
        // Stored as given with no listener event; the library clamps the volume to the range 0 to
        // 1 and notifies listeners of the change.
        this.volume = volume;
        if (audioSink != null) audioSink.k(volume);
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void Z0(long delayMs) {
    }

    @Override
    public void l(Surface surface) {
    }

    @Override
    public void w(SurfaceView surfaceView) {
    }

    @Override
    public void z0(SurfaceView surfaceView) {
    }

    @Override
    public void T(TextureView textureView) {
    }

    @Override
    public void e0(TextureView textureView) {
    }

    @Override
    public VideoSize getVideoSize() {
        return VideoSize.UNKNOWN;
    }

    @Override
    public CueGroup getCurrentCues() {
        return CueGroup.EMPTY_TIME_ZERO;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return LOCAL_DEVICE;
    }

    @Override
    public int U() {
        return 0;
    }

    @Override
    public boolean D0() {
        return false;
    }

    @Override
    public void G0(int volume) {
    }

    @Override
    public void k0(int volume, int flags) {
    }

    @Override
    public void u() {
    }

    @Override
    public void G(int flags) {
    }

    @Override
    public void Q() {
    }

    @Override
    public void v(int flags) {
    }

    @Override
    public void Z(boolean muted) {
    }

    @Override
    public void setDeviceMuted(boolean muted, int flags) {
    }
}
