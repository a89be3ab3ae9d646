/*
 * Wires a BaseVideoCard's view fields to views found under a source view, and clears them again on
 * unbind. The superclass binding runs first, then each field is looked up by id. Unbind nulls
 * these fields and then lets the superclass clear its own, so a binding can be undone only once.
 */
package com.miui.player.display.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.miui.player.R;
import com.belralin.android.sdk.player.PlayView;

public class BaseVideoCard_ViewBinding extends BaseFrameLayoutCard_ViewBinding {
  private BaseVideoCard target;

  public BaseVideoCard_ViewBinding(BaseVideoCard target) {
    this(target, target);
  }

  public BaseVideoCard_ViewBinding(BaseVideoCard target, View source) {
    super(target, source);

    this.target = target;

    // Optional lookups leave a field null when the layout has no view with that id, so the card
    // must cope with any of these being null. A view of the wrong class throws instead.
    target.mPortraitContainer = Utils.findOptionalViewAsType(source, R.id.portrait_container, "field 'mPortraitContainer'", ViewGroup.class);
    target.mLandscapeContainer = Utils.findOptionalViewAsType(source, R.id.landscape_container, "field 'mLandscapeContainer'", ViewGroup.class);
    target.mPlayView = Utils.findOptionalViewAsType(source, R.id.play_view, "field 'mPlayView'", PlayView.class);
    target.mTitle = Utils.findOptionalViewAsType(source, R.id.video_title, "field 'mTitle'", TextView.class);
    target.mPlayCount = Utils.findOptionalViewAsType(source, R.id.play_count, "field 'mPlayCount'", TextView.class);
    target.mAlbum = Utils.findOptionalViewAsType(source, R.id.album, "field 'mAlbum'", TextView.class);
    target.mContent = Utils.findOptionalViewAsType(source, R.id.vertical_content, "field 'mContent'", ViewGroup.class);
    // This is a plain findViewById with no type check, and it gives null when the id is absent.
    target.mNotchPlaceholder = source.findViewById(R.id.notch_placeholder);
  }

  @Override
  public void unbind() {
    BaseVideoCard target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPortraitContainer = null;
    target.mLandscapeContainer = null;
    target.mPlayView = null;
    target.mTitle = null;
    target.mPlayCount = null;
    target.mAlbum = null;
    target.mContent = null;
    target.mNotchPlaceholder = null;

    super.unbind();
  }
}
