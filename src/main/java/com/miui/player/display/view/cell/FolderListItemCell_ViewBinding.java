/*
 * Butter Knife binding for FolderListItemCell. After the base relative-layout binding, it finds
 * the third title and the item menu as required views under source. unbind clears both fields
 * before calling the base unbind.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseRelativeLayoutCard_ViewBinding;

public final class FolderListItemCell_ViewBinding extends BaseRelativeLayoutCard_ViewBinding {
  private FolderListItemCell target;

  public FolderListItemCell_ViewBinding(FolderListItemCell target) {
    this(target, target);
  }

  public FolderListItemCell_ViewBinding(FolderListItemCell target, View source) {
    super(target, source);

    this.target = target;

    // Both lookups are required and throw IllegalStateException when an id is missing or has the
    // wrong view type.
    target.mThirdTitle = Utils.findRequiredViewAsType(source, R.id.thirdtitle, "field 'mThirdTitle'", TextView.class);
    target.mItemMenu = Utils.findRequiredViewAsType(source, R.id.item_menu, "field 'mItemMenu'", ImageView.class);
  }

  @Override
  public void unbind() {
    FolderListItemCell target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled at once, so calling unbind again throws.
    this.target = null;

    target.mThirdTitle = null;
    target.mItemMenu = null;

    super.unbind();
  }
}
