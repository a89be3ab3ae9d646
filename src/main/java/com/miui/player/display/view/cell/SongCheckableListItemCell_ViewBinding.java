/*
 * Fills in the cell's view fields from a source view. The image and number lookups are optional
 * and may leave null, while the checkbox lookup is required and fails when that view is absent.
 * unbind clears these fields once, then lets the base binding clear its own, and a second call
 * throws.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseLinearLayoutCard_ViewBinding;
import com.miui.player.view.NetworkSwitchImage;

public final class SongCheckableListItemCell_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private SongCheckableListItemCell target;

  public SongCheckableListItemCell_ViewBinding(SongCheckableListItemCell target) {
    // The cell itself serves as the view tree to search.
    this(target, target);
  }

  public SongCheckableListItemCell_ViewBinding(SongCheckableListItemCell target, View source) {
    super(target, source);

    this.target = target;

    target.mImage = Utils.findOptionalViewAsType(source, R.id.image, "field 'mImage'", NetworkSwitchImage.class);
    target.mNumber = Utils.findOptionalViewAsType(source, R.id.number, "field 'mNumber'", TextView.class);
    target.mCheckBox = Utils.findRequiredViewAsType(source, android.R.id.checkbox, "field 'mCheckBox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    SongCheckableListItemCell target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
    target.mNumber = null;
    target.mCheckBox = null;

    super.unbind();
  }
}
