/*
 * Connects ArtistDetailTShapeHeader's @BindView fields to views under a root view, and disconnects
 * them again. The constructor first lets the base binding fill the inherited fields, then looks up
 * each view by id. unbind nulls every field, then hands off to the base class, and may run only
 * once per binding.
 */
package com.miui.player.display.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.view.NetworkSwitchImage;

public class ArtistDetailTShapeHeader_ViewBinding extends BaseRelativeLayoutCard_ViewBinding {
  private ArtistDetailTShapeHeader target;

  public ArtistDetailTShapeHeader_ViewBinding(ArtistDetailTShapeHeader target) {
    // Uses the header itself as the root to search.
    this(target, target);
  }

  public ArtistDetailTShapeHeader_ViewBinding(ArtistDetailTShapeHeader target, View source) {
    super(target, source);

    this.target = target;

    // Butter Knife's findRequiredViewAsType throws if the id is missing or the view has another
    // type, so the layout must contain every one of these views.
    target.mDefaultBackground = Utils.findRequiredViewAsType(source, R.id.default_background, "field 'mDefaultBackground'", ImageView.class);
    target.mBackground = Utils.findRequiredViewAsType(source, R.id.background, "field 'mBackground'", NetworkSwitchImage.class);
    target.mBack = Utils.findRequiredViewAsType(source, R.id.back, "field 'mBack'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mFollow = Utils.findRequiredViewAsType(source, R.id.follow, "field 'mFollow'", TextView.class);
    target.mArtistName = Utils.findRequiredViewAsType(source, R.id.artist_name, "field 'mArtistName'", TextView.class);
    target.mSubTitle = Utils.findRequiredViewAsType(source, R.id.sub_title, "field 'mSubTitle'", TextView.class);
    target.mTertiaryTitle = Utils.findRequiredViewAsType(source, R.id.tertiary_title, "field 'mTertiaryTitle'", TextView.class);
    target.mTabGroup = Utils.findRequiredViewAsType(source, R.id.tab_group, "field 'mTabGroup'", TabGroupCard.class);
    // Only a plain View is needed here, so there is no type check.
    target.mSubTitleContainer = Utils.findRequiredView(source, R.id.sub_title_container, "field 'mSubTitleContainer'");
    target.mTitleBarBackground = Utils.findRequiredViewAsType(source, R.id.title_bar_background, "field 'mTitleBarBackground'", ImageView.class);
    target.mTextSeparator = Utils.findRequiredViewAsType(source, R.id.text_separator, "field 'mTextSeparator'", ImageView.class);
    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTitleBar'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ArtistDetailTShapeHeader target = this.target;
    // A second unbind fails loudly instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDefaultBackground = null;
    target.mBackground = null;
    target.mBack = null;
    target.mTitle = null;
    target.mFollow = null;
    target.mArtistName = null;
    target.mSubTitle = null;
    target.mTertiaryTitle = null;
    target.mTabGroup = null;
    target.mSubTitleContainer = null;
    target.mTitleBarBackground = null;
    target.mTextSeparator = null;
    target.mTitleBar = null;

    // The base fields are cleared after this class's own.
    super.unbind();
  }
}
