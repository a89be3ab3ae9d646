/*
 * A root card that puts a navigator bar above one child display built from the bound item's first
 * child. When an item is bound, it sets up the navigator from the item's uiType parameters. If the
 * navigator has option 16 enabled, it also wires the search input. The public display calls go to
 * a shared DisplayHelper, while the on-prefixed overrides do the card's own work for each phase
 * and pass resume, pause, stop and recycle on to the child. The child view lives only from
 * onBindItem until onRecycle.
 */
package com.miui.player.display.view;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.component.DisplayFragment;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;
import com.miui.player.phone.ui.StartFragmentHelper;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.ClearableEditText;
import com.miui.player.view.NavigatorView;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.List;

/**
 * Serves both as a display and as an image-loader root; image users and the lifecycle owner both
 * come from the same DisplayHelper.
 */
public class RootCard extends LinearLayout implements IDisplayInternal, IImageLoaderRoot {
    /**
     * Filled in by ViewInjector.bind in onFinishInflate, so it is null before inflation finishes.
     */
    @BindView(R.id.navigator)
    NavigatorView mNavigator;
    @BindView(R.id.actionbar)
    View mActionbar;
    /**
     * The single child display created in onBindItem. It is null when the item had no children or
     * after onRecycle, and is always cast to IDisplay when used.
     */
    private View mContent;
    /**
     * True only when the item's "clientside_search_local" parameter equals 1; it is passed to the
     * search fragment when a search starts.
     */
    private boolean mSearchLocal = false;
    /**
     * Kept so a later bind can remove the previous watcher from the shared input field instead of
     * stacking another one.
     */
    private TextWatcher mInputWatcher;

    public RootCard(Context context) {
        this(context, null);
    }

    public RootCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RootCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must run before the navigator and action bar are touched below, since it is what assigns
        // those fields.
        ViewInjector.bind(this, this);
        mNavigator.setOnHomeClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                 // The display context may not be set yet, or may have no activity, when the home
                 // button is tapped; either case is ignored rather than crashing.
                 if (getDisplayContext() != null && getDisplayContext().getActivity() != null) {
                       getDisplayContext().getActivity().onBackPressed();
                 }
            }
        });
        // Both the height and the top padding are adjusted so the action bar content sits below
        // the status bar.
        StatusBarHelper.setViewHeightWithStatusBar(mActionbar);
        StatusBarHelper.setViewPaddingWithStatusBar(mActionbar);
    }

    /**
     * Records a count event tagged with the current page type, then opens the search fragment. The
     * display context's fragment must be a DisplayFragment, or the cast throws.
     */
    protected void startSearch() {
        MusicTrackEvent.buildCount("navigator_bar_search", MusicTrackEvent.TO_ALL)
                .setCategory("运营数据")
                .put("page", DisplayItemUtils.pageType(getDisplayItem())).apply();
        StartFragmentHelper.startSearchFragment((DisplayFragment) getDisplayContext().getFragment(), mSearchLocal);
    }

    /**
     * Every delegated display call below goes through this helper, which is built around this
     * card.
     */
    protected final DisplayHelper mDisplayHelper = new DisplayHelper(this);

    @Override
    public final void setDisplayContext(IDisplayContext displayContext) {
        mDisplayHelper.setDisplayContext(displayContext);
    }

    @Override
    public final IDisplayContext getDisplayContext() {
        return mDisplayHelper.getDisplayContext();
    }

    @Override
    public final void bindItem(DisplayItem item, int position, Bundle savedState) {
        mDisplayHelper.bindItem(item, position, savedState);
    }

    @Override
    public final void recycle() {
        mDisplayHelper.recycle();
    }

    @Override
    public final void resume() {
        mDisplayHelper.resume();
    }

    @Override
    public final void pause() {
        mDisplayHelper.pause();
    }

    @Override
    public void stop() {
        mDisplayHelper.stop();
    }

    @Override
    public boolean isResumed() {
        return mDisplayHelper.isResumed();
    }

    @Override
    public DisplayItem getDisplayItem() {
        return mDisplayHelper.getDisplayItem();
    }

    @Override
    public boolean partialUpdate(DisplayItem item, int position, List<DisplayPayload> payload) {
        return mDisplayHelper.partialUpdate(item, position, payload);
    }

    @Override
    public boolean remove() {
        return mDisplayHelper.remove();
    }

    @Override
    public final void saveDisplayState(Bundle bundle) {
        mDisplayHelper.saveDisplayState(bundle);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle savedStates) {
        // The navigator option value comes straight from the item's uiType and also decides,
        // through isOptEnabled, whether the search input is set up.
        int opt = item.uiType.getParamInt("navigator_opt");
        mNavigator.setOption(opt);
        mNavigator.setTitle(item.title);
        if (mNavigator.isOptEnabled(16)) {
            initEditText(item);
        }
        // Only the first child is used and any others are ignored. It is created through
        // DisplayFactory with this card as parent, bound at position 0 with the same saved state,
        // and appended after the inflated navigator and action bar.
        if ((item.children != null) && !item.children.isEmpty()) {
            DisplayItem child = item.children.get(0);
            mContent = DisplayFactory.create(LayoutInflater.from(getContext()), this, child.uiType.getTypeId(), getDisplayContext());
            ((IDisplay) mContent).bindItem(child, 0, savedStates);
            addView(mContent);
        }
        // Read on every bind, so a rebind with a different item can switch between local and
        // remote search.
        mSearchLocal = item.uiType.getParamInt("clientside_search_local") == 1;
    }

    /**
     * Wires the navigator's input field: it sets an optional hint, makes a tap start a search, and
     * shows a clear icon only while the field has text.
     */
    private void initEditText(DisplayItem item) {
        final ClearableEditText input = mNavigator.getInput();
        int searchHint = item.uiType.getParamInt("navigator_search_hint");
        // The hint is applied only for a positive resource id; zero or a missing value keeps the
        // field's existing hint.
        if (searchHint > 0) {
            input.setHint(searchHint);
        }
        input.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
        // Without this removal, each rebind would leave an extra watcher on the same input.
        if (mInputWatcher != null) {
            input.removeTextChangedListener(mInputWatcher);
        }
        mInputWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null) {
                    return;
                }
                // Empty text removes all compound drawables; any text puts the clear icon at the
                // end position (the third argument of the relative setter) at its intrinsic size.
                if (TextUtils.isEmpty(s.toString())) {
                    input.setCompoundDrawables(null, null, null, null);
                } else {
                    input.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, RootCard.this.getContext().getDrawable(R.drawable.search_edit_text_clear), null);
                }
            }
        };
        input.addTextChangedListener(mInputWatcher);
    }

    @Override
    public void onSaveDisplayState(Bundle outState) {

    }

    @Override
    public boolean onPartialUpdate(DisplayItem update, int position, List<DisplayPayload> payload) {
        return false;
    }

    /**
     * The child is recycled, removed and nulled so the next onBindItem builds a fresh one;
     * skipping removeView would leave two content views after a rebind.
     */
    @Override
    public void onRecycle() {
        if (mContent != null) {
            ((IDisplay) mContent).recycle();
            removeView(mContent);
            mContent = null;
        }
    }

    /**
     * Resume, pause and stop are forwarded only when a child exists.
     */
    @Override
    public void onResume() {
        if (mContent != null) {
            ((IDisplay) mContent).resume();
        }
    }

    @Override
    public void onPause() {
        if (mContent != null) {
            ((IDisplay) mContent).pause();
        }
    }

    @Override
    public void onStop() {
        if (mContent != null) {
            ((IDisplay) mContent).stop();
        }
    }

    @Override
    public void registerImageUser(ImageBuilder.ImageUser imageUser) {
        mDisplayHelper.registerImageUser(imageUser);
    }

    @Override
    public Lifecycle getLifecycle() {
        return mDisplayHelper.getLifecycle();
    }
}
