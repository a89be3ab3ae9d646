/*
 * Static helpers that route playback commands and queries from UI code to a
 * MediaPlaybackServiceProxy: either the proxy of a given display context or activity, or a
 * process-wide current proxy kept in static fields. Proxies register per Context through
 * setPlaybackService, which also picks the current one. Queue loading goes through
 * playPlayableList, which keeps one pending PlayableList in sPlayableList and drops callbacks from
 * any list it has replaced. A finished request hands its ids or songs to playAll, which starts the
 * service with an OPEN_LIST intent. Loading start, error and cancel are announced with a
 * play-state broadcast limited to the app's package.
 */
package com.miui.player.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.common.collect.Lists;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.component.MusicBaseActivity;
import com.miui.player.content.toolbox.AudioTableManager;
import com.miui.player.display.view.IDisplayContext;
import com.miui.player.scanner.FileScanHelper;
import com.miui.player.service.IServiceProxy;
import com.miui.player.service.QueueDetail;
import com.miui.player.service.SongFetcher;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.AsyncTaskExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ServiceProxyHelper {

    private static final String TAG = "ServiceProxyHelper";

    /**
     * The list whose request is still loading; non-null is exactly what isLoadingQueue reports. It
     * is cleared when its wrapped listener receives ids, songs, an error or a cancel, or when
     * pause abandons it.
     */
    private static PlayableList sPlayableList;

    // Keeps the shuffle listener strongly reachable while playPlayableList holds it weakly.
    private static PlayableList.RequestStateListener sShuffleListener;

    /**
     * Keyed by the Context that registered the proxy; an entry leaves only when that same context
     * calls setPlaybackService with a null proxy.
     */
    private static final Map<Context, MediaPlaybackServiceProxy> sServiceMap = new ArrayMap<>();
    /**
     * Proxy used by the methods that take no context (removeTracks, getQueue, getQueueType, pause,
     * getService); null when no context has a registered proxy.
     */
    private static MediaPlaybackServiceProxy sService;

    public static boolean isPlaying(IDisplayContext context) {
        if (context != null) {
            MediaPlaybackServiceProxy proxy = context.getPlaybackServiceProxy();
            if (proxy != null) {
                return proxy.getState().isPlaying();
            }
        }
        return false;
    }

    /**
     * The empty check comes first because TextUtils.equals treats two nulls as equal, so a missing
     * globalId could otherwise match a current song that has no id.
     */
    public static boolean isPlaying(IDisplayContext context, String globalId) {
        if (TextUtils.isEmpty(globalId)) {
            return false;
        }

        if (context != null) {
            MediaPlaybackServiceProxy proxy = context.getPlaybackServiceProxy();
            if (proxy != null) {
                String songId = proxy.getState().getSong().getGlobalId();
                return TextUtils.equals(songId, globalId);
            }
        }
        return false;
    }

    /**
     * Does nothing when the context or its proxy is null, so the listener is never registered and
     * callers get no error.
     */
    public static void addPlayChangeListener(IDisplayContext context, IServiceProxy.ServicePlayChangeListener listener) {
        if (context != null) {
            MediaPlaybackServiceProxy playbackServiceProxy = context.getPlaybackServiceProxy();
            if (playbackServiceProxy != null) {
                playbackServiceProxy.addPlayChangedListener(listener);
            }
        }
    }

    public static void removePlayChangeListener(IDisplayContext context, IServiceProxy.ServicePlayChangeListener listener) {
        if (context != null) {
            MediaPlaybackServiceProxy playbackServiceProxy = context.getPlaybackServiceProxy();
            if (playbackServiceProxy != null) {
                playbackServiceProxy.removePlayChangedListener(listener);
            }
        }
    }

    /**
     * Only a MusicBaseActivity has a proxy to register with; any other activity is ignored.
     */
    public static void addPlayChangeListener(Activity activity, IServiceProxy.ServicePlayChangeListener listener) {
        if (activity instanceof MusicBaseActivity) {
            MediaPlaybackServiceProxy playbackServiceProxy = ((MusicBaseActivity) activity).getPlaybackServiceProxy();
            if (playbackServiceProxy != null) {
                playbackServiceProxy.addPlayChangedListener(listener);
            }
        }
    }

    public static void removePlayChangeListener(Activity activity, IServiceProxy.ServicePlayChangeListener listener) {
        if (activity instanceof MusicBaseActivity) {
            MediaPlaybackServiceProxy playbackServiceProxy = ((MusicBaseActivity) activity).getPlaybackServiceProxy();
            if (playbackServiceProxy != null) {
                playbackServiceProxy.removePlayChangedListener(listener);
            }
        }
    }

    /**
     * Falls back to ServiceState.DEFAULT rather than null, so callers can read the state without
     * checking for a missing context or proxy.
     */
    public static IServiceProxy.ServiceState getState(IDisplayContext context) {
        IServiceProxy.ServiceState serviceState = IServiceProxy.ServiceState.DEFAULT;
        if (context != null) {
            MediaPlaybackServiceProxy playbackServiceProxy = context.getPlaybackServiceProxy();
            if (playbackServiceProxy != null) {
                serviceState = playbackServiceProxy.getState();
            }
        }
        return serviceState;
    }

    public static IServiceProxy.ServiceState getState(Activity activity) {
        IServiceProxy.ServiceState serviceState = IServiceProxy.ServiceState.DEFAULT;
        if (activity instanceof MusicBaseActivity) {
            MediaPlaybackServiceProxy playbackServiceProxy = ((MusicBaseActivity) activity).getPlaybackServiceProxy();
            if (playbackServiceProxy != null) {
                serviceState = playbackServiceProxy.getState();
            }
        }
        return serviceState;
    }

    public static boolean isBlocking(IDisplayContext context) {
        if (context != null) {
            MediaPlaybackServiceProxy proxy = context.getPlaybackServiceProxy();
            if (proxy != null) {
                return proxy.getState().isBlocking();
            }
        }
        return false;
    }

    /**
     * Reads isPlaying from the proxy itself and flips it; a non-MusicBaseActivity or a missing
     * proxy makes this a no-op.
     */
    public static void togglePause(Activity activity) {
        if (activity instanceof MusicBaseActivity) {
            MediaPlaybackServiceProxy playbackServiceProxy = ((MusicBaseActivity) activity).getPlaybackServiceProxy();
            if (playbackServiceProxy == null)
                return;
            if (playbackServiceProxy.isPlaying()) {
                playbackServiceProxy.pause();
            } else {
                playbackServiceProxy.play();
            }
        }
    }

    /**
     * A non-null proxy becomes current and replaces any earlier entry for this context. A null
     * proxy removes this context's entry and picks the current proxy again from what is left. For
     * example, with A then B registered, current is B's proxy; if B passes null, current becomes
     * A's; if none remain, current becomes null. Because the loop always reassigns, the current
     * proxy can change even when the removed context did not own it.
     */
    static void setPlaybackService(Context context, MediaPlaybackServiceProxy proxy) {
        if (proxy == null) {
            sServiceMap.remove(context);
            if (sServiceMap.size() == 0) {
                sService = null;
            } else {
                // Fall back to the first remaining non-null proxy
                for (Context mappedContext : sServiceMap.keySet()) {
                    sService = sServiceMap.get(mappedContext);
                    if (sService != null) {
                        break;
                    }
                }
            }
        } else {
            sService = proxy;
            sServiceMap.put(context, proxy);
        }
    }


    /**
     * Returns 0 when no proxy is current; otherwise the count the proxy reports.
     */
    public static int removeTracks(String[] ids) {
        int d = 0;
        if (sService != null) {
            d = sService.removeTracks(ids);
        }
        return d;
    }

    public static void shuffleAll() {
        // Only errors get a response: a toast chosen by whether a file scan is still running. The
        // listener is assigned to the static field inside the call so it stays reachable for the
        // weak reference.
        playPlayableList(PlayableList.createShuffleList(), sShuffleListener = new PlayableList.RequestStateListener() {
            public void onRequestStart() {
            }

            public void onRequestGlobalIds(List<String> globalIds, QueueDetail detail,
                                           SongFetcher songFetcher) {
            }

            public void onRequestSongs(List<Song> songs, QueueDetail detail,
                                       SongFetcher songFetcher) {
            }

            public void onRequestError() {
                if (FileScanHelper.isScanning()) {
                    UIHelper.toastSafe(R.string.is_scanning);
                } else {
                    UIHelper.toastSafe(R.string.my_music_empty);
                }
            }

            public void onRequestCancel() {
            }
        });
    }

    /**
     * Returns false when nothing is loading. It leaves sPlayableList alone; the wrapped listener
     * clears it if the list reports onRequestCancel.
     */
    public static boolean cancelPlayableList() {
        if (sPlayableList != null) {
            return sPlayableList.cancel();
        }
        return false;
    }


    /**
     * Replaces any pending load with playableList and wraps the caller's listener. Each callback
     * first checks that its list is still the pending one, then clears the pending slot where
     * needed, starts playback or broadcasts, and forwards to the caller's listener if it is still
     * alive.
     */
    public static void playPlayableList(final PlayableList playableList,
                                        final PlayableList.RequestStateListener listener) {
        // pause stops current playback and, if a list was loading, cancels it, clears it and
        // broadcasts, before the new list is recorded.
        pause();
        if (sPlayableList != null) {
            sPlayableList.cancel();
        }
        // Recorded before request is called, so callbacks fired while request is still running
        // already pass the identity checks below.
        sPlayableList = playableList;
        // Held weakly, so a pending request does not keep the caller's listener alive; a listener
        // with no other strong reference may silently miss its callbacks.
        final WeakReference<PlayableList.RequestStateListener> listenerRef =
                new WeakReference<PlayableList.RequestStateListener>(listener);
        // A null playableList leaves the helper paused with nothing loading.
        if (sPlayableList != null) {
            sPlayableList.request(ApplicationHelper.instance().getContext(),
                    new PlayableList.RequestStateListener() {
                        @Override
                        public void onRequestStart() {
                            // Identity check: callbacks from a list that was replaced or abandoned
                            // by pause are dropped, so an old request can never start playback.
                            if (sPlayableList != playableList) {
                                return;
                            }
                            PlayableList.RequestStateListener l = listenerRef.get();
                            if (l != null) {
                                l.onRequestStart();
                            }
                            // The start callback keeps the list pending and only broadcasts, so
                            // observers can show that a queue is loading.
                            broadcastPlayStateChanged();
                        }

                        @Override
                        public void onRequestGlobalIds(List<String> globalIds, QueueDetail detail,
                                                       SongFetcher songFetcher) {
                            if (sPlayableList != playableList) {
                                return;
                            }
                            // Cleared before playAll so isLoadingQueue is false once the ids are
                            // handed over, and any later callback from this list fails the
                            // identity check.
                            sPlayableList = null;
                            // This overload always autoplays, passing checkVip true and shuffle
                            // mode -1.
                            ServiceProxyHelper.playAll(globalIds, detail, songFetcher);
                            PlayableList.RequestStateListener l = listenerRef.get();
                            if (l != null) {
                                l.onRequestGlobalIds(globalIds, detail, songFetcher);
                            }
                        }

                        @Override
                        public void onRequestSongs(List<Song> songs, QueueDetail detail, SongFetcher songFetcher) {
                            if (sPlayableList != playableList) {
                                return;
                            }
                            sPlayableList = null;
                            // Songs go through the asynchronous playAllSongs with autoplay on, so
                            // playback may start after the caller's listener has already been
                            // told.
                            ServiceProxyHelper.playAllSongs(songs, detail, true, songFetcher);
                            PlayableList.RequestStateListener l = listenerRef.get();
                            if (l != null) {
                                l.onRequestSongs(songs, detail, songFetcher);
                            }
                        }

                        @Override
                        public void onRequestError() {
                            if (sPlayableList != playableList) {
                                return;
                            }
                            sPlayableList = null;
                            PlayableList.RequestStateListener l = listenerRef.get();
                            if (l != null) {
                                l.onRequestError();
                            }
                            broadcastPlayStateChanged();
                        }

                        @Override
                        public void onRequestCancel() {
                            if (sPlayableList != playableList) {
                                return;
                            }
                            sPlayableList = null;
                            PlayableList.RequestStateListener l = listenerRef.get();
                            if (l != null) {
                                l.onRequestCancel();
                            }
                            broadcastPlayStateChanged();
                        }
                    });
        }
    }

    /**
     * Opens the list on the given proxy directly instead of sending an intent. Returns false for a
     * null proxy, null or empty ids, or a failed open; play is only called after a successful open
     * and only with autoplay.
     */
    public static boolean playAll(MediaPlaybackServiceProxy service, Collection<String> globalIds,
                                  QueueDetail detail, boolean autoplay) {
        if (service == null || globalIds == null || globalIds.isEmpty()) {
            return false;
        }
        String[] globalIdArray = new String[globalIds.size()];
        globalIds.toArray(globalIdArray);
        if (service.open(globalIdArray, detail)) {
            if (autoplay) {
                service.play();
            }
            return true;
        }
        return false;
    }

    public static void playAllSongs(final List<Song> songs, final QueueDetail detail, boolean autoplay) {
        playAllSongs(songs, detail, autoplay, null);
    }

    public static void playAllSongs(final List<Song> songs, final QueueDetail detail, final boolean autoplay, final SongFetcher songFetcher) {
        playAllSongs(songs, detail, autoplay, songFetcher, true);
    }


    /**
     * The song list is resolved to sorted global ids inside a task handed to AsyncTaskExecutor, so
     * nothing reports whether the queue opened and the boolean from playAll is dropped.
     */
    public static void playAllSongs(final List<Song> songs, final QueueDetail detail, final boolean autoplay, final SongFetcher songFetcher, final boolean checkVip) {
        AsyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<String> globalIds = AudioTableManager.fillAndSort(songs);
                playAll(globalIds, detail, autoplay, songFetcher, checkVip);
            }
        });
    }

    public static void playAll(Collection<String> globalIds, QueueDetail detail,
                               boolean autoplay, SongFetcher songFetcher, boolean checkVip) {
        // The shorter overloads all pass a null callback bundle and shuffle mode -1; the two below
        // also force checkVip to true.
        playAll(globalIds, detail, null, checkVip, -1, autoplay, songFetcher);
    }

    public static void playAll(Collection<String> globalIds, QueueDetail detail, boolean autoplay) {
        playAll(globalIds, detail, null, true, -1, autoplay, null);
    }

    public static void playAll(Collection<String> globalIds, QueueDetail detail,
                               SongFetcher songFetcher) {
        playAll(globalIds, detail, null, true, -1, true, songFetcher);
    }

    /**
     * Returns false only for null or empty ids; otherwise true once the service intent is sent,
     * which does not show that the service accepted the list.
     */
    public static boolean playAll(Collection<String> globalIds, QueueDetail queueDetail, Bundle callback, boolean checkVip, int shuffleMode, boolean autoplay, SongFetcher fetcher) {
        if (globalIds == null || globalIds.isEmpty()) {
            return false;
        }
        return playAllInternal(globalIds, queueDetail, callback, checkVip, shuffleMode, autoplay, fetcher);
    }

    /**
     * Builds an explicit intent for the app's own service class and package, carrying the whole
     * request as extras under fixed keys.
     */
    private static boolean playAllInternal(Collection<String> globalIds, QueueDetail queueDetail, Bundle callback, boolean checkVip, int shuffleMode, boolean autoplay, SongFetcher fetcher) {
        ApplicationHelper applicationHelper = ApplicationHelper.instance();
        Intent intent = new Intent(applicationHelper.getContext(),
                applicationHelper.getServiceClass());
        intent.setPackage(applicationHelper.getContext().getPackageName());
        intent.setAction("com.miui.player.OPEN_LIST");

        ArrayList<String> globalIdList;
        // An ArrayList is passed through as is; any other collection is copied into a new one so
        // the extra is always written as an ArrayList.
        if (globalIds instanceof ArrayList<?>) {
            globalIdList = (ArrayList<String>) globalIds;
        } else {
            globalIdList = Lists.newArrayList();
            globalIdList.addAll(globalIds);
        }

        intent.putExtra("global_id_array_list", globalIdList);
        intent.putExtra("queue_detail", queueDetail);
        intent.putExtra("callback", callback);
        intent.putExtra("check_vip", checkVip);
        intent.putExtra("shuffle_mode", shuffleMode);
        intent.putExtra("autoplay", autoplay);
        // With no fetcher the song_fetcher extra is left out entirely rather than stored as null.
        if (fetcher != null) {
            intent.putExtra("song_fetcher", fetcher);
        }

        applicationHelper.getContext().startService(intent);
        return true;
    }


    /**
     * Returns -1 when no proxy is current.
     */
    public static int getQueueType() {
        int type = -1;
        if (sService != null) type = sService.getQueueType();
        return type;
    }

    /**
     * Returns null, not an empty array, when no proxy is current.
     */
    public static String[] getQueue() {
        String[] list = null;
        if (sService != null) list = sService.getQueue();
        return list;
    }

    public static boolean isLoadingQueue() {
        return sPlayableList != null;
    }

    /**
     * Type of the queue still loading, read from the pending list's QueueDetail; -1 when nothing
     * is loading.
     */
    public static int getLoadingQueueType() {
        int type = -1;
        if (sPlayableList != null) type = sPlayableList.getQueueDetail().type;
        return type;
    }

    /**
     * Id of the queue still loading; null when nothing is loading.
     */
    public static String getLoadingQueueId() {
        String id = null;
        if (sPlayableList != null) id = sPlayableList.getQueueDetail().id;
        return id;
    }

    /**
     * Cancels and clears a pending load first, broadcasting only when there was one, so a list
     * that finishes later cannot restart playback; then pauses the current proxy if any.
     */
    public static void pause() {
        if (sPlayableList != null) {
            sPlayableList.cancel();
            sPlayableList = null;
            broadcastPlayStateChanged();
        }
        if (sService == null) return;
        sService.pause();
    }

    /**
     * The position is passed on unchecked; a null context or proxy makes this a no-op.
     */
    public static void setQueuePosition(int position, IDisplayContext context) {
        if (context != null) {
            MediaPlaybackServiceProxy playbackServiceProxy = context.getPlaybackServiceProxy();
            if (playbackServiceProxy != null) {
                playbackServiceProxy.setQueuePosition(position);
            }
        }
    }

    /**
     * setPackage keeps the broadcast inside the app's own package.
     */
    private static void broadcastPlayStateChanged() {
        Context context = ApplicationHelper.instance().getContext();
        Intent intent = new Intent("com.miui.player.playstatechanged");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static MediaPlaybackServiceProxy getService() {
        return sService;
    }

    /**
     * Only an AsyncServiceProxy accepts data request listeners; any other proxy type ignores the
     * call.
     */
    public static void addDataRequestListener(IDisplayContext context, IServiceProxy.DataRequestListener listener) {
        if (context != null) {
            MediaPlaybackServiceProxy playbackServiceProxy = context.getPlaybackServiceProxy();
            if (playbackServiceProxy instanceof AsyncServiceProxy) {
                ((AsyncServiceProxy) playbackServiceProxy).addDataRequestListener(listener);
            }
        }
    }

    public static void removeDataRequestListener(IDisplayContext context, IServiceProxy.DataRequestListener listener) {
        if (context != null) {
            MediaPlaybackServiceProxy playbackServiceProxy = context.getPlaybackServiceProxy();
            if (playbackServiceProxy instanceof AsyncServiceProxy) {
                ((AsyncServiceProxy) playbackServiceProxy).removeDataRequestListener(listener);
            }
        }
    }
}
