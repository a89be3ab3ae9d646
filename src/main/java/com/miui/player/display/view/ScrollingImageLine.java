/*
 * A view that draws a horizontally scrolling strip of images and animates itself by invalidating
 * after every frame. Each item's bitmap is requested through its own image loader and stored by
 * URL. Until a bitmap arrives, the item is drawn as a rectangle in its default color, and failed
 * loads are swapped for items taken from the backup short list. Each frame draws all items side by
 * side from mStartPosition and then moves that offset by mSpeed. When the offset reaches one item
 * width, it is reset to zero and the list is rotated by one. setShortList must be called before
 * any bitmap is drawn, because the fade-in alpha array is created there.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.model.ImageWallData;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;
import com.xiaomi.music.volleywrapper.toolbox.DataContainer;
import com.xiaomi.music.volleywrapper.toolbox.DataListener;
import com.xiaomi.music.volleywrapper.toolbox.ImageTransformation;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ScrollingImageLine extends View {

    private static final String TAG = "ScrollingImageLine";
    private final Paint mPaint;

    /**
     * Items in drawing order; reset rotates this list by one item each time the offset passes an
     * item width.
     */
    private LinkedList<ImageWallData> mImageWallDataList = new LinkedList<>();
    /**
     * Bitmaps by URL, filled by the load callbacks; onDraw looks items up here on every frame.
     */
    private final Map<String, Bitmap> mBitmapResult = new ArrayMap<>();
    /**
     * Maps each URL to the cache key returned by its load request, so recycle can restore those
     * cache entries.
     */
    private final Map<String, String> mCacheKeyMap = new ArrayMap<>();
    /**
     * The x offset of the first item, changed by mSpeed each frame and set back to zero once its
     * absolute value reaches mItemWidth.
     */
    private float mStartPosition;
    /**
     * Pixels moved per drawn frame, so the visible speed also depends on the frame rate.
     */
    private float mSpeed = 0.3f;
    private final RectF mDesRectF;
    private final Rect mSourceRect;
    private int mLineWidth;
    private int mCurrentState = SCROLLING_STATE;
    private static final int SCROLLING_STATE =1;
    private static final int PAUSE_STATE =2;
    public static final int LEFT_DERICETION =1;
    public static final int RIGHT_DERICETION=2;
    /**
     * The width of the first item when the list was set; used as the distance after which the list
     * rotates.
     */
    private int mItemWidth;
    private int mDirection = LEFT_DERICETION;
    private static final int FADE_ALPHA_UNIT=10;
    private static final int DEFAULT_FADE_DURATION =500;
    /**
     * Per-position fade-in alpha used when drawing bitmaps; it starts at 0 so each image fades in.
     */
    private int[] mImageAlpha;
    private int[] mImageDuration;
    /**
     * Backup items used by replaceNewImageData; items are removed from this same list object, so
     * the caller's list is consumed.
     */
    private List<ImageWallData> mShortList;

    public ScrollingImageLine(Context context) {
        this(context, null);
    }

    public ScrollingImageLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollingImageLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
        mDesRectF = new RectF();
        mSourceRect = new Rect();
    }

    public void setImageWallDataList(List<ImageWallData> imageWallDataList) {
        // The list is copied, so later rotations and replacements do not change the caller's list.
        mImageWallDataList = new LinkedList<>(imageWallDataList);
        requestImageList();
        invalidate();
    }
    public void setShortList(List<ImageWallData> shortList) {
        mShortList = shortList;
        int size =shortList.size();
        mImageAlpha = new int[size];
        mImageDuration = new int[size];
        for (int i=0;i<size;i++) {
            mImageAlpha[i]=0;
            mImageDuration[i]=DEFAULT_FADE_DURATION;
        }
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    /**
     * While paused, onDraw returns before calling invalidate, which ends the animation loop;
     * resume must call invalidate to start it again.
     */
    public void pause() {
        mCurrentState = PAUSE_STATE;
    }

    public void resume() {
        mCurrentState = SCROLLING_STATE;
        invalidate();
    }

    public void recycle() {
        for (ImageWallData item : mImageWallDataList) {
            // Cache entries are restored using the stored keys before the maps are cleared, since
            // the keys are lost after clearing.
            item.getImageLoader().getCache().restore(mCacheKeyMap.get(item.getUrl()));
        }
        mBitmapResult.clear();
        mImageWallDataList.clear();
        mCacheKeyMap.clear();
    }

    private void requestImageList() {
        if (mImageWallDataList == null || mImageWallDataList.size() == 0) {
            MusicLog.i(TAG, "image data is empty");
            return;
        }
        // The rotation threshold is taken from the first item only.
        mItemWidth =mImageWallDataList.get(0).getWidth();
        for (ImageWallData imageWallData : mImageWallDataList) {
            requestImage(imageWallData);
        }
    }

    private void requestImage(final ImageWallData imageWallData) {
        if (imageWallData == null) {
            MusicLog.i(TAG, "imageWallData is null.");
            return;
        }
        final String url = imageWallData.getUrl();
        ImageTransformation imageTransformation = new ImageTransformation(imageWallData.getScaleWidth(), imageWallData.getScaleHeight(),
              1.0f, true, MediaBitmapFactory.DEFAULT_CONFIG);
        final DataContainer<Bitmap> dataContainer = imageWallData.getImageLoader().get(ApplicationHelper.instance().getContext(), url, imageTransformation,
              new DataListener<Bitmap>() {

                  @Override
                  public void onResponse(DataContainer<Bitmap> response, boolean fromCache) {
                      MusicLog.i(TAG, "requestImage put bitmap url=" + url);
                      // A response with no bitmap is handled the same way as a download error.
                      if(response == null || response.getData() == null) {
                          replaceNewImageData(imageWallData);
                      } else {
                          mBitmapResult.put(url, response.getData());
                      }
                  }

                  @Override
                  public void onErrorResponse(VolleyError error) {
                      //download image fail
                      replaceNewImageData(imageWallData);
                  }
              }, Request.Priority.NORMAL, true);
        // Records the cache key of the container returned by the request, for use in recycle.
        mCacheKeyMap.put(url,dataContainer.getCacheKey());
    }

    /**
     * Replaces a failed item, at the same index, with the first backup item and requests that
     * item's image. Each failure uses up one backup item. Once the short list is empty, or if the
     * item has already left the list, the failed item stays and keeps drawing its default color.
     */
    private void replaceNewImageData(ImageWallData imageWallData) {
        int index = mImageWallDataList.indexOf(imageWallData);
        if (index < 0 || index >= mImageWallDataList.size()) {
            return ;
        }
        if(mShortList == null) {
            return ;
        }
        int size=mShortList.size();
        if(size == 0) {
            return;
        }
        ImageWallData newImageWallData = mShortList.iterator().next();
        mShortList.remove(newImageWallData);
        mImageWallDataList.set(index, newImageWallData);
        requestImage(newImageWallData);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        MusicTrace.beginTrace(TAG, "scrllOnDraw");
        super.onDraw(canvas);
        // In the paused state nothing is drawn, and invalidate is not called, so frames stop until
        // resume.
        if(mCurrentState != SCROLLING_STATE) {
            MusicTrace.endTrace();
            return ;
        }
        if (mImageWallDataList == null || mImageWallDataList.size() == 0) {
            MusicTrace.endTrace();
            return ;
        }
        // Each drawBitmap returns the item's right edge, which becomes the next item's left edge.
        // For example, with an offset of -0.3 and 200-pixel items, the items start at -0.3, 199.7,
        // 399.7 and so on.
        float startPosition = mStartPosition;
        int size = mImageWallDataList.size();
        for (int i=0;i<size;i++) {
            startPosition=drawBitmap(mImageWallDataList.get(i), startPosition, canvas,i);
        }
        if (isDirectionLeft()) {
            mStartPosition -= mSpeed;
        } else {
            mStartPosition += mSpeed;
        }

        // For example, with mSpeed 0.3 and mItemWidth 200, about 667 frames pass before the offset
        // reaches 200 and the list rotates.
        if (Math.abs(mStartPosition) >= mItemWidth) {
            reset();
        }
        MusicTrace.endTrace();
        // Invalidating at the end of every drawn frame is what keeps the strip moving.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mLineWidth = getMeasuredWidth();
    }

    private boolean isDirectionLeft() {
        return mDirection == LEFT_DERICETION;
    }

    /**
     * Draws one item starting at x = start and returns its end, start plus the item width. Most
     * items that begin beyond the view width are not drawn. The last item is the exception: it
     * fills the strip from x = 0 to mStartPosition.
     */
    private float drawBitmap(ImageWallData imageWallData, float start, Canvas canvas,int index) {
        MusicTrace.beginTrace(TAG, "drawBitmap");
        int size=mImageWallDataList.size();
        boolean isLastScrolledData = (index == (size - 1));
        float end = start + imageWallData.getWidth();
        String url = imageWallData.getUrl();
        Bitmap bitmap = mBitmapResult.get(imageWallData.getUrl());
        if(bitmap == null || bitmap.isRecycled()) {
            //has not download success, draw default color
            mPaint.setColor(imageWallData.getDefaultColor());
            // The last item, when it starts past the right edge, is drawn in the gap from 0 to
            // mStartPosition at the left edge. That gap opens when the strip moves right.
            if (isLastScrolledData && start >= mLineWidth) {
                //The first remaining bitmap
                mDesRectF.set(0, 0, mStartPosition, imageWallData.getHeight());
                canvas.drawRect(mDesRectF, mPaint);
            } else {
                // Integer rectangle, so the fractional scroll position is truncated for
                // placeholder rectangles.
                mSourceRect
                      .set((int) (start), 0, (int) end, imageWallData.getHeight());
                canvas.drawRect(mSourceRect, mPaint);
            }
        } else {
            // Items starting before the view width are drawn in full at their position, scaled
            // into the destination rectangle.
            if (start < mLineWidth) {
                //norml scrolling draw bitmap
                mDesRectF.set(start, 0, end, imageWallData.getHeight());
                setPaintAlpha(index);
                canvas.drawBitmap(bitmap, null, mDesRectF, mPaint);
                // The alpha is put back to opaque after each faded bitmap draw.
                mPaint.setAlpha(255);
            } else if(isLastScrolledData) {
                //The first remaining bitmap
                mDesRectF.set(0, 0, mStartPosition, imageWallData.getHeight());
                // The source rectangle takes the rightmost mStartPosition pixels of the item, in
                // scaled bitmap coordinates. For example, with width 200, offset 50 and scale 2,
                // the source x range is 300 to 400, and the height is height times scale.
                mSourceRect
                      .set((int) ((((imageWallData.getWidth() - mStartPosition) * imageWallData
                                  .getScale()))),0, (int) ((imageWallData
                                  .getWidth()) * imageWallData.getScale()),
                            (int) (imageWallData.getHeight() * imageWallData.getScale()));
                setPaintAlpha(index);
                canvas.drawBitmap(bitmap, mSourceRect, mDesRectF, mPaint);
                mPaint.setAlpha(255);
            }
        }
        MusicTrace.endTrace();
        return end;
    }

    /**
     * Sets the paint to the item's current fade alpha, then raises that alpha by 10 for the next
     * frame, capped at 255. An image is drawn at 0, 10, ..., 250, then 255, so it reaches full
     * opacity after about 26 frames.
     */
    private  void setPaintAlpha(int  i) {
        mPaint.setColor(Color.TRANSPARENT);
        // Grows the array when the image list is longer than the short list; Arrays.copyOf fills
        // the new slots with 0, so those items also fade in.
        if (i >= mImageAlpha.length) {
            mImageAlpha = Arrays.copyOf(mImageAlpha, mImageWallDataList.size());
        }
        mPaint.setAlpha(mImageAlpha[i]);
        //FIXME this unit set as 10,can be change by DEFAULT_FADE_DURATION
        mImageAlpha[i]+=FADE_ALPHA_UNIT;
        if (mImageAlpha[i] > 255) {
            mImageAlpha[i]=255;
        }
    }

    /**
     * Moving left, the head item goes to the tail; moving right, the tail item goes to the head.
     * Either way, the item that scrolled out by one width comes back at the other end while the
     * offset restarts at zero.
     */
    private void reset() {
        MusicTrace.beginTrace(TAG, "reset");
        mStartPosition = 0;
        if (mDirection == RIGHT_DERICETION) {
            ImageWallData imageWallData = mImageWallDataList.pollLast();
            mImageWallDataList.addFirst(imageWallData);
        } else if (mDirection == LEFT_DERICETION) {
            ImageWallData imageWallData = mImageWallDataList.pollFirst();
            mImageWallDataList.addLast(imageWallData);
        }
        MusicTrace.endTrace();
    }

}
