/*
 * Inflates the layout for a display UI type and hands a display context to every IDisplay in the
 * new view tree. setDisplayContext walks the tree recursively. Each IImageLoaderRoot gets a
 * wrapper context carrying a new image loader, and its descendants inherit that wrapper, not the
 * caller's context.
 */
package com.miui.player.display.view;

import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.player.display.model.UIType;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrace;

public final class DisplayFactory {

    private static final String TAG = "DisplayFactory";

    public static View create(LayoutInflater inflater, ViewGroup container, int uiType, IDisplayContext displayContext) {
        MusicTrace.beginTrace(TAG, "create");
        // Maps the numeric UI type id to a layout resource for this inflater's context.
        int layoutId = UIType.getLayout(inflater.getContext(), uiType);
        View view;
        try {
            // The container supplies layout params only; the view is not attached to it.
            view = inflater.inflate(layoutId, container, false);
        } catch (InflateException e) {
            MusicLog.e(TAG, "DisplayFactory.create() InflateException, layoutId = " + UIType.TypeIdHelper.getName(uiType), e);
            // Rethrown unchecked with only the type name as message; the original exception
            // reaches the log alone.
            throw new RuntimeException(UIType.TypeIdHelper.getName(uiType));
        }
        // The context is set before returning, so a later bindItem on the view already sees it.
        setDisplayContext(view, displayContext);
        MusicTrace.endTrace();
        return view;
    }

    public static void setDisplayContext(View view, IDisplayContext displayContext) {
        if (view instanceof IDisplay) {
            boolean isRoot = view instanceof IImageLoaderRoot;
            // Only logs; the display still receives the context without a loader.
            if (null == displayContext.getImageLoader() && !isRoot) {
                MusicLog.i(TAG, "setDisplayContext  the non-IImageLoaderRoot IDisplay need an ImageLoader");
            }
            if (isRoot) {
                // Reassigning the parameter makes the loop below pass the wrapper to this root's
                // children.
                displayContext = DisplayContextWrapper.createWrapper(displayContext, VolleyHelper.newImageLoader());
            }
            ((IDisplay) view).setDisplayContext(displayContext);
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setDisplayContext(viewGroup.getChildAt(i), displayContext);
            }
        }
    }
}
