/*
 * Decodes image bytes or a content Uri into a bitmap sized toward a target. Each transform first
 * asks decodeSize for the source dimensions, then turns those dimensions and the configured limits
 * into a suggested width and height with computDstSize. It then decodes through a pooled
 * BitmapExtraOptions carrying that size, the force flag and the bitmap config. getIdentify exposes
 * a string built from the same settings.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MediaBitmapFactory.BitmapExtraOptions;
import com.xiaomi.music.util.Strings;

public class ImageTransformation implements Transformation<Bitmap>{
    final static String TAG = "ImageTransformation";
	private final int mMaxWidth;
    private final int mMaxHeight;
    /**
     * Cache identifier built from size, scale and forceSize, plus mConfig when it is not the default.
     */
    private final String mIdentify;
    private final float mScale;
    private final boolean mForceSize;
    private final Bitmap.Config mConfig;

    /**
     * Creates a new simple image transformation with the given parameters.
     * @param maxWidth Maximum allowed width to transform the image to
     * @param maxHeight Maximum allowed height to transform the image to
     * @param scale Image scale
     * @param forceSize Whether the suggested size is forced when decoding
     */
    public ImageTransformation(int maxWidth, int maxHeight, float scale, boolean forceSize) {
        this(maxWidth, maxHeight, scale, forceSize, MediaBitmapFactory.DEFAULT_CONFIG);
    }

    public ImageTransformation(int maxWidth, int maxHeight, float scale,
            boolean forceSize, Bitmap.Config config) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mScale = scale;
        mForceSize = forceSize;
        // Equal settings give equal identifiers. The config appears only when it differs from the
        // default, so a transformation built with the default config matches one made by the
        // four-argument constructor.
        mIdentify = Strings.formatStd("SIZE=[%dx%d]&SCALE=[%f]&FROCE_SIZE=[%d]", maxWidth, maxHeight, scale, forceSize ? 1 : 0)
                + (config != MediaBitmapFactory.DEFAULT_CONFIG ? "&CONFIG=[" + config + "]" : "");
        mConfig = config;
    }

    @Override
    public String getIdentify() {
        return mIdentify;
    }
    
    @Override
	public Bitmap transformFromBytes(Context context, byte[] data) {
		BitmapFactory.Options opts = MediaBitmapFactory.decodeSize(data,
				new BitmapFactory.Options());
		int[] sizes = computDstSize(opts, mMaxWidth, mMaxHeight, mScale);

		// The options object is borrowed from a pool, and each field used here is set before
		// decoding; it goes back to the pool once the bitmap is produced.
		BitmapExtraOptions extraOpts = BitmapExtraOptions.Pool.acquire();
		extraOpts.mSuggestWidth = sizes[0];
		extraOpts.mSuggestHeight = sizes[1];
		extraOpts.mForceSuggest = mForceSize;
		extraOpts.mConfig = mConfig;
		Bitmap bitmap = MediaBitmapFactory.decodeByteArrayBySuggest(data, extraOpts);
		BitmapExtraOptions.Pool.release(extraOpts);
		return bitmap;
	}

	@Override
	public Bitmap transformFromUri(Context context, Uri uri) {
		BitmapFactory.Options opts = MediaBitmapFactory.decodeSize(context, uri, new BitmapFactory.Options());
		int[] sizes = computDstSize(opts, mMaxWidth, mMaxHeight, mScale);

		BitmapExtraOptions extraOpts = BitmapExtraOptions.Pool.acquire();
		extraOpts.mSuggestWidth = sizes[0];
		extraOpts.mSuggestHeight = sizes[1];
		extraOpts.mForceSuggest = mForceSize;
		extraOpts.mConfig = mConfig;
		Bitmap bitmap = MediaBitmapFactory.decodeUriBySuggest(context, uri, extraOpts);
		BitmapExtraOptions.Pool.release(extraOpts);
		return bitmap;
	}

	/**
	 * Only a dimension that is not positive gets derived. With a 400x300 source, limits 200 and 0
	 * give 200x150 (200*300/400), and limits 0 and 150 give 200x150 (150*400/300). Both limits at
	 * 0 with scale 0.5 also give 200x150. When both limits are positive they are returned
	 * unchanged, ignoring scale and aspect ratio.
	 */
	static int[] computDstSize(BitmapFactory.Options opts, int maxWidth,
			int maxHeight, float scale) {
		final int sourceWidth = opts.outWidth;
		final int sourceHeight = opts.outHeight;
		int desiredWidth = maxWidth;
		int desiredHeight = maxHeight;
		if (desiredWidth <= 0 || desiredHeight <= 0) {
			if (desiredWidth > 0) {
				// Integer division truncates, so a width of 100 against a 3x2 source gives a
				// height of 66.
				desiredHeight = desiredWidth * sourceHeight / sourceWidth;
			} else if (desiredHeight > 0) {
				desiredWidth = desiredHeight * sourceWidth / sourceHeight;
			} else {
				// The cast to int truncates, so a 333-pixel side at scale 0.5 becomes 166.
				desiredWidth = (int) (sourceWidth * scale);
				desiredHeight = (int) (sourceHeight * scale);
			}
		}
		return new int[] { desiredWidth, desiredHeight };
	}
}
