/*
 * Checks that StreamHistory keeps a resolved stream per page title and returns it only while it is
 * younger than the age asked for, in hours, and that removeRecord drops it.
 */
package cn.valvonex.streaminforetriever;

import android.content.Context;

import cn.valvonex.common.entity.WebPageResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StreamHistoryTest {
    @Test
    public void keepsResolvedStreamsForTheAgeAskedInHours() {
        Context context = RuntimeEnvironment.getApplication();
        WebPageResult result = new WebPageResult("http://127.0.0.1/v.m3u8", true, null, null, null, null);
        StreamHistory.putRecord(context, "page", result);
        assertEquals("http://127.0.0.1/v.m3u8", StreamHistory.getRecord(context, "page", 1.0f).url);

        // 2 × 3,600,000 ms = 7,200,000 ms: older than the 1.0-hour limit, younger than the
        // 3.0-hour one.
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600000L;
        // The stored record is overwritten directly in the "History" preferences under
        // "VideoStream", as a JSON array with an older timestamp.
        context.getSharedPreferences("History", 0).edit().putString("VideoStream",
                "[{\"title\":\"page\",\"url\":\"u\",\"success\":true,\"timestamp\":" + twoHoursAgo + "}]").commit();
        assertNull(StreamHistory.getRecord(context, "page", 1.0f));
        assertEquals("u", StreamHistory.getRecord(context, "page", 3.0f).url);

        StreamHistory.removeRecord(context, "page");
        assertNull(StreamHistory.getRecord(context, "page", 3.0f));
    }
}
