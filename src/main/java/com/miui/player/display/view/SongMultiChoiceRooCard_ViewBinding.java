/*
 * ButterKnife view binding for SongMultiChoiceRooCard. The constructor looks up the content frame,
 * selection title view and menu wrapper in the source view and assigns them to the card's fields.
 * unbind clears those fields, then unbinds the base class. Calling unbind a second time throws
 * because the target is already null.
 */
package com.miui.player.display.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.SelectionTitleViewNew;

public class SongMultiChoiceRooCard_ViewBinding extends BaseFrameLayoutCard_ViewBinding {
    private SongMultiChoiceRooCard target;

    public SongMultiChoiceRooCard_ViewBinding(SongMultiChoiceRooCard target) {
        // Uses the card itself as the view to search.
        this(target, target);
    }

    public SongMultiChoiceRooCard_ViewBinding(SongMultiChoiceRooCard target, View source) {
        super(target, source);

        this.target = target;

        target.mContent = Utils.findRequiredViewAsType(source, R.id.content, "field 'mContent'", FrameLayout.class);
        target.mSelectionView = Utils.findRequiredViewAsType(source, R.id.selection_view, "field 'mSelectionView'", SelectionTitleViewNew.class);
        target.mMenuWrapper = Utils.findRequiredViewAsType(source, R.id.menu_wrapper, "field 'mMenuWrapper'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        SongMultiChoiceRooCard target = this.target;
        // A null target means unbind already ran once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mContent = null;
        target.mSelectionView = null;
        target.mMenuWrapper = null;

        super.unbind();
    }
}
