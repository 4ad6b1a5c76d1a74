/*
 * Wraps each action-mode callback that the web view starts, or starts for a child, so that the
 * public actionModeActive flag follows the modes created through those wrappers. Each wrapper
 * holds the caller's callback only weakly and forwards every call to it while it is still
 * reachable. The overloads that take a mode type use a Callback2 wrapper, so floating modes can
 * still ask the caller's callback where the content is. The one-argument overloads wrap first, and
 * the typed overloads skip callbacks that are already wrapped.
 */
package cn.valvonex.common.uikit;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class ValvoNexWebView extends WebView {
    /**
     * Set to true when a wrapped callback creates a mode and back to false after its destroy call;
     * neither happens once the caller's callback has been collected.
     */
    public boolean actionModeActive;

    public ValvoNexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    private class ActionModeCallback implements ActionMode.Callback {
        /**
         * A weak reference, so the wrapper does not keep the caller's callback alive; after it is
         * cleared, the boolean methods return false and destroy does nothing.
         */
        private WeakReference callbackRef;

        public ActionModeCallback(ActionMode.Callback callback) {
            this.callbackRef = new WeakReference(callback);
        }

        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return callbackRef.get() != null && ((ActionMode.Callback)callbackRef.get()).onActionItemClicked(actionMode, menuItem);
        }

        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            if (callbackRef.get() != null) {
                actionModeActive = true;
                return ((ActionMode.Callback)callbackRef.get()).onCreateActionMode(actionMode, menu);
            } else {
                return false;
            }
        }

        public void onDestroyActionMode(ActionMode actionMode) {
            if (callbackRef.get() != null) {
                ((ActionMode.Callback)callbackRef.get()).onDestroyActionMode(actionMode);
                actionModeActive = false;
            }
        }

        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return callbackRef.get() != null && ((ActionMode.Callback)callbackRef.get()).onPrepareActionMode(actionMode, menu);
        }
    }

    /**
     * The same wrapper for the calls that take a mode type (API 23 and up), which also passes on
     * where a floating mode's content is.
     */
    private class ActionModeCallback2 extends ActionMode.Callback2 {
        private final ActionModeCallback wrapper;

        public ActionModeCallback2(ActionMode.Callback callback) {
            this.wrapper = new ActionModeCallback(callback);
        }

        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return wrapper.onActionItemClicked(actionMode, menuItem);
        }

        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            return wrapper.onCreateActionMode(actionMode, menu);
        }

        public void onDestroyActionMode(ActionMode actionMode) {
            wrapper.onDestroyActionMode(actionMode);
        }

        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return wrapper.onPrepareActionMode(actionMode, menu);
        }

        @Override
        public void onGetContentRect(ActionMode actionMode, View view, Rect outRect) {
            // Content-rect queries go to the caller's callback only when it is itself a Callback2;
            // otherwise Callback2's default rectangle is used.
            if (wrapper.callbackRef.get() instanceof ActionMode.Callback2) {
                ((ActionMode.Callback2)wrapper.callbackRef.get()).onGetContentRect(actionMode, view, outRect);
            } else {
                super.onGetContentRect(actionMode, view, outRect);
            }
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return super.startActionMode(new ActionModeCallback(callback));
    }

    @Override
    public ActionMode startActionModeForChild(View view, ActionMode.Callback callback) {
        return super.startActionModeForChild(view, new ActionModeCallback(callback));
    }

    // The calls above reach these with their callback wrapped already.
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        // The instanceof check keeps a callback already wrapped by the one-argument overload from
        // being wrapped a second time, so the flag is updated once per call.
        return super.startActionMode(callback instanceof ActionModeCallback ? callback : new ActionModeCallback2(callback), type);
    }

    @Override
    public ActionMode startActionModeForChild(View view, ActionMode.Callback callback, int type) {
        return super.startActionModeForChild(view, callback instanceof ActionModeCallback ? callback : new ActionModeCallback2(callback), type);
    }
}
