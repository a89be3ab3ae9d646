/*
 * Posts toast requests from any thread to a Handler on the main looper. The handler shows a toast
 * at once if its text matches the last one shown or if MIN_INTERVAL has passed since then;
 * otherwise it reposts the request after a full MIN_INTERVAL. Requests travel in pooled MsgData
 * objects, which are released only once shown.
 */
package com.xiaomi.music.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 在主线程显示 Toast，不同文本的 Toast 之间至少间隔 MIN_INTERVAL。
 */
public class ToastHelper {
    private static final long MIN_INTERVAL = 1000;
    private static final int MSG_TOAST = 0;

    /**
     * Only read and written inside handleMessage on the main thread, so these fields need no
     * synchronization.
     */
    private static long sCurrentShowTime;
    private static String sCurrentText;

    private static final Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TOAST && msg.obj != null) {
                MsgData md = (MsgData) msg.obj;

                final long current = SystemClock.uptimeMillis();
                // For example, if "A" was shown at 1000 ms and "B" arrives at 1400 ms, 400 < 1000,
                // so "B" is reposted. A repeat of "A" at 1400 ms would show immediately.
                if (!TextUtils.equals(sCurrentText, md.message) &&
                    current - sCurrentShowTime < MIN_INTERVAL) {
                    Message m = sHandler.obtainMessage(MSG_TOAST, md);
                    // The same MsgData is reposted with the full interval, not just the time
                    // remaining, and stays out of the pool until it is shown.
                    sHandler.sendMessageDelayed(m, MIN_INTERVAL);
                } else {
                    Toast t = Toast.makeText(md.context, (CharSequence) null, Toast.LENGTH_SHORT);
                    t.setText(md.message);
                    t.show();

                    sCurrentText = md.message;
                    sCurrentShowTime = current;

                    // The release override below clears the context and text so the pool does not
                    // hold them.
                    MsgData.sPool.release(md);
                }
            }
        }
    };

    /**
     * The context stays referenced until the toast is actually shown, which can be several
     * intervals later.
     */
    public static void toastSafe(Context context, String text) {
        MsgData md = MsgData.sPool.acquire();
        md.context = context;
        md.message = text;

        Message msg = sHandler.obtainMessage(MSG_TOAST, md);
        sHandler.sendMessage(msg);
    }

    public static void toastSafe(Context context, int resId, Object... args) {
        String text = context.getString(resId, args);
        toastSafe(context, text);
    }

    static final class MsgData {
        public Context context;
        public String message;

        /**
         * Keeps at most four idle MsgData objects for reuse.
         */
        static Pools.Pool<MsgData> sPool = new Pools.SimplePool<MsgData>(4) {
            @Override
            public MsgData createObject() {
                return new MsgData();
            }

            @Override
            public boolean release(MsgData instance) {
                // 放回池中前清除引用
                instance.context = null;
                instance.message = null;
                return super.release(instance);
            }
        };
    }
}
