package cn.valvonex.common.uikit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Reports key presses and outside touches to registered listeners without consuming them; super
 * always dispatches afterwards.
 */
public class EventListenerFrameLayout extends FrameLayout {

    private final Set listeners = new HashSet();
    /**
     * Key codes of the last two key-down events, older one first; both start at 0.
     */
    private final int[] recentKeys = new int[2];

    public EventListenerFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Follows the focused-child chain down to the view that holds focus itself; returns null if no
     * view in the chain is focused.
     */
    private View getDeepestFocusedChild() {
        View view = this.getFocusedChild();
        View deepest = null;

        while (view != null) {
            if (view.isFocused()) {
                deepest = view;
                break;
            }

            view = view instanceof ViewGroup ? ((ViewGroup) view).getFocusedChild() : null;
        }

        return deepest;
    }

    public void addKeyListener(IKeyListener listener) {
        // Backed by a HashSet, so adding the same listener twice registers it once, and the
        // notification order is not defined.
        this.listeners.add(listener);
    }

    public void clearKeyListeners() {
        this.listeners.clear();
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Auto-repeats of a held key also arrive as down events, so holding a key counts toward
        // the triple press.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // true when the same key was also pressed the two previous times
            boolean double_click = keyCode == this.recentKeys[0] && keyCode == this.recentKeys[1];
            // The back key reaches listeners on every press. Other keys reach them only on the
            // third identical press in a row.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Iterator iterator = this.listeners.iterator();

                while (iterator.hasNext()) {
                    IKeyListener listener = (IKeyListener) iterator.next();
                    listener.onBackKey(double_click);
                }
            } else if (double_click) {
                Iterator iterator = this.listeners.iterator();
                while (iterator.hasNext()) {
                    IKeyListener listener = (IKeyListener) iterator.next();
                    listener.onKeyEvent(this.getDeepestFocusedChild(), keyCode);
                }
            }

            // Shifted only after notifying, so the current press is compared against the two
            // before it.
            this.recentKeys[0] = this.recentKeys[1];
            this.recentKeys[1] = keyCode;
        }

        return super.dispatchKeyEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Other touches pass straight through.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                IKeyListener listener = (IKeyListener) iterator.next();
                listener.onTouch(event);
            }
        }

        return super.dispatchTouchEvent(event);
    }
}
