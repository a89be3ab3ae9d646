/*
 * Builds and starts bitmap loads that are bound to a View, and supplies the listener, loader and
 * cache pieces those loads use. A caller configures the builder through its chained setters.
 * build() then picks a transformation, asks the ImageLoader for a DataContainer, drops whatever
 * container the view was tagged with before, and tags the view with the new one. The view tag is
 * the shared state: isBitmapValid and tryToCancelRequest read it back and compare its loader
 * sequence with the loader's current one. Listeners from getImageListener turn the loaded bitmap,
 * or a fallback, into a Drawable and hand it to an ImageBinder.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public final class ImageBuilder {
    static final String TAG = "volleywrapper.toolbox.ImageBuilder";

    /**
     * Something a loader tracks through addImage, so that ImageLoader.cancelLoad, tryReload and
     * clear can reach it.
     */
    public interface ImageUser {
        void recycle();
        void cancelLoad();
        void tryReload();
    }

    public interface ImageListener extends DataListener<Bitmap> {
    }
    /**
     * Receives the drawable to show; hasImage is false only on the error path, and fromCache
     * carries the immediate flag of the response.
     */
    public interface ImageBinder {
        void bindImage(View view, Drawable data, boolean hasImage, boolean fromCache);
    }

    private ImageBuilder() {}
    /**
     * The constructor is private, so instances come from here with the reset() defaults already
     * applied.
     */
    public static ImageBuilder create() {
        return new ImageBuilder().reset();
    }
    /**
     * Restores the defaults so one builder can be reused for another load. Width and height of -1
     * together with scale 1 mean no resize, and the priority defaults to LOW. mContext is not
     * touched here, so a context set earlier stays for the next build.
     */
    public ImageBuilder reset() {
        mLoader = null;
        mUrl = null;
        mView = null;
        mCancelLast = true;
        mListener = null;
        mWidth = -1;
        mHeight = -1;
        mForceSize = true;
        mScale = 1f;
        mConfig = MediaBitmapFactory.DEFAULT_CONFIG;
        mTransformation = null;
        mPriority = Request.Priority.LOW;
        mShouldCache = true;

        return this;
    }
    public ImageBuilder setImageLoader(ImageLoader loader) {
        mLoader = loader;
        return this;
    }
    public ImageBuilder setUrl(String url) {
        mUrl = url;
        return this;
    }
    public ImageBuilder setView(View view) {
        mView = view;
        return this;
    }
    public ImageBuilder setCancelLastRequest(boolean cancelLast) {
        mCancelLast = cancelLast;
        return this;
    }
    public ImageBuilder setListener(ImageListener listener) {
        mListener = listener;
        return this;
    }
    public ImageBuilder setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        return this;
    }
    public ImageBuilder setForceSize(boolean forceSize) {
        mForceSize = forceSize;
        return this;
    }
    public ImageBuilder setScale(float scale) {
        mScale = scale;
        return this;
    }
    public ImageBuilder setConfig(Bitmap.Config config) {
        mConfig = config;
        return this;
    }
    public ImageBuilder setTransformation(Transformation<Bitmap> transformation) {
        mTransformation = transformation;
        return this;
    }
    public ImageBuilder setContext(Context context) {
        mContext = context;
        return this;
    }
    public ImageBuilder setPriority(Request.Priority priority) {
        mPriority = priority;
        return this;
    }
    public ImageBuilder setShouldCache(boolean shouldCache) {
        mShouldCache = shouldCache;
        return this;
    }
    public DataContainer<Bitmap> build() {
        // An explicit transformation always wins; otherwise one is made only when a size or scale
        // differs from the defaults. So setSize(200, -1) yields an ImageTransformation with width
        // 200 and a height derived from the source aspect, while no size and scale 1 passes a null
        // transformation.
        Transformation<Bitmap> trans = mTransformation;
        if (trans == null) {
            if (mWidth != -1 || mHeight != -1 || mScale != 1f) {
                trans = new ImageTransformation(mWidth, mHeight, mScale, mForceSize, mConfig);
            }
        }
        // The new request is issued before the view's previous container is dropped below.
        final DataContainer<Bitmap> result = mLoader.get(mContext, mUrl, trans, mListener, mPriority, mShouldCache);
        // This must run while the view still carries the previous container: it cancels that one
        // when mCancelLast is true and clears the tag. Setting the tag first would make it act on
        // the new result instead.
        ImageBuilder.tryToCancelRequest(mLoader, mView, mCancelLast);
        mView.setTag(result);
        return result;
    }

    public static interface DrawableFactory {
        Drawable create(Resources res, Bitmap bitmap);
    }

    /**
     * Reads the container that build() tagged onto the view; the tag must be a DataContainer or
     * null, or the cast throws.
     */
    public static boolean isBitmapValid(ImageLoader loader, View view) {
        DataContainer<Bitmap> container = (DataContainer<Bitmap>)view.getTag();
        if (container == null) {
            return false;
        }
        // Equal sequences mean the container was issued under the loader's current sequence; any
        // other sequence, or no container, counts as stale.
        if (loader.getSequence() == container.getLoaderSequence()) {
            return true;
        }
        return false;
    }

	/**
	 * Detaches the view's current container: it optionally cancels the container's request. When
	 * the container still belongs to the loader's current sequence and holds data, it passes the
	 * container's cache key to the cache's restore. The tag is cleared whenever a container was
	 * present, so a second call on the same view does nothing.
	 */
	public static void tryToCancelRequest(ImageLoader loader, View view, boolean cancel) {
		DataContainer<Bitmap> container = (DataContainer<Bitmap>)view.getTag();
		if (container != null) {
			if (cancel) {
				container.cancelRequest();
			}
		    final int seq = loader.getSequence(); 
		    if (seq == container.getLoaderSequence()) {
		    	final String key = container.getCacheKey();
		    	final DataCache<String, Bitmap> cache = loader.getCache();
		    	// With no cache or no loaded bitmap there is nothing to hand back, so restore is
		    	// skipped.
		    	if (cache != null && container.getData() != null) {
		    		cache.restore(key);
		    	}
		    	
		    }
			view.setTag(null);
		}
	}
    public static ImageListener getImageListener(final View view, final ImageBinder binder, final int defaultImageResId, final int errorImageResId) {
        return getImageListener(view, binder, null, null, defaultImageResId, errorImageResId);
    }
    public static ImageListener getImageListener(final View view, final ImageBinder binder, Bitmap defaultImage, Bitmap errorImage, final int defaultImageResId, final int errorImageResId) {
        return getImageListener(view, binder, defaultImage, errorImage, defaultImageResId, errorImageResId, null);
    }
    /**
     * The view is held weakly so a pending listener does not keep it alive; once it is collected,
     * both callbacks return without binding anything. When factory is null, a plain BitmapDrawable
     * is made from the view's resources.
     */
    public static ImageListener getImageListener(final View view,
    										     final ImageBinder binder,
    										     final Bitmap defaultImage,
    										     final Bitmap errorImage,
                                                 final int defaultImageResId,
                                                 final int errorImageResId,
                                                 final DrawableFactory factory) {
    	final WeakReference<View> viewRef = new WeakReference<View>(view);
        return new ImageListener() {
        	
            @Override
            public void onErrorResponse(VolleyError error) {
            	final View v = viewRef.get();
            	if (v == null) {
            	    return;
            	}
                Drawable dr;
                // The errorImage bitmap takes precedence over errorImageResId, and a resource id
                // of 0 binds a null drawable.
                if (errorImage != null) {
                    dr = factory != null ? factory.create(v.getResources(), errorImage) : new BitmapDrawable(v.getResources(), errorImage);
                } else {
                    dr = (errorImageResId != 0) ? v.getResources().getDrawable(errorImageResId) : null;
                }
                binder.bindImage(v, dr, false, false);
            }

            @Override
            public void onResponse(DataContainer<Bitmap> response, boolean immediate) {
                final View v = viewRef.get();
                if (v == null) {
                    return;
                }
                Drawable dr = null;
                Bitmap bm;
                // Fallback order is the loaded bitmap, then defaultImage, then defaultImageResId;
                // if all are missing or 0, dr stays null but is still bound with hasImage true.
                if ((bm = response.getData()) != null) {
                    dr = factory != null ? factory.create(v.getResources(), bm) : new BitmapDrawable(v.getResources(), bm);
                } else if (defaultImage != null) {
                    dr = factory != null ? factory.create(v.getResources(), defaultImage) : new BitmapDrawable(v.getResources(), defaultImage);
                } else if (defaultImageResId != 0) {
                    dr = v.getResources().getDrawable(defaultImageResId);
                }
                binder.bindImage(v, dr, true, immediate);
            }
        };
    }

    /**
     * A DataLoaderImpl whose requests are ImageRequests. It also keeps a set of ImageUsers so that
     * cancel, reload and clear can be sent to all of them.
     */
    public static final class ImageLoader extends DataLoaderImpl<Bitmap> {
        /**
         * Stack of the constructing thread, captured so finalize can report where an uncleared
         * loader was created.
         */
        private final StackTraceElement[] mStacks;
        /**
         * Created lazily by addImage and null until the first user is added, which is why each
         * method using it checks for null first.
         */
        private Set<ImageUser> mImages;
        public ImageLoader(RequestQueue queue, DataCache<String, Bitmap> cache) {
            super(queue, cache);
            mStacks = Thread.currentThread().getStackTrace();
        }

        @Override
        protected Request<?> createRequest(Context context, String url,
                Transformation<Bitmap> transatioin, String cacheKey,
                Request.Priority priority, Response.Listener<Bitmap> listener,
                Response.ErrorListener errorListener) {
            return new ImageRequest(context, url, transatioin, priority, listener, errorListener);
        }
        @Override
        public void finalize() throws Throwable {
        	// A non-empty cache at finalization means clear() was never called; the warning and
        	// the captured creation stack are logged before clearing here.
        	if (getCache().size() > 0) {
        		MusicLog.w("Volley_DataLoaderImpl", "ImageLoader does not clear!");
        		for (StackTraceElement element : mStacks) {
        			MusicLog.e("Volley_DataLoaderImpl", "    " + element);
        		}
        		clear();
        	}
            super.finalize();
        }
        
        /**
         * Backed by a HashSet, so adding the same user twice keeps one entry, and membership
         * relies on the user's equals and hashCode.
         */
        public void addImage(ImageUser imageUser) {
            if (null == mImages) {
                mImages = new HashSet<ImageUser>();
            }
            mImages.add(imageUser);
        }
        
        public void removeImage(ImageUser imageUser) {
            if (null != mImages) {
                mImages.remove(imageUser);
            }
        }
        
        public void cancelLoad() {
            if (null != mImages) {
                for (ImageUser user : mImages) {
                    user.cancelLoad();
                }
            }
        }
        
        public void tryReload() {
            if (null != mImages) {
                for (ImageUser user : mImages) {
                    user.tryReload();
                }
            }
        }
        
        /**
         * Cancels each registered user's load before forgetting the users, then lets the
         * superclass clear its own state.
         */
        public void clear() {
            cancelLoad();
            if (null != mImages) {
                mImages.clear();
            }
            super.clear();
        }
    }
    
    /**
     * Adds nothing to SharedDataCache beyond fixing its key and value types to String and Bitmap.
     */
    public static final class ImageCache extends SharedDataCache<String, Bitmap> {
        public ImageCache(DataCache<String, Bitmap> cache) {
            super(cache);
        }
    }

    public static ImageLoader newImageLoader(RequestQueue queue, DataCache<String, Bitmap> cache) {
        return new ImageLoader(queue, cache);
    }
    /**
     * maxSize is measured in the units of sizeOf below, the bitmap's allocation byte count, so a
     * limit of 4194304 holds about 4 MiB of bitmaps.
     */
    public static DataCache<String, Bitmap> newDataCache(int maxSize) {
        return newDataCache(maxSize, new DataCache.Recycler<String, Bitmap>() {
            @Override
            public void recycle(String key, Bitmap v) {
                // The default recycler only logs, and only when "BitmapRecycler" logging is
                // enabled at level 3; it does nothing to the bitmap itself.
                if (v != null && MusicLog.isLoggable("BitmapRecycler", 3)) {
                    MusicLog.e(TAG, "BitmapRecycler: bm=" + v + ", success=" + getBuffer(v) + ", key=" + key);
                }
            }
        }, new DataCache.SizeOf<String, Bitmap>() {
            @Override
            public long sizeOf(String key, Bitmap v) {
                // Null values count as 0 bytes, so they never push the cache over its limit.
                return v == null ? 0 : v.getAllocationByteCount();
            }
        });
    }
    public static DataCache<String, Bitmap> newDataCache(int maxSize, DataCache.Recycler<String, Bitmap> recycler, DataCache.SizeOf<String, Bitmap> sizeOf) {
        return new DataCacheImpl<String, Bitmap>(maxSize, recycler, sizeOf);
    }
    
    /**
     * Reports the length of the bitmap's mBuffer array, read by reflection, for the recycler log.
     * It returns -2 for a null bitmap, 0 when the field holds null, and -1 when the field cannot
     * be found or read.
     */
    static long getBuffer(Bitmap bitmap) {
        if (bitmap == null) {
            return -2;
        }
        try {
            Class<? extends Bitmap> bitmapClazz = bitmap.getClass();
            Field bufferField = bitmapClazz.getDeclaredField("mBuffer");
            bufferField.setAccessible(true);
            byte[] buffer = (byte[])bufferField.get(bitmap);
            return buffer != null ? buffer.length : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Per-build settings; reset() restores all of them except mContext.
     */
    private String mUrl;
    private View mView;
    private boolean mCancelLast;
    private ImageListener mListener;
    private ImageLoader mLoader;
    private Request.Priority mPriority;
    private Context mContext;
    private int mWidth;
    private int mHeight;
    private Bitmap.Config mConfig;
    private Transformation<Bitmap> mTransformation;
    private float mScale;
    private boolean mForceSize;
    private boolean mShouldCache;
}
