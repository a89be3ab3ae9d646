/*
 * Fills an empty-state card: it picks an image, shows or hides the title, and can override the top
 * padding of the empty layout. onBindItem runs the base bind first, then handles each view only if
 * it was bound, because mImage and mLayoutEmpty are optional bindings that can be null. The image
 * comes from the item's img url, either as a local resource or loaded over the network. A resource
 * named by the uiType parameter clientside_empty_view_image_url serves as fallback and as the
 * loading and error image.
 */
package com.miui.player.display.view.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.view.BaseFrameLayoutCard;
import com.miui.player.util.UIHelper;
import com.miui.player.view.NetworkSwitchImage;

public class EmptyView extends BaseFrameLayoutCard {
    @BindView(R.id.image) protected NetworkSwitchImage mImage;
    @BindView(R.id.layout_empty) protected LinearLayout mLayoutEmpty;

    public EmptyView(Context context) {
        super(context);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extra) {
        super.onBindItem(item, position, extra);
        if (mImage != null) {
            String clientSideEmptyViewImageUrl = null;
            String imageUrl = null;
            if (item.uiType != null) {
                clientSideEmptyViewImageUrl = item.uiType.getParamString("clientside_empty_view_image_url");
            }
            if (item.img != null) {
                imageUrl = item.img.url;
            }
            // loadingErrorId starts at empty_page_no_track. It is replaced only when the uiType
            // names a client-side image, whose uri is resolved to a resource id.
            int loadingErrorId = R.drawable.empty_page_no_track;
            if (!TextUtils.isEmpty(clientSideEmptyViewImageUrl)) {
                Uri loadingErrorUri = Uri.parse(clientSideEmptyViewImageUrl);
                loadingErrorId = UIHelper.getResourceIdByUri(getResources(), loadingErrorUri);
            }
            // There are three cases. An img url is shown first. Failing that, the client-side
            // fallback is shown. With neither, the image becomes INVISIBLE, which keeps its space
            // in the layout unlike GONE.
            if (!TextUtils.isEmpty(imageUrl)) {
                mImage.setVisibility(View.VISIBLE);
                Uri imageUri = Uri.parse(item.img.url);
                int resourceId = UIHelper.getResourceIdByUri(getResources(), imageUri);
                // A nonzero id means the url names a local resource, so its drawable is shown
                // directly. Otherwise the url is loaded through the image loader, using
                // loadingErrorId for both the loading and error states.
                if (resourceId != 0) {
                    Drawable drawable = getResources().getDrawable(resourceId);
                    mImage.switchNextDrawable(drawable, true);
                } else {
                    mImage.setUrl(item.img.url, getDisplayContext().getImageLoader(), loadingErrorId, loadingErrorId);
                    // Registration follows setUrl only on the network path; the local-drawable
                    // paths do not register the image.
                    registerImageUser(mImage);
                }
            } else if (!TextUtils.isEmpty(clientSideEmptyViewImageUrl)) {
                mImage.setVisibility(View.VISIBLE);
                Drawable drawable = getResources().getDrawable(loadingErrorId);
                mImage.switchNextDrawable(drawable, false);
            } else {
                mImage.setVisibility(View.INVISIBLE);
            }
        }
        if (mTitle != null) {
            String title = item.title;
            // GONE rather than INVISIBLE, so an empty title takes no space in the card.
            mTitle.setVisibility(!TextUtils.isEmpty(title) ? VISIBLE : GONE);
        }
        if (mLayoutEmpty != null) {
            int clientSideEmptyViewPaddingTop = item.uiType != null ? item.uiType.getClientSideLoadViewPaddingTop() : 0;
            // A padding of 0 keeps the layout's existing top padding. Otherwise only the top is
            // replaced, and the left, right and bottom padding are reused.
            if (clientSideEmptyViewPaddingTop != 0) {
                mLayoutEmpty.setPadding(mLayoutEmpty.getPaddingLeft(), clientSideEmptyViewPaddingTop, mLayoutEmpty.getPaddingRight(), mLayoutEmpty.getPaddingBottom());
            }
        }
    }
}
