/*
 * ButterKnife view binding for SongPickerLoaderContainer. The constructor looks up the content
 * frame, selection title view and confirm button in the source view and assigns them to the
 * container's fields. unbind clears those fields, then unbinds the base class. Calling unbind a
 * second time throws because the target is already null.
 */
package com.miui.player.display.view;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.SelectionTitleViewNew;

public class SongPickerLoaderContainer_ViewBinding extends BaseFrameLayoutCard_ViewBinding {
    private SongPickerLoaderContainer target;

    public SongPickerLoaderContainer_ViewBinding(SongPickerLoaderContainer target) {
        // Uses the container itself as the view to search.
        this(target, target);
    }

    public SongPickerLoaderContainer_ViewBinding(SongPickerLoaderContainer target, View source) {
        super(target, source);

        this.target = target;

        target.mContent = Utils.findRequiredViewAsType(source, R.id.content, "field 'mContent'", FrameLayout.class);
        target.mSelectionView = Utils.findRequiredViewAsType(source, R.id.selection_view, "field 'mSelectionView'", SelectionTitleViewNew.class);
        target.mConfirm = Utils.findRequiredViewAsType(source, R.id.button, "field 'mConfirm'", Button.class);
    }

    @Override
    public void unbind() {
        SongPickerLoaderContainer target = this.target;
        // A null target means unbind already ran once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mContent = null;
        target.mSelectionView = null;
        target.mConfirm = null;

        super.unbind();
    }
}
