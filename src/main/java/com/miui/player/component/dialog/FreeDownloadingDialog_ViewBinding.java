/*
 * Binds FreeDownloadingDialog's view fields to views in the inflated layout, in the Butter Knife
 * style. The constructor looks up each required view by id and assigns it to the target's field.
 * unbind clears those fields and the target reference, and may be called only once.
 */
package com.miui.player.component.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.providers.downloads.ui.view.RoundedImageView;
import com.miui.player.R;
import com.miui.player.phone.view.DownloadingAdFrame;

/**
 * View Binding for {@link FreeDownloadingDialog}.
 */
public class FreeDownloadingDialog_ViewBinding implements Unbinder {

    /**
     * Non-null while bound; unbind sets it to null to mark the bindings as cleared.
     */
    private FreeDownloadingDialog target;

    public FreeDownloadingDialog_ViewBinding(FreeDownloadingDialog target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view has a different type,
        // naming the field in the message.
        target.mTvMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mTvMessage'", TextView.class);
        target.mTvSongName = Utils.findRequiredViewAsType(source, R.id.song_name, "field 'mTvSongName'", TextView.class);
        target.mProgressArea = Utils.findRequiredViewAsType(source, R.id.progress_area, "field 'mProgressArea'", ViewGroup.class);
        target.mTvProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'mTvProgress'", TextView.class);
        target.mTvProgressDetail = Utils.findRequiredViewAsType(source, R.id.tv_progress_detail, "field 'mTvProgressDetail'", TextView.class);
        target.mIvClose = Utils.findRequiredViewAsType(source, R.id.close, "field 'mIvClose'", ImageView.class);
        target.mIvResult = Utils.findRequiredViewAsType(source, R.id.iv_result, "field 'mIvResult'", ImageView.class);
        target.mDownloadAdFrame = Utils.findRequiredViewAsType(source, R.id.album_ad_frame, "field 'mDownloadAdFrame'", DownloadingAdFrame.class);
        target.mAlbumView =  Utils.findRequiredViewAsType(source, R.id.album_image, "field 'mAlbumView'", RoundedImageView.class);
    }

    @Override
    public void unbind() {
        FreeDownloadingDialog target = this.target;
        // A second unbind fails here, because the first one cleared target.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the fragment's references to the old views.
        target.mTvMessage = null;
        target.mTvSongName = null;
        target.mProgressArea = null;
        target.mTvProgress = null;
        target.mTvProgressDetail = null;
        target.mIvClose = null;
        target.mIvResult = null;
        target.mDownloadAdFrame = null;
        target.mAlbumView = null;
    }
}
