package com.xiaomi.music.volleywrapper.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.Numbers;

import java.io.UnsupportedEncodingException;

/**
 * A request for a bitmap. The response holds either the image bytes or, when a local handler
 * answers with response_type_uri, the uri of the image (with response_width/response_height).
 * The transformation decodes either; without one the image is decoded at full size, or at the
 * size the uri names. Data that does not decode gives a ParseError.
 */
public class ImageRequest extends FutureRequest<Bitmap> {
    private static final String HEADER_RESPONSE_TYPE = "response_type";
    private static final String RESPONSE_TYPE_URI = "response_type_uri";

    private final Context mContext;
    private final Transformation<Bitmap> mTransformation;
    private final Priority mPriority;

    public ImageRequest(Context context, String url, Transformation<Bitmap> transformation,
            Priority priority, Response.Listener<Bitmap> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        mContext = context;
        mTransformation = transformation;
        mPriority = priority;
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        Bitmap bitmap;
        String type = response.headers != null ? response.headers.get(HEADER_RESPONSE_TYPE) : null;
        if (RESPONSE_TYPE_URI.equals(type)) {
            Uri uri;
            try {
                uri = Uri.parse(new String(response.data, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
            if (mTransformation != null) {
                bitmap = mTransformation.transformFromUri(mContext, uri);
            } else {
                int width = Numbers.toInt(uri.getQueryParameter("response_width"), 0);
                int height = Numbers.toInt(uri.getQueryParameter("response_height"), 0);
                bitmap = MediaBitmapFactory.decodeUri(mContext, uri, width, height,
                        MediaBitmapFactory.DEFAULT_CONFIG);
            }
        } else if (mTransformation != null) {
            bitmap = mTransformation.transformFromBytes(mContext, response.data);
        } else {
            bitmap = MediaBitmapFactory.decodeByteArray(response.data);
        }
        if (bitmap == null) {
            return Response.error(new ParseError(response));
        }
        return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
    }
}
