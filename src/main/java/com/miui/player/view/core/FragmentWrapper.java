package com.miui.player.view.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.miui.player.R;

/**
 * Container of the fragments' root views. Each root carries the stack level of its fragment, so
 * the top-most fragment can be told from its view.
 */
public class FragmentWrapper extends FrameLayout {

    public FragmentWrapper(Context context) {
        this(context, null);
    }

    public FragmentWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FragmentWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void markChildLevel(View view, int stackLevel) {
        view.setTag(R.id.fragment_stack_level, stackLevel);
    }

    /**
     * The child with the highest stack level; null when no child has one.
     */
    public View getMaxLevelView() {
        View top = null;
        int maxLevel = Integer.MIN_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object level = child.getTag(R.id.fragment_stack_level);
            if (level instanceof Integer && (Integer) level > maxLevel) {
                maxLevel = (Integer) level;
                top = child;
            }
        }
        return top;
    }
}
