package cn.valvonex.httpserver;

public final class BuildConfig {
}
