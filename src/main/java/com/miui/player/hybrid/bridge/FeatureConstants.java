/*
 * Holds the string constants for links in the "miui-music" scheme and for the http and https
 * schemes: the scheme names, the authority names, the query parameter keys and the settings paths.
 * Each value is a plain string. Most fields carry a JsFeatureField annotation that records an
 * APILevel from 1 to 3, a value type and, for some keys, a default value written as text. A few
 * fields have no annotation and so carry none of that data. Several values repeat each other or
 * values in ProviderConstants, so a key's meaning depends on where it is read, not on the string
 * alone.
 */
package com.miui.player.hybrid.bridge;

import com.miui.player.hybrid.feature.JsFeatureField;
import com.miui.player.hybrid.feature.JsFeatureType;

/**
 * Fields of an interface are implicitly public, static and final, so all entries below are
 * compile-time constants that any implementing or importing class can use.
 */
@JsFeatureType
public interface FeatureConstants {

	// @formatter:off
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String SCHEME = "miui-music";
	/**
	 * The "http" and "https" values also appear as fields of ProviderConstants; the two interfaces
	 * keep separate copies, so changing one leaves the other as it was.
	 */
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String SCHEME_HTTP = "http";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String SCHEME_HTTPS = "https";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_MUSIC = "player-one.example";
	/**
	 * Unlike the fields around it, this one has no JsFeatureField annotation and so carries no
	 * APILevel or type; the same holds for AUTHORITY_HUNGAMA_PAYMENT, AUTHORITY_GLOBAL_MUSIC,
	 * KEY_PLAY_MODE, KEY_ARTIST, PARAM_PAGE_TYPE and PARAM_BACK_TO.
	 */
	public static final String AUTHORITY_MUSIC_XM = "player-two.example";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_WEB = "web";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_ADVERTISMENT = "advertisment";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_SEARCH = "search";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_LIST_DETAIL = "detail";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_PLAYBACK = "playback";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_PAYMENT = "payment";
	public static final String AUTHORITY_HUNGAMA_PAYMENT = "hungama_payment";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_ARTIST = "artist";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_FOLDER_PICKER = "folder_picker";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_TRACK_PICKER = "track_picker";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_TRACK_MULTICHOICE = "track_multichoice";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_TRACK_LIST = "track_list";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_SETTINGS = "settings";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_PREVIEW = "preview";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_MORE = "more";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_HOME = "home";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_SERVICE = "service";
	/**
	 * The authorities from here on are tagged APILevel 2 or 3 rather than 1, so any check against
	 * the annotation's level treats them apart from the earlier ones.
	 */
	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_WEBVIEW = "webview";
	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_OUT_BROWSER = "out_browser";
	@JsFeatureField(APILevel = 3, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_DIALOG = "dialog";
	@JsFeatureField(APILevel = 3, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_PLAY_MUSIC = "play_music";
	@JsFeatureField(APILevel = 3, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_CALL = "call";
	@JsFeatureField(APILevel = 3, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY_DISPLAY = "display";
	public static final String AUTHORITY_GLOBAL_MUSIC = "global_music";

	/**
	 * Deprecated only makes Java compilers warn on use; the JsFeatureField annotation stays, so
	 * this key still carries level 1 STRING data.
	 */
	@Deprecated
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.STRING)
	public static final String PARAM_PAGE = "page";
	/**
	 * The value type is set per key in the annotation and is not derived from the string: "id" is
	 * LONG here, while "song_id" is STRING.
	 */
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.LONG)
	public static final String PARAM_ID = "id";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.STRING)
	public static final String PARAM_URL = "url";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.STRING)
	public static final String PARAM_PREV = "prev";
	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.STRING)
	public static final String PARAM_PACKAGE = "package";
	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.STRING_ARRAY)
	public static final String PARAM_GLOBAL_IDS = "globalIds";
	/**
	 * "display" is also the value of AUTHORITY_DISPLAY, and "artist" is also shared by
	 * AUTHORITY_ARTIST and KEY_ARTIST; only the annotation type (CONSTANTS or STRING) or the place
	 * of use tells them apart.
	 */
	@JsFeatureField(APILevel = 3, type = JsFeatureField.Type.STRING)
	public static final String PARAM_DISPLAY = "display";
	@JsFeatureField(APILevel = 3, type = JsFeatureField.Type.STRING)
	public static final String PARAM_EID = "eid";
	/**
	 * Defaults are given as text even for BOOLEAN keys, so "false" is a string here and has to be
	 * parsed wherever it is read.
	 */
	@JsFeatureField(APILevel = 1, dft = "false", type = JsFeatureField.Type.BOOLEAN)
	public static final String PARAM_MIBACK = "miback";
	@JsFeatureField(APILevel = 2, dft = "false", type = JsFeatureField.Type.BOOLEAN)
	public static final String PARAM_HYBRID = "hybrid";
	/**
	 * The key string "miref" does not match the field name, and PARAM_SEARCH_KEY below is likewise
	 * "keyword"; code must use the constant and not build the key from the field name.
	 */
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.STRING)
	public static final String PARAM_REF = "miref";

	/**
	 * "type" is also ProviderConstants.KEY_TYPE, but that one is annotated STRING, while this one
	 * is INT.
	 */
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.INT)
	public static final String PARAM_TYPE = "type";
	/**
	 * STRING_ARRAY keys such as "songIds" and "globalIds" carry a list of strings, unlike the
	 * single-string "song_id".
	 */
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.STRING_ARRAY)
	public static final String PARAM_SONG_IDS = "songIds";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.LONG)
	public static final String PARAM_DEST_PLAYLIST_ID = "dest_playlist_id";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.STRING)
	public static final String PARAM_SONG_ID = "song_id";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.STRING)
	public static final String PARAM_SEARCH_KEY = "keyword";
	/**
	 * "songs" is a JSONARRAY at level 1, while the single "song" below is a JSONOBJECT added at
	 * level 3.
	 */
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.JSONARRAY)
	public static final String PARAM_SONGS = "songs";
	@JsFeatureField(APILevel = 3, type = JsFeatureField.Type.JSONOBJECT)
	public static final String PARAM_SONG = "song";
	@JsFeatureField(APILevel = 3, type = JsFeatureField.Type.STRING)
	public static final String PARAM_QUEUE = "queue";
	/**
	 * Among the boolean keys that have a default, only this one defaults to "true"; all the others
	 * default to "false".
	 */
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.BOOLEAN, dft = "true")
	public static final String PARAM_AUTOPLAY = "autoplay";
	public static final String KEY_PLAY_MODE = "play_mode";
	public static final String KEY_ARTIST = "artist";
	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.STRING)
	public static final String PARAM_ANIM = "anim";
	public static final String PARAM_PAGE_TYPE = "page_type";

	// extra
	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.STRING)
	public static final String PARAM_SUGGEST = "suggest";
	@JsFeatureField(APILevel = 3, type = JsFeatureField.Type.STRING)
	public static final String PARAM_LOCAL_SONG_PATH = "local_song_path";

	/** additional params */
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.BOOLEAN, dft = "false")
	public static final String PARAM_FORCE_HOME = "force_home";
	@JsFeatureField(APILevel = 1, dft = "false", type = JsFeatureField.Type.BOOLEAN)
	public static final String PARAM_ENTER_NOWPLAYING = "enter_nowplaying";
	@JsFeatureField(APILevel = 2, dft = "false", type = JsFeatureField.Type.BOOLEAN)
	public static final String PARAM_HOME_PAGE = "homePage";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.BOOLEAN, dft = "false")
	public static final String PARAM_BROWSER_VIEW = "browser_view";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.BOOLEAN, dft = "false")
	public static final String PARAM_PLAY_TOAST = "play_toast";

	// prefs
	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.CONSTANTS)
	public static final String PATH_SETTINGS_BASIC = "basic";
	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.CONSTANTS)
	public static final String PATH_SETTINGS_ADVANCE = "advance";

	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.STRING)
	public static final String PARAM_TITLE = "title";
	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.BOOLEAN, dft = "false")
	public static final String PARAM_FULL_ACTIVITY = "fullActivity";
	public static final String PARAM_BACK_TO = "backto";

	@JsFeatureField(APILevel = 3, type = JsFeatureField.Type.STRING)
	public static final String PARAM_SEARCH_HINT = "search_hint";

	/**
	 * This key and PARAM_IS_NO_TITLE are BOOLEAN but give no dft, unlike the other boolean keys in
	 * this interface.
	 */
	@JsFeatureField(APILevel = 3, type = JsFeatureField.Type.BOOLEAN)
	public static final String PARAM_MIXED = "mixed";
	
	@JsFeatureField(APILevel = 3, type = JsFeatureField.Type.BOOLEAN)
	public static final String PARAM_IS_NO_TITLE = "no_title";
}
