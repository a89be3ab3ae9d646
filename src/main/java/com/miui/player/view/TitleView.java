/*
 * Builds a title bar by inflating R.layout.title_view into itself as a horizontal, vertically
 * centered row. It keeps references to the left image, the right view and the title text, so
 * callers can attach one click listener to both side views and set the title. Every constructor
 * runs initChildren.
 */
package com.miui.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.player.R;

public class TitleView extends LinearLayout {

    private ImageView mLeft;
    private TextView mTitle;
    private View mRight;

    /**
     * Exposed so a shared click listener can tell the two side views apart by comparing v.getId().
     */
    public static final int LEFT_VIEW_ID = R.id.left;
    public static final int RIGHT_VIEW_ID = R.id.right;

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initChildren();
    }

    public TitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChildren();
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildren();
    }

    public TitleView(Context context) {
        super(context);
        initChildren();
    }



    private void initChildren() {
        this.setOrientation(HORIZONTAL);
        // Passing this as the root attaches the layout's children directly to this row, and the
        // lookups below search them.
        inflate(getContext(), R.layout.title_view, this);
        mLeft = (ImageView) findViewById(LEFT_VIEW_ID);
        mRight = findViewById(RIGHT_VIEW_ID);
        mTitle = (TextView) findViewById(R.id.selection_title);

        // FIXME:this method should be called only when API >= 19
        mLeft.getDrawable().setAutoMirrored(true);

        this.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * The same listener receives clicks from both sides; compare the view id with LEFT_VIEW_ID or
     * RIGHT_VIEW_ID to branch.
     */
    public void setOnButtonClickListener(OnClickListener l) {
        mLeft.setOnClickListener(l);
        mRight.setOnClickListener(l);
    }

    /**
     * Takes a string resource id; the overload below takes literal text.
     */
    public void setTitle(int titleStringId) {
        mTitle.setText(titleStringId);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }
}
