/*
 * Binds the title text and the switch checkbox of one test-mode row to a TestModeViewHolder, and
 * clears them in unbind. The constructor looks up both views by id in the row view. A second
 * unbind call throws because the first one cleared the target.
 */
package com.miui.player.phone.ui.testmode;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miui.player.R;

public class TestModeActivity$TestModeViewHolder_ViewBinding implements Unbinder {
  private TestModeActivity.TestModeViewHolder target;

  public TestModeActivity$TestModeViewHolder_ViewBinding(TestModeActivity.TestModeViewHolder target,
      View source) {
    this.target = target;

    target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'mTextTitle'", TextView.class);
    target.mCheckBox = Utils.findRequiredViewAsType(source, R.id.test_mode_switch, "field 'mCheckBox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    TestModeActivity.TestModeViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextTitle = null;
    target.mCheckBox = null;
  }
}
