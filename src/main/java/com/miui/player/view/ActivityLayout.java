/*
 * Wraps every action-mode callback that a descendant passes up through startActionModeForChild in
 * a CallbackWrapper. The wrapper forwards each call to the child's own callback, then tells the
 * registered ActionModeCallback listeners when a mode has been created and when it is destroyed.
 * Listeners are kept in registration order, and a listener already present is not added again.
 */
package com.miui.player.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Root view of an activity. It tells the registered callbacks when a view inside it starts an
 * action mode (e.g. a list's multi-choice mode) and when that mode finishes.
 */
public class ActivityLayout extends FrameLayout {
    private final List<ActionModeCallback> mActionModeCallbacks = new ArrayList<ActionModeCallback>();

    public ActivityLayout(Context context) {
        this(context, null);
    }

    public ActivityLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivityLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addActionModeCallBack(ActionModeCallback callback) {
        // The contains check keeps a callback added twice from being told twice per event.
        if (!mActionModeCallbacks.contains(callback)) {
            mActionModeCallbacks.add(callback);
        }
    }

    public void removeActionModeCallBack(ActionModeCallback callback) {
        mActionModeCallbacks.remove(callback);
    }

    @Override
    public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback, int type) {
        // The typed form, available from Android 6, always wraps the callback and passes the mode
        // type on unchanged.
        return super.startActionModeForChild(originalView, new CallbackWrapper(callback), type);
    }

    /**
     * Before Android 6 children start action modes only through this form.
     */
    @Override
    public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
        // From Android 6 on, the callback goes on unwrapped here, and only the typed form above
        // wraps it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback = new CallbackWrapper(callback);
        }
        return super.startActionModeForChild(originalView, callback);
    }

    /**
     * Passes every call on to the child's callback and reports start and finish.
     */
    private final class CallbackWrapper extends ActionMode.Callback2 {
        private final ActionMode.Callback mWrapped;

        CallbackWrapper(ActionMode.Callback wrapped) {
            mWrapped = wrapped;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            boolean created = mWrapped.onCreateActionMode(mode, menu);
            // Listeners hear of a start only when the child's callback returns true, that is, when
            // the mode is really being created.
            if (created) {
                // Iterating over a copy lets a listener add or remove callbacks while it is being
                // notified.
                for (ActionModeCallback callback : new ArrayList<ActionModeCallback>(mActionModeCallbacks)) {
                    callback.onActionModeStart(mode);
                }
            }
            return created;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mWrapped.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mWrapped.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The child's callback is torn down first, and the listeners are told afterwards.
            mWrapped.onDestroyActionMode(mode);
            for (ActionModeCallback callback : new ArrayList<ActionModeCallback>(mActionModeCallbacks)) {
                callback.onActionModeFinish(mode);
            }
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            // onGetContentRect exists only on Callback2, so a plain Callback falls back to the
            // default Callback2 behaviour.
            if (mWrapped instanceof ActionMode.Callback2) {
                ((ActionMode.Callback2) mWrapped).onGetContentRect(mode, view, outRect);
            } else {
                super.onGetContentRect(mode, view, outRect);
            }
        }
    }

    /**
     * Implemented by whoever needs to react to the layout's action modes; register it with
     * addActionModeCallBack.
     */
    public interface ActionModeCallback {
        void onActionModeStart(ActionMode actionMode);

        void onActionModeFinish(ActionMode actionMode);
    }
}
