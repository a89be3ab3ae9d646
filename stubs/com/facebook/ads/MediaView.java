// Plain stand-in for Facebook Audience Network 5.1.0's MediaView (see README): an empty view.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }
}
