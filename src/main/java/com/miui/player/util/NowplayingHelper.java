/*
 * Turns play, previous and next taps into playback actions and opens the playback screen. With a
 * service proxy, commands go straight to it, and when no track is loaded the tap is routed to
 * pausing a loading queue, shuffling everything or a toast. Without a proxy, commands are sent as
 * service intents to the app's own package and the playing state is read from saved
 * NowplayingInfo.
 */
package com.miui.player.util;

import android.content.Context;
import android.content.Intent;

import com.miui.player.R;
import com.miui.player.component.AnimationDef;
import com.miui.player.component.HybridUriParser;
import com.miui.player.service.NowplayingInfo;

public class NowplayingHelper {

    private static final String TAG = "NowplayingHelper";

    public static final int CLICK_TYPE_NEXT = 0;
    public static final int CLICK_TYPE_PREV = 1;
    public static final int CLICK_TYPE_PLAY = 2;

    public static boolean isPlaying(MediaPlaybackServiceProxy proxy, Context context) {
        if(proxy != null) {
            // A queue that is still loading counts as playing, so a play tap during loading pauses
            // it.
            return ServiceProxyHelper.isLoadingQueue() || proxy.isPlaying();
        } else {
            // Without a proxy the last saved state is used; a missing record counts as not
            // playing.
            NowplayingInfo info = NowplayingInfo.load(context);
            return info != null && info.isPlaying;
        }
    }

    public static void handlePlayController(MediaPlaybackServiceProxy proxy, Context context,
            int clickType) {

        // No proxy: any clickType other than PLAY or PREV, including unknown values, is sent as
        // next.
        if(proxy == null) {
            String action;
            if(clickType == CLICK_TYPE_PLAY) {
                action = "com.miui.player.musicservicecommand.togglepause";
            } else if(clickType == CLICK_TYPE_PREV) {
                action = "com.miui.player.musicservicecommand.previous";
            } else {
                action = "com.miui.player.musicservicecommand.next";
            }
            context.startService(new Intent(action)
                    .setPackage(context.getPackageName()));
            return;
        }

        // A non-null audio id means a track is loaded, so the tap acts on it directly.
        if(proxy.getAudioId() != null) {
            if(clickType == CLICK_TYPE_NEXT) {
                proxy.next();
            } else if(clickType == CLICK_TYPE_PREV) {
                proxy.prev();
            } else {
                boolean playing = isPlaying(proxy, context);
                if(playing) {
                    proxy.pause();
                } else {
                    proxy.play();
                }
            }
        } else {
            if(ServiceProxyHelper.isLoadingQueue()) {
                ServiceProxyHelper.pause();
            } else {
                int queueType = proxy.getQueueType();
                // Queue type -1 starts shuffling everything; any other type means a queue exists
                // without a playable track, and the toast tells an empty queue apart from a
                // missing file.
                if(queueType == -1) {
                    ServiceProxyHelper.shuffleAll();
                } else {
                    String[] queue = proxy.getQueue();
                    if (queue == null || queue.length == 0) {
                        UIHelper.toastSafe(R.string.queue_is_empty);
                    } else {
                        UIHelper.toastSafe(R.string.file_not_found);
                    }
                }
            }
        }
    }

    public static void startPlaybackFragment(MediaPlaybackServiceProxy proxy, Context context,
            String action, String data) {
        // Without a proxy nothing is opened.
        if (proxy == null) {
            return;
        }

        if(proxy.getAudioId() != null) {
            startPlaybackFragment(context);
        } else if(ServiceProxyHelper.isLoadingQueue()) {
            ServiceProxyHelper.pause();
        } else {
            // Shuffle starts first so the playback screen opens with a queue.
            ServiceProxyHelper.shuffleAll();
            startPlaybackFragment(context);
        }
    }

    public static void startPlaybackFragment(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(context.getPackageName());
        // ACTION_VIEW limited to this package, with the playback hybrid URI wrapped in the
        // bottom-overlap animation.
        intent.setData(AnimationDef.BOTTOM_OVERLAP.toUri(HybridUriParser.URI_PLAYBACK));
        context.startActivity(intent);

    }
}
