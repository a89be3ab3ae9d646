// Plain stand-in for Facebook Audience Network 5.1.0's AdIconView (see README): an empty view.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdIconView extends FrameLayout {

    public AdIconView(Context context) {
        super(context);
    }
}
