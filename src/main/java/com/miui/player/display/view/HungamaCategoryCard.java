package com.miui.player.display.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import butterknife.OnClick;

import com.miui.player.R;
import com.miui.player.display.model.DisplayItem;
import com.xiaomi.music.util.MusicTrackEvent;

public class HungamaCategoryCard extends BaseConstraintLayout {

    public HungamaCategoryCard(Context context) {
        super(context);
    }

    public HungamaCategoryCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HungamaCategoryCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindItem(DisplayItem item, int position, Bundle payload) {
        super.onBindItem(item, position, payload);
    }

    @OnClick({R.id.category_video, R.id.category_radio, R.id.category_playlist})
    void clickCategory(View v){
        IDisplayContext displayContext = getDisplayContext();
        if(displayContext == null){
            return;
        }

        Context activity = displayContext.getActivity();
        if(activity == null){
            return;
        }

        Uri uri = null;
        String trackEvent = null;
        switch (v.getId()){
            case R.id.category_playlist: {
                uri = new Uri.Builder().scheme("miui-music")
                        .authority("display")
                        .appendPath("category")
                        .appendPath("playlist")
                        .appendQueryParameter("anim", "overlap")
                        .appendQueryParameter("title", activity.getString(R.string.hungama_category_playlist))
                        .build();
                trackEvent = "online_playlist_button_click";
            }
            break;
            case R.id.category_radio:
                uri = new Uri.Builder().scheme("miui-music")
                        .authority("display")
                        .appendPath("category")
                        .appendPath("radio")
                        .appendQueryParameter("anim", "overlap")
                        .appendQueryParameter("title", activity.getString(R.string.hungama_category_radio))
                        .build();
                trackEvent = "online_radio_button_click";
                break;
            case R.id.category_video:
                uri = new Uri.Builder().scheme("miui-music")
                        .authority("display")
                        .appendPath("category")
                        .appendPath("video")
                        .appendQueryParameter("anim", "overlap")
                        .appendQueryParameter("title", activity.getString(R.string.hungama_category_video))
                        .build();
                trackEvent = "online_video_button_click";
                break;
        }

        // An id outside the three cases leaves both uri and trackEvent null, so nothing is
        // launched and nothing is counted.
        if(uri != null){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            activity.startActivity(intent);
        }

        // The count event is sent only after the page has been launched, and it is built with the
        // TO_FIREBASE target.
        if(!TextUtils.isEmpty(trackEvent)){
            MusicTrackEvent.buildCount(trackEvent, MusicTrackEvent.TO_FIREBASE).apply();
        }
    }
}
