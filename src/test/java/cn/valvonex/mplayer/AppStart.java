package cn.valvonex.mplayer;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.tv.TvContract;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.tv.TvProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not a test: surefire skips it by name). Boots the Application from the manifest in
 * Robolectric, starts the launcher activity, or the activity whose intent filter matches the intent URI in the
 * system property start.uri, and prints what the screen shows. With start.tv=true the device is a television from
 * before the Application boots (its qualifier and UI mode), with the system's TV provider (stubs/) registered.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {
    @Test
    public void start() throws Exception {
        boolean tv = Boolean.getBoolean("start.tv");
        if (tv) {
            RuntimeEnvironment.setQualifiers("+television");
        }
        Application app = RuntimeEnvironment.getApplication();
        if (tv) {
            shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
            Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        }
        System.out.println("Application: " + app.getClass().getName());
        // Robolectric's device has no ANDROID_ID; the renderer's device id is made from it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0e4d2c3b4a59");
        String uri = System.getProperty("start.uri", "");
        Intent intent;
        if (uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else {
            intent = Intent.parseUri(uri, uri.startsWith("intent:") ? Intent.URI_INTENT_SCHEME : 0);
            if (intent.getAction() == null) intent.setAction(Intent.ACTION_VIEW);
            // as the system does, a content:// uri's type comes from its provider
            intent.setDataAndType(intent.getData(), intent.resolveType(app));
            intent.setPackage(app.getPackageName());
        }
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
        if (found.isEmpty()) {
            System.out.println("No activity of the manifest matches " + intent);
            return;
        }
        String name = found.get(0).activityInfo.name;
        Activity activity;
        try {
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent.setClassName(app, name)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Throwable e) {
            System.out.println("Could not start " + name + ": " + e);
            return;
        }
        System.out.println("Activity: " + name + "  title: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
