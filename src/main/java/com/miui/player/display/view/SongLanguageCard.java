/*
 * Full-page card where the user picks song languages: a navigator bar with a back action, and a
 * language container built from the item's first child. Inflating the card marks the language tip
 * or page as shown. Resume and pause are passed on to the container. Confirm finds the
 * LanguageMultiChoiceList inside the container and requires between one and three checked
 * languages. It then reports their codes joined by commas, logs a tracking event and leaves the
 * page.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.miui.player.R;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.LanguageData;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.NavigatorView;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.ToastHelper;

import java.util.List;

public class SongLanguageCard extends BaseLinearLayoutCard {
    @BindView(R.id.navigator)
    NavigatorView mNavigator;

    @BindView(R.id.actionbar)
    View mActionbar;

    @BindView(R.id.language_container)
    ViewGroup mLangWrapper;

    /**
     * Created in onBindItem; onResume and onPause call it directly, so they rely on a bind having
     * happened first.
     */
    private LoaderContainer mLangContainer;

    public SongLanguageCard(Context context) {
        super(context);
    }

    public SongLanguageCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SongLanguageCard(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Marks the language page as shown as soon as the card is inflated, before the user confirms
     * any choice. The action bar is given status-bar height and padding.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ViewInjector.bind(this, this);
        mNavigator.setOnHomeClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                back();
            }
        });
        StatusBarHelper.setViewHeightWithStatusBar(mActionbar);
        StatusBarHelper.setViewPaddingWithStatusBar(mActionbar);

        LanguageUtil.setHasShownLanguageTipOrPage(getContext(), true);
    }

    /**
     * Does nothing when there is no display context or activity, so a detached card ignores home
     * and confirm presses.
     */
    private void back() {
        if (getDisplayContext() != null && getDisplayContext().getActivity() != null) {
            getDisplayContext().getActivity().onBackPressed();
        }
    }

    /**
     * Expects at least one child item. The factory builds the container from that child's type id
     * and the result is cast to LoaderContainer. It is bound before being added to the wrapper,
     * where it fills both dimensions.
     */
    @Override
    public void onBindItem(DisplayItem item, int pos, Bundle extra) {
        super.onBindItem(item, pos, extra);

        int navigatorOpt = item.uiType.getParamInt("navigator_opt");
        mNavigator.setOption(navigatorOpt);
        mNavigator.setTitle(item.title);

        // 创建语言选择
        DisplayItem mDataItem = item.children.get(0);
        mLangContainer = (LoaderContainer) DisplayFactory.create(LayoutInflater.from(getContext()),
                mLangWrapper, mDataItem.uiType.getTypeId(), getDisplayContext());
        mLangContainer.bindItem(mDataItem, 0, extra);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        mLangWrapper.addView(mLangContainer, layoutParams);
    }

    @Override
    public void onResume() {
        super.onResume();

        mLangContainer.resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        mLangContainer.pause();
    }

    /**
     * Uses the first LanguageMultiChoiceList child of the container and does nothing if there is
     * none. An empty selection or one of more than three shows a toast and keeps the page open.
     * For example, checked codes "en" and "hi" are reported as "en,hi".
     */
    @OnClick(R.id.confirm_btn)
    public void click(View v) {

        if (mLangContainer.getChildCount() > 0) {
            LanguageMultiChoiceList list = null;
            for (int i = 0; i < mLangContainer.getChildCount(); i++) {
                if (mLangContainer.getChildAt(i) instanceof LanguageMultiChoiceList) {
                    list = (LanguageMultiChoiceList) mLangContainer.getChildAt(i);
                    break;
                }
            }

            if (list != null) {
                List<LanguageData> selectData = list.getCheckedLanguage();
                if (selectData.isEmpty()) {
                    ToastHelper.toastSafe(getContext(), R.string.select_one_language);
                    return;
                }

                if (selectData.size() > 3) {
                    ToastHelper.toastSafe(getContext(), R.string.select_three_languages);
                    return;
                }

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < selectData.size(); i++) {
                    if (i != 0) {
                        sb.append(",");
                    }
                    sb.append(selectData.get(i).mLangCode);
                }
                LanguageUtil.reportSongLanguage(getContext(), sb.toString());

                MusicTrackEvent.buildCount("select_language", MusicTrackEvent.TO_FIREBASE)
                        .put("language_type", sb.toString())
                        .apply();

                back();
            }
        }
    }
}
