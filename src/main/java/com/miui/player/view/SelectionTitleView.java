/*
 * A horizontal title bar that inflates a layout holding two buttons and a title text into itself.
 * Callers can then set each text and attach one click listener to both buttons. The child
 * references are looked up once during construction, so every setter relies on initChildren having
 * already run.
 */
package com.miui.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.player.R;

public class SelectionTitleView extends LinearLayout {
    /**
     * Equal to the left button's id, so a shared listener can tell which button was clicked by
     * comparing the clicked view's getId() with this or BUTTON_RIGHT.
     */
    public static final int BUTTON_LEFT = R.id.left;

    public static final int BUTTON_RIGHT = R.id.right;

    private Button mLeft;

    private Button mRight;

    private TextView mTitle;

    public SelectionTitleView(Context context) {
        super(context);
        initChildren();
    }

    public SelectionTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildren();
    }

    public SelectionTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChildren();
    }

    private void initChildren() {
        setOrientation(LinearLayout.HORIZONTAL);
        // Inflating with this as root attaches the layout's children here, which is why
        // findViewById below can find them.
        inflate(getContext(), R.layout.selection_title_view, this);

        mLeft = (Button) findViewById(R.id.left);
        mRight = (Button) findViewById(R.id.right);
        mTitle = (TextView) findViewById(R.id.selection_title);
    }

    public void setLeftText(int resid) {
        mLeft.setText(resid);
    }

    public void setLeftText(CharSequence text) {
        mLeft.setText(text);
    }

    public void setOnButtonClickListener(View.OnClickListener onClickListener) {
        mLeft.setOnClickListener(onClickListener);
        mRight.setOnClickListener(onClickListener);
    }

    public void setRightText(int resid) {
        mRight.setText(resid);
    }

    public void setRightText(CharSequence text) {
        mRight.setText(text);
    }

    public void setTitle(int resid) {
        mTitle.setText(resid);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }
}
