/*
 * Downloads an image with Volley and reduces it to one colour int. parseNetworkResponse decodes
 * the response bytes twice, first for size only and then downsampled, and asks ColorArt for the
 * colour. deliverResponse then hands that colour to the listener given at construction.
 */
package com.miui.player.util.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import colorart.ColorArt;

/**
 * Downloads an image and delivers its background colour, the colour that dominates its border.
 */
public class ColorRequest extends Request<Integer> {
    /**
     * The image is decoded at about this size; the colour needs no more.
     */
    private static final int DECODE_SIZE = 100;

    private final Response.Listener<Integer> mListener;

    public ColorRequest(Context context, String url, Response.Listener<Integer> listener,
                        Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        byte[] data = response.data;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the width and height and allocates no pixels, so the sample
        // size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        // The sample size doubles while both sides would stay at least DECODE_SIZE. For an 800x600
        // image it goes 1, 2, 4 and stops before 8, because 600/8=75 is below 100, giving about
        // 200x150. An image under 200 on either side keeps 1.
        while (options.outWidth / (sampleSize * 2) >= DECODE_SIZE
                && options.outHeight / (sampleSize * 2) >= DECODE_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Bytes that do not decode to an image end in a ParseError, which Volley routes to the
        // error listener instead of mListener.
        if (bitmap == null) {
            return Response.error(new ParseError(response));
        }
        int color = ColorArt.calBackgroundColor(bitmap, 0.3f);
        // The bitmap is needed only to compute the colour, so its pixels are freed at once.
        bitmap.recycle();
        return Response.success(color, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Integer color) {
        mListener.onResponse(color);
    }
}
