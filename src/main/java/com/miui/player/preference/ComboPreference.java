package com.miui.player.preference;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.miui.player.R;

/**
 * A check box combined with a value. The check mark follows isChecked(), which a subclass may
 * take from elsewhere than the stored state; while checked, the summary shows the value as the
 * converter writes it.
 */
public abstract class ComboPreference extends CheckBoxPreference {

    public interface ValueConverter {
        CharSequence convert(Context context, int value);
    }

    private final ValueConverter mConverter;
    private int mProgress;

    public ComboPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The check box has an id of its own, so CheckBoxPreference's binding, which shows the
        // stored state, leaves it to onBindViewHolder below.
        setWidgetLayoutResource(R.layout.preference_widget_combo);
        // This preference shows one value, product 0, tagged with its key.
        mConverter = createConverter(0, getKey());
    }

    /**
     * Creates the converter that turns the value into the summary text.
     */
    protected abstract ValueConverter createConverter(int productId, Object tag);

    public void setProgress(int progress) {
        mProgress = progress;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final boolean checked = isChecked();
        ((Checkable) holder.findViewById(R.id.combo_checkbox)).setChecked(checked);
        if (checked) {
            TextView summary = (TextView) holder.findViewById(android.R.id.summary);
            summary.setText(mConverter.convert(getContext(), mProgress));
            summary.setVisibility(View.VISIBLE);
        }
    }
}
