// Stand-in for androidx.multidex.MultiDexApplication (Google's repository is not reachable):
// the platform (API 21 and later) loads every dex itself, so it is the framework Application.
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
