/*
 * Butter Knife binding for FolderCheckableListItemCell. The BaseRelativeLayoutCard_ViewBinding
 * constructor runs first, then the checkbox, third title and folder image are looked up under
 * source. unbind clears these three fields and then calls the base unbind, mirroring the
 * constructor in reverse.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseRelativeLayoutCard_ViewBinding;
import com.miui.player.view.FolderSwitchImage;

public final class FolderCheckableListItemCell_ViewBinding extends BaseRelativeLayoutCard_ViewBinding {
  private FolderCheckableListItemCell target;

  public FolderCheckableListItemCell_ViewBinding(FolderCheckableListItemCell target) {
    this(target, target);
  }

  public FolderCheckableListItemCell_ViewBinding(FolderCheckableListItemCell target, View source) {
    super(target, source);

    this.target = target;

    // All three lookups are required. A missing id or a view of another type throws
    // IllegalStateException while binding, before any of the Checkable methods can be used.
    target.mCheckBox = Utils.findRequiredViewAsType(source, android.R.id.checkbox, "field 'mCheckBox'", CheckBox.class);
    target.mThirdTitle = Utils.findRequiredViewAsType(source, R.id.thirdtitle, "field 'mThirdTitle'", TextView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", FolderSwitchImage.class);
  }

  @Override
  public void unbind() {
    FolderCheckableListItemCell target = this.target;
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCheckBox = null;
    target.mThirdTitle = null;
    target.mImage = null;

    super.unbind();
  }
}
