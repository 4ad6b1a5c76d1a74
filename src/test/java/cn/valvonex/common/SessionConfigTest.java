package cn.valvonex.common;

import android.app.Application;
import android.content.Intent;

import cn.valvonex.mplayer.HttpMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionConfigTest {
    @Test
    public void applicationAnswersTheMessagingCommands() {
        Application app = RuntimeEnvironment.getApplication();
        // Stopped until a start command arrives.
        assertEquals("0", SessionConfig.invokeService(new String[]{Constants.QUERY_MESSAGING_SERVICE}));

        SessionConfig.invokeService(new String[]{Constants.START_MESSAGING_SERVICE});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HttpMessageService.class.getName(), started.getComponent().getClassName());
        assertEquals("actionhttpservicestart", started.getAction());
        assertTrue(started.getBooleanExtra("wifi_push", false));
    }
}
