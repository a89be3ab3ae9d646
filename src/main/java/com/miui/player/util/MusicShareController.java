/*
 * Builds share content for playlists, albums and songs and shows a MiuiShare chooser for it. The
 * share entry points fill the shared JsArgs object in place with share type, text pieces and
 * needImg=false, then shareHungamaOnline checks network and region, shows a blocking progress
 * dialog and fetches a share link off the main thread. Back on the main thread the link is stored
 * in args.pageUrl and startShareChooser either opens the chooser at once or first downloads the
 * image through Volley. The chooser's listener rewrites the intent per selected channel and logs
 * an event for the generic channel. shareImage is a separate path that downloads an image file and
 * sends it as a stream.
 */
package com.miui.player.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.component.dialog.ProgressDialog;
import com.miui.player.content.GlobalIds;
import com.miui.player.hybrid.feature.ShareFeature;
import com.miui.player.meta.ImageManager;
import com.miui.player.util.volley.VolleyHelper;
import com.miui.share.MiuiShare;
import com.miui.share.ShareType;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;
import com.xiaomi.music.util.RegionUtil;
import com.xiaomi.music.util.StreamHelper;
import com.xiaomi.music.volleywrapper.toolbox.FileRequest;
import com.xiaomi.music.volleywrapper.toolbox.FutureRequest;

import java.io.File;
import java.io.FileOutputStream;

import lombok.SneakyThrows;

public class MusicShareController {
	final static String TAG = "MusicShareController";
	private final static int IMAGE_LENGTH = 200;

	public static void sharePlayList(FragmentActivity activity, ShareFeature.JsArgs args) {
		Context context = ApplicationHelper.instance().getContext();
		// Type 1 marks list content; shareSong uses 2, and getLocalShareFileFromCache decodes
		// album art for 2 and keeps full size only for 3.
		args.shareType = 1;
		args.description = context.getString(R.string.share_description);
		args.endNote = context.getString(R.string.share_end_note);

		// This is only a prefix: shareChooser appends pageUrl and shareAppendText, so the text
		// becomes prefix + title + link + appended text.
		args.shareText = context.getString(R.string.share_text_list) + args.title;
		args.shareAppendText = context.getString(R.string.share_append_text);

		// With needImg false, startShareChooser skips the image download and goes straight to the
		// chooser.
		args.needImg = false;
		shareHungamaOnline(activity, args, "playlist");
	}

	public static void shareAlbum(FragmentActivity activity, ShareFeature.JsArgs args) {
		Context context = ApplicationHelper.instance().getContext();
		args.shareType = 1;
		args.description = context.getString(R.string.share_description);
		args.endNote = context.getString(R.string.share_end_note);

		args.shareText = context.getString(R.string.share_text_list) + args.title;
		args.shareAppendText = context.getString(R.string.share_append_text);

		args.needImg = false;
		shareHungamaOnline(activity, args, "album");
	}

	public static void shareSong(FragmentActivity activity, ShareFeature.JsArgs args) {
		Context context = ApplicationHelper.instance().getContext();
		args.shareType = 2;
		// Title is rewritten in place to "title - artist", for example "Song - Singer", before it
		// is used in shareText; calling again on the same args appends the artist a second time.
		args.title = args.title + " - " + args.artistName;
		args.description = args.artistName + " | " + context.getString(R.string.share_description);
		args.endNote = context.getString(R.string.share_end_note);

		args.shareText = context.getString(R.string.share_text_song) + args.title;
		args.shareAppendText = context.getString(R.string.share_append_text);

		args.needImg = false;
		// Only the INDIA feature region continues; elsewhere the args are filled but no dialog or
		// chooser appears.
		if (RegionUtil.Region.INDIA.isSame(RegionUtil.getFeatureRegion())) {
			shareHungamaOnline(activity, args, "song");
		}
	}

	private static void shareHungamaOnline(final FragmentActivity activity,
	                                       final ShareFeature.JsArgs args,
	                                       final String type) {
		// Both checks run before the dialog is shown, so a failure only produces a toast.
		if (!NetworkUtil.isActive(activity)) {
			UIHelper.toastSafe(R.string.miuishare_no_network);
			return;
		}
		if (!RegionUtil.isFeatureEnable()) {
			UIHelper.toastSafe(R.string.share_failed);
			return;
		}
		final ProgressDialog progressDialog = new ProgressDialog();
		ProgressDialog.DialogArgs dialogArgs = new ProgressDialog.DialogArgs();
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
		dialogArgs.cancelable = false;
		dialogArgs.message = activity.getString(R.string.request_share_info);
		progressDialog.setDialogArgs(dialogArgs);
		progressDialog.show(activity.getSupportFragmentManager());
		new AsyncTaskExecutor.LightAsyncTask<Void, String>() {
			@Override
			protected String doInBackground(Void input) {
				// Runs off the main thread; mData is a String and may be empty.
				return EngineHelper.get(activity.getApplicationContext()).getOnlineEngine()
						.queryShareLink(activity, args.id, type).mData;
			}

			@Override
			protected void onPostExecute(String url) {
				// Dismissal can throw once the activity state is gone; the exception is printed
				// and the result is still handled.
				try {
					progressDialog.dismissAllowingStateLoss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A null or empty link ends with a failure toast and leaves pageUrl unchanged.
				if (TextUtils.isEmpty(url)) {
					UIHelper.toastSafe(R.string.share_failed);
					return;
				}
				args.pageUrl = url;
				// Checked after the dialog is dismissed so the chooser is never opened on a
				// finishing or destroyed activity.
				if (activity.isFinishing() || activity.isDestroyed())
					return;
				startShareChooser(activity, args);
			}
		}.execute();
	}

	public static void startShareChooser(Activity activity, final ShareFeature.JsArgs args) {
		// The image is fetched first only when needImg is set and imageUrl is non-null.
		if (!args.needImg || args.imageUrl == null) {
			shareChooser(activity, args);
		} else {
			getShareImageUri(activity, args);
		}
	}

	private static void shareByFaceBook(int shareIndex, Intent shareIntent, ShareFeature.JsArgs args) {
		// Only adds the page link under the share URL extra key.
		shareIntent.putExtra("com.miui.share.extra.url", args.pageUrl);
	}

	private static void shareByOthers(int shareIndex, Intent shareIntent, ShareFeature.JsArgs args) {
		// Joins non-empty title, description and tagged link, each followed by a space; title "A",
		// empty description and link "u" give "A u#ref=other ".
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(args.title)) {
			sb.append(args.title).append(" ");
		}
		if (!TextUtils.isEmpty(args.description)) {
			sb.append(args.description).append(" ");
		}
		if (!TextUtils.isEmpty(args.pageUrl)) {
			sb.append(args.pageUrl).append("#ref=other").append(" ");
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		shareIntent.setType("text/*");
	}

	public static void handleAuthResult(int requestCode, int resultCode, Intent data) {
		// Forwards an activity result to the sharer so a channel's sign-in flow can complete.
		MiuiShare.getSharer().handleAuthResult(requestCode, resultCode, data);
	}
	
	private static Bundle getShareConfigInternational() {
		Bundle config = new Bundle();
		int components[] = null;
		// The chooser config carries a one-entry component list under "share_component_list".
		components = new int[] { 65537 };
		
		config.putIntArray("share_component_list", components);
		return config;
		
	}

	/**
	 * SneakyThrows lets checked exceptions from this method escape without a throws clause.
	 */
	@SneakyThrows
	private static File getLocalShareFile(ShareFeature.JsArgs args) {
		// Cached artwork wins; otherwise a default image is written once under the music root and
		// reused while that file exists.
		File dst = getLocalShareFileFromCache(args);
		if (dst != null) {
			return dst;
		}

		dst = new File(StorageUtils.getMusicRoot() + "/.default_share.png");
		if (dst.exists()) {
			return dst;
		}
		Bitmap bitmap = BitmapFactory.decodeResource(ApplicationHelper.instance().getContext().getResources(), R.drawable.default_share);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(dst);
			// Written as JPEG at quality 70; on a write error the args are logged and null is
			// returned, and the bitmap is recycled either way.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			return dst;
		} catch (Exception e) {
			MusicLog.e(TAG, "args=" + JSON.stringify(args), e);
			return null;
		} finally {
			StreamHelper.closeSafe(fos);
			bitmap.recycle();
		}
	}

	@SneakyThrows
	private static File getLocalShareFileFromCache(ShareFeature.JsArgs args) {
		// Only shareType 3 keeps the full image at quality 100; every other type is decoded to
		// about 200 by 200 and saved at 70.
		final boolean compressed = args.shareType != 3;
		Bitmap bitmap = null;
		if (args.shareType == 2) {
			Context context = ApplicationHelper.instance().getContext();
			// Options are borrowed from a pool and handed back right after getDisplayedAlbum.
			final MediaBitmapFactory.BitmapExtraOptions options = MediaBitmapFactory.BitmapExtraOptions.Pool.acquire();
			options.mSuggestWidth = IMAGE_LENGTH;
			options.mSuggestHeight = IMAGE_LENGTH;
			options.mForceSuggest = true;

			bitmap = ImageManager.getDisplayedAlbum(context,
			                        GlobalIds.getSource(args.globalId), args.albumName, args.artistName, args.filePath, true, options);
			MediaBitmapFactory.BitmapExtraOptions.Pool.release(options);
		} else {
			if (!TextUtils.isEmpty(args.imageUrl)) {
				// Wrapping the URL the same way FutureRequest stores it lets the lookup find
				// images already fetched by Volley; only cached bytes are used, no network request
				// is made.
				String cacheKey = FutureRequest.KEY_WRAPPER.wrap(args.imageUrl, false);
				Cache.Entry entry = VolleyHelper.get().getCache().get(cacheKey);
				if (entry != null) {
					if (compressed) {
						bitmap = MediaBitmapFactory.decodeByteArray(entry.data, IMAGE_LENGTH, IMAGE_LENGTH);
					} else {
						bitmap = MediaBitmapFactory.decodeByteArray(entry.data);
					}
				}
			}
		}
		if (bitmap != null) {
			FileOutputStream fos = null;
			try {
				// Always the same temp file, so each call overwrites the previous share image.
				File dst = new File(StorageUtils.getExternalTemp(), ".share.jpg");
				fos = new FileOutputStream(dst);
				bitmap.compress(Bitmap.CompressFormat.JPEG, compressed ? 70 : 100, fos);
				return dst;
			} catch (Exception e) {
				MusicLog.e(TAG, "args=" + JSON.stringify(args), e);
			} finally {
				StreamHelper.closeSafe(fos);
				bitmap.recycle();
			}
		}
		// Null when no bitmap was found or the write failed.
		return null;
	}

	public static void shareImage(final FragmentActivity activity, final ShareFeature.JsArgs args) {
		final ProgressDialog dialog = new ProgressDialog();
		// File name comes from the encoded image URL, so the same URL always maps to the same temp
		// file.
		File dst = new File(StorageUtils.getExternalTemp(), NetworkUtil.encode(args.imageUrl));
		final FileRequest request = new FileRequest(args.imageUrl, dst, new Response.Listener<File>() {
			@Override
			public void onResponse(File file) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				intent.setType("image/*");
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					MusicLog.e(TAG, "no activity to send image");
				}
				dialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				UIHelper.toastSafe(activity.getString(R.string.share_image_error));
				dialog.dismiss();
			}
		});

		// The dialog is cancelable, so a user dismissal cancels the pending download; after
		// success or error the request is already done and nothing is cancelled.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface paramDialogInterface) {
				if (!request.isDone()) {
					request.cancel();
				}
			}
		});
		ProgressDialog.DialogArgs dialogArgs = new ProgressDialog.DialogArgs();
		dialogArgs.cancelable = true;
		dialogArgs.message = activity.getString(R.string.loading_hint);
		dialog.setDialogArgs(dialogArgs);
		// The dialog is shown before the request is queued, so its dismiss listener is in place
		// before any response arrives.
		dialog.show(activity.getSupportFragmentManager());
		VolleyHelper.get().add(request);
	}

	private static void getShareImageUri(final Activity activity, final ShareFeature.JsArgs args) {
		File dst = new File(StorageUtils.getExternalTemp(), NetworkUtil.encode(args.imageUrl));
		FileRequest request = new FileRequest(args.imageUrl, dst, new Response.Listener<File>() {
			@Override
			public void onResponse(File file) {
				// On success the file URI is attached; on error the chooser still opens, just
				// without an image.
				args.shareImgUri = Uri.fromFile(file);
				shareChooser(activity, args);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				shareChooser(activity, args);
			}
		});
		VolleyHelper.get().add(request);
	}

	public static void shareChooser(Activity activity, final ShareFeature.JsArgs args) {
		// A null activity ends the call with nothing shown.
		if (activity == null) {
			return;
		}
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/*");
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, args.title);
	    // The default text concatenates prefix, link and appended text, for example "Listen to X"
	    // + link + "via the app".
	    shareIntent.putExtra(Intent.EXTRA_TEXT, args.shareText + args.pageUrl + args.shareAppendText);	    
	    shareIntent.putExtra("com.miui.share.extra.url", args.pageUrl);

	    MiuiShare sharer = MiuiShare.getSharer();
	    sharer.setShareChooserTitle(activity.getString(R.string.share_chooser_title));
	    sharer.setShareIntent(shareIntent);
	    // The config restricts which channels the chooser offers.
	    sharer.setShareConfig(getShareConfigInternational());
	    sharer.showShareChooser(activity, new MiuiShare.ShareListener() {
			@Override
			public Intent onShareSelected(int shareIndex, Intent shareIntent) {
				if(shareIntent.getExtras()!=null)
					shareIntent.getExtras().clear();
				String shareChannel = null;
				// Index 0 is the generic channel: its text is rebuilt by shareByOthers and it is
				// the only channel that sets shareChannel.
				if (shareIndex == 0) {
					shareChannel = "other";
					shareByOthers(shareIndex, shareIntent, args);
				}
				
				// ShareType maps the chooser index to a type; type 1 only adds the page link
				// extra.
				if (ShareType.getShareType(shareIndex) == 1) {
					shareByFaceBook(shareIndex, shareIntent, args);
				}
				
				// The count event is only sent for the "other" channel, carrying type, id and
				// title.
				if (shareChannel != null) {
					MusicTrackEvent.buildCount("share", MusicTrackEvent.TO_ALL)
							.setCategory("\u8fd0\u8425\u6570\u636e")
							.put("share_channel", shareChannel)
							.put("share_type", args.shareType)
							.put("share_id", args.id)
							.put("share_title", args.title)
							.apply();
				}
	            return shareIntent;
		    }	    	
	    });
	}

	public static void clean(Activity activity) {
		// Releases sharer state tied to the activity.
		MiuiShare.cleanWithActivity(activity);
	}
}
