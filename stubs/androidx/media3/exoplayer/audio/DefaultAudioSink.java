// Stand-in for androidx.media3 (exoplayer DefaultAudioSink): a device's audio output is not rebuilt;
// this sink takes PCM, counts what it is given and plays it out with the clock: it takes no more than
// half a second ahead of what has played, and ends once all of it has played.
package androidx.media3.exoplayer.audio;

import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.AuxEffectInfo;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.util.Util;

import java.nio.ByteBuffer;

public final class DefaultAudioSink implements AudioSink {
    public interface AudioTrackBufferSizeProvider {
        /** DEFAULT: at least four times the minimum size, between 250 ms and 750 ms of PCM. */
        AudioTrackBufferSizeProvider a = (minBufferSize, encoding, outputMode, pcmFrameSize, sampleRate, bitrate, maxSpeed) -> {
            long bytesPerSecond = (long) pcmFrameSize * sampleRate;
            long size = Math.max(bytesPerSecond / 4, Math.min((long) minBufferSize * 4, bytesPerSecond * 3 / 4));
            return (int) Math.max(minBufferSize, size * maxSpeed);
        };

        /** getBufferSizeInBytes */
        int a(int minBufferSizeInBytes, int encoding, int outputMode, int pcmFrameSize, int sampleRate, int bitrate, double maxAudioTrackPlaybackSpeed);
    }

    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private int frameSize = 1;
    private int sampleRate;
    private long framesWritten;
    private boolean ended;
    private long playedUs;
    private long playingSinceMs = -1;

    private long writtenUs() {
        return sampleRate <= 0 ? 0 : framesWritten * 1_000_000L / sampleRate;
    }

    private long playedUs() {
        long sinceMs = playingSinceMs < 0 ? 0 : SystemClock.elapsedRealtime() - playingSinceMs;
        return Math.min(writtenUs(), playedUs + (long) (sinceMs * 1000 * playbackParameters.c));
    }

    @Override public boolean a(Format format) { return x(format) != 0; }
    @Override public boolean b() { return ended && playedUs() >= writtenUs(); }
    @Override public void c(PlaybackParameters playbackParameters) { this.playbackParameters = playbackParameters; }
    @Override public PlaybackParameters d() { return playbackParameters; }
    @Override public void f(AudioAttributes audioAttributes) {}
    @Override public void h() {}
    /**
     * Always reports no pending data, even while the clock is still playing out written audio; the
     * library's sink reports true until its track has played all it was given.
     */
    @Override public boolean i() { return false; }
    @Override public void j(int audioSessionId) {}
    /**
     * The volume is ignored here, whereas the library's sink applies it to its audio track.
     */
    @Override public void k(float volume) {}
    @Override public void l(Listener listener) {}
    @Override
    public void n() {
        if (playingSinceMs < 0) playingSinceMs = SystemClock.elapsedRealtime();
    }

    @Override
    public boolean o(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) {
        if (writtenUs() - playedUs() > 500_000) return false;
        framesWritten += buffer.remaining() / frameSize;
        buffer.position(buffer.limit());
        return true;
    }

    @Override
    public void p(Format inputFormat, int specifiedBufferSize, int[] outputChannels) throws ConfigurationException {
        if (x(inputFormat) == 0) throw new ConfigurationException("Unsupported format: " + inputFormat, inputFormat);
        frameSize = Util.q0(inputFormat.w4, inputFormat.u4);
        sampleRate = inputFormat.v4;
        flush();
        ended = false;
    }

    @Override public void q() { ended = true; }

    @Override
    public long s(boolean sourceEnded) {
        return playedUs();
    }

    @Override public void v() {}
    @Override public void w() {}

    @Override
    public int x(Format format) {
        return "audio/raw".equals(format.h4) && Util.N0(format.w4) ? 2 : 0;
    }

    /**
     * Skipping silence is ignored in this stub, unlike the library's sink, which drops silent
     * stretches when it is enabled.
     */
    @Override public void y(boolean skipSilenceEnabled) {}
    @Override public void z(AuxEffectInfo auxEffectInfo) {}
    @Override
    public void pause() {
        playedUs = playedUs();
        playingSinceMs = -1;
    }

    @Override
    public void flush() {
        framesWritten = 0;
        playedUs = 0;
        if (playingSinceMs >= 0) playingSinceMs = SystemClock.elapsedRealtime();
    }

    @Override public void reset() { flush(); }
}
