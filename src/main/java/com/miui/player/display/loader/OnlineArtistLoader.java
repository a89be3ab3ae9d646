package com.miui.player.display.loader;

import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.miui.player.component.HybridUriParser;
import com.miui.player.display.loader.builder.LoaderDef;
import com.miui.player.display.loader.builder.SongQuery;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.parser.JSON;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.parser.Parsers;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.FastJsonRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OnlineArtistLoader extends VolleyLoader {
	private static final String TAG = "OnlineArtistLoader";
	private static final int MAX_RECENT_ARTIST_COUNT = 8;
	public static final LoaderDef.LoaderBuilder sBuilder = new LoaderDef.LoaderBuilder() {
		@Override
		public Loader<DisplayItem> build(String id, Uri uri) {
			String url = HybridUriParser.getUrlFromDisplayUri(uri);
			return new OnlineArtistLoader(id, url);
		}
	};

	private static int INDEX_RECENT_ARTIST = 0;
	private static int INDEX_HOT_ARTIST = 1;
	private static int INDEX_COUNT = 2;

	private FastJsonRequest<DisplayItem>[] mExtraRequests = new FastJsonRequest[INDEX_COUNT];

	OnlineArtistLoader(String id, String url) {
		super(id, url);
	}

	@Override
	public void start() {
		if (!isStarted()) {
			createExtraRequest();
		}
		super.start();
	}

	@Override
	protected FastJsonRequest<DisplayItem> createRequest(String url) {
		Parser<DisplayItem, String> parser = Parsers.stringToObj(DisplayItem.class);
		ResponseListener l = new ResponseListener(url);
		return new ArtistRequest(url, true, parser, l, l);
    }

	private class ArtistRequest extends FastJsonRequest<DisplayItem> {
		private static final String TAG = OnlineArtistLoader.TAG + ".ArtistRequest";

		public ArtistRequest(String url, boolean shouldCache, Parser<DisplayItem, String> parser,
							 Response.Listener<DisplayItem> l, Response.ErrorListener errorListener) {
			super(url, shouldCache, parser, l, errorListener);
		}

		@Override
		protected Response<DisplayItem> parseNetworkResponse(NetworkResponse response) {
			Response<DisplayItem> r = super.parseNetworkResponse(response);
			if (r == null || r.result == null) {
				MusicLog.i(TAG, "parseNetworkResponse  error");
				return r;
			}

			DisplayItem result = r.result;
			if (result.children == null || result.children.size() == 0) {
				MusicLog.i(TAG, "parseNetworkResponse  the original result has no children");
				return r;
			}

			if (getUrl().equals(mStartUrl)) {
				Uri uri = Uri.parse(mStartUrl);
				String area = uri.getQueryParameter("area");
				String gender = uri.getQueryParameter("gender");
				if ((area == null || area.equals("0")) && (gender == null || gender.equals("all"))) {
					for(int i = INDEX_COUNT - 1; i>=0; i--) {
						DisplayItem extra = null;
						FastJsonRequest<DisplayItem> extraRequest = mExtraRequests[i];
						if (extraRequest != null) {
							extra = extraRequest.waitForResultSilently();
						}
						if (extra != null && extra.children != null && extra.children.size() != 0) {
							if (i == INDEX_RECENT_ARTIST)
								extra.uiType.setParamString("index", "\u0001");
							else if (i == INDEX_HOT_ARTIST)
								extra.uiType.setParamString("index", "\u0002");
							result.children.add(0, extra);
						}
					}
				}
			}

			return Response.success(result, r.cacheEntry);
		}
	}

	public void createExtraRequest() {
		for (int i = 0; i < INDEX_COUNT; i++) {
			if (mExtraRequests[i] == null) {
				String url = createExtraRequestUrl(i);
				if (!TextUtils.isEmpty(url)) {
					Parser<DisplayItem, String> parser = Parsers.stringToObj(DisplayItem.class);
					mExtraRequests[i] = new FastJsonRequest<DisplayItem>(url, true, parser, null, null);
					VolleyHelper.get().add(mExtraRequests[i]);
				}
			}
		}
	}

	private String createExtraRequestUrl(int index) {
		String url = null;
		if (INDEX_RECENT_ARTIST == index) {
			Result<List<Song>> result = SongQuery.createHistoryQuery().query();
			List<ArrayMap<String, String>> keyword = new ArrayList<ArrayMap<String, String>>();
			Set<String> visited = new HashSet<>();
			do {
				if (result == null || result.mErrorCode != OnlineErrorCode.OK || result.mData == null || result.mData.isEmpty())
					break;
				for (int i = 0; keyword.size() < MAX_RECENT_ARTIST_COUNT*2 && i < result.mData.size(); i++) {
					Song song = result.mData.get(i);
					String id = song.mArtistId;
					String name = song.mArtistName;
					if (TextUtils.isEmpty(name) || visited.contains(name))
						continue;
					visited.add(name);
					ArrayMap<String, String> pair = new ArrayMap<>();
					pair.put("name", name);
					if (!TextUtils.isEmpty(id) && !id.equals(name))
						pair.put("id", id);
					keyword.add(pair);
				}
			} while (false);

			if (keyword.size() == 0) {
				MusicLog.i(TAG, "createExtraRequestUrl  no recent artist");
			} else {
				Uri uri = new Uri.Builder().scheme("miui-music").authority("display")
				.appendPath("artist")
				.appendPath("recent")
			    .appendQueryParameter("keyword", JSON.stringify(keyword))
				.build();

				url = HybridUriParser.getUrlFromDisplayUri(uri);
			}
		} else if (INDEX_HOT_ARTIST == index) {
			Uri uri = new Uri.Builder().scheme("miui-music").authority("display")
					.appendPath("artist")
					.appendPath("hot")
					.build();
			url = HybridUriParser.getUrlFromDisplayUri(uri);
		} else {
			MusicLog.e(TAG, "createExtraRequestUrl  should not reach here");
		}
		return url;
	}

	@Override
	public void stop() {
		for (int i = 0; i < INDEX_COUNT; i++) {
			if (mExtraRequests[i] != null) {
				if (!mExtraRequests[i].isDone()) {
					mExtraRequests[i].cancel();
					mExtraRequests[i] = null;
				}
			}
		}
		super.stop();
	}

	@Override
	public void reset() {
		for (int i = 0; i < INDEX_COUNT; i++) {
			if (mExtraRequests[i] != null) {
				mExtraRequests[i].cancel();
				mExtraRequests[i] = null;
			}
		}
		super.reset();
	}

	public static String createArtistUrl() {
		Uri uri = new Uri.Builder().scheme("miui-music").authority("display")
				.appendPath("artist")
				.build();
		return HybridUriParser.getUrlFromDisplayUri(uri);
	}
}
