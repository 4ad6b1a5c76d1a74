// Stand-in for androidx.media3 (exoplayer AudioSink): where the player writes decoded PCM. The names are
// the minified ones the project's OutputStreamSink implements.
package androidx.media3.exoplayer.audio;

import android.media.AudioDeviceInfo;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.AuxEffectInfo;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.analytics.PlayerId;

import java.nio.ByteBuffer;

public interface AudioSink {
    interface Listener {
    }

    final class ConfigurationException extends Exception {
        public final Format format;

        public ConfigurationException(String message, Format format) {
            super(message);
            this.format = format;
        }
    }

    final class WriteException extends Exception {
        public final int errorCode;
        public final boolean isRecoverable;
        public final Format format;

        public WriteException(int errorCode, Format format, boolean isRecoverable) {
            super("AudioTrack write failed: " + errorCode);
            this.errorCode = errorCode;
            this.format = format;
            this.isRecoverable = isRecoverable;
        }
    }

    /** supportsFormat */
    boolean a(Format format);

    /** isEnded */
    boolean b();

    /** setPlaybackParameters */
    void c(PlaybackParameters playbackParameters);

    /** getPlaybackParameters */
    PlaybackParameters d();

    /** setClock */
    default void e(Clock clock) {}

    /** setAudioAttributes */
    void f(AudioAttributes audioAttributes);

    /** getFormatOffloadSupport */
    default AudioOffloadSupport g(Format format) {
        return AudioOffloadSupport.DEFAULT_UNSUPPORTED;
    }

    /** handleDiscontinuity */
    void h();

    /** hasPendingData */
    boolean i();

    /** setAudioSessionId */
    void j(int audioSessionId);

    /** setVolume */
    void k(float volume);

    /** setListener */
    void l(Listener listener);

    /** setOffloadMode */
    default void m(int offloadMode) {}

    /** play */
    void n();

    /** handleBuffer: writes the buffer's remaining bytes; true once all are handled. */
    boolean o(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) throws WriteException;

    /** configure: input format, buffer size (0 = default), output channel map. */
    void p(Format inputFormat, int specifiedBufferSize, int[] outputChannels) throws ConfigurationException;

    /** playToEndOfStream */
    void q() throws WriteException;

    /** setOffloadDelayPadding */
    default void r(int delayInFrames, int paddingInFrames) {}

    /** getCurrentPositionUs */
    long s(boolean sourceEnded);

    /** setPlayerId */
    default void t(PlayerId playerId) {}

    /** setOutputStreamOffsetUs */
    default void u(long outputStreamOffsetUs) {}

    /** enableTunnelingV21 */
    void v();

    /** disableTunneling */
    void w();

    /** getFormatSupport: 2 = directly, 1 = with transcoding, 0 = not. */
    int x(Format format);

    /** setSkipSilenceEnabled */
    void y(boolean skipSilenceEnabled);

    /** setAuxEffectInfo */
    void z(AuxEffectInfo auxEffectInfo);

    void pause();

    void flush();

    void reset();

    default void release() {}

    default void setPreferredDevice(AudioDeviceInfo audioDeviceInfo) {}
}
