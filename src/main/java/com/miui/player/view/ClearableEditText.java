/*
 * Turns the end compound drawable of an EditText into a button. While there is text, tapping it
 * clears the text; while the field is empty, tapping it calls an optional listener. A text watcher
 * keeps the emptiness flag current and refreshes the drawable state, so the drawable can react to
 * state_empty. Touches inside the drawable's strip are handled in dispatchTouchEvent and never
 * reach the text field; all other touches pass through.
 */
package com.miui.player.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.miui.player.util.Configuration;

/**
 * Custom edittext with X button to clear text.
 */
public class ClearableEditText extends EditText {
    /**
     * The end drawable captured by setCompoundDrawablesRelative. While it is null, button handling
     * is off.
     */
    private Drawable mDrawable;
    /**
     * Kept current by the TextWatcher; false until text is entered.
     */
    private boolean mNotEmpty;
    /**
     * Set by a DOWN in the button strip and acted on by an UP there, so a click needs both halves
     * of the gesture inside the strip.
     */
    private boolean mPressed;
    private OnClickListener mEmptyOnClickListener;
    private static final int[] EMPTY_STATE_SET = new int[]{android.R.attr.state_empty};

    public ClearableEditText(Context context) {
        super(context, null);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                mNotEmpty = (s.length() > 0);
                refreshDrawableState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right,
            Drawable bottom) {
        // Only all-null calls pass, which lets the framework clear the drawables. Any real
        // drawable must go through the relative setter.
        if (left != null || top != null || right != null || bottom != null) {
            throw new IllegalStateException("ClearableEditText can only set drawables by " +
                    "setCompoundDrawablesRelative()");
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end,
            Drawable bottom) {
        // Accepts exactly one drawable, in the end slot. A null end also throws, so the button
        // cannot be removed this way.
        if (start != null || top != null || end == null || bottom != null) {
            throw new IllegalStateException("ClearableEditText can only set drawableRight");
        }
        mDrawable = end;
        super.setCompoundDrawablesRelative(start, top, end, bottom);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mDrawable == null) {
            return super.dispatchTouchEvent(event);
        }
        // A new gesture starts unpressed; a DOWN in the button zone sets the flag again.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPressed = false;
        }
        boolean touched;
        // The button strip is live only when there is text to clear or an empty-state listener
        // exists; otherwise every touch goes to the text field.
        if (mNotEmpty || mEmptyOnClickListener != null) {
            // In RTL configuration the strip is the left padding plus the drawable's intrinsic
            // width. Otherwise it is measured in from the right padding. Example: width 300, right
            // padding 10 and a 24-pixel drawable give x > 266.
            if (Configuration.isSupportRTL()) {
                touched = event.getX() < getPaddingLeft() + mDrawable.getIntrinsicWidth();
            } else {
                touched = event.getX() > getWidth() - getPaddingRight() -
                        mDrawable.getIntrinsicWidth();
            }
        } else {
            touched = false;
        }
        if (touched) {
            onButtonTouchEvent(event);
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for the state_empty merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (!mNotEmpty) {
            mergeDrawableStates(drawableState, EMPTY_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mDrawable != null) {
            int[] state = getDrawableState();
            // Pushes the view's full state, including state_empty, to the button drawable so a
            // selector can change its look.
            mDrawable.setState(state);
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the view accept invalidations and animations coming from the end drawable.
        return super.verifyDrawable(who) || who == mDrawable;
    }

    /**
     * @see View#jumpDrawablesToCurrentState()
     */
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        if (mDrawable != null) mDrawable.jumpToCurrentState();
    }

    private void onButtonTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A disabled view never arms the button.
                if (isEnabled() && (mNotEmpty || mEmptyOnClickListener != null)) {
                    mPressed = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // no-op
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mPressed) {
                    mPressed = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The action is chosen at release: non-empty text is cleared, otherwise the empty
                // listener runs. The flag is reset in both cases.
                if (isEnabled() && mPressed) {
                    if (mNotEmpty) {
                        onClearButtonClick();
                    } else if (mEmptyOnClickListener != null) {
                        mEmptyOnClickListener.onClick(this);
                    }
                }
                mPressed = false;
                break;
        }
    }

    private void onClearButtonClick() {
        // Clearing fires the TextWatcher, which sets mNotEmpty to false and refreshes the drawable
        // state.
        setText("");
    }

    public void setEmptyOnClickListener(OnClickListener emptyOnClickListener) {
        mEmptyOnClickListener = emptyOnClickListener;
    }
}
