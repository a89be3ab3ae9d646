/*
 * Every public decode wraps bytes, a file path or a content uri in a Source, then calls decode.
 * decode runs decodeOnce and retries it once after an OutOfMemoryError if a handler is registered.
 * decodeOnce reads the bounds, picks a sample size, and then takes one of two paths. It either
 * decodes directly, offering a reusable bitmap as inBitmap, or, for a forced size, decodes into
 * the shared temp bitmap under sTempLock and center-crops that onto an exact-size target. The
 * three hooks live in volatile static fields set from outside. With none set, every decode
 * allocates new bitmaps.
 */
package com.xiaomi.music.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes album art and other images from byte arrays, files and uris at a suggested size.
 * Decoding is sampled by a power of two to the smallest size that still covers the suggestion;
 * with mForceSuggest the result is then scaled and center-cropped to exactly the suggested size.
 * Decoded bitmaps are mutable, so they can serve later decodes as inBitmap through the
 * ReusableBitmapOffer. An OutOfMemoryError lets the OutOfMemoryHandler free memory and the decode
 * is tried once more; a failed decode returns null.
 */
public final class MediaBitmapFactory {
    static final String TAG = "MediaBitmapFactory";

    public static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.ARGB_8888;

    public interface ReusableBitmapOffer {
        /**
         * A mutable bitmap no one else uses: of exactly width x height when checkSize is set,
         * otherwise large enough to decode width x height into.
         */
        Bitmap getReusableBitmap(int width, int height, Bitmap.Config config, boolean checkSize);
    }

    public interface TempBitmapOffer {
        /**
         * A mutable bitmap kept as the buffer that forced-size decodes decode into before scaling.
         */
        Bitmap getTempBitmap();
    }

    public interface OutOfMemoryHandler {
        void handleOutOfMemory();
    }

    /**
     * The constructor is package-private, so callers outside the package get instances only
     * through Pool.
     */
    public static final class BitmapExtraOptions {
        /**
         * Size to decode for; 0 or less leaves that side at full size.
         */
        public int mSuggestWidth;
        public int mSuggestHeight;
        /**
         * Produce exactly mSuggestWidth x mSuggestHeight.
         */
        public boolean mForceSuggest;
        /**
         * A null value falls back to DEFAULT_CONFIG in decodeOnce.
         */
        public Bitmap.Config mConfig;

        BitmapExtraOptions() {
            reset();
        }

        void reset() {
            mSuggestWidth = 0;
            mSuggestHeight = 0;
            mForceSuggest = false;
            mConfig = DEFAULT_CONFIG;
        }

        /**
         * Options come back reset to the defaults after release.
         */
        public static final class Pool {
            /**
             * release resets an instance before returning it to the pool, and the constructor also
             * resets. So an acquired instance always starts at the defaults.
             */
            private static final Pools.Pool<BitmapExtraOptions> sPool =
                    new Pools.SynchronizedPool<BitmapExtraOptions>(4) {
                @Override
                public BitmapExtraOptions createObject() {
                    return new BitmapExtraOptions();
                }

                @Override
                public boolean release(BitmapExtraOptions instance) {
                    instance.reset();
                    return super.release(instance);
                }
            };

            /**
             * The decode methods copy the fields into arguments at call time, so options can be
             * released as soon as the call returns.
             */
            public static BitmapExtraOptions acquire() {
                return sPool.acquire();
            }

            public static void release(BitmapExtraOptions options) {
                sPool.release(options);
            }
        }
    }

    private static volatile ReusableBitmapOffer sBitmapOffer;
    private static volatile TempBitmapOffer sTempBitmapOffer;
    private static volatile OutOfMemoryHandler sOutOfMemoryHandler;
    /**
     * Guards sTempBitmap. It is filled lazily from sTempBitmapOffer on the first forced-size
     * decode and kept after that.
     */
    private static final Object sTempLock = new Object();
    private static Bitmap sTempBitmap;

    public static void setBitmapOffer(ReusableBitmapOffer offer) {
        sBitmapOffer = offer;
    }

    public static void setTempBitmapOffer(TempBitmapOffer offer) {
        sTempBitmapOffer = offer;
    }

    public static void setOutOfMemoryHandler(OutOfMemoryHandler handler) {
        sOutOfMemoryHandler = handler;
    }

    /**
     * Where the encoded image comes from; each decode pass opens it anew.
     */
    private interface Source {
        /**
         * Called up to three times per decode: once for bounds, once for pixels, and again if
         * inBitmap is refused. Each call therefore reopens its input.
         */
        Bitmap decode(BitmapFactory.Options opts) throws IOException;
    }

    private static Source fromBytes(final byte[] data) {
        return new Source() {
            @Override
            public Bitmap decode(BitmapFactory.Options opts) {
                return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            }
        };
    }

    private static Source fromFile(final String path) {
        return new Source() {
            @Override
            public Bitmap decode(BitmapFactory.Options opts) throws IOException {
                InputStream in = new FileInputStream(path);
                try {
                    return BitmapFactory.decodeStream(in, null, opts);
                } finally {
                    StreamHelper.closeSafe(in);
                }
            }
        };
    }

    private static Source fromUri(final Context context, final Uri uri) {
        return new Source() {
            @Override
            public Bitmap decode(BitmapFactory.Options opts) throws IOException {
                InputStream in = context.getContentResolver().openInputStream(uri);
                // openInputStream can return null. Turning that into an IOException makes decode
                // log it and return null.
                if (in == null) {
                    throw new IOException("no stream, uri=" + uri);
                }
                try {
                    return BitmapFactory.decodeStream(in, null, opts);
                } finally {
                    StreamHelper.closeSafe(in);
                }
            }
        };
    }

    /**
     * Reads only the bounds into opts (outWidth/outHeight, -1 when the data is no image).
     */
    public static BitmapFactory.Options decodeSize(byte[] data, BitmapFactory.Options opts) {
        return decodeSize(fromBytes(data), opts);
    }

    public static BitmapFactory.Options decodeSize(Context context, Uri uri,
            BitmapFactory.Options opts) {
        return decodeSize(fromUri(context, uri), opts);
    }

    /**
     * outWidth and outHeight are preset to -1, so a failure or non-image data leaves -1, and
     * decodeOnce then returns null. Errors are only logged here.
     */
    private static BitmapFactory.Options decodeSize(Source source, BitmapFactory.Options opts) {
        opts.inJustDecodeBounds = true;
        opts.outWidth = -1;
        opts.outHeight = -1;
        try {
            source.decode(opts);
        } catch (IOException | RuntimeException e) {
            MusicLog.w(TAG, "fail to decode size, e=" + e);
        }
        // Cleared so the same options object can drive the full decode afterwards.
        opts.inJustDecodeBounds = false;
        return opts;
    }

    public static Bitmap decodeByteArray(byte[] data) {
        return decode(fromBytes(data), 0, 0, false, DEFAULT_CONFIG);
    }

    public static Bitmap decodeByteArray(byte[] data, int width, int height) {
        return decode(fromBytes(data), width, height, false, DEFAULT_CONFIG);
    }

    public static Bitmap decodeByteArrayBySuggest(byte[] data, BitmapExtraOptions options) {
        return decode(fromBytes(data), options.mSuggestWidth, options.mSuggestHeight,
                options.mForceSuggest, options.mConfig);
    }

    public static Bitmap decodeFileBySuggest(String path, BitmapExtraOptions options) {
        return decode(fromFile(path), options.mSuggestWidth, options.mSuggestHeight,
                options.mForceSuggest, options.mConfig);
    }

    public static Bitmap decodeUriBySuggest(Context context, Uri uri, BitmapExtraOptions options) {
        return decode(fromUri(context, uri), options.mSuggestWidth, options.mSuggestHeight,
                options.mForceSuggest, options.mConfig);
    }

    public static Bitmap decodeUri(Context context, Uri uri, int width, int height,
            Bitmap.Config config) {
        return decode(fromUri(context, uri), width, height, false, config);
    }

    private static Bitmap decode(Source source, int width, int height, boolean force,
            Bitmap.Config config) {
        // Traced: on attempt 0, an OutOfMemoryError with a handler calls handleOutOfMemory and the
        // loop tries again. On attempt 1, a second OutOfMemoryError returns null. Without a
        // handler, it returns null at once.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                return decodeOnce(source, width, height, force, config);
            } catch (OutOfMemoryError e) {
                MusicLog.e(TAG, "out of memory, size=" + width + "x" + height, e);
                OutOfMemoryHandler handler = sOutOfMemoryHandler;
                if (handler == null || attempt > 0) {
                    return null;
                }
                handler.handleOutOfMemory();
            } catch (IOException | RuntimeException e) {
                MusicLog.w(TAG, "fail to decode, e=" + e);
                return null;
            }
        }
        return null;
    }

    private static Bitmap decodeOnce(Source source, int width, int height, boolean force,
            Bitmap.Config config) throws IOException {
        if (config == null) {
            config = DEFAULT_CONFIG;
        }
        BitmapFactory.Options opts = decodeSize(source, new BitmapFactory.Options());
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inSampleSize = computeSampleSize(opts.outWidth, opts.outHeight, width, height);
        opts.inPreferredConfig = config;
        opts.inMutable = true;
        // Rounded up so the bitmap requested from the offer is not too small; for example, 1001
        // with a sample of 2 gives 501.
        int sampledWidth = ceilDiv(opts.outWidth, opts.inSampleSize);
        int sampledHeight = ceilDiv(opts.outHeight, opts.inSampleSize);

        // This direct path is taken when the size is not forced, when either suggested side is
        // unset, or when the source already has the exact size. The result then has the sampled
        // size, not the suggested one.
        if (!force || width <= 0 || height <= 0
                || (opts.outWidth == width && opts.outHeight == height)) {
            ReusableBitmapOffer offer = sBitmapOffer;
            // With checkSize false, any bitmap with enough bytes will do.
            opts.inBitmap = offer != null
                    ? offer.getReusableBitmap(sampledWidth, sampledHeight, config, false) : null;
            return decodeWithBitmap(source, opts);
        }

        Bitmap target = null;
        ReusableBitmapOffer offer = sBitmapOffer;
        if (offer != null) {
            // Requested at the exact size because drawCenterCrop fills the whole target.
            target = offer.getReusableBitmap(width, height, config, true);
        }
        if (target == null) {
            target = Bitmap.createBitmap(width, height, config);
        }
        // The lock is held across the decode into the shared temp bitmap and the draw from it, so
        // another thread cannot overwrite it mid-copy.
        synchronized (sTempLock) {
            if (sTempBitmap == null && sTempBitmapOffer != null) {
                sTempBitmap = sTempBitmapOffer.getTempBitmap();
            }
            Bitmap temp = sTempBitmap;
            // The check uses the temp bitmap's own config, so only its byte size decides. If it is
            // too small, the decoder allocates a new bitmap.
            opts.inBitmap = temp != null && canUseForInBitmap(temp, sampledWidth, sampledHeight,
                    temp.getConfig(), false) ? temp : null;
            Bitmap decoded = decodeWithBitmap(source, opts);
            if (decoded == null) {
                return null;
            }
            drawCenterCrop(decoded, target);
            // decoded equals temp when the decoder reused it, and it is kept for the next decode.
            // Any other intermediate bitmap is recycled because only target is returned.
            if (decoded != temp) {
                decoded.recycle();
            }
        }
        return target;
    }

    /**
     * A bitmap the decoder refuses as inBitmap is dropped and the decode done again without it.
     */
    private static Bitmap decodeWithBitmap(Source source, BitmapFactory.Options opts)
            throws IOException {
        // The decoder throws IllegalArgumentException for an unsuitable inBitmap. In that case the
        // source is decoded again from scratch with none.
        if (opts.inBitmap != null) {
            try {
                return source.decode(opts);
            } catch (IllegalArgumentException e) {
                MusicLog.w(TAG, "inBitmap refused, e=" + e);
                opts.inBitmap = null;
            }
        }
        return source.decode(opts);
    }

    /**
     * The largest power of two that keeps both sides at least the suggested size.
     */
    static int computeSampleSize(int srcWidth, int srcHeight, int width, int height) {
        int sample = 1;
        // With both sides unset, the image decodes at full size.
        if (width <= 0 && height <= 0) {
            return sample;
        }
        // Doubles while halving again would still keep each set side at or above its suggestion.
        // An unset side never limits. Example: for 1000x800 with a 300x300 suggestion, 500 and 400
        // are both at least 300, so the sample becomes 2; 1000/4 gives 250, below 300, so it stays
        // 2.
        while ((width <= 0 || srcWidth / (sample * 2) >= width)
                && (height <= 0 || srcHeight / (sample * 2) >= height)) {
            sample *= 2;
        }
        return sample;
    }

    private static int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }

    private static void drawCenterCrop(Bitmap src, Bitmap dst) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        // The larger ratio makes the source cover dst in both directions. Example: a 500x400
        // source into 300x300 gives scale 0.75, a 400x400 crop, left 50 and top 0.
        float scale = Math.max((float) dst.getWidth() / srcWidth, (float) dst.getHeight() / srcHeight);
        int cropWidth = Math.min(srcWidth, Math.round(dst.getWidth() / scale));
        int cropHeight = Math.min(srcHeight, Math.round(dst.getHeight() / scale));
        int left = (srcWidth - cropWidth) / 2;
        int top = (srcHeight - cropHeight) / 2;
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(src, new Rect(left, top, left + cropWidth, top + cropHeight),
                new Rect(0, 0, dst.getWidth(), dst.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * True when bitmap can take a decode of width x height in config: exactly that size when
     * checkSize is set, otherwise enough bytes for it.
     */
    public static boolean canUseForInBitmap(Bitmap bitmap, int width, int height,
            Bitmap.Config config, boolean checkSize) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()
                || bitmap.getConfig() != config) {
            return false;
        }
        if (checkSize) {
            return bitmap.getWidth() == width && bitmap.getHeight() == height;
        }
        // The product is computed as a long to avoid int overflow. For example, 1000x1000 in
        // ARGB_8888 needs 4,000,000 bytes.
        return bitmap.getAllocationByteCount() >= (long) width * height * bytesPerPixel(config);
    }

    private static int bytesPerPixel(Bitmap.Config config) {
        switch (config) {
            case ALPHA_8:
                return 1;
            case RGB_565:
            case ARGB_4444:
                return 2;
            case RGBA_F16:
                return 8;
            // Covers ARGB_8888 and any other config at 4 bytes.
            default:
                return 4;
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // Uses filtering, so the scaled result is smoothed rather than nearest-pixel.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A blurred copy of bitmap: three box-blur passes of the given radius in each direction,
     * which come close to a Gaussian blur. The source is left as it is.
     */
    public static Bitmap fastBlur(Context context, Bitmap bitmap, int radius) {
        if (bitmap == null || radius < 1) {
            // The same bitmap is returned, not a copy.
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows from pixels into buffer, then columns from buffer back into pixels,
        // so the final result ends in pixels.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        // Always ARGB_8888, whatever the source's config.
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each pixel with radius neighbours on both sides along a row (horizontal) or a
     * column, clamping at the edges, with a running sum per channel.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        // Edge pixels are repeated through clamp, so every window holds exactly this many samples
        // and the divisor never changes.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = horizontal ? line * w : line;
            int a = 0, r = 0, g = 0, b = 0;
            // Builds the window sum for position 0. With radius 2, that sum is three copies of the
            // first pixel plus the next two pixels.
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, length) * step];
                // Uses an unsigned shift so alpha values of 128 and above are not sign-extended.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Channel averages are truncated by integer division.
                out[base + i * step] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);
                // Slides the window one step by adding the pixel entering at i+radius+1 and
                // removing the one leaving at i-radius, giving the sum for i+1.
                int add = in[base + clamp(i + radius + 1, length) * step];
                int remove = in[base + clamp(i - radius, length) * step];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                b += (add & 0xff) - (remove & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        // Out-of-range indices map to the first or last pixel of the line.
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    public static byte[] toByteArray(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }
}
