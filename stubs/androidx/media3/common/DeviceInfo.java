// Stand-in for androidx.media3.common.DeviceInfo: where playback happens (0 local, 1 remote).
package androidx.media3.common;

/**
 * Lacks media3's equals, so equal builds compare unequal.
 */
public final class DeviceInfo {
    public static final int PLAYBACK_TYPE_LOCAL = 0;

    public final int playbackType;

    private DeviceInfo(int playbackType) {
        this.playbackType = playbackType;
    }

    public static final class Builder {
        private final int playbackType;

        public Builder(int playbackType) {
            this.playbackType = playbackType;
        }

        public DeviceInfo build() {
            return new DeviceInfo(playbackType);
        }
    }
}
