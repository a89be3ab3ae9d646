/*
 * Provides named thread factories and executors, looks up and caches the current process name and
 * UID through ActivityManager, checks the main thread, and installs a default uncaught exception
 * handler. The handler logs crash context and then passes the exception on to the handler that was
 * installed before it. The two process lookups share volatile static caches and skip the query
 * once a cached value is present.
 */
package com.xiaomi.music.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Threads {
    static final String TAG = "Threads";

    public static ThreadFactory newFactory(final String name) {
        return newFactory(name, Thread.NORM_PRIORITY);
    }

    public static ThreadFactory newFactory(final String name, final int priority) {
        return new ThreadFactory() {
            // Each factory has its own counter starting at 1, so newFactory("play") names its
            // threads "mt_play_1", "mt_play_2" and so on.
            private final AtomicInteger mNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                int next = mNumber.getAndIncrement();
                String tname = "mt_" + name + "_" + next;
                // Thread.activeCount only estimates the live threads in the calling thread's
                // group, so the logged total is approximate.
                MusicLog.i(TAG, "name=" + tname + ", total=" + Thread.activeCount());

                // The new thread joins the group of the thread that asks the factory for it, not
                // the group of the thread that built the factory.
                Thread t = new Thread(Thread.currentThread().getThreadGroup(), r, tname);
                // setPriority is only called when a non-default priority was requested, which is
                // never the case for the one-argument newFactory.
                if (priority != Thread.NORM_PRIORITY) {
                    t.setPriority(priority);
                }
                return t;
            }
        };
    }

    public static ExecutorService newSingleThreadExecutor(final String name) {
        return Executors.newSingleThreadExecutor(newFactory(name));
    }

    public static ExecutorService newCachedThreadPool(final String name) {
        // With zero core threads and a SynchronousQueue that holds nothing, each task goes to an
        // idle thread or starts a new one, and the thread count has no practical bound. Idle
        // threads exit after 60 seconds.
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                                      60L,
                                      TimeUnit.SECONDS,
                                      new SynchronousQueue<Runnable>(),
                                      newFactory(name),
                                      new RejectedExecutionHandler() {
                                          // A rejected task, for example one submitted after
                                          // shutdown, is only logged and dropped, and the
                                          // submitter gets no exception.
                                          @Override
                                          public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                                              MusicLog.e(TAG, "CachedThreadPool, " +
                                                              "Task:" + r.toString() + ", " +
                                                              "Executor:" + executor.toString());
                                          }
                                      });
    }

    /**
     * These caches are read and written without a lock. Two threads may both run a lookup, and the
     * last write wins.
     */
    private static volatile String sProcessName;
    private static volatile int sProcessUid;

    /**
     * 获取进程名称。
     * <p>
     * 注意：
     * <ul>
     * <li>会缓存数据，所以如果进程名有变化，调用者需要注意。</li>
     * </ul>
     *
     * @return 正常情况返回对应进程名，获取失败时返回空字符串
     */
    public static String getProcessName(Context context) {
        // An empty name from a failed lookup is cached as well, because only null triggers a
        // query, so a failure is not retried.
        if (sProcessName != null) {
            return sProcessName;
        }

        String processName = "";
        int pid = android.os.Process.myPid();

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null. In that case the name stays empty.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo pi : processes) {
                if (pi.pid == pid) {
                    processName = pi.processName;
                    break;
                }
            }
        }

        sProcessName = processName;

        return sProcessName;
    }

    /**
     * 返回当前进程的UID，结果会被缓存。
     *
     * @param context 上下文
     * @return 当前进程的UID，获取失败时返回0
     */
    public static int getProcessUid(Context context) {
        // Zero doubles as "not cached", so a failed lookup that yields 0 is repeated on every
        // call.
        if (sProcessUid != 0) {
            return sProcessUid;
        }

        int uid = 0;
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo pi : processes) {
                if (pi.pid == pid) {
                    uid = pi.uid;
                    break;
                }
            }
        }

        sProcessUid = uid;

        return sProcessUid;
    }

    /**
     * 判断当前是否是主进程。
     * <p>
     * 注意：
     * <ul>
     * <li>调用了{@link #getProcessName(Context)}方法，所以具备同样的注意事项。</li>
     * </ul>
     */
    public static boolean isMainProcess(Context context) {
        String packageName = context.getPackageName();
        String processName = getProcessName(context);
        // False whenever the name lookup failed, since the empty string never equals a package
        // name.
        return packageName.equals(processName);
    }

    public static boolean isMainThread() {
        Thread mainThread = Looper.getMainLooper().getThread();
        Thread currThread = Thread.currentThread();
        return (mainThread == currThread);
    }

    public static void assertMainThread() {
        Thread mainThread = Looper.getMainLooper().getThread();
        Thread currThread = Thread.currentThread();
        if (mainThread != currThread)
            throw new RuntimeException("Do it not in mainTread");
    }

    /**
     * Returns false and keeps the current handler if ours is already the default, so handlers are
     * never wrapped twice.
     */
    public static boolean installUncaughtExceptionHandler(Context context) {
        UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        if (h instanceof MyUncaughtExceptionHandler) {
            MusicLog.w(TAG, "installUncaughtExceptionHandler multiple times");
            return false;
        }

        // The previous default, possibly null, becomes the delegate that runs after our logging.
        h = new MyUncaughtExceptionHandler(context, h);
        Thread.setDefaultUncaughtExceptionHandler(h);
        return true;
    }

    public static String getProcessNameSuffix(Context context) {
        String fullPname = getProcessName(context);
        if (TextUtils.isEmpty(fullPname)) {
            return null;
        }
        // Only the first colon counts. "com.app:remote" gives "remote", while "com.app" and
        // "com.app:" both give null.
        int idx = fullPname.indexOf(":");
        if (idx == -1 || idx == fullPname.length() - 1) {
            return null;
        }
        idx += 1;
        return fullPname.substring(idx);
    }

    static final class MyUncaughtExceptionHandler implements UncaughtExceptionHandler {
        private final Context mContext;
        private final UncaughtExceptionHandler mDelegate;
        private final long mStartTime;

        MyUncaughtExceptionHandler(Context context, UncaughtExceptionHandler delegate) {
            // Recorded at install time on the uptime clock, so live_span is the number of
            // milliseconds the handler has been installed, not counting deep sleep.
            mStartTime = SystemClock.uptimeMillis();
            mContext = context;
            mDelegate = delegate;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // These fallback values are reported if the package lookup throws.
            int versionCode = -1;
            String versionName = "unknown";
            try {
                PackageManager pm = mContext.getPackageManager();
                String pkg = mContext.getPackageName();
                PackageInfo pi = pm.getPackageInfo(pkg, 0); // 0 is not include activities...
                versionCode = pi.versionCode;
                versionName = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                MusicLog.e(TAG, "bad package", e);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("version_code=").append(versionCode);
            sb.append(", version_name=").append(versionName);
            sb.append(", live_span=").append(SystemClock.uptimeMillis() - mStartTime);
            String msg = sb.toString();

            String prefix = "**** MUSIC_CRASH, ";
            MusicLog.e(TAG, prefix + "MSG=" + msg, ex);

            // The delegate is called after logging so that the handler installed earlier still
            // gets the exception.
            if (mDelegate != null) {
                mDelegate.uncaughtException(thread, ex);
            }
        }
    }
}
