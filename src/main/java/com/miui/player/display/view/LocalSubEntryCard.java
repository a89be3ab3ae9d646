/*
 * Card with settings and playlist entries that each open an in-app screen by firing an ACTION_VIEW
 * intent carrying a "miui-music" URI. Listeners are attached at bind time, so clicks before
 * onBindItem do nothing.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.display.model.DisplayItemUtils;

public class LocalSubEntryCard extends BaseLinearLayoutCard implements View.OnClickListener {

    @BindView(R.id.setting)
    protected View mSetting;
    @BindView(R.id.playlist)
    protected TextView mPlaylist;

    public LocalSubEntryCard(Context context) {
        this(context, null);
    }

    public LocalSubEntryCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalSubEntryCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle bundle) {
        super.onBindItem(item, position, bundle);
        // Both views are required bindings, so they are non-null here.
        mSetting.setOnClickListener(this);
        mPlaylist.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting:
                Uri uri = new Uri.Builder().scheme("miui-music").authority("settings").appendPath("basic").build();
                handleUri(uri);
                break;
            case R.id.playlist:
                Uri.Builder uriBuilder = new Uri.Builder()
                        .scheme("miui-music")
                        .authority("display")
                        .appendPath("playlist")
                        .appendQueryParameter("anim", "overlap")
                        .appendQueryParameter("prev", DisplayItemUtils.sourcePage(getDisplayItem()));
                handleUri(uriBuilder.build());
                break;
        }
    }

    private void handleUri(Uri uri) {
        // setPackage limits the intent to activities in the hosting activity's own package.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(getDisplayContext().getActivity().getPackageName());
        intent.setData(uri);
        getDisplayContext().getActivity().startActivity(intent);
    }
}
