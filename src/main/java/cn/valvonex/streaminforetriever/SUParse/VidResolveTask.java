package cn.valvonex.streaminforetriever.SUParse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

class VidResolveTask implements Runnable {
    ParseRule rule;
    Context context;
    SUParser parser;
    String url;
    String[] output;
    CountDownLatch latch;

    @Override
    public void run() {
        parser.parseRule(rule, new HashMap<String, String>(2), new HashMap<String, String>() {{
            put("@url@", url);
        }}, context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                HashMap<String, String> results = null;
                if (msg.what == 1) {
                    results = (HashMap<String, String>) msg.obj;
                }
                if (results != null) {
                    String vid = parser.extractValue(context, results, rule.postOps, "@vid@");
                    if (vid != null) {
                        output[0] = vid;
                    }
                }
                latch.countDown();
            }
        });
    }
}
