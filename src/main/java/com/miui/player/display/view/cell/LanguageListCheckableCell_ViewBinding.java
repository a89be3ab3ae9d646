/*
 * Binds and clears the two views of LanguageListCheckableCell in ButterKnife's style. The
 * constructor looks each view up by id in the source view and assigns the cell's fields, and
 * unbind nulls them before the superclass clears its own bindings.
 */
package com.miui.player.display.view.cell;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.BaseFrameLayoutCard_ViewBinding;

public class LanguageListCheckableCell_ViewBinding extends BaseFrameLayoutCard_ViewBinding {
  private LanguageListCheckableCell target;

  public LanguageListCheckableCell_ViewBinding(LanguageListCheckableCell target) {
    this(target, target);
  }

  public LanguageListCheckableCell_ViewBinding(LanguageListCheckableCell target, View source) {
    super(target, source);

    this.target = target;

    // findRequiredViewAsType throws, naming the field, if the id is absent or the view has another
    // type, so the layout must contain both ids.
    target.mTvLang = Utils.findRequiredViewAsType(source, R.id.lang_name, "field 'mTvLang'", TextView.class);
    target.mCheckBox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'mCheckBox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    LanguageListCheckableCell target = this.target;
    // Target is cleared on the first call, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvLang = null;
    target.mCheckBox = null;

    super.unbind();
  }
}
