/*
 * Shows a small wrap-content dialog holding one image, either the bundled bubble drawable or a
 * picture loaded from a URL, placed just above an optional anchor view. Tapping the image
 * dismisses the dialog, and every onCreate records an exposure count event. onCreate reads the
 * image URL, anchor and offset only once, so their setters must be called before the dialog is
 * first shown.
 */
package com.miui.player.component.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.util.volley.VolleyHelper;
import com.miui.player.view.NetworkSwitchImage;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;

/**
 * 在线列表气泡提示Dialog
 */
public class BubbleDialog extends Dialog {

    private View mAnchorView;
    private String mImgUrl;
    /**
     * Reused buffer that getLocationOnScreen fills with the anchor's screen x and y.
     */
    private int[] mAnchorViewLocation = new int[2];
    /**
     * Extra x and y pixels added to the computed position; both stay zero unless setOffset is
     * called.
     */
    private int[] mOffset = new int[2];

    public BubbleDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public BubbleDialog(Context context) {
        this(context, R.style.Theme_Light_Dialog_Bubble);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_bubble);

        NetworkSwitchImage image = (NetworkSwitchImage) findViewById(R.id.image);
        Context context = ApplicationHelper.instance().getContext();
        Drawable bubbleDrawable = context.getDrawable(R.drawable.bubble_online_tab);
        // The bundled bubble's intrinsic size drives positioning even when a URL image is shown
        // instead.
        int bubbleWith = bubbleDrawable.getIntrinsicWidth();
        int bubbleHeight = bubbleDrawable.getIntrinsicHeight();

        MusicLog.i("BubbleDialog", "Bubble  onCreate  mImgUrl = " + mImgUrl);

        // A null or empty URL falls back to the bundled bubble drawable.
        if (TextUtils.isEmpty(mImgUrl)) {
            image.setImageDrawable(bubbleDrawable);
        } else {
            image.setUrl(mImgUrl, VolleyHelper.newImageLoader(), 0, 0);
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setCancelable(true);

        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        if (mAnchorView != null) {
            // TOP | START gravity makes params.x and params.y offsets from the top-left corner.
            window.setGravity(Gravity.TOP | Gravity.START);
            WindowManager.LayoutParams params = window.getAttributes();
            mAnchorView.getLocationOnScreen(mAnchorViewLocation);
            // Puts the bubble's right edge at the anchor's horizontal centre. For example, anchor
            // x 100, width 60, bubble width 80 and no offset give 100 + 30 - 80 = 50.
            params.x = mAnchorViewLocation[0] + mAnchorView.getWidth() / 2 - bubbleWith + mOffset[0];
            // Puts the bubble's bottom at the anchor's top. The status bar height is subtracted
            // because the screen location includes it. For example, anchor top 300, status bar 60
            // and bubble height 100 give 140.
            params.y = mAnchorViewLocation[1] - StatusBarHelper.getStatusBarHeight(ApplicationHelper.instance().getContext()) - bubbleHeight + mOffset[1];
            window.setAttributes(params);
        }

        // Counted each time onCreate runs, not once per instance.
        statExposure();
    }

    private void statExposure() {
        MusicTrackEvent.buildCount("bubble_guide_exposure", MusicTrackEvent.TO_FIREBASE).apply();
    }

    public void setImgUrl(String url) {
        this.mImgUrl = url;
    }

    public void setAnchorView(View view) {
        this.mAnchorView = view;
    }

    public void setOffset(int offsetX, int offsetY) {
        mOffset[0] = offsetX;
        mOffset[1] = offsetY;
    }
}
