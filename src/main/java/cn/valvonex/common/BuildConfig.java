package cn.valvonex.common;

public final class BuildConfig {

}
