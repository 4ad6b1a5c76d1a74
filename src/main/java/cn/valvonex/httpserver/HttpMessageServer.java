package cn.valvonex.httpserver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.valvonex.common.Utils;

import java.io.File;
import java.util.Map;

/**
 * The Wi-Fi messaging server. Its message endpoint (Utils.buildMessengerUrl) answers a GET with
 * this device's name, so peers scanning the network find it, and accepts a POST of title, applink
 * and sign from a peer: a valid push opens the applink in this app. Both answer with an empty body
 * while Wi-Fi push is off. Any other GET gets a small status page.
 */
public class HttpMessageServer extends HttpServer {
    private static final String logTag = HttpMessageServer.class.getSimpleName();
    private static final String MESSENGER_PATH = Uri.parse(Utils.buildMessengerUrl("localhost")).getPath();

    private final Context context;
    private volatile boolean wifiPushEnabled;

    public HttpMessageServer(String hostname, int port, File wwwroot, Context context) {
        super(hostname, port, wwwroot);
        this.context = context;
    }

    public boolean isWifiPushEnabled() {
        return wifiPushEnabled;
    }

    public void setWifiPushEnabled(boolean enabled) {
        wifiPushEnabled = enabled;
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
        if (MESSENGER_PATH.equals(uri)) {
            if (!wifiPushEnabled) {
                return new Response(Response.Status.FORBIDDEN, "text/plain", "");
            }
            if (Method.POST.equals(method)) {
                return handlePush(parms);
            }
            return new Response(Response.Status.OK, "text/plain; charset=utf-8", Build.MODEL);
        }
        if (Method.GET.equals(method) || Method.HEAD.equals(method)) {
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            String page = "<html><head><meta charset=\"utf-8\"><title>" + TextUtils.htmlEncode(name.toString()) + "</title></head><body><h3>"
                    + TextUtils.htmlEncode(name + " @ " + Build.MODEL) + "</h3><p>Wi-Fi push: " + (wifiPushEnabled ? "on" : "off") + "</p></body></html>";
            return new Response(Response.Status.OK, "text/html; charset=utf-8", page);
        }
        return new Response(Response.Status.NOT_FOUND, "text/plain", "404");
    }

    /**
     * The sign is the sender's hash of title plus applink salted with the package name, so only this
     * app's own messages are opened.
     */
    private Response handlePush(Map<String, String> parms) {
        String title = parms.get("title");
        String applink = parms.get("applink");
        String sign = parms.get("sign");
        if (TextUtils.isEmpty(applink) || sign == null
                || !sign.equals(Utils.hashWithSalt((title != null ? title : "") + applink, context.getPackageName()))) {
            Log.w(logTag, "push refused: " + title);
            return new Response(Response.Status.FORBIDDEN, "text/plain", "");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(applink));
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w(logTag, "push not opened: " + e);
            return new Response(Response.Status.NOT_FOUND, "text/plain", "");
        }
        return new Response(Response.Status.OK, "text/plain", "OK");
    }
}
