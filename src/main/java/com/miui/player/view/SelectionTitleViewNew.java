/*
 * A horizontal, vertically centered title bar built from a layout that holds a home image, a
 * checkbox and a title. One click listener is shared by the image and the checkbox. The
 * constructors inflate the layout and cache the children, and the setters then act on those cached
 * views.
 */
package com.miui.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.player.R;

public class SelectionTitleViewNew extends LinearLayout {
    public static final int BUTTON_LEFT = R.id.home;
    /**
     * The framework's checkbox id matches the view looked up in initChildren, so a shared listener
     * can compare a clicked view's id against it.
     */
    public static final int BUTTON_RIGHT = android.R.id.checkbox;

    private ImageView mLeft;
    private CheckBox mRight;
    private TextView mTitle;

    public SelectionTitleViewNew(Context context) {
        super(context);
        initChildren();
    }

    public SelectionTitleViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildren();
    }

    public SelectionTitleViewNew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChildren();
    }

    private void initChildren() {
        setOrientation(LinearLayout.HORIZONTAL);
        inflate(getContext(), R.layout.selection_title_view_new, this);

        mLeft = (ImageView) findViewById(R.id.home);
        mRight = (CheckBox) findViewById(android.R.id.checkbox);
        mTitle = (TextView) findViewById(R.id.selection_title);

        // Lets the icon flip in right-to-left layouts, which requires the home image in the layout
        // to carry a drawable.
        mLeft.getDrawable().setAutoMirrored(true);

        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setOnButtonClickListener(View.OnClickListener onClickListener) {
        mLeft.setOnClickListener(onClickListener);
        mRight.setOnClickListener(onClickListener);
    }

    public void setChecked(boolean value) {
        // Changing the state this way does not fire the OnClickListener, since that listener
        // reacts only to clicks.
        mRight.setChecked(value);
    }

    public void setTitle(int resid) {
        mTitle.setText(resid);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }
}
