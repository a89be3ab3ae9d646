/*
 * Butter Knife binding for SongLanguageCard. It finds the required views by id, assigns them to
 * the card's fields, and sends confirm-button clicks to click() through a debouncing listener.
 * unbind reverses all of this and can run only once.
 */
package com.miui.player.display.view;

import android.view.View;
import android.view.ViewGroup;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.NavigatorView;

public class SongLanguageCard_ViewBinding extends BaseLinearLayoutCard_ViewBinding {
  private SongLanguageCard target;

  private View confirmBtnView;

  /**
   * The card itself serves as both the target and the view tree that is searched.
   */
  public SongLanguageCard_ViewBinding(SongLanguageCard target) {
    this(target, target);
  }

  public SongLanguageCard_ViewBinding(final SongLanguageCard target, View source) {
    super(target, source);

    this.target = target;

    target.mNavigator = Utils.findRequiredViewAsType(source, R.id.navigator, "field 'mNavigator'", NavigatorView.class);
    target.mActionbar = Utils.findRequiredView(source, R.id.actionbar, "field 'mActionbar'");
    target.mLangWrapper = Utils.findRequiredViewAsType(source, R.id.language_container, "field 'mLangWrapper'", ViewGroup.class);
    // The description string names the bound method, and Butter Knife puts it in the exception
    // raised when the id is missing.
    confirmBtnView = Utils.findRequiredView(source, R.id.confirm_btn, "method 'click'");
    confirmBtnView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.click(clicked);
      }
    });
  }

  /**
   * Throws on a second call. It clears the card's fields and the button listener before the
   * parent's bindings are cleared.
   */
  @Override
  public void unbind() {
    SongLanguageCard target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNavigator = null;
    target.mActionbar = null;
    target.mLangWrapper = null;

    confirmBtnView.setOnClickListener(null);
    confirmBtnView = null;

    super.unbind();
  }
}
