/*
 * Builds and posts the player's notifications. notify(info) goes through build(), which uses a
 * media-style layout for PLAYBACKSERVICE_NOTIFICATION and a plain layout for every other id. Both
 * layouts register the shared low-importance channel on Android O and later, then attach vendor
 * extras by reflection. The reflection helpers write into an optional extraNotification object on
 * Notification, creating it from a platform class when needed, and print the failures they catch
 * instead of throwing. The id passed to notify is the same key cancelNotification uses.
 */
package com.miui.player.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.miui.player.R;
import com.miui.player.util.UIHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.NotificationInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationHelper {

    public static final String TAG = "NotificationHelper";

    /**
     * 播放服务状态通知
     */
    public static final int PLAYBACKSERVICE_STATUS = 1;
    /**
     * 播放服务通知（媒体样式）
     */
    public static final int PLAYBACKSERVICE_NOTIFICATION = 2;

    /**
     * Audio preview status 通知
     */
    public static final int AUDIO_PREVIEW_STATUS = 3;

    /**
     * Audio preview 通知
     */
    public static final int AUDIO_PREVIEW_NOTIFICATION = 4;

    /**
     * File scanner 通知
     */
    public static final int FILE_SCANNER_NOTIFICATION = 5;

    /**
     * One channel shared by every notification built here.
     */
    public static final String CHANNEL_ID = "com.miui.player";

    /**
     * Builds from info, then posts under the same id, replacing any notification already shown
     * with that id.
     */
    public static void notify(Context context, int id, NotificationInfo info) {
        notify(context, id, build(context, id, info));
    }

    public static void notify(Context context, int id, Notification notification) {
        MusicLog.i(TAG, "notify notification, id=" + id);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    public static void cancelNotification(Context context, int id) {
        MusicLog.i(TAG, "cancel notification, id=" + id);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /**
     * Dispatches on the id alone, so an info meant for the media layout must be posted under
     * PLAYBACKSERVICE_NOTIFICATION.
     */
    public static Notification build(Context context, int id, NotificationInfo info) {
        if (id == PLAYBACKSERVICE_NOTIFICATION) {
            return buildMediaStyle(context, id, info);
        } else {
            return buildNormalStyle(context, id, info);
        }
    }

    private static Notification buildMediaStyle(Context context, int id, NotificationInfo info) {
        addNotificationChannel(context);
        // The request code is the notification id. FLAG_UPDATE_CURRENT updates the extras of a
        // matching existing PendingIntent instead of creating a new one.
        Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.small_notification)
                .setColor(context.getResources().getColor(R.color.primary_color))
                .setContentTitle(info.mPrimaryTitle)
                .setContentText(info.mSecondTitle)
                .setContentIntent(PendingIntent.getActivity(context, id, info.mIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setLargeIcon(info.mAlbumBitmap)
                .setOngoing(info.mOngoing);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        // Counts the actions added so the compact view can refer to them by position.
        int index = 0;
        if (info.mPlayAction != null) {
            // The command label follows mOngoing: an ongoing notification sends "pause", otherwise
            // "play".
            PendingIntent actionIntent = UIHelper.getPendingIntent(context, "service.togglepause.unremove_notification",
                    info.mOngoing ? "pause" : "play", info.mIntent);
            builder.addAction(info.mPlayAction.actionIcon, info.mPlayAction.actionStr, actionIntent);
            index++;
        }

        if (info.mNextAction != null) {
            PendingIntent actionIntent = UIHelper.getPendingIntent(context, "com.miui.player.musicservicecommand.next",
                    "next", info.mIntent);
            builder.addAction(info.mNextAction.actionIcon, info.mNextAction.actionStr, actionIntent);
            index++;
        }
        if (index > 0) {
            Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
            // Lists the first index action positions: with play and next both present toShow is
            // {0, 1}, with only next it is {0}.
            int[] toShow = new int[index];
            for (int i = 0; i < index; i++) {
                toShow[i] = i;
            }
            mediaStyle.setShowActionsInCompactView(toShow);
            builder.setStyle(mediaStyle);
        }
        Notification notification = builder.build();
        // Applied after build() because it changes the built Notification's extension object, not
        // the builder.
        setEnableFloat(notification, info.mEnableFloat);
        return notification;
    }

    private static Notification buildNormalStyle(Context context, int id, NotificationInfo info) {
        addNotificationChannel(context);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setTicker(info.mPrimaryTitle);
        // Custom RemoteViews replace the standard title and text; the ticker still uses the
        // primary title.
        if (info.mRemoteViews != null) {
            builder.setContent(info.mRemoteViews);
        } else {
            builder.setContentTitle(info.mPrimaryTitle);
            builder.setContentText(info.mSecondTitle);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        if (info.mIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, id, info.mIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if (info.mDeleteIntent != null) {
            builder.setDeleteIntent(info.mDeleteIntent);
        }
        builder.setOngoing(info.mOngoing);
        builder.setSmallIcon(R.drawable.small_notification);
        builder.setColor(context.getResources().getColor(R.color.primary_color));
        // A recycled bitmap has no pixels left to show, so it is not set as the large icon.
        boolean withArtWork = info.mAlbumBitmap != null && !info.mAlbumBitmap.isRecycled();
        if (withArtWork) {
            builder.setLargeIcon(info.mAlbumBitmap);
        }
        Notification notification = builder.build();

        if (withArtWork) {
            // Runs before setExtraNotification below creates the extension object, so it takes
            // effect only if build() already attached one.
            setCustomizedIcon(notification, true);
        }
        // Non-ongoing notifications are dismissed when tapped; ongoing ones stay.
        if (!info.mOngoing) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        setExtraNotification(notification, "messageCount", info.mCount);
        setEnableFloat(notification, info.mEnableFloat);
        return notification;
    }

    /**
     * Android O 通知适配
     */
    public static void addNotificationChannel(Context context) {
        // Called on every build; creating a channel whose id already exists keeps the user's
        // settings for it and only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.music_browser_label);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Sets a declared field of the extension object by name, creating the object when the
     * Notification has none. On devices without the public extraNotification field, the
     * NoSuchFieldException is printed and nothing changes.
     */
    private static void setExtraNotification(Notification notification, String field, Object value) {
        try {
            Field extraWrapper = notification.getClass().getField("extraNotification");
            Object extraObj = extraWrapper.get(notification);
            if (extraObj == null) {
                extraObj = Class.forName("android.app.MiuiNotification").newInstance();
                extraWrapper.set(notification, extraObj);
            }
            Field fld = extraObj.getClass().getDeclaredField(field);
            fld.setAccessible(true);
            fld.set(extraObj, value);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other two helpers, it never creates the extension object and simply returns when
     * none exists.
     */
    private static void setCustomizedIcon(Notification notification, boolean value) {
        try {
            Field extraWrapper = notification.getClass().getField("extraNotification");
            Object extraObj = extraWrapper.get(notification);
            if (extraObj == null) {
                return;
            }
            Method fld = extraObj.getClass().getDeclaredMethod("setCustomizedIcon", boolean.class);
            fld.setAccessible(true);
            fld.invoke(extraObj, value);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same create-if-missing pattern as setExtraNotification, but it invokes setEnableFloat and
     * catches any Exception.
     */
    private static void setEnableFloat(Notification notification, boolean enable) {
        try {
            Field extraWrapper = notification.getClass().getField("extraNotification");
            Object extraObj = extraWrapper.get(notification);
            if (extraObj == null) {
                extraObj = Class.forName("android.app.MiuiNotification").newInstance();
                extraWrapper.set(notification, extraObj);
            }
            Method fld = extraObj.getClass().getDeclaredMethod("setEnableFloat", boolean.class);
            fld.setAccessible(true);
            fld.invoke(extraObj, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    private static void stat(Intent intent) {
        if (intent == null) {
            return;
        }
        String popupType = intent.getStringExtra("popup_type");
        String title = intent.getStringExtra("popup_title");
        boolean isMainType = TextUtils.equals(popupType, "play") || TextUtils.equals(popupType, "headset_plug");
        MusicTrackEvent.buildCount(isMainType ? "notification_popup_play" : "notification_popup", MusicTrackEvent.TO_MI_STAT)
                .setCategory("\u5f00\u53d1\u6570\u636e")//开发数据
                .put("popup_operation", "send")
                .put("popup_type", popupType)
                .put("popup_type_and_operation", popupType + "&send")
                .put("popup_title", title)
                .apply();
    }
}
