/*
 * Checks that Robolectric boots the manifest's application as DmrApplication, and that the package
 * manager's label for it equals the app_name string resource.
 */
package cn.valvonex.mplayer;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DmrApplicationTest {
    @Test
    public void manifestApplicationStartsWithItsResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DmrApplication);
        assertEquals(app.getString(R.string.app_name),
                app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString());
    }
}
