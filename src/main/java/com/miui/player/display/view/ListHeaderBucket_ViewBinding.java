/*
 * A ButterKnife binding that first runs the base binding and then looks up the required img_more
 * view into ListHeaderBucket.mMoreView. It clears that field again on unbind.
 */
package com.miui.player.display.view;

import android.view.View;

import butterknife.internal.Utils;

import com.miui.player.R;

public class ListHeaderBucket_ViewBinding extends BaseFrameLayoutCard_ViewBinding {
    private ListHeaderBucket target;

    public ListHeaderBucket_ViewBinding(ListHeaderBucket target) {
        // The card itself serves as the root for view lookup.
        this(target, target);
    }

    public ListHeaderBucket_ViewBinding(ListHeaderBucket target, View source) {
        super(target, source);

        this.target = target;

        // findRequiredView fails when the id is absent and names the field in its message.
        target.mMoreView = Utils.findRequiredView(source, R.id.img_more, "field 'mMoreView'");
    }

    @Override
    public void unbind() {
        ListHeaderBucket target = this.target;
        // A second unbind throws, because the first one nulls the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mMoreView = null;

        // The subclass clears its own field before the base binding releases its fields.
        super.unbind();
    }
}
