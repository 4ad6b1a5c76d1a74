// Stand-in for androidx.appcompat.app.ActionBar: the action bar set from a Toolbar, or the window's.
package androidx.appcompat.app;

import androidx.appcompat.widget.Toolbar;

public class ActionBar {
    private final Toolbar toolbar;

    ActionBar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    /** p(): openOptionsMenu; true when the bar's toolbar showed its overflow menu. */
    public boolean p() {
        return toolbar != null && toolbar.showOverflowMenu();
    }
}
