/*
 * Looks up the five views that BillboardSongListItemCell declares with @BindView in a source view,
 * after the base card binding has run. On unbind it nulls the same fields and then calls the base
 * unbind.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;
import com.miui.player.view.NetworkSwitchImage;

public class BillboardSongListItemCell_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
    private BillboardSongListItemCell target;

    public BillboardSongListItemCell_ViewBinding(BillboardSongListItemCell target) {
        // Uses the cell as its own source of views.
        this(target, target);
    }

    public BillboardSongListItemCell_ViewBinding(BillboardSongListItemCell target, View source) {
        super(target, source);

        this.target = target;

        // Each lookup throws if the id is absent or the view has another type, so the row layout
        // must provide all five ids.
        target.mPlayControl = Utils.findRequiredViewAsType(source, R.id.play_control, "field 'mPlayControl'", SongPlayControlCell.class);
        target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", NetworkSwitchImage.class);
        target.mRanking = Utils.findRequiredViewAsType(source, R.id.ranking, "field 'mRanking'", ImageView.class);
        target.mTrend = Utils.findRequiredViewAsType(source, R.id.trend, "field 'mTrend'", TextView.class);
        target.mTrendIcon = Utils.findRequiredViewAsType(source, R.id.trend_icon, "field 'mTrendIcon'", ImageView.class);
    }

    @Override
    public void unbind() {
        BillboardSongListItemCell target = this.target;
        // A second unbind throws, because the first one clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPlayControl = null;
        target.mImage = null;
        target.mRanking = null;
        target.mTrend = null;
        target.mTrendIcon = null;

        super.unbind();
    }
}
