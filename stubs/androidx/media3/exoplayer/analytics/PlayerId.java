// Stand-in for androidx.media3 (exoplayer analytics PlayerId): identifies a player to its components.
package androidx.media3.exoplayer.analytics;

public final class PlayerId {
}
