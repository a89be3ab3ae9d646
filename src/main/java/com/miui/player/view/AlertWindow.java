/*
 * Chooses at show time between a themed popup window and a dialog for presenting a list menu. The
 * setters only store the adapter and listeners. show() builds a fresh implementation and replays
 * the stored values into it, so they must be set before show() to take effect. If resolving the
 * theme or showing the popup throws, the same values are replayed into a DialogAlertWindow
 * instead. dismiss and isShowing forward to whichever implementation was built last.
 */
package com.miui.player.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.miui.player.R;

import java.lang.reflect.Field;

public class AlertWindow implements ImmersionMenuInterface {
    ImmersionMenuInterface mAlertWindowImpl;
    ListAdapter mListAdapter;
    AdapterView.OnItemClickListener mOnItemClickListener;
    OnDismissListener mOnDismissListener;
    Context mContext;

    public AlertWindow(Context context) {
        mContext = context;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mListAdapter = adapter;
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void setOnAlertWindowDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void show(View anchor, View content) {
        try {
            TypedValue typedValue = new TypedValue();
            // The string value of the immersionTheme attribute picks the light or dark style. Any
            // value other than "Light", including none, selects the dark one.
            mContext.getTheme().resolveAttribute(R.attr.immersionTheme, typedValue, true);
            // The style ids are read by reflection from a resource class. If the class or field is
            // missing, the exception sends control to the dialog branch.
            Class<?> styleClazz = Class.forName("com.miui.internal.R$style");
            Field field = null;
            if (TextUtils.equals(typedValue.string, "Light")) {
                field = styleClazz.getDeclaredField("Theme_Light");
            } else {
                field = styleClazz.getDeclaredField("Theme_Dark");
            }
            // The field is static, so getInt takes null as the instance.
            int themeId = field.getInt(null);

            mAlertWindowImpl = new ImmersionPopupWindow(
                    new ContextThemeWrapper(mContext, themeId));
            mAlertWindowImpl.setAdapter(mListAdapter);
            if (mOnItemClickListener != null) {
                mAlertWindowImpl.setOnItemClickListener(mOnItemClickListener);
            }
            if (mOnDismissListener != null) {
                mAlertWindowImpl.setOnAlertWindowDismissListener(mOnDismissListener);
            }
            mAlertWindowImpl.show(anchor, content);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure in the dialog branch is only printed, and nothing is shown.
            try {
                mAlertWindowImpl = new DialogAlertWindow(mContext);
                mAlertWindowImpl.setAdapter(mListAdapter);
                if (mOnItemClickListener != null) {
                    mAlertWindowImpl.setOnItemClickListener(mOnItemClickListener);
                }
                if (mOnDismissListener != null) {
                    mAlertWindowImpl.setOnAlertWindowDismissListener(mOnDismissListener);
                }
                mAlertWindowImpl.show(anchor, content);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void dismiss() {
        mAlertWindowImpl.dismiss();
    }

    @Override
    public boolean isShowing() {
        // Returns false before the first show().
        return mAlertWindowImpl != null && mAlertWindowImpl.isShowing();
    }

}
