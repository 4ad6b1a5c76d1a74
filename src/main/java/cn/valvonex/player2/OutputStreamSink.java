/*
 * Implements the media3 AudioSink interface by writing audio bytes into an AudioPipedOutputStream.
 * p configures the sink. For "audio/raw" input it builds an empty processing pipeline, copies
 * values from the format into the stream's fields and posts the stream's runCallback to the main
 * thread. For any other format it asks a fixed AudioCapabilities for a passthrough encoding and
 * channel config. Both paths fill a Configuration whose output frame size o uses to drop one
 * all-zero leading frame before writing the rest of each buffer, and o records the presentation
 * time that s later reports. q marks the sink ended and closes the stream, while most other calls
 * are stored, passed to the interface defaults or ignored.
 */
package cn.valvonex.player2;

import android.media.AudioDeviceInfo;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.AuxEffectInfo;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.audio.AudioProcessingPipeline;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioOffloadSupport;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import com.google.common.collect.ImmutableList;

import java.util.Objects;

import java.io.IOException;
import java.nio.ByteBuffer;

@UnstableApi
public class OutputStreamSink implements AudioSink {
    /**
     * Output modes passed to the buffer size provider and quoted in exception messages; p picks
     * PCM for "audio/raw" input and passthrough for every other MIME type.
     */
    private static final int OUTPUT_MODE_PCM = 0;
    private static final int OUTPUT_MODE_PASSTHROUGH = 2;

    /**
     * Receives every byte o writes; p sets four of its fields on the raw path and q closes it.
     */
    private final AudioPipedOutputStream pipedOutputStream;
    /**
     * One fixed capabilities object, consulted only on the passthrough path of p.
     */
    private final AudioCapabilities audioCapabilities = AudioCapabilities.c;
    private boolean skipSilenceEnabled;
    private PlaybackParameters playbackParameters;
    private Format inputFormat;
    private AudioAttributes audioAttributes;
    /**
     * Null until p runs; o reads its output frame size, so p must be called before the first o.
     */
    private Configuration configuration;
    private AudioProcessingPipeline audioProcessingPipeline;
    private boolean ended;
    /**
     * Presentation time of the last buffer o accepted; it is 0 before any write and is what s
     * returns.
     */
    private long presentationTimeUs;
    /**
     * Running total of bytes o was asked to write after any dropped zero frame; flush and reset
     * leave it unchanged.
     */
    private long writtenBytes = 0;
    /**
     * Counts writes since the last gap of more than 9999 ms between writes, saturating at 9; see
     * o.
     */
    private int silentWriteCount;
    /**
     * elapsedRealtime of the previous o call, 0 before the first one, so the first write resets
     * the counter unless the device started less than 10 s earlier.
     */
    private long lastWriteTimeMs;

    public OutputStreamSink(AudioPipedOutputStream outputStream) {
        this.pipedOutputStream = outputStream;
    }

    /**
     * Returns the minimum buffer size of an {@link AudioTrack} for the given parameters, asserting
     * that the reported size is valid.
     */
    private static int queryMinBufferSize(
            int sampleRateInHz, int channelConfig, int encoding) {
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, encoding);
        Assertions.i(minBufferSize != AudioTrack.ERROR_BAD_VALUE);
        return minBufferSize;
    }

    private boolean isPcmEncoding(int encoding) {
        return Util.M0(encoding);
    }

    /**
     * Accepts any format whose w4 is not 4, the same test x uses to choose between 2 and 1.
     */
    @Override
    public boolean a(Format format) {
        return format.w4 != 4;
    }

    /**
     * True only after q has run, and pause, flush and reset never clear it.
     */
    @Override
    public boolean b() {
        return ended;
    }

    /**
     * Stores the parameters as given, and d hands back the same object, or null before the first
     * call; nothing in o applies them to the written bytes.
     */
    @Override
    public void c(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
    }

    @Override
    public PlaybackParameters d() {
        return playbackParameters;
    }

    @Override
    public void e(Clock clock) {
        AudioSink.super.e(clock);
    }

    @Override
    public void f(AudioAttributes audioAttributes) {
        this.audioAttributes = audioAttributes;
    }

    @Override
    public AudioOffloadSupport g(Format format) {
        return AudioSink.super.g(format);
    }

    /**
     * Does nothing, like j, k, l, n, v, w and z below; none of them touches the stream or the
     * stored state.
     */
    @Override
    public void h() {

    }

    /**
     * Always reports true, whether or not anything has been written or q has run.
     */
    @Override
    public boolean i() {
        return true;
    }

    @Override
    public void j(int i) {

    }

    @Override
    public void k(float v) {

    }

    @Override
    public void l(Listener listener) {

    }

    @Override
    public void m(int mode) {
        AudioSink.super.m(mode);
    }

    @Override
    public void n() {

    }

    /**
     * Replaces any earlier Configuration with one built from format. A nonzero requested buffer
     * size i is kept as given. Only inputFormat is stored if configuration fails with an
     * exception.
     */
    @Override
    public void p(Format format, int i, int[] ints) throws ConfigurationException {
        inputFormat = format;
        int outputMode;
        int inputPcmFrameSize = -1;
        int outputPcmFrameSize = -1;
        int outputSampleRate = format.v4;
        AudioProcessingPipeline audioProcessingPipeline;
        int outputEncoding;
        int outputChannelConfig;
        boolean processingEnabled;

        // Only this path feeds the stream's fields and posts its callback; the passthrough path
        // leaves the stream untouched.
        if ("audio/raw".equals(format.h4)) {
            Assertions.a(Util.N0(format.w4));
            // Set only here, so inputPcmFrameSize stays -1 on passthrough.
            inputPcmFrameSize = Util.q0(format.w4, format.u4);

            // No processors are added, so the pipeline stays empty.
            ImmutableList.Builder<AudioProcessor> toIntPcmAvailableAudioProcessors =
                    new ImmutableList.Builder<>();
            isPcmEncoding(format.w4);
            audioProcessingPipeline = new AudioProcessingPipeline(
                    toIntPcmAvailableAudioProcessors.build());

            if (audioProcessingPipeline.equals(this.audioProcessingPipeline)) {
                audioProcessingPipeline = this.audioProcessingPipeline;
            }
            // This flag is stored as enableAudioTrackPlaybackParams in the Configuration: false
            // here, true on passthrough.
            processingEnabled = false;
            if (Util.a < 21 && format.u4 == 8 && ints == null) {
                ints = new int[6];
                for (int j = 0; j < ints.length; j++) {
                    ints[j] = j;
                }
            }
            // Built from inputFormat, so the output encoding, rate and channel values below come
            // from this object's c, a and b rather than from format.
            AudioProcessor.AudioFormat inputAudioFormat = new AudioProcessor.AudioFormat(inputFormat);
            // Integer division happens before the multiply: d = 4 and b = 2 gives (4 / 2) * 8 =
            // 16, while d = 3 and b = 2 gives 1 * 8 = 8, because the remainder is dropped.
            this.pipedOutputStream.bufferStart =
                    ((inputAudioFormat.d / inputAudioFormat.b) * 8);
            this.pipedOutputStream.bufferEnd = inputAudioFormat.d;
            this.pipedOutputStream.lastRead = inputAudioFormat.b;
            this.pipedOutputStream.lastWrite = inputAudioFormat.a;

            // The four fields are assigned before posting, so they are in place when runCallback
            // later runs on the main thread; p returns without waiting, and each raw call of p
            // posts again.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this.pipedOutputStream::runCallback);

            outputMode = OUTPUT_MODE_PCM;
            outputEncoding = inputAudioFormat.c;
            outputSampleRate = inputAudioFormat.a;
            outputChannelConfig = Util.N(inputAudioFormat.b);
            // Recomputed from the output encoding and channel count; on passthrough it stays -1.
            outputPcmFrameSize = Util.q0(outputEncoding, inputAudioFormat.b);
        } else {
            audioProcessingPipeline = new AudioProcessingPipeline(ImmutableList.of());
            outputMode = OUTPUT_MODE_PASSTHROUGH;
            // A null pair means no passthrough encoding is available for this format, and p throws
            // before the configuration changes.
            Pair<Integer, Integer> encodingAndChannelConfig =
                    audioCapabilities.f(format);
            if (encodingAndChannelConfig == null) {
                throw new ConfigurationException(
                        "Unable to configure passthrough for: " + format, format);
            }
            outputEncoding = encodingAndChannelConfig.first;
            outputChannelConfig = encodingAndChannelConfig.second;
            processingEnabled = true;
        }

        // Zero is rejected on both paths, and the message includes outputMode, which is 0 for PCM
        // or 2 for passthrough.
        if (outputEncoding == 0) {
            throw new ConfigurationException(
                    "Invalid output encoding (mode=" + outputMode + ") for: " + format, format);
        }
        if (outputChannelConfig == 0) {
            throw new ConfigurationException(
                    "Invalid output channel config (mode=" + outputMode + ") for: " + format, format);
        }

        // A size of 0 asks for one derived from AudioTrack.getMinBufferSize through the provider,
        // which receives a frame size of 1 when the output frame size is -1, as on passthrough.
        if (i == 0) {
            DefaultAudioSink.AudioTrackBufferSizeProvider audioTrackBufferSizeProvider = DefaultAudioSink.AudioTrackBufferSizeProvider.a;
            int minBufferSize = queryMinBufferSize(outputSampleRate, outputChannelConfig, outputEncoding);
            i = audioTrackBufferSizeProvider.a(
                    minBufferSize,
                    outputEncoding,
                    outputMode,
                    outputPcmFrameSize != -1 ? outputPcmFrameSize : 1,
                    outputSampleRate,
                    format.Z,
                    1.0d);
        }
        // Offload gapless and tunneling are always false, and the new snapshot replaces the old
        // one without any comparison.
        configuration = new Configuration(
                format,
                inputPcmFrameSize,
                outputMode,
                outputPcmFrameSize,
                outputSampleRate,
                outputChannelConfig,
                outputEncoding,
                i,
                audioProcessingPipeline,
                processingEnabled,
                false,
                false
        );
    }

    /**
     * pause, flush and reset do nothing, so bytes already written stay in the stream, ended is not
     * cleared and writtenBytes is not reset.
     */
    @Override
    public void pause() {

    }

    @Override
    public void flush() {

    }

    @Override
    public void reset() {
    }

    /**
     * ended is set before closing, so b reports true even if close throws; the IOException is
     * printed and not rethrown.
     */
    @Override
    public void q() {
        this.ended = true;
        try {
            pipedOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void r(int i, int i1) {
        AudioSink.super.r(i, i1);
    }

    @Override
    public void release() {
        AudioSink.super.release();
    }

    /**
     * Returns the time recorded by the last successful o, whatever sourceEnded is, rather than a
     * time computed from writtenBytes.
     */
    @Override
    public long s(boolean sourceEnded) {
        return presentationTimeUs;
    }

    @Override
    public void setPreferredDevice(AudioDeviceInfo preferredDevice) {
        AudioSink.super.setPreferredDevice(preferredDevice);
    }

    @Override
    public void t(PlayerId playerId) {
        AudioSink.super.t(playerId);
    }

    @Override
    public void u(long outputStreamOffsetUs) {
        AudioSink.super.u(outputStreamOffsetUs);
    }

    @Override
    public void v() {

    }

    @Override
    public void w() {

    }

    /**
     * Returns 2 for any format whose w4 is not 4 and 1 otherwise, matching the test in a.
     */
    @Override
    public int x(Format format) {
        if (format.w4 != 4) {
            return 2;
        }
        return 1;
    }

    @Override
    public void y(boolean skipSilenceEnabled) {
        this.skipSilenceEnabled = skipSilenceEnabled;
    }

    @Override
    public void z(AuxEffectInfo auxEffectInfo) {
    }

    /**
     * Never returns false: each call writes the buffer's data in one go and reports it handled.
     * The data is read through array(), so the buffer must be backed by an accessible array.
     */
    @Override
    public boolean o(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
            throws WriteException {

        try {
            // Drop one leading frame if it is entirely zero.
            int skip = 0;
            int pos = buffer.position();
            int remaining = buffer.remaining();
            byte[] array = buffer.array();

            // Counts leading zero bytes, up to one output frame. With a frame size of 4, the bytes
            // 0,0,0,0,7 give 4 and the bytes 0,0,5 give 2. On passthrough the frame size is -1, so
            // the bound is -1 and the loop never runs.
            for (int i = 0; i < Math.min(remaining, Configuration.getOutputPcmFrameSize(configuration)) && array[pos++] == 0; i++) {
                skip++;
            }
            // Only a whole zero frame is dropped. A count of 4 against a frame size of 4 keeps
            // skip at 4, while a partial run of 2 resets it to 0 so those bytes are still written.
            if (skip > 0 && skip >= Configuration.getOutputPcmFrameSize(configuration)) {
                skip = Configuration.getOutputPcmFrameSize(configuration);
            } else skip = 0;

            writtenBytes += buffer.remaining() - skip;

            // When position plus remaining would pass the end of the backing array, the write is
            // cut off at the array end.
            if (buffer.position() + buffer.remaining() <= buffer.array().length)
                pipedOutputStream.write(buffer.array(), buffer.position() + skip, buffer.remaining() - skip);
            else
                pipedOutputStream.write(buffer.array(), buffer.position() + skip, buffer.array().length - buffer.position() - skip);


            // A pause of more than 9999 ms restarts the count, which then rises by one per write
            // up to 9, so 12 quick writes leave it at 9.
            if (SystemClock.elapsedRealtime() - lastWriteTimeMs > 9999L)
                silentWriteCount = 0;

            if (silentWriteCount < 9)
                silentWriteCount++;

            lastWriteTimeMs = SystemClock.elapsedRealtime();

            // Recorded only after the write succeeds, so a failed write leaves s reporting the
            // previous time.
            this.presentationTimeUs = presentationTimeUs;
            return true;
        } catch (IOException e) {
            // Any stream failure becomes a WriteException with error code -1 and the current input
            // format, marked as not recoverable.
            throw new WriteException(-1, inputFormat, false);
        }
    }

    /**
     * Immutable snapshot of one p call. o reads only its output frame size, and equality covers
     * all twelve fields.
     */
    private static final class Configuration {
        private final Format inputFormat;
        private final int inputPcmFrameSize;
        private final int outputMode;
        private final int outputPcmFrameSize;
        private final int outputSampleRate;
        private final int outputChannelConfig;
        private final int outputEncoding;
        private final int bufferSize;
        private final AudioProcessingPipeline audioProcessingPipeline;
        private final boolean enableAudioTrackPlaybackParams;
        private final boolean enableOffloadGapless;
        private final boolean tunneling;

        private Configuration(
                Format inputFormat,
                int inputPcmFrameSize,
                int outputMode,
                int outputPcmFrameSize,
                int outputSampleRate,
                int outputChannelConfig,
                int outputEncoding,
                int bufferSize,
                AudioProcessingPipeline audioProcessingPipeline,
                boolean enableAudioTrackPlaybackParams,
                boolean enableOffloadGapless,
                boolean tunneling) {
            this.inputFormat = inputFormat;
            this.inputPcmFrameSize = inputPcmFrameSize;
            this.outputMode = outputMode;
            this.outputPcmFrameSize = outputPcmFrameSize;
            this.outputSampleRate = outputSampleRate;
            this.outputChannelConfig = outputChannelConfig;
            this.outputEncoding = outputEncoding;
            this.bufferSize = bufferSize;
            this.audioProcessingPipeline = audioProcessingPipeline;
            this.enableAudioTrackPlaybackParams = enableAudioTrackPlaybackParams;
            this.enableOffloadGapless = enableOffloadGapless;
            this.tunneling = tunneling;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            // Requires the exact Configuration class; null and every other type compare unequal.
            if (other == null || other.getClass() != Configuration.class) {
                return false;
            }
            Configuration that = (Configuration) other;
            return Objects.equals(this.inputFormat, that.inputFormat)
                    && this.inputPcmFrameSize == that.inputPcmFrameSize
                    && this.outputMode == that.outputMode
                    && this.outputPcmFrameSize == that.outputPcmFrameSize
                    && this.outputSampleRate == that.outputSampleRate
                    && this.outputChannelConfig == that.outputChannelConfig
                    && this.outputEncoding == that.outputEncoding
                    && this.bufferSize == that.bufferSize
                    && Objects.equals(this.audioProcessingPipeline, that.audioProcessingPipeline)
                    && this.enableAudioTrackPlaybackParams == that.enableAudioTrackPlaybackParams
                    && this.enableOffloadGapless == that.enableOffloadGapless
                    && this.tunneling == that.tunneling;
        }

        @Override
        public int hashCode() {
            // Hashes the same twelve fields that equals compares, so equal snapshots get equal
            // hashes.
            return Objects.hash(
                    inputFormat,
                    inputPcmFrameSize,
                    outputMode,
                    outputPcmFrameSize,
                    outputSampleRate,
                    outputChannelConfig,
                    outputEncoding,
                    bufferSize,
                    audioProcessingPipeline,
                    enableAudioTrackPlaybackParams,
                    enableOffloadGapless,
                    tunneling);
        }

        @Override
        public String toString() {
            return "Configuration["
                    + "inputFormat="
                    + inputFormat
                    + ", "
                    + "inputPcmFrameSize="
                    + inputPcmFrameSize
                    + ", "
                    + "outputMode="
                    + outputMode
                    + ", "
                    + "outputPcmFrameSize="
                    + outputPcmFrameSize
                    + ", "
                    + "outputSampleRate="
                    + outputSampleRate
                    + ", "
                    + "outputChannelConfig="
                    + outputChannelConfig
                    + ", "
                    + "outputEncoding="
                    + outputEncoding
                    + ", "
                    + "bufferSize="
                    + bufferSize
                    + ", "
                    + "audioProcessingPipeline="
                    + audioProcessingPipeline
                    + ", "
                    + "enableAudioTrackPlaybackParams="
                    + enableAudioTrackPlaybackParams
                    + ", "
                    + "enableOffloadGapless="
                    + enableOffloadGapless
                    + ", "
                    + "tunneling="
                    + tunneling
                    + ']';
        }

        /**
         * Static accessor used by o; it throws NullPointerException when p has not yet stored a
         * configuration.
         */
        static int getOutputPcmFrameSize(Configuration configuration) {
            return configuration.outputPcmFrameSize;
        }
    }
}
