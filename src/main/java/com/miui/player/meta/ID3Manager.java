/*
 * Rewrites the title, artist, album and track tags of an audio file through the entagged library
 * and reports the outcome as an int code. correct() reads the file and compares each supplied
 * value with the tag's first stored value. It sets only the values that differ and commits once if
 * anything changed. When asked, it then starts a media scan of the file.
 */
package com.miui.player.meta;

import android.content.Context;
import android.text.TextUtils;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.scanner.FileScanHelper;
import com.miui.player.util.Configuration;
import com.xiaomi.music.util.MusicLog;

import entagged.audioformats.AudioFile;
import entagged.audioformats.AudioFileIO;
import entagged.audioformats.Tag;
import entagged.audioformats.exceptions.CannotReadException;
import entagged.audioformats.exceptions.CannotWriteException;

import java.io.File;

public class ID3Manager {

    private static final String TAG = "ID3Manager";
    /**
     * Codes returned by correct(); 1 is returned both for unknown errors and when no tag needs
     * changing.
     */
    public static class ErroCode{
        //没有错误
        public static final int OK = 0;
        //未知错误
        public static final int ERROR_NORMAL = 1;
        //文件格式不支持修改id3
        public static final int ERROR_NOT_SUPPORT_FORMAT = 2;
        //没有写入文件的权限
        public static final int ERROR_NOT_HAVE_PERMISSTION = 3;
    }

    // 矫正文件的id3标签信息 0：修改成功 1：不需要修改或未知错误 2：不支持的格式 3：没有读写权限
    public static int correct(File file, String title, String artist,
                               String album, int track, boolean notify) {
        // A title is required: a null or empty title, like a missing file, yields 1 without
        // opening the file.
        if (title == null || title.isEmpty()) return 1;
        if (file == null || !file.exists()) return 1;

        if (!Configuration.isSupportID3(file.getAbsolutePath())) {
            MusicLog.e(TAG, "file isn't support id3 modify");
            return 2;
        }

        // Starts at 3 so that a CannotReadException or CannotWriteException, whose handlers leave
        // it untouched, is reported as a permission problem.
        int errorCode = ErroCode.ERROR_NOT_HAVE_PERMISSTION;

        try {
            AudioFile audiofile = AudioFileIO.read(file);
            Tag tag = audiofile.getTag();
            boolean needToSave = false;

            final String oldTitle = tag.getFirstTitle();
            if (!title.equals(oldTitle)) {
                tag.setTitle(title);
                needToSave = true;
            }
            // An empty artist or album keeps the stored value rather than clearing it.
            if (!TextUtils.isEmpty(artist)) {
                final String oldArtist = tag.getFirstArtist();
                if (!artist.equals(oldArtist)) {
                    tag.setArtist(artist);
                    needToSave = true;
                }
            }
            if (!TextUtils.isEmpty(album)) {
                final String oldAlbum = tag.getFirstAlbum();
                if (!album.equals(oldAlbum)) {
                    tag.setAlbum(album);
                    needToSave = true;
                }
            }
            // Tracks are compared as text: track 7 becomes "7", so a stored "7" needs no save
            // while a stored "07" is rewritten. Zero or a negative track leaves the track tag
            // alone.
            if (track > 0) {
                String t = String.valueOf(track);
                if (!TextUtils.equals(t, tag.getFirstTrack())) {
                    tag.setTrack(t);
                    needToSave = true;
                }
            }

            if (needToSave) {
                audiofile.commit();
                errorCode = ErroCode.OK;
            } else {
                return 1;// 不需要修改
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();// 防止崩溃
            errorCode = ErroCode.ERROR_NORMAL;
        } catch (CannotReadException e) {
            e.printStackTrace();
        } catch (CannotWriteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();// 防止崩溃
            errorCode = ErroCode.ERROR_NORMAL;
        }

        // Scans only after a successful commit; failures and no-change results skip it.
        if(notify && errorCode == ErroCode.OK){
            Context context = ApplicationHelper.instance().getContext();
            FileScanHelper.scanFile(context,file.getAbsolutePath());
        }

        return errorCode;
    }

}
