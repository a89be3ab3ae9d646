/*
 * Defines the constants for content URIs under the "com.miui.player.hybrid" authority and the
 * types that configure a request made through them. Command is the abstract handler: it takes the
 * Uri, a Data config, the path segments and a method name, and returns a ParcelFileDescriptor.
 * Data maps its integer priority to a Volley Request.Priority and holds the cache flags. Image
 * extends Data with a target size and a blur radius, from which it derives a decode size and
 * whether raw data can be returned as it is.
 */
package com.miui.player.hybrid.bridge;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.android.volley.Request;
import com.miui.player.hybrid.feature.JsFeatureField;
import com.miui.player.hybrid.feature.JsFeatureType;

import java.util.List;

@JsFeatureType
public interface ProviderConstants {

	// @formatter:off
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String AUTHORITY = "com.miui.player.hybrid";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String SCHEME_HTTP = "http";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String SCHEME_HTTPS = "https";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String SCHEME_RESOURCE = "res";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String SCHEME_PLAYLIST_ICON = "playlist_icon";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String SCHEME_FILE = "file";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String URL_HOST = "content://com.miui.player.hybrid";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String TYPE_JSON = "json";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
	public static final String TYPE_IMAGE = "img";
	@JsFeatureField(APILevel = 1, type = JsFeatureField.Type.STRING)
	public static final String KEY_TYPE = "type";

	// global
	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.CONSTANTS)
	public static final String PATH_ENCODED = "base64";
	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.CONSTANTS)
	public static final String RES_IMAGE_DIR = "img";
	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.CONSTANTS)
	public static final String RES_INDEX = "index.html";

	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.STRING)
	public static final String PARAM_LANG ="lang";
	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.STRING)
	public static final String SEARCH_KEY ="q";
	@JsFeatureField(APILevel = 2, type = JsFeatureField.Type.STRING)
	public static final String PARAM_DIR ="dir";

	@JsFeatureType
	public static abstract class Command {
		public abstract ParcelFileDescriptor execute(Uri uri, ProviderConstants.Data config, List<String> paths, String method);

		/**
		 * The default returns null; a subclass that reads typed arguments, such as HttpArgs,
		 * overrides this to name that class.
		 */
		public Class<?> getArgsClass() {
			return null;
		}
	}

	@JsFeatureType
	public static class HttpArgs {
		public String method = "GET";
		public String body;
		public String postKey;
	}

	@JsFeatureType
	public static class Data {
		/**
		 * One shared default config; its fields are public and mutable, so a change made through
		 * INSTANCE is seen by every user of it.
		 */
		public static Data INSTANCE = new Data();
		/** Priority int value, 0 low -> 3 immediate */
		public int priority = 1;
		/** enable cache */
		public boolean cache = true;
		/** 缓存有效期内强制刷新. */
		public boolean forceUpdate = false;
		/** 如果缓存过期，自动更新. */
		public boolean autoUpdate = false;

		public boolean justRawData() {
			return true;
		}

		/**
		 * Values 0 to 3 map from LOW up to IMMEDIATE; any other value, such as -1 or 4, falls back
		 * to NORMAL, the same as the default of 1.
		 */
		public Request.Priority getPriority() {
			switch (priority) {
			case 0:
				return Request.Priority.LOW;
			case 1:
				return Request.Priority.NORMAL;
			case 2:
				return Request.Priority.HIGH;
			case 3:
				return Request.Priority.IMMEDIATE;
			}
			return Request.Priority.NORMAL;
		}
	}

	@JsFeatureType
	public static final class Image extends Data {
		public int w = 0;
		public int h = 0;
		public int blurRadius = 0;
		private static final int BLUR_SIZE = 25;

		public Image() {
			// Images start at priority 0, so getPriority gives LOW unless the caller raises it.
			priority = 0;
		}

		public int getTargetWidth() {
			return w;
		}

		public int getTargetHeight() {
			return h;
		}

		/**
		 * When blurring, the short side becomes BLUR_SIZE and the long side keeps the aspect
		 * ratio: for w=200 and h=100, width is 200*25/100=50 and getDecodeHeight gives 25. If a
		 * side is 0 or the sides are equal, both decode sizes are 25.
		 */
		public int getDecodeWidth() {
			if (blurRadius > 0) {
				if (w > h && h > 0) {
					return w * BLUR_SIZE / h;
				}
				return BLUR_SIZE;
			}
			return w;
		}

		public int getDecodeHeight() {
			if (blurRadius > 0) {
				if (h > w && w > 0) {
					return h * BLUR_SIZE / w;
				}
				return BLUR_SIZE;
			}
			return h;
		}

		/**
		 * Raw data is used only when no width, height or blur is asked for; any positive value
		 * means the image must be decoded and processed.
		 */
		@Override
		public boolean justRawData() {
			return w <= 0 && h <= 0 && blurRadius <= 0;
		}
	}
}
