/*
 * Builds a navigation bar from an inflated layout holding a home button, a title, a text input, a
 * search button and an operation icon. It shows or hides these from a bit set of OPT_ flags.
 * initStyle inflates the layout once from the constructor and caches the children, and every other
 * method works on those cached views. setOption replaces the whole flag set and recomputes each
 * child's visibility from it.
 */
package com.miui.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.player.R;

public class NavigatorView extends RelativeLayout {
    /**
     * Bit flags meant to be combined with |; for example OPT_HOME_AS_UP | OPT_TITLE = 0x03 shows
     * just the home button and the title.
     */
    public static final int OPT_HOME_AS_UP      = 0x01;
    public static final int OPT_TITLE           = 0x02;
    public static final int OPT_OPERATION       = 0x04;
    public static final int OPT_INPUT           = 0x08;
    public static final int OPT_SEARCH_HINT     = 0x10;

    private ClearableEditText mInput;
    private RelativeLayout mSearchButton;
    private TextView mTitle;
    private ImageView mOperation;
    private ImageView mHomeAsUp;

    private int mFlag;

    public NavigatorView(Context context) {
        this(context, null);
    }

    public NavigatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyle();
    }

    public void initStyle() {
        if (mHomeAsUp != null) {
            // mHomeAsUp is only set after inflation, so a second call, including a direct one
            // after construction, fails here instead of inflating a duplicate layout.
            throw new IllegalStateException("init repeatly");
        }

        inflate(getContext(), R.layout.navigator_view, this);

        mHomeAsUp = (ImageView) NavigatorView.this.findViewById(R.id.home);
        mTitle = (TextView) NavigatorView.this.findViewById(R.id.title);
        mInput = (ClearableEditText) NavigatorView.this.findViewById(R.id.input);
        mOperation = (ImageView) NavigatorView.this.findViewById(R.id.operation);
        mSearchButton = (RelativeLayout) findViewById(R.id.search_button);

        // Flag 0 starts with every child hidden.
        setOption(0);
        // Auto-mirroring flips these drawables under right-to-left layout; the search button's
        // background may be absent, hence the null check.
        mHomeAsUp.getDrawable().setAutoMirrored(true);
        if (mSearchButton.getBackground() != null) {
            mSearchButton.getBackground().setAutoMirrored(true);
        }
    }

    public boolean isOptEnabled(int opt) {
        // With a combined mask this is true when any one of its bits is set.
        return (opt & mFlag) != 0;
    }

    public void setOption(int opt) {
        mFlag = opt;
        mHomeAsUp.setVisibility(isOptEnabled(OPT_HOME_AS_UP) ? VISIBLE : View.GONE);
        mTitle.setVisibility(isOptEnabled(OPT_TITLE) ? VISIBLE : View.GONE);
        // The input is visible for either flag; OPT_SEARCH_HINT gives it a non-focusable search
        // look. No branch undoes that background or focus change when a later call drops the flag.
        mInput.setVisibility(isOptEnabled(OPT_INPUT) | isOptEnabled(OPT_SEARCH_HINT) ? VISIBLE : View.GONE);
        if (isOptEnabled(OPT_SEARCH_HINT)) {
            mInput.setBackgroundResource(R.drawable.main_search);
            mInput.setFocusable(false);
        }
        // The search button needs OPT_INPUT itself; OPT_SEARCH_HINT alone leaves it hidden.
        mSearchButton.setVisibility(isOptEnabled(OPT_INPUT) ? VISIBLE : View.GONE);
        mOperation.setVisibility(View.GONE);
        if (isOptEnabled(OPT_OPERATION)) {
            mOperation.setVisibility(VISIBLE);
        }
    }

    public int getOption() {
        return mFlag;
    }

    public void setOnHomeClickListener(OnClickListener listener) {
        mHomeAsUp.setOnClickListener(listener);
    }

    public void setOnOperationClick(OnClickListener listener) {
        mOperation.setOnClickListener(listener);
    }

    public void setTitle(int textResId) {
        setTitle(getContext().getText(textResId));
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setOperationIcon(int iconResId, int iconDescriptionResId) {
        setOperationIcon(iconResId, iconDescriptionResId, false);
    }

    /**
     * @param autoMirrored whether the operation icon drawable is auto-mirrored.
     */
    public void setOperationIcon(int iconResId, int iconDescriptionResId, boolean autoMirrored) {
        mOperation.setImageResource(iconResId);

        mOperation.getDrawable().setAutoMirrored(autoMirrored);

        // A description id of 0 clears the accessibility text instead of looking up a resource.
        if (iconDescriptionResId != 0) {
            mOperation.setContentDescription(getResources().getString(iconDescriptionResId));
        } else {
            mOperation.setContentDescription(null);
        }
    }

    public ClearableEditText getInput() {
        return mInput;
    }

    public View getSearchButton() {
        return mSearchButton;
    }
}
