package cn.valvonex.mplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.valvonex.common.Await;
import cn.valvonex.common.Constants;
import cn.valvonex.common.SessionConfig;
import cn.valvonex.common.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpMessageServiceTest {
    /**
     * The answer is compared with equals on the literal, so a null answer simply counts as "not
     * yet".
     */
    private static String state() {
        return SessionConfig.invokeService(new String[]{Constants.QUERY_MESSAGING_SERVICE});
    }

    @Test
    public void pushFromAnotherDeviceOpensTheMessageInTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // SessionConfig's command bus reaches the application's listener, which answers the state.
        assertEquals("0", state());
        Utils.putBooleanPref(app, "pref_accept_wifi_push", true);
        // Any screen coming to the front starts the messaging service once push is accepted.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric only records startService, so the recorded intent is taken from the
        // application shadow and handed to a service built here; startId 1 is its first start.
        ServiceController<HttpMessageService> service = Robolectric.buildService(HttpMessageService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        try {
            // The supplier gives null, not false, while the state is not yet "1", so the wait goes
            // on until the service reports running.
            Await.until("messaging service running", () -> "1".equals(state()) ? true : null);

            // A share link with no base, title "Film", one loopback URI and position 0; the same
            // string must come back as the opened intent's data.
            String link = cn.valvonex.player2.Utils.buildShareMessageUri(null, "Film",
                    new JSONObject().put("uris", new JSONArray().put("http://127.0.0.1/a.mp4")), 0L);
            cn.valvonex.player2.Utils.sendWifiPushMessage(activity, "127.0.0.1", link);

            // The service opens the screen from the application, so the intent is read from the
            // application shadow and not from the sending activity.
            Intent opened = Await.until("nothing started", () -> shadowOf(app).getNextStartedActivity());
            assertEquals(link, opened.getDataString());
            // Resolved through the package manager, so the check holds whether or not the intent
            // names its component.
            assertEquals(MessageActivity.class.getName(),
                    app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
            assertEquals(app.getString(cn.valvonex.player2.R.string.e), Await.until("no toast", ShadowToast::getTextOfLatestToast));

            // Push turned off: the server keeps running and turns pushes away.
            SessionConfig.invokeService(new String[]{Constants.STOP_MESSAGING_SERVICE});
            // The stop command makes a new service intent; it must be delivered to the same
            // controller, with the next startId, before the service acts on it.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            Await.until("push turned away", () -> "2".equals(state()) ? true : null);
            // Cleared so the toast read next belongs to the second push and not to the first.
            ShadowToast.reset();
            cn.valvonex.player2.Utils.sendWifiPushMessage(activity, "127.0.0.1", link);
            assertEquals(app.getString(cn.valvonex.player2.R.string.b), Await.until("no toast", ShadowToast::getTextOfLatestToast));
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            // Runs even after a failed assertion, with startId 3 following the two earlier starts.
            SessionConfig.invokeService(new String[]{Constants.STOP_WEB_SERVICE});
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
            Await.until("messaging service stopped", () -> "0".equals(state()) ? true : null);
            service.destroy();
        }
    }

    @Test
    public void aStartThatFindsAPortTakenWorksOnceItIsFree() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Utils.putBooleanPref(app, "pref_accept_wifi_push", true);
        Robolectric.buildActivity(Activity.class).setup();
        ServiceController<HttpMessageService> first;
        // While this socket holds the port, the service's start cannot bind it; the port is freed
        // as soon as the wait below ends.
        try (ServerSocket taken = new ServerSocket(58081)) { // the media proxy's port
            first = Robolectric.buildService(HttpMessageService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // isStoppedBySelf turns true once the service has called stopSelf, the sign that it
            // gave this start up.
            Await.until("the service did not give up", () -> shadowOf(first.get()).isStoppedBySelf() ? true : null);
        }
        // The given-up instance is destroyed, so the next start gets a fresh service and startId 1
        // again.
        first.destroy();
        // The next screen to come to the front starts it again.
        Robolectric.buildActivity(Activity.class).setup();
        ServiceController<HttpMessageService> service = Robolectric.buildService(HttpMessageService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        try {
            Await.until("messaging service running", () -> "1".equals(state()) ? true : null);
        } finally {
            SessionConfig.invokeService(new String[]{Constants.STOP_WEB_SERVICE});
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            Await.until("messaging service stopped", () -> "0".equals(state()) ? true : null);
            service.destroy();
        }
    }
}
