/*
 * A list cell that shows one language name and exposes its check box through Checkable, so a list
 * can set, read and toggle the selection. Views are injected once after inflation, and isChecked,
 * setChecked and toggle all forward to the same CheckBox, which alone holds the check state.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.LanguageData;
import com.miui.player.display.view.BaseFrameLayoutCard;
import com.miui.player.util.ViewInjector;

public class LanguageListCheckableCell extends BaseFrameLayoutCard implements Checkable {

  @BindView(R.id.lang_name)
  protected TextView mTvLang;

  @BindView(R.id.checkbox)
  protected CheckBox mCheckBox;

  public LanguageListCheckableCell(Context context) {
    super(context);
  }

  public LanguageListCheckableCell(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public LanguageListCheckableCell(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Injection runs here because the child views exist only once inflation has finished; until
    // then mTvLang and mCheckBox are unset.
    ViewInjector.bind(this, this);
  }

  @Override
  public void onBindItem(DisplayItem item, int position, Bundle clientExtra) {
    super.onBindItem(item, position, clientExtra);
    final LanguageData languageData;
    // Reads the language from the item's data payload; binding changes only the label and leaves
    // the check state untouched.
    languageData = item.data.toLanguage();
    mTvLang.setText(languageData.mLangName);
  }

  @Override
  public void setChecked(boolean checked) {
    mCheckBox.setChecked(checked);
  }

  @Override
  public boolean isChecked() {
    return mCheckBox.isChecked();
  }

  @Override
  public void toggle() {
    mCheckBox.toggle();
  }

}
