package cn.valvonex.streaminforetriever;

public final class BuildConfig {
}
