package com.miui.player.preference;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miui.player.R;

public class ValuePreference extends ArrawPreference {

    public TextView mValueTextView;
    public CharSequence mValueText;

    public ValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.value_preference_textview);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mValueTextView = (TextView) holder.findViewById(R.id.value_textview);
        // Empty stored text leaves the layout's own text untouched.
        if (!TextUtils.isEmpty(mValueText)) {
            mValueTextView.setText(mValueText);
        }

    }

    /**
     * The text is kept and applied in onBindViewHolder; once bound, the list is asked to bind the
     * row again, as the held view may show another row by then.
     */
    public void setValue(CharSequence text) {
        mValueText = text;
        if (mValueTextView != null) {
            notifyChanged();
        }
    }

    public void setValue(int textId) {
        mValueText = getContext().getText(textId);
        if (mValueTextView != null) {
            notifyChanged();
        }
    }

}
