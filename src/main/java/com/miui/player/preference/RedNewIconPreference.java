/*
 * Shows a preference row from its own layout, with a red "new" badge whose visibility is kept in a
 * flag. setRedNewIconVisible stores the flag and asks for a rebind, and onBindViewHolder then
 * applies it to the badge view of whichever row is being bound.
 */
package com.miui.player.preference;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.miui.player.R;

public class RedNewIconPreference extends Preference {

    private ImageView mRedNewIcon = null;
    private boolean mRedNewIconVisible = false;
    public RedNewIconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_with_red_new_icon);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mRedNewIcon = (ImageView) holder.findViewById(R.id.red_new_icon);
        // A layout without red_new_icon simply leaves the flag unapplied instead of failing.
        if (null != mRedNewIcon)
        {
            mRedNewIcon.setVisibility(mRedNewIconVisible ? View.VISIBLE : View.GONE);
        }
    }
    
    public void setRedNewIconVisible(boolean visible)
    {
    	mRedNewIconVisible = visible;
    	notifyChanged();
    }

}
