/*
 * Shows the end-of-playback overlay with a retry button. initView inflates the layout into the
 * given parent and wires the button, and a caller registers an EndViewCallbackListener to hear
 * retry taps. onFullScreenChanged swaps the button's top icon between a landscape and a portrait
 * drawable.
 */
package com.belralin.android.sdk.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.player.R;

public class PlayerEndView extends OverlayViewWrapper {
    private TextView mRetryButton;
    private EndViewCallbackListener mListener;


    public PlayerEndView(ViewGroup viewGroup, boolean fullScreen) {
        super(viewGroup, fullScreen);
    }

    @Override
    protected View initView(ViewGroup viewGroup) {
        // With a non-null root, inflate attaches the layout to viewGroup and returns viewGroup
        // itself, so the lookup below searches the whole parent.
        View view = LayoutInflater.from( viewGroup .getContext()).inflate(R.layout.video_player_end, viewGroup );
        mRetryButton = (TextView) view.findViewById(R.id.retry_btn);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap is ignored.
                if(mListener !=null){
                    mListener.onEndViewCallbackRetryListener();
                }
            }
        });
        return view;
    }

    public void setEndViewCallbackListener(EndViewCallbackListener listener){
        mListener =listener;
    }

    @Override
    public void onFullScreenChanged(boolean fullScreen) {
        int topResId = fullScreen ? R.drawable.selector_video_player_replay_landscape :
                R.drawable.selector_video_player_replay_portrait;
        // mRetryButton is only set in initView, so this must run after it; only the top drawable
        // is set, and the other three sides are cleared.
        mRetryButton.setCompoundDrawablesWithIntrinsicBounds(0, topResId, 0, 0);
    }

    public interface EndViewCallbackListener{
        void onEndViewCallbackRetryListener();
    }
}
