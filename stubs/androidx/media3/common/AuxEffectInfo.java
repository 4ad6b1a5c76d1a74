// Stand-in for androidx.media3.common.AuxEffectInfo: an auxiliary audio effect id and send level.
package androidx.media3.common;

public final class AuxEffectInfo {
    public final int effectId;
    public final float sendLevel;

    public AuxEffectInfo(int effectId, float sendLevel) {
        this.effectId = effectId;
        this.sendLevel = sendLevel;
    }
}
