package com.xiaomi.music.volleywrapper.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the response into a file and delivers that file. A 304 (not modified) keeps an existing
 * file untouched. With a null file the response only runs, and null is delivered.
 */
public class FileRequest extends FutureRequest<File> {
    static final String TAG = "FileRequest";

    private final File mFile;

    public FileRequest(String url, File file, Response.Listener<File> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        mFile = file;
    }

    /**
     * Writes to a temporary file beside the target first, so a failed write leaves the old file.
     */
    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        if (mFile != null && !(response.notModified && mFile.exists())) {
            File parent = mFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            File temp = new File(parent, mFile.getName() + ".tmp");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(temp);
                out.write(response.data);
                out.close();
                out = null;
                if (!temp.renameTo(mFile)) {
                    throw new IOException("fail to rename to " + mFile);
                }
            } catch (IOException e) {
                MusicLog.e(TAG, "fail to save, url=" + getUrl(), e);
                temp.delete();
                return Response.error(new VolleyError(e));
            } finally {
                StreamHelper.closeSafe(out);
            }
        }
        return Response.success(mFile, HttpHeaderParser.parseCacheHeaders(response));
    }
}
