package cn.valvonex.common;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler that also carries a stop request: a long-running job that reports progress to it
 * polls getStopRequest and stops once it is non-null.
 */
public class LiveHandler extends Handler {
    private volatile Object stopRequest;

    public LiveHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }

    public Object getStopRequest() {
        return stopRequest;
    }

    public void requestStop(Object reason) {
        stopRequest = reason;
    }
}
