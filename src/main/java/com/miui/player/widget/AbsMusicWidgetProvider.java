/*
 * Keeps home-screen music widgets in step with the playback service, for every placed instance of
 * the concrete subclass. onUpdate installs the full layout with its click actions (open the app,
 * play/pause, previous, next) and asks MediaPlaybackService to report its status. The service's
 * state broadcasts then reach onReceive, which partially updates the title, artist, album art,
 * play button and play-mode button. It then broadcasts a progress request, and the reply updates
 * the progress bar. Subclasses supply only the layout and the album-art size, and partial updates
 * only merge into the layout that onUpdate installed.
 */
package com.miui.player.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.miui.player.R;
import com.miui.player.meta.ImageManager;
import com.miui.player.phone.util.PlayModeManager;
import com.miui.player.service.MediaPlaybackService;
import com.miui.player.service.QueueDetail;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicTrackEvent;

public abstract class AbsMusicWidgetProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass call comes first so the framework still routes the standard widget
		// broadcasts to onUpdate and onEnabled before the custom actions are handled.
		super.onReceive(context, intent);
		final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		final ComponentName component = new ComponentName(context, getClass());
		final int[] widgetIds = mgr.getAppWidgetIds(component);
		// Returning when no instance of this provider is placed avoids work for nothing, and it
		// guarantees that the later widgetIds[0] lookups have an element.
		if (widgetIds == null || widgetIds.length == 0)
			return;

		String action = intent.getAction();
		if (TextUtils.isEmpty(action)) {
			return;
		}

		// Each broadcast builds a fresh RemoteViews holding only the properties it changes;
		// partiallyUpdateAppWidget merges them, so the click handlers set in buildLayout stay in
		// place.
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes());
		switch (action) {
		case "com.miui.player.metachanged":
		case "com.miui.player.playbackcomplete":
		case "com.miui.player.queuechanged":
		case "com.miui.player.playstatechanged":
		case "com.miui.player.play_mode_changed": {
			String other = intent.getStringExtra("other");
			// The song arrives as JSON in an extra. A null result or an empty name resets the
			// widget to its idle look: the app label, default art, an empty artist, progress 0 and
			// a play icon.
			Song song = JSON.parseObject(intent.getStringExtra("song"), Song.class);
			if (song == null || TextUtils.isEmpty(song.mName)) {
				views.setTextViewText(R.id.textview_title, context.getText(R.string.music_browser_label));
				views.setImageViewResource(R.id.image, R.drawable.nowplaying_album_default);
				// On N and later the big layout sets the image's minimum height to the widget's
				// declared minimum width, so the art is sized from the widget rather than from a
				// dimension resource.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && layoutRes() == R.layout.widget_layout_big) {
					AppWidgetProviderInfo appWidgetInfo = mgr.getAppWidgetInfo(widgetIds[0]);
					views.setInt(R.id.image, "setMinimumHeight", appWidgetInfo.minWidth);
				}
				views.setTextViewText(R.id.textview_singer, "");
				views.setInt(R.id.progress, "setProgress", 0);
				views.setImageViewResource(R.id.btn_play, R.drawable.icon_play);
				views.setViewVisibility(R.id.textview_separator, View.GONE);
				mgr.partiallyUpdateAppWidget(widgetIds, views);
				return;
			}
			
			// Buffer and lyric meta changes stop here, after the empty-song check, so they do not
			// reload the album art or rewrite the text.
			if ("meta_changed_buffer".equals(other) || "meta_changed_lyric".equals(other)) {
				return;
			}

			int imageSize;
			// The art size follows the same rule as the idle branch: the widget's min width for
			// the big layout on N and later, otherwise the subclass's pixel dimension.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && layoutRes() == R.layout.widget_layout_big) {
				AppWidgetProviderInfo appWidgetInfo = mgr.getAppWidgetInfo(widgetIds[0]);
				imageSize = appWidgetInfo.minWidth;
				views.setInt(R.id.image, "setMinimumHeight", imageSize);
			} else {
				imageSize = imageSizeRes(context);
			}
			MediaBitmapFactory.BitmapExtraOptions opt = MediaBitmapFactory.BitmapExtraOptions.Pool.acquire();
			opt.mSuggestWidth = imageSize;
			opt.mSuggestHeight = imageSize;
			Bitmap imageBitmap = ImageManager.getDisplayedAlbum(context, song.mSource, song.mAlbumName, song.mArtistName, song.mPath, true, opt);
			// When no album bitmap is found, the default drawable is decoded so the image view
			// never keeps the previous song's art.
			views.setImageViewBitmap(R.id.image, imageBitmap != null ? imageBitmap : BitmapFactory.decodeResource(context.getResources(), R.drawable.nowplaying_album_default));
			views.setTextViewText(R.id.textview_title, song.mName);
			// The separator is shown only when there is an artist name to separate from the title.
			if (TextUtils.isEmpty(song.mArtistName)) {
				views.setViewVisibility(R.id.textview_separator, View.GONE);
			} else {
				views.setViewVisibility(R.id.textview_separator, View.VISIBLE);
			}
			views.setTextViewText(R.id.textview_singer, song.mArtistName);

			boolean isInitWidget = intent.getBooleanExtra("intent_extra_is_init_widget", false);
			// Because && binds tighter than ||, the play icon changes on every play-state change,
			// but on a meta change only when it answers the widget's own init request. Other
			// actions leave the icon as it was.
			if (TextUtils.equals(action, "com.miui.player.playstatechanged") 
					|| TextUtils.equals(action, "com.miui.player.metachanged") && isInitWidget) {
				views.setImageViewResource(R.id.btn_play, intent.getBooleanExtra("playing", false) ? R.drawable.icon_pause : R.drawable.icon_play);
			}
			// A missing queue type reads as -1. Only the FM queue disables the play-mode button,
			// and previous and next are re-enabled on every update.
			int queueType = intent.getIntExtra("queue_type", -1);
			boolean isSpecialQueue = queueType == QueueDetail.Type.TYPE_FM;
			views.setBoolean(R.id.btn_prev, "setEnabled", true);
			views.setBoolean(R.id.btn_next, "setEnabled", true);
			views.setBoolean(R.id.btn_play_mode, "setEnabled", !isSpecialQueue);
					
			intent.getBooleanExtra("favorite", false);
			
			// Both modes default to 0. PlayModeManager turns the pair into the mode that picks the
			// icon, and the click intent carries the next mode, so each tap advances the cycle.
			int repeatMode = intent.getIntExtra("repeat_mode", 0);
    		int shuffleMode = intent.getIntExtra("shuffle_mode", 0);
    				
    		views.setImageViewResource(R.id.btn_play_mode, getPlayModeRes(PlayModeManager.getCurrentMode(repeatMode, shuffleMode)));
    		views.setOnClickPendingIntent(R.id.btn_play_mode, 
    		        getPlayModePendingIntentByAction(context, "com.miui.player.musicservicecommand.change_mode", repeatMode, shuffleMode));
    		
			mgr.partiallyUpdateAppWidget(widgetIds, views);

			// The request is limited to this app's package; the answer comes back as the
			// refresh-progress action handled below.
			Intent intent2 = new Intent("com.miui.player.requestprogresswidget");
			intent2.setPackage(context.getPackageName());
            context.sendBroadcast(intent2);
			break;
		}
		case "com.miui.player.refreshprogresswidget": {
			long position = intent.getLongExtra("position", 0);
			long duration = intent.getLongExtra("duration", 0);
			// Progress is in thousandths of the duration, computed in long arithmetic before the
			// cast. For example, position 30000 and duration 120000 give 250. A zero position or
			// duration gives 0, which also avoids dividing by zero.
			int progress = (position != 0 && duration != 0) ? (int) (1000 * position / duration) : 0;

			views.setInt(R.id.progress, "setProgress", progress);

			mgr.partiallyUpdateAppWidget(widgetIds, views);
			break;
		}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// A full update replaces each instance's views with the complete layout, including every
		// click handler.
		appWidgetManager.updateAppWidget(appWidgetIds, buildLayout(context));
		// Ask the playback service for its current status so the widget
		// is filled in right away.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || MediaPlaybackService.sHasStartForeground) {
			Intent intent = new Intent(context, MediaPlaybackService.class);
			intent.setAction("com.miui.player.requeststatus");
			intent.putExtra("intent_extra_is_init_widget", true);
			context.startService(intent);
		}
	}
	/**
	 * The result is also compared against the big layout to decide how the album art is sized.
	 */
	protected abstract int layoutRes();
	/**
	 * Must return pixels; it is used as both the suggested width and height of the album bitmap.
	 */
	protected abstract int imageSizeRes(Context context);

	/**
	 * The image and title open the app's home screen, and the three buttons send service commands
	 * that start the service as a foreground service where the platform supports it.
	 */
	private RemoteViews buildLayout(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes());
		PendingIntent pendingIntent = getOpenPendingIntent(context);
        views.setOnClickPendingIntent(R.id.image, pendingIntent);

		views.setOnClickPendingIntent(R.id.textview_title, pendingIntent);
	    views.setOnClickPendingIntent(R.id.btn_play, getForegroundPendingIntentByAction(context, "com.miui.player.musicservicecommand.togglepause"));
	    views.setOnClickPendingIntent(R.id.btn_prev, getForegroundPendingIntentByAction(context, "com.miui.player.musicservicecommand.previous"));
	    views.setOnClickPendingIntent(R.id.btn_next, getForegroundPendingIntentByAction(context, "com.miui.player.musicservicecommand.next"));
		return views;
	}

    private PendingIntent getPendingIntentByAction(Context context, String action) {
        Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.setAction(action);
        // The intent's own URI string, including its action, becomes its data.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * On O and later the intent is flagged with IS_STARTED_BY_FOREGROUND and wrapped with
     * getForegroundService; on older releases it falls back to a plain service PendingIntent.
     */
    private PendingIntent getForegroundPendingIntentByAction(Context context, String action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, MediaPlaybackService.class);
            intent.setAction(action);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            intent.putExtra("IS_STARTED_BY_FOREGROUND", true);
            return PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return getPendingIntentByAction(context, action);
        }
    }

    private PendingIntent getPlayModePendingIntentByAction(Context context, String action, int repeatMode, int shuffleMode) {
        Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.setAction(action);
        intent.putExtra("play_mode", PlayModeManager.getNextModeString(repeatMode, shuffleMode));
        // The play-mode extra is added before the URI is taken, so the data also encodes the next
        // mode.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getOpenPendingIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri.Builder builder = new Uri.Builder();
        intent.setData(builder.scheme("miui-music").authority("display").appendPath("home").build());
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getSearchPendingIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri.Builder builder = new Uri.Builder();
        intent.setData(builder.scheme("miui-music").authority("display").appendPath("search").build());
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// onEnabled runs when the first instance of this provider is placed, so this counts widget
		// creations rather than updates.
		MusicTrackEvent.buildCount("widget_create", MusicTrackEvent.TO_FIREBASE).apply();
	}

	/**
	 * Mode 1 maps to repeat-one and mode 2 to shuffle; every other value shows repeat-all.
	 */
	private int getPlayModeRes(int mode){
	    int resId = 0;
	    switch (mode) {
        case 1:
            resId = R.drawable.ic_repeat_one;
            break;
        case 2:
            resId = R.drawable.ic_shuffle_play;
            break;
        default:
            resId = R.drawable.ic_repeat_all;
            break;
        }
	    return resId;
	}
}
