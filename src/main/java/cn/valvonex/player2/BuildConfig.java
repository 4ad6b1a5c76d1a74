package cn.valvonex.player2;

public final class BuildConfig {
}
