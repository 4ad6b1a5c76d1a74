package cn.valvonex.mplayer;

public final class BuildConfig {
}
