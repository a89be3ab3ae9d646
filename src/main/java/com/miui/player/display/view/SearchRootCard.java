/*
 * Runs the search screen: a navigator bar with a text input and a search button sits above four
 * sub views (search history, instant suggestions, online results and local results), each built on
 * first use, with at most one visible at a time. Typing goes through the text watcher, which shows
 * history for blank input and instant suggestions otherwise. The IME search action, the search
 * button, an event bus target or a keyword in the item's next_url all lead to search, which
 * records the key and shows online or local results depending on mIsOnelineSearch. Visibility of
 * sub views is changed only in changeCurrentSubView, which also pauses and stops the old one and
 * resumes the new one. The current index, key, online flag and tab survive state saving through
 * SavedState and are replayed in onResume.
 */
package com.miui.player.display.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.component.HybridUriParser;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.display.handler.EventBus;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemPreset;
import com.miui.player.display.model.Subscription;
import com.miui.player.util.SearchHistory;
import com.miui.player.util.UIHelper;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.ClearableEditText;
import com.miui.player.view.NavigatorView;
import com.miui.player.view.core.ViewPager;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.RegionUtil;

public class SearchRootCard extends BaseLinearLayoutCard implements EventBus.EventHandler, IImageLoaderRoot {
    private static final String TAG = "SearchRootCard";

    /**
     * Slot indexes into mSubViews; INDEX_INVALID means no sub view is shown yet, and it is also
     * passed as the selected tab to mean no preset tab.
     */
    private static final int INDEX_INVALID = -1;

    private static final int INDEX_SEARCH_HISTORY = 0;

    private static final int INDEX_SEARCH_INSTANT = 1;

    private static final int INDEX_ONLINE_SEARCH_RESULT = 2;

    private static final int INDEX_LOCAL_SEARCH_RESULT = 3;

    /**
     * Size of mSubViews, one past the highest slot index.
     */
    private static final int INDEX_COUNT = 4;

    /**
     * Shared by all instances; nextSearchId reads it and then increments it.
     */
    private static int sSearchIdGenerator = 0;

    @BindView(R.id.actionbar)
    View mActionbar;

    /**
     * Both are taken from mNavigator in onFinishInflate rather than bound, so they are null until
     * inflation has finished.
     */
    ClearableEditText mSearchKeyInput;
    View mSearchButton;

    /**
     * Holds each created sub view at its INDEX_ slot; a slot stays null until that view is first
     * needed.
     */
    private View[] mSubViews = new View[INDEX_COUNT];
    /**
     * Index of the visible sub view; onResume treats INDEX_INVALID as a first entry that still has
     * to decide what to show.
     */
    private int mCurrentIndex = INDEX_INVALID;

    /**
     * Taken from the bound item's id and handed to every sub view item this card creates.
     */
    private String mSearchId = null;
    /**
     * Chooses between online and local results in search; set for the India region, by the instant
     * pager's page selection, and by restored state.
     */
    private boolean mIsOnelineSearch = false;
    /**
     * True only after binding in the India region; it selects the tabbed instant card instead of
     * the local-only loader container.
     */
    private boolean mSupportOnlineSearch = false;

    @BindView(R.id.navigator)
    NavigatorView mNavigator;

    private LoaderContainer mSearchHistoryContainer;
    private SearchInstantTShapeCard mSearchInstant;
    private LoaderContainer mLocalSearchInstant;
    private OnlineSearchTShapeCard mOnlineSearchResult;
    private LocalSearchTShapeCard mLocalSearchResult;

    // Set while the input text is changed from code, so the text watcher ignores it
    private boolean mOmitInputChange = false;

    /**
     * Copied from the bound item and applied to every created child item; 0 leaves the child's own
     * padding unchanged.
     */
    private int mClientSidePaddingBottom = 0;

    /**
     * Post-increment, so the first call returns "0", the next "1", and so on.
     */
    public static String nextSearchId() {
        return String.valueOf(sSearchIdGenerator++);
    }

    public SearchRootCard(Context context) {
        this(context, null);
    }

    public SearchRootCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchRootCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ViewInjector.bind(this, this);
        mNavigator.setOnHomeClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The home button can be pressed before an activity is attached to the display
                // context; then it does nothing.
                if (getDisplayContext() == null || getDisplayContext().getActivity() == null) {
                    return;
                }

                // The keyboard is hidden before going back so it does not stay open over the
                // previous page.
                UIHelper.hideSoftKeyBoard(v.getContext(), v);
                getDisplayContext().getActivity().onBackPressed();

            }

        });

        mSearchKeyInput = mNavigator.getInput();
        mSearchKeyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning startSearch's result leaves the
                // event unhandled when the key is blank.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    return startSearch();
                }

                return false;
            }
        });

        mSearchButton = mNavigator.getSearchButton();
        mSearchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startSearch();
            }
        });

        mSearchKeyInput.setHint(R.string.search_hint);
        // Pads and lengthens the action bar by the status bar height so its content sits below the
        // status bar.
        StatusBarHelper.setViewPaddingWithStatusBar(mActionbar);
        StatusBarHelper.setViewHeightWithStatusBar(mActionbar);
    }

    /**
     * Saved state handed over by onRestoreInstanceState; it is kept until onResume replays it and
     * then set back to null.
     */
    private SavedState mRestore;

    /**
     * Trims the input and returns false for blank text so the IME handler does not consume the
     * event; for example "  abc " becomes "abc", the keyboard is hidden and search runs with
     * correction on and no preset tab.
     */
    private boolean startSearch() {
        String key = mSearchKeyInput.getText().toString();
        if (key != null) {
            key = key.trim();
        }

        if (TextUtils.isEmpty(key)) {
            MusicLog.i(TAG, "onEditorAction  the key is empty");
            return false;
        }

        UIHelper.hideSoftKeyBoard(getContext(), mSearchKeyInput);
        search(key, true, INDEX_INVALID);
        return true;
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle extras) {
        super.onBindItem(item, position, extras);

        if (RegionUtil.Region.INDIA.isSame(RegionUtil.getFeatureRegion())) {
            mSupportOnlineSearch = true;
            mIsOnelineSearch = true;
        }
        mSearchId = item.id;
        mNavigator.setOption(item.uiType.getParamInt("navigator_opt"));
        mClientSidePaddingBottom = item.uiType.getClientSidePaddingBottom();
        getDisplayContext().getEventBus().addEventHandler(this);
    }

    /**
     * Builds a loader_container item whose next_url comes from the display URI for search_history,
     * with the keyboard hidden on scroll and list animation off. It creates the view through
     * DisplayFactory by the item's type id, adds it to this layout, binds the item and stores it
     * in the history slot.
     */
    private void createSearchHistoryView() {

        DisplayItem delegate = DisplayItem.createDisplayItem("loader_container");
        delegate.uiType.setParamInt("clientside_hide_softkeyboard_when_scroll", 1);
        delegate.uiType.setParamInt("disable_recyclerview_animation", 1);
        delegate.page_type = "search_history";
        delegate.parent = getDisplayItem();
        Uri url = new Uri.Builder().scheme("miui-music").authority("display").appendPath("search_history").build();
        delegate.next_url = HybridUriParser.getUrlFromDisplayUri(url);
        if (mClientSidePaddingBottom != 0) {
            delegate.uiType.setClientSidePaddingBottom(mClientSidePaddingBottom);
        }
        delegate.trackPageTime = true;
        delegate.buildLink(true);

        // The child is made with this card as parent and added right away; it stays visible until
        // changeCurrentSubView hides it.
        mSearchHistoryContainer = (LoaderContainer) DisplayFactory.create(LayoutInflater.from(getContext()), this,
                delegate.uiType.getTypeId(), getDisplayContext());
        addView(mSearchHistoryContainer);
        mSearchHistoryContainer.bindItem(delegate, 0, null);

        mSubViews[INDEX_SEARCH_HISTORY] = mSearchHistoryContainer;
    }

    /**
     * Creates the online result card for the key, with the correction flag and optional preset
     * tab, and stores it in the online result slot.
     */
    private void createOnlineSearchResultView(String searchKey, boolean needCorrect, int selectedTab) {

        DisplayItem delegate = OnlineSearchTShapeCard.createItem(getContext(), mSearchId, searchKey, needCorrect,
                mClientSidePaddingBottom, selectedTab);

        mOnlineSearchResult = (OnlineSearchTShapeCard) DisplayFactory.create(LayoutInflater.from(getContext()), this,
                delegate.uiType.getTypeId(), getDisplayContext());
        addView(mOnlineSearchResult);
        mOnlineSearchResult.bindItem(delegate, 0, null);

        mSubViews[INDEX_ONLINE_SEARCH_RESULT] = mOnlineSearchResult;
    }

    /**
     * Describes the local-only instant list: a loader container titled with the local music string
     * whose URL is built by SearchInstantTShapeCard.createSearchUrl(1, searchKey).
     */
    private static DisplayItem createLocalSearchInstant(Context context, String id, String searchKey,
                                                        int clientSidePaddingBottom) {
        DisplayItem delegate = DisplayItem.createDisplayItem("loader_container");
        delegate.uiType.setParamInt("clientside_hide_softkeyboard_when_scroll", 1);
        delegate.uiType.setParamInt("disable_recyclerview_animation", 1);
        delegate.page_type = "instant";
        delegate.id = id;
        delegate.title = context.getString(R.string.local_music);
        delegate.next_url = SearchInstantTShapeCard.createSearchUrl(1, searchKey);
        delegate.trackPageTime = true;

        if (clientSidePaddingBottom != 0) {
            delegate.uiType.setClientSidePaddingBottom(clientSidePaddingBottom);
        }
        return delegate;
    }

    /**
     * Both branches fill the same instant slot: the tabbed card when online search is supported,
     * otherwise a plain loader container over local music.
     */
    private void createSearchInstantView(String searchKey) {
        if (mSupportOnlineSearch) {
            DisplayItem delegate = SearchInstantTShapeCard.createItem(getContext(), mSearchId, searchKey,
                    mClientSidePaddingBottom);

            mSearchInstant = (SearchInstantTShapeCard) DisplayFactory.create(LayoutInflater.from(getContext()), this,
                    delegate.uiType.getTypeId(), getDisplayContext());
            addView(mSearchInstant);
            // Keeps mIsOnelineSearch in step with the visible tab, so a later search shows online
            // results when page 0 is selected and local results for any other page.
            mSearchInstant.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The first tab is the online search
                    if (position == 0) {
                        mIsOnelineSearch = true;
                    } else {
                        mIsOnelineSearch = false;
                    }
                }
            });

            mSearchInstant.bindItem(delegate, 0, null);

            mSubViews[INDEX_SEARCH_INSTANT] = mSearchInstant;
        } else {
            DisplayItem delegate = createLocalSearchInstant(getContext(), mSearchId, searchKey,
                    mClientSidePaddingBottom);

            mLocalSearchInstant = (LoaderContainer) DisplayFactory.create(LayoutInflater.from(getContext()), this,
                    delegate.uiType.getTypeId(), getDisplayContext());
            addView(mLocalSearchInstant);
            mLocalSearchInstant.bindItem(delegate, 0, null);

            mSubViews[INDEX_SEARCH_INSTANT] = mLocalSearchInstant;
        }
    }

    private void createLocalSearchResultView(String searchKey, int selectedTab) {
        DisplayItem delegate = LocalSearchTShapeCard.createItem(getContext(), mSearchId, searchKey,
                mClientSidePaddingBottom, selectedTab);

        mLocalSearchResult = (LocalSearchTShapeCard) DisplayFactory.create(LayoutInflater.from(getContext()), this,
                delegate.uiType.getTypeId(), getDisplayContext());
        addView(mLocalSearchResult);
        mLocalSearchResult.bindItem(delegate, 0, null);

        mSubViews[INDEX_LOCAL_SEARCH_RESULT] = mLocalSearchResult;
    }

    @Override
    public void onRecycle() {

        for (int i = 0; i < mSubViews.length; i++) {
            View subView = mSubViews[i];
            if (subView instanceof IDisplay) {
                ((IDisplay) subView).recycle();
            }
        }
    }

    @Override
    public void onResume() {
        // A saved state whose index is INDEX_INVALID falls to the else branch and is handled like
        // a first entry.
        if (mRestore != null && mRestore.mCurrentIndex != INDEX_INVALID) {
            // Set before the replay so that setText and the search below do not reach the text
            // watcher's logic.
            mOmitInputChange = true;
            mCurrentIndex = mRestore.mCurrentIndex;
            mIsOnelineSearch = mRestore.mIsOnlineSearch;
            String key = mRestore.mSearchKey;
            boolean needCorrect = mRestore.mNeedCorrect;
            int selectedTab = mRestore.mSelectedTab;
            if (mCurrentIndex == INDEX_INVALID) {
                return;
            }

            mSearchKeyInput.setText(key);
            if (mCurrentIndex == INDEX_SEARCH_HISTORY) {
                showHistory();

                if (!TextUtils.isEmpty(key)) {
                    // Selects the whole restored key so the next keystroke replaces it.
                    mSearchKeyInput.setSelection(0, key.length());
                }

            } else if (mCurrentIndex == INDEX_SEARCH_INSTANT) {
                showInstant(key);
            } else if (mCurrentIndex == INDEX_LOCAL_SEARCH_RESULT || mCurrentIndex == INDEX_ONLINE_SEARCH_RESULT) {
                // Both result indexes go through search, which routes by the restored
                // mIsOnelineSearch and adds the key to SearchHistory again.
                search(key, needCorrect, selectedTab);
            }
            mOmitInputChange = false;
            mRestore = null;

            mSearchKeyInput.addTextChangedListener(mTextWatcher);
        } else {
            mRestore = null;
            // First entry, without saved state or with state saved before any sub view was shown.
            // The query parameters keyword, isCor and search_hint
            // of next_url decide what to show.
            if (mCurrentIndex == INDEX_INVALID) {
                String searchKey = null;
                String searchHint = null;
                boolean needCorrect = true;

                // Without next_url, the key and hint stay null and the history is shown.
                if (!TextUtils.isEmpty(getDisplayItem().next_url)) {
                    Uri uri = Uri.parse(getDisplayItem().next_url);
                    searchKey = uri.getQueryParameter("keyword");
                    String isCor = uri.getQueryParameter("isCor");
                    // needCorrect is false only when isCor equals "false" ignoring case;
                    // isCor=FALSE gives false, while a missing isCor or isCor=0 gives true.
                    needCorrect = !String.valueOf(false).equalsIgnoreCase(isCor);
                    searchHint = uri.getQueryParameter("search_hint");
                }

                if (searchKey != null) {
                    searchKey = searchKey.trim();
                }

                if (searchHint != null) {
                    searchHint = searchHint.trim();
                }

                // A keyword goes straight to results; otherwise the hint is prefilled, the
                // keyboard opened and the history shown.
                if (!TextUtils.isEmpty(searchKey)) {
                    search(searchKey, needCorrect, INDEX_INVALID);
                } else {
                    mOmitInputChange = true;
                    if (!TextUtils.isEmpty(searchHint)) {
                        // The hint is put in as real input text and fully selected, so the first
                        // keystroke replaces it.
                        mSearchKeyInput.setText(searchHint);
                        mSearchKeyInput.setSelection(0, searchHint.length());
                    }
                    mSearchKeyInput.requestFocus();

                    Runnable showSoftKeyBoardAction = new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.showSoftKeyBoard(mSearchKeyInput.getContext(), mSearchKeyInput);
                        }
                    };

                    // The keyboard can only be shown for a view attached to a window; otherwise
                    // the action waits for attachment, and the listener removes itself so it runs
                    // once.
                    if (mSearchKeyInput.isAttachedToWindow()) {
                        showSoftKeyBoardAction.run();
                    } else {
                        mSearchKeyInput.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(final View v) {

                                showSoftKeyBoardAction.run();

                                v.removeOnAttachStateChangeListener(this);
                            }

                            @Override
                            public void onViewDetachedFromWindow(View v) {

                            }
                        });
                    }

                    showHistory();

                    mOmitInputChange = false;
                }

                // Only reached when no sub view was current; on a later resume with a sub view
                // already shown, neither branch adds the watcher.
                mSearchKeyInput.addTextChangedListener(mTextWatcher);
            }
        }

        super.onResume();

        // Only the current sub view is resumed; hidden ones stay paused.
        for (int i = 0; i < mSubViews.length; i++) {
            View subView = mSubViews[i];
            if (subView instanceof IDisplay) {
                if (mCurrentIndex == i) {
                    ((IDisplay) subView).resume();
                }
            }
        }
    }

    @Override
    public void onPause() {

        for (int i = 0; i < mSubViews.length; i++) {
            View subView = mSubViews[i];
            if (subView instanceof IDisplay) {
                if (((IDisplay) subView).isResumed()) {
                    ((IDisplay) subView).pause();
                }
            }
        }

        super.onPause();
    }

    @Override
    public void onStop() {

        for (int i = 0; i < mSubViews.length; i++) {
            View subView = mSubViews[i];
            if (subView instanceof IDisplay) {
                ((IDisplay) subView).stop();
            }
        }

        super.onStop();
    }

    /**
     * Does nothing when the index is unchanged. The old view is paused and stopped only while this
     * card is resumed, and is always hidden; the new view is resumed under the same condition and
     * made visible. The focus setup at the end depends on whether a result page is now showing.
     */
    private void changeCurrentSubView(int index) {
        if (mCurrentIndex == index) {
            MusicLog.i(TAG, "changeCurrentSubView  not changed, just return");

            return;
        }

        if (mCurrentIndex != INDEX_INVALID) {
            View currentView = mSubViews[mCurrentIndex];
            if (currentView != null && isResumed()) {
                IDisplay display = (IDisplay) currentView;
                display.pause();
                display.stop();
            }

            if (currentView != null) {
                currentView.setVisibility(View.GONE);
            }
        }

        mCurrentIndex = index;

        if (mCurrentIndex != INDEX_INVALID) {
            View currentView = mSubViews[mCurrentIndex];
            if (currentView != null && isResumed()) {
                ((IDisplay) currentView).resume();
            }

            if (currentView != null) {
                currentView.setVisibility(View.VISIBLE);
            }
        }

        if (mCurrentIndex == INDEX_ONLINE_SEARCH_RESULT || mCurrentIndex == INDEX_LOCAL_SEARCH_RESULT) {

            // On result pages the search button takes focus away from the input, and the focus
            // listener is attached so tapping back into the input returns to instant suggestions.
            mSearchButton.setFocusableInTouchMode(true);
            mSearchButton.requestFocus();
            mSearchKeyInput.setOnFocusChangeListener(mTextFocusListener);

        } else {
            // On history and instant pages the button no longer takes touch focus and the listener
            // is removed, so focusing the input does not switch views.
            mSearchButton.setFocusableInTouchMode(false);
            mSearchKeyInput.setOnFocusChangeListener(null);
        }

    }

    /**
     * Creates the history view on first use, then makes it current.
     */
    private void showHistory() {
        if (mSearchHistoryContainer == null) {
            createSearchHistoryView();
        }

        changeCurrentSubView(INDEX_SEARCH_HISTORY);
    }

    /**
     * With online support it creates the tabbed card or changes its key, then selects the online
     * or local tab from mIsOnelineSearch. Without it, the local container's item URL is updated
     * and reloaded through changeUrl.
     */
    private void showInstant(String searchKey) {
        MusicLog.i(TAG, "showInstant  key:" + searchKey);
        if (mSupportOnlineSearch) {

            if (mSearchInstant == null) {
                createSearchInstantView(searchKey);
            } else {
                mSearchInstant.changeSearchKey(searchKey);
            }

            mSearchInstant.selectTab(mIsOnelineSearch);
        } else {
            if (mLocalSearchInstant == null) {
                createSearchInstantView(searchKey);
            } else {
                String url = SearchInstantTShapeCard.createSearchUrl(1, searchKey);
                mLocalSearchInstant.getDisplayItem().next_url = url;
                mLocalSearchInstant.changeUrl(url);
            }
        }

        changeCurrentSubView(INDEX_SEARCH_INSTANT);
    }

    /**
     * Returns false for a key that is blank after trimming. Otherwise it writes the key into the
     * input with the caret at the end, under mOmitInputChange so the watcher does not switch to
     * instant, adds it to SearchHistory and routes it online or local. For example " jazz "
     * becomes "jazz" with the caret at 4.
     */
    private boolean search(String searchKey, boolean needCorrect, int selectedTab) {

        if (searchKey != null) {
            searchKey = searchKey.trim();
        }

        if (TextUtils.isEmpty(searchKey)) {
            MusicLog.i(TAG, "search  searchKey is empty");
            return false;
        }

        mOmitInputChange = true;
        mSearchKeyInput.setText(searchKey);
        mSearchKeyInput.setSelection(searchKey.length());
        mOmitInputChange = false;

        SearchHistory.get().add(searchKey);
        if (mIsOnelineSearch) {
            searchOnline(searchKey, needCorrect, selectedTab);
        } else {
            searchLocal(searchKey, selectedTab);
        }

        return true;
    }

    /**
     * Reuses the local result card with the new key and tab when one exists, else creates it, then
     * shows it.
     */
    private void searchLocal(String searchKey, int selectedTab) {
        MusicLog.i(TAG, "search  key:" + searchKey);
        if (mLocalSearchResult == null) {
            createLocalSearchResultView(searchKey, selectedTab);
        } else {
            mLocalSearchResult.changeSearchKey(searchKey, selectedTab);
        }

        changeCurrentSubView(INDEX_LOCAL_SEARCH_RESULT);
    }

    /**
     * Reuses the online result card with the new key, correction flag and tab when one exists,
     * else creates it, then shows it.
     */
    private void searchOnline(String searchKey, boolean needCorrect, int selectedTab) {
        MusicLog.i(TAG, "search  key:" + searchKey);

        if (mOnlineSearchResult == null) {
            createOnlineSearchResultView(searchKey, needCorrect, selectedTab);
        } else {
            mOnlineSearchResult.changeSearchKey(searchKey, needCorrect, selectedTab);
        }

        changeCurrentSubView(INDEX_ONLINE_SEARCH_RESULT);
    }

    /**
     * Only afterTextChanged does work, and only for user edits. Blank trimmed text removes the
     * clear icon and shows history; any other text puts the clear icon at the end with padding and
     * shows instant suggestions for the trimmed key, so "  " leads to history and " ab" to instant
     * for "ab".
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            if (mOmitInputChange) {
                return;
            }

            String key = s.toString().trim();
            if (TextUtils.isEmpty(key)) {
                mSearchKeyInput.setCompoundDrawables(null, null, null, null);

                showHistory();
            } else {
                mSearchKeyInput.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        getContext().getResources().getDrawable(R.drawable.search_edit_text_clear), null);
                mSearchKeyInput.setCompoundDrawablePadding((int) getContext().getResources().getDimension(
                        R.dimen.search_edit_text_drawable_padding));

                showInstant(key);
            }
        }
    };

    /**
     * Attached only while a result page is showing; when the input gains focus it returns to
     * instant suggestions using the input's current text as is.
     */
    private OnFocusChangeListener mTextFocusListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus && (mCurrentIndex == INDEX_ONLINE_SEARCH_RESULT || mCurrentIndex == INDEX_LOCAL_SEARCH_RESULT)) {
                showInstant(mSearchKeyInput.getEditableText().toString());
            }
        }
    };

    @Override
    public boolean handle(Activity activity, Subscription.Target target) {
        if ("activity".equals(target.method)) {
            UIHelper.hideSoftKeyBoard(getContext(), mSearchKeyInput);


            if (DisplayItemPreset.isSearchUri(target.uri)) {
                String searchKey = target.uri.getQueryParameter("keyword");
                if (searchKey != null) {
                    searchKey = searchKey.trim();
                }

                String isCor = target.uri.getQueryParameter("isCor");
                boolean needCorrect = !String.valueOf(false).equalsIgnoreCase(isCor);
                if (!TextUtils.isEmpty(searchKey)) {
                    search(searchKey, needCorrect, INDEX_INVALID);
                }
                return true;
            }
        }

        return false;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);

        state.mCurrentIndex = mCurrentIndex;
        state.mIsOnlineSearch = mIsOnelineSearch;
        state.mSearchKey = mSearchKeyInput.getText().toString();

        if (mOnlineSearchResult != null) {
            state.mNeedCorrect = mOnlineSearchResult.needCorrect();
            state.mSelectedTab = mOnlineSearchResult.getCurrentItem();
        } else if (mLocalSearchResult != null) {
            state.mSelectedTab = mLocalSearchResult.getCurrentItem();
        }

        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        mRestore = ss;
    }

    /**
     * writeToParcel and the Parcel constructor must keep the same field order: index, online flag,
     * key, needCorrect, tab.
     */
    private static class SavedState extends BaseSavedState {
        int mCurrentIndex;
        boolean mIsOnlineSearch;
        String mSearchKey;
        boolean mNeedCorrect;
        /**
         * Stays INDEX_INVALID when neither result card existed at save time.
         */
        int mSelectedTab = INDEX_INVALID;

        SavedState(Parcel in) {
            super(in);

            mCurrentIndex = in.readInt();
            // Booleans travel as ints, 1 for true and 0 for false.
            mIsOnlineSearch = in.readInt() == 1;
            mSearchKey = in.readString();
            mNeedCorrect = in.readInt() == 1;

            mSelectedTab = in.readInt();
        }

        public SavedState(Parcelable superState) {

            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(mCurrentIndex);
            out.writeInt(mIsOnlineSearch ? 1 : 0);
            out.writeString(mSearchKey);
            out.writeInt(mNeedCorrect ? 1 : 0);

            out.writeInt(mSelectedTab);
        }

        /**
         * Used by Parcelable to rebuild the state and arrays of it.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

}
