/*
 * Holds the content and behavior of a notification as immutable public fields, assembled through
 * the nested Builder. Items covered are two title lines, a count, a content Intent, a delete
 * PendingIntent, ongoing and float flags, custom RemoteViews, an album bitmap, and optional play
 * and next actions.
 */
package com.xiaomi.music.util;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class NotificationInfo {

    public final String mPrimaryTitle; // 第一行标题
    public final String mSecondTitle; // 第二行标题
    public final int mCount;

    public final Intent mIntent;
    public final PendingIntent mDeleteIntent;
    public final boolean mOngoing;

    /**
     * Builder defaults this to true, so floating display is on unless it is turned off.
     */
    public final boolean mEnableFloat;

    public final RemoteViews mRemoteViews;
    public final Bitmap mAlbumBitmap;

    public final NotificationAction mPlayAction;
    public final NotificationAction mNextAction;

    private NotificationInfo(String primaryTitle, String secondTitle,
                             int count, Intent intent, PendingIntent deleteIntent, boolean ongoing,
                             boolean enableFloat, RemoteViews remoteViews,
                             Bitmap albumBitmap, NotificationAction playAction, NotificationAction nextAction) {
        mPrimaryTitle = primaryTitle;
        mSecondTitle = secondTitle;
        mCount = count;
        mIntent = intent;
        mDeleteIntent = deleteIntent;
        mOngoing = ongoing;
        mEnableFloat = enableFloat;
        mRemoteViews = remoteViews;
        mAlbumBitmap = albumBitmap;
        mPlayAction = playAction;
        mNextAction = nextAction;
    }

    /**
     * Unset fields are passed through as null, 0 or false, except mEnableFloat. The setters for
     * the delete intent, remote views, ongoing and float flags return void, so they cannot be
     * chained with the others.
     */
    public static class Builder {
        private int mCount;
        private String mPrimaryTitle; //第一行标题
        private String mSecondTitle; //第二行标题
        private Intent mIntent;
        public PendingIntent mDeleteIntent;
        public RemoteViews mRemoteViews;
        public boolean mOngoing;
        public boolean mEnableFloat = true;
        public Bitmap mAlbumBitmap;
        public NotificationInfo.NotificationAction mPlayAction;
        public NotificationInfo.NotificationAction mNextAction;

        public Builder() {
            // This creates a default Intent whose action is null, so mIntent is never null unless
            // setIntent(null) is called.
            this(null);
        }

        public Builder(String action) {
            mIntent = new Intent(action);
        }

        public Builder setPrimaryTitle(String text) {
            mPrimaryTitle = text;
            return this;
        }

        public Builder setPlayAction(NotificationAction action) {
            mPlayAction = action;
            return this;
        }

        public Builder setNextAction(NotificationAction action) {
            mNextAction = action;
            return this;
        }

        public Builder setSecondTitle(String text) {
            mSecondTitle = text;
            return this;
        }

        public Builder setCount(int count) {
            mCount = count;
            return this;
        }

        /**
         * This replaces the Intent that the constructor created from the action string.
         */
        public Builder setIntent(Intent intent) {
            mIntent = intent;
            return this;
        }

        public Builder setAlbumBitmap(Bitmap bitmap) {
            mAlbumBitmap = bitmap;
            return this;
        }

        public void setDeleteIntent(PendingIntent intent) {
            mDeleteIntent = intent;
        }

        public void setRemoteViews(RemoteViews remoteViews) {
            mRemoteViews = remoteViews;
        }

        public void setOngoing(boolean ongoing) {
            mOngoing = ongoing;
        }

        public void setEnableFloat(boolean enableFloat) {
            mEnableFloat = enableFloat;
        }

        /**
         * Each build() reads the builder's current values, so the builder can be changed and built
         * again.
         */
        public NotificationInfo build() {
            return new NotificationInfo(mPrimaryTitle, mSecondTitle, mCount,
                    mIntent, mDeleteIntent, mOngoing, mEnableFloat, mRemoteViews,
                    mAlbumBitmap, mPlayAction, mNextAction);
        }
    }

    /**
     * Describes one notification button, as an icon resource id plus its label text.
     */
    public static class NotificationAction {
        public int actionIcon;
        public String actionStr;
    }
}
