/*
 * Adds the two count views of BucketVideoPlaylistGridItemCell to the bindings made by
 * BucketItemCell_ViewBinding. On unbind it clears them first and then the inherited ones.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;

public class BucketVideoPlaylistGridItemCell_ViewBinding extends BucketItemCell_ViewBinding {
    private BucketVideoPlaylistGridItemCell target;

    public BucketVideoPlaylistGridItemCell_ViewBinding(BucketVideoPlaylistGridItemCell target) {
        this(target, target);
    }

    public BucketVideoPlaylistGridItemCell_ViewBinding(BucketVideoPlaylistGridItemCell target, View source) {
        // The parent binding runs first, so the image field is bound before the count views are
        // looked up.
        super(target, source);

        this.target = target;

        target.mVideCount = Utils.findRequiredViewAsType(source, R.id.video_count, "field 'mVideCount'", TextView.class);
        target.mVideoCountDesc = Utils.findRequiredViewAsType(source, R.id.video_count_desc, "field 'mVideoCountDesc'", TextView.class);
    }

    @Override
    public void unbind() {
        BucketVideoPlaylistGridItemCell target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // A repeated unbind throws, because the first call leaves target null.
        this.target = null;

        target.mVideCount = null;
        target.mVideoCountDesc = null;

        super.unbind();
    }
}
