// Stand-in for androidx.media3.common.AuxEffectInfo: an auxiliary audio effect, as audio sinks take it (nothing here makes one).
package androidx.media3.common;

public final class AuxEffectInfo {
}
