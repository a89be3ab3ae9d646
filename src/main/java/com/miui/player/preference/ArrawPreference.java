package com.miui.player.preference;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.miui.player.R;

/**
 * A preference row that ends in an arrow, for entries that open another page. A widget set by a
 * subclass (ValuePreference's value text) sits in front of the arrow.
 */
public class ArrawPreference extends Preference {

    public ArrawPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_arrow);
    }
}
