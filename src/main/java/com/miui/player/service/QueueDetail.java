/*
 * Describes a play queue for the playback service: its kind, id, display name, start position, how
 * it joins the current queue, and analytics fields such as page name, source group and a
 * song-id-to-eid map. Static factories build the common queues. The same fields travel between
 * processes through Parcelable and as a JSON string through encode and decode. Each path must keep
 * its field order or key names matched on both sides, and decode falls back to DEFAULT's values
 * for missing integers.
 */
package com.miui.player.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.miui.player.content.MusicStore;
import com.miui.player.hybrid.feature.JsFeatureType;
import com.miui.player.util.MediaPlaybackServiceProxy;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.util.Numbers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class QueueDetail implements Parcelable, Cloneable {

	/**
	 * Built once when the class loads; decode reads its type (-1), start (0), startRaw (0) and
	 * action (CLEAR) as defaults for absent JSON keys.
	 */
	private static final QueueDetail DEFAULT = getDefault();

	@JsFeatureType
	public static interface Id {

		public static final long PLAYLIST_ID_ALL = 9223372036854775807L;
		public static final long PLAYLIST_ID_CREATE = 9223372036854775802L;
		public static final long PLAYLIST_ID_GROUP_BY_ALBUM = 9223372036854775805L;
		public static final long PLAYLIST_ID_GROUP_BY_ARTIST = 9223372036854775806L;
		public static final long PLAYLIST_ID_NONE = 9223372036854775803L;
		public static final long PLAYLIST_ID_NOWPLAYING = 9223372036854775804L;
		public static final long PLAYLIST_ID_HISTORY = 9223372036854775799L;
		public static final long PLAYLIST_ID_LOCAL = 9223372036854775800L;
		public static final long PLAYLIST_ID_MY_PLAYLIST_TITLE = 9223372036854775801L;
		public static final long PLAYLIST_ID_INVALID = -1L;

	}

	@JsFeatureType
	public static interface AddAction {

		public static final int NOW = 1;
		public static final int NEXT = 2;
		public static final int LAST = 3;
		public static final int CLEAR = 4;

	}

	@JsFeatureType
	public static interface Name {

		public static final String QUEUENAME_PERSONAL_RADIO = "PERSONAL_RADIO";
		public static final String QUEUENAME_ANONYMOUS = "ANONIMOUS_QUEUE";

	}

	/**
	 * Empty subclass, so the TYPE_ constants of MusicStore.Playlists.ListType, such as
	 * TYPE_NOWPLAYING and TYPE_ALL, can be reached as QueueDetail.Type.
	 */
	@JsFeatureType
	public static class Type implements MusicStore.Playlists.ListType {
	}

	public static interface SourceGroup {

		String SOURCE_ARTIST_RADIO = "artist_radio";
		String SOURCE_MOOD_RADIO = "mood_radio";
		String SOURCE_ERA_RADIO = "era_radio";

	}


	/**
	 * Stays -1 until a factory or constructor sets it; getFavorite and getCloud set the literal 1
	 * instead of a Type constant.
	 */
	public int type = -1;

	public int action = AddAction.CLEAR;


	@Deprecated
	public String sourceRefType = "";

	@Deprecated
	public String traceId;

	public String id;

	public String name;

	public String request_url;

	public int start;

	/**
	 * The five-argument constructor makes startRaw equal to start, but the parcel and the JSON
	 * carry the two separately, so they can differ afterward.
	 */
	public int startRaw;

	public String eid;

	public String pageName;

	public String sourceGroup;

	public String miRef;

	/**
	 * Maps a song id to its eid; filled by setIdToEidMap, read by getEid, and may be null.
	 */
	public Map<String, String> mIdToEidMap;

	public static QueueDetail getDefault() {
		return new QueueDetail(-1, null, null);
	}

	public static QueueDetail getNowplaying() {
		return new QueueDetail(Type.TYPE_NOWPLAYING, null, null);
	}

	public static QueueDetail getHistory() {
		return new QueueDetail(Type.TYPE_PLAY_HISTORY, null, null);
	}

	/**
	 * Copies only id, name and type from the service; start and startRaw stay 0, action stays
	 * CLEAR and the analytics fields stay null.
	 */
	public static QueueDetail getFromService(MediaPlaybackServiceProxy service) {
		QueueDetail result = getDefault();
		result.id = service.getQueueId();
		result.name = service.getQueueName();
		result.type = service.getQueueType();
		return result;
	}

	public static QueueDetail getFavorite() {
		return new QueueDetail(1, String.valueOf(MusicStore.Playlists.ID_FAVORITE),
				MusicStore.Playlists.getPlaylistName(MusicStore.Playlists.ID_FAVORITE));
	}

	public static QueueDetail getAll() {
		return new QueueDetail(Type.TYPE_ALL, null, null);
	}

	public static QueueDetail getLocal() {
		return new QueueDetail(Type.TYPE_LOCAL, null, null);
	}
	public static QueueDetail getCloud() {
		return new QueueDetail(1, String.valueOf(MusicStore.Playlists.ID_CLOUD),
				MusicStore.Playlists.getPlaylistName(MusicStore.Playlists.ID_CLOUD));
	}

	public static QueueDetail getOnlyServicePlay() {
		return new QueueDetail(Type.TYPE_ONLY_SERVICE_PLAY, null, null);
	}

	public QueueDetail() {
	}

	private QueueDetail(int type, String id, String name, int start, int startRaw, int action,
			String request_url, String page_name, String source_group, Map<String, String> idToEidMap, String eid) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.start = start;
		this.startRaw = startRaw;
		this.action = action;
		this.request_url = request_url;
		this.pageName = page_name;
		this.sourceGroup = source_group;
		this.mIdToEidMap = idToEidMap;
		this.eid = eid;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a field added to one but not
	 * the other shifts every later value into the wrong slot.
	 */
	QueueDetail(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
		this.type = in.readInt();
		this.start = in.readInt();
		this.startRaw = in.readInt();
		this.action = in.readInt();
		this.request_url = in.readString();
		this.pageName = in.readString();
		this.sourceGroup = in.readString();
		this.mIdToEidMap = in.readHashMap(Map.class.getClassLoader());
		this.eid = in.readString();
	}

	public QueueDetail(int type, String id, String name) {
		this(type, id, name, 0, 0, AddAction.CLEAR);
	}

	/**
	 * Sets request_url after delegating because the six-argument chain passes null for it.
	 */
	public QueueDetail(int type, String id, String name, String request_url) {
		this(type, id, name, 0, 0, AddAction.CLEAR);
		this.request_url = request_url;
	}

	/**
	 * Uses start for both positions, so a start of 3 gives start 3 and startRaw 3.
	 */
	public QueueDetail(int type, String id, String name, int start, int action) {
		this(type, id, name, start, start, action);
	}


	private QueueDetail(int type, String id, String name, int start, int startRaw, int action) {
		this(type, id, name, start, startRaw, action, null, null, null, null, null);
	}

	/**
	 * Passes PLAYLIST_ID_INVALID (-1) to Numbers.toLong as the fallback value.
	 */
	public long getIdAsLong() {
	    return Numbers.toLong(id, Id.PLAYLIST_ID_INVALID);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.name);
		dest.writeInt(this.type);
		dest.writeInt(this.start);
		dest.writeInt(this.startRaw);
		dest.writeInt(this.action);
		dest.writeString(this.request_url);
		dest.writeString(this.pageName);
		dest.writeString(this.sourceGroup);
		dest.writeMap(this.mIdToEidMap);
		dest.writeString(this.eid);
	}

	public static final Parcelable.Creator<QueueDetail> CREATOR = new Parcelable.Creator<QueueDetail>() {
		public QueueDetail createFromParcel(Parcel in) {
			return new QueueDetail(in);
		}

		public QueueDetail[] newArray(int size) {
			return new QueueDetail[size];
		}
	};

	/**
	 * Keys are snake case (start_raw, page_name, source_group, id_map) and must match the ones
	 * decode reads; sourceRefType, traceId and miRef are not written.
	 */
	public String encode() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", id);
		jsonObject.put("name", name);
		jsonObject.put("type", type);
		jsonObject.put("start", start);
		jsonObject.put("start_raw", startRaw);
		jsonObject.put("action", action);
		jsonObject.put("request_url", request_url);
		jsonObject.put("page_name", pageName);
		jsonObject.put("source_group", sourceGroup);
		jsonObject.put("id_map", mIdToEidMap);
		jsonObject.put("eid", eid);
		return JSON.toJSONString(jsonObject);
	}

	/**
	 * Returns null for null text. Missing string keys become null, and missing integer keys take
	 * DEFAULT's values, so {"id":"5"} yields type -1, start 0, startRaw 0 and action CLEAR (4).
	 */
	public static QueueDetail decode(String text) {
		if (text == null) {
			return null;
		}
		JSONObject jsonObject = JSON.parseObject(text);
		String id = jsonObject.getString("id");
		String name = jsonObject.getString("name");
		int type = jsonObject.getInteger("type") != null ? jsonObject.getInteger("type") : DEFAULT.type;
		int start = jsonObject.getInteger("start") != null ? jsonObject.getInteger("start") : DEFAULT.start;
		int startRaw = jsonObject.getInteger("start_raw") != null ? jsonObject.getInteger("start_raw") : DEFAULT.startRaw;
		int action = jsonObject.getInteger("action") != null ? jsonObject.getInteger("action") : DEFAULT.action;
		String request_url = jsonObject.getString("request_url");
		String page_name = jsonObject.getString("page_name");
		String source_group = jsonObject.getString("source_group");
		Map<String, String> idToEidMap = (Map<String, String>) jsonObject.get("id_map");
		String eid = jsonObject.getString("eid");
		return new QueueDetail(type, id, name, start, startRaw, action, request_url, page_name, source_group, idToEidMap, eid);
	}

	/**
	 * Kept out of fastjson serialization so the getter is not treated as a property. The clone is
	 * shallow, so the copy and the original share the same mIdToEidMap.
	 */
	@JSONField(serialize = false, deserialize = false)
	public QueueDetail getCopy() {
		try {
			return (QueueDetail) clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null when the map is null or empty, and also for an id the map does not contain.
	 */
	public String getEid(String musicId) {
		if (mIdToEidMap != null && mIdToEidMap.size() > 0) {
			return mIdToEidMap.get(musicId);
		}
		return null;
	}

	/**
	 * Replaces any previous map rather than merging into it; if two songs share an mId, the later
	 * song's mEid wins.
	 */
	public void setIdToEidMap(List<Song> songs) {
		mIdToEidMap = new HashMap<String, String>();
		for (Song song : songs) {
			mIdToEidMap.put(song.mId, song.mEid);
		}
	}

}
