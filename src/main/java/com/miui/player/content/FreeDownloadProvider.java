/*
 * Serves a small per-account list of id and file MD5 records through a content provider. The list
 * is stored as a JSON array in an app-private file whose bytes pass through DrmUtil. insert reads
 * the whole list with parseData, appends one record and rewrites the file; query reads it the same
 * way and returns a two-column array cursor. insert and query are synchronized, so they do not
 * interleave with each other. delete, update and getType do nothing.
 */
package com.miui.player.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.common.io.ByteStreams;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.content.cache.FreeDownloadInfoCache.FreeDownloadInfo;
import com.xiaomi.music.account.AccountUtils;
import com.xiaomi.music.sql.Cursors;
import com.xiaomi.music.util.DrmUtil;
import com.xiaomi.music.util.FileOperations;
import com.xiaomi.music.util.MusicLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FreeDownloadProvider extends ContentProvider{
    private static final String TAG = "FreeDownloadProvider";

    public static final String AUTHORITY = "com.miui.player.freedownload";
    public static final String PATH = "/free_downloads";

    public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + PATH);

    /**
     * Names of the two stored fields, which are also the cursor column names. Interface constants
     * are implicitly public static, which ColumnCenter's reflection needs.
     */
    public static interface Columns {
        @Column(type = Column.Type.TEXT)
        String ID = "id";
        @Column(type = Column.Type.TEXT)
        String FILE_MD5 = "file_md5";
    }

    @Override
    public boolean onCreate() {
    	// Stores the application context that every other method here gets back through
    	// ApplicationHelper.
    	ApplicationHelper.instance().setContext(getContext().getApplicationContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Context context = ApplicationHelper.instance().getContext();
        if (values != null) {
            List<FreeDownloadInfo> freeDownloadInfoList = null;
            FileOutputStream fOut = null;
            String freeDownloadInfoId = values.getAsString(Columns.ID);
            String freeDownloadInfoFileMd5 = values.getAsString(Columns.FILE_MD5);
            try {
                freeDownloadInfoList = parseData(context);
                if(freeDownloadInfoList != null){
                	// 只缓存最近的20个下载记录
                	if (freeDownloadInfoList.size() == 20){
                		freeDownloadInfoList.remove(0);
                	}
                } else {
                	freeDownloadInfoList = new ArrayList<FreeDownloadInfo>();
                }
                MusicLog.i(TAG, "insert() list = "+freeDownloadInfoList.toString());
                FreeDownloadInfo freeDownloadInfo = new FreeDownloadInfo(freeDownloadInfoId, freeDownloadInfoFileMd5);
                MusicLog.i(TAG, "insert() FreeDownloadInfo = "+freeDownloadInfo.toString());
                freeDownloadInfoList.add(freeDownloadInfo);
                
                String content = JSON.toJSONString(freeDownloadInfoList);
                MusicLog.i(TAG, "insert() content = "+content);
                // Converts the JSON text with the platform default charset and encodes it byte by
                // byte; parseData reverses both steps.
                byte[] bytes = content.getBytes();
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = DrmUtil.encode(bytes[i]);
                }

                // MODE_PRIVATE replaces the file's contents, so the full list is written each
                // time.
                fOut = context.openFileOutput(getFileName(), Context.MODE_PRIVATE);
                fOut.write(bytes);

                // Observers of CONTENT_URI are notified only after the write has returned.
                context.getContentResolver().notifyChange(CONTENT_URI, null);
            } catch (FileNotFoundException e) {
                MusicLog.e(TAG, "Insert FileNotFoundException:" + e);
            } catch (JSONException e) {
                MusicLog.e(TAG, "Insert JSONException:" + e);
            } catch (IOException e) {
                MusicLog.e(TAG, "Insert IOException:" + e);
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        MusicLog.e(TAG, "Insert close() IOException:" + e);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context context = ApplicationHelper.instance().getContext();
        File file = new File(context.getFilesDir() + "/" + getFileName());
        int m = ParcelFileDescriptor.MODE_READ_WRITE;
        return ParcelFileDescriptor.open(file, m);
    }
    
    /**
     * Keys the file by the signed-in account name, or by guest when there is none, so each account
     * keeps its own list, for example download_guest.
     */
    public String getFileName(){
    	String user = AccountUtils.getAccountName(ApplicationHelper.instance().getContext());
    	if (user == null){
    		user = "guest";
    	}
    	return "download_" + user;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = ApplicationHelper.instance().getContext();
        try {
        	List<FreeDownloadInfo> freeDownloadInfoList = parseData(context);
            if(freeDownloadInfoList != null){
                String[][] sData = new String[freeDownloadInfoList.size()][2];

                for (int i = 0; i < sData.length; i++) {
                    sData[i][0] = freeDownloadInfoList.get(i).id;
                    sData[i][1] = freeDownloadInfoList.get(i).file_md5;
                }
                
                return Cursors.newArrayCursor(sData, new String[] {Columns.ID, Columns.FILE_MD5});
            }
        } catch (JSONException ex) {
            MusicLog.i(TAG, "query JSONException:" + ex);
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
    
    /**
     * Creates the file if it is missing, reads it fully, decodes each byte and parses the JSON
     * array. I/O failures are logged and give null; a JSONException from malformed content reaches
     * the caller, and insert and query catch it.
     */
    public List<FreeDownloadInfo> parseData(Context context){
    	List<FreeDownloadInfo> list = null;
    	FileInputStream fIn = null;
    	String fileName = getFileName();
    	FileOperations.ensureFileExists(new File(context.getFilesDir() +"/"+ fileName));
    	try{
    		fIn = context.openFileInput(fileName);
    		byte[] bytes = ByteStreams.toByteArray(fIn);
    		for (int i = 0; i < bytes.length; i++) {
                bytes[i] = DrmUtil.decode(bytes[i]);
            }
    		list = JSON.parseArray(new String(bytes), FreeDownloadInfo.class);
    		
    	}catch(FileNotFoundException e){
    		MusicLog.e(TAG, "parseData FileNotFoundException:" + e);
    	}catch (IOException e) {
    		MusicLog.e(TAG, "parseData IOException:" + e);
    	} finally {
    		if (fIn != null) {
    			try {
    				fIn.close();
    			} catch (IOException e) {
    				MusicLog.e(TAG, "parseData close() IOException:" + e);
    			}
    		}
    	}
    	return list;
    }
    
}
