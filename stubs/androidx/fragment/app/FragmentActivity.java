// Stand-in for androidx.fragment.app.FragmentActivity (Google's repository is not reachable):
// the code uses no fragment support, so it is the framework Activity.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
