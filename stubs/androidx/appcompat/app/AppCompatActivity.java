// Stand-in for androidx.appcompat.app.AppCompatActivity (Google's repository is not reachable):
// the support action bar runs on the framework's own action bar and Toolbar.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {
    private Toolbar supportToolbar;

    public ActionBar getSupportActionBar() {
        return getActionBar() != null ? new ActionBar(supportToolbar) : null;
    }

    /** As with AppCompat, the theme must not give the window an action bar of its own. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        supportToolbar = toolbar;
    }
}
