/*
 * Finds album cover art and avatar images and decodes them to bitmaps. Cover lookup first tries a
 * file named after album and artist in the album directory, then a jpg or png beside the audio
 * file. For the displayed-album helpers with scaled set, it then tries the MediaStore album-art
 * provider. Integrity checking turns a missing local file or an undecodable MediaStore entry into
 * null.
 */
package com.miui.player.meta;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.miui.player.util.PermissionUtil;
import com.miui.player.util.StorageConfig;
import com.miui.player.util.StorageUtils;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageManager {
    static final String TAG = "ImageManager";
    private static final String[] SUPPORTED_ALBUM_EXT = new String[] {
            "jpg",
            "png"
    };
    /**
     * Base content URI; a MediaStore album _ID appended to it addresses that album's artwork.
     */
    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * Returns a file URI or null. With checkIntegrity false and a non-empty album or artist, the
     * expected cover path is returned even when nothing exists there and no sibling image is
     * found, so the URI may point to an absent file.
     */
    public static Uri getAlbumUriFromStorage(String artist, String album, String mainFilePath, boolean checkIntegrity) {
        File file = null;
        if (!TextUtils.isEmpty(album) || !TextUtils.isEmpty(artist)) {
            File albumArt = new File(StorageConfig.getAlbumDirForMain(true), StorageConfig.getAlbumFileName(album, artist));
            file = StorageUtils.findExistFile(albumArt);
            if (checkIntegrity) {
                if (file == null) {// 文件不存在的时候返回null
                    file = null;
                }
            } else {
                if (file == null) {// 文件不存在的时候返回默认路径
                    file = albumArt;
                }
            }
        }

        // 根据音频文件获取专辑封面
        if ((file == null || !file.exists()) && !TextUtils.isEmpty(mainFilePath)) {
            // The loop does not stop at the first hit, so when images exist for both extensions
            // the later one, png, is chosen.
            for (String ext : SUPPORTED_ALBUM_EXT) {
                String newExt = StorageConfig.replaceExtName(mainFilePath, ext);
                if (newExt != null) {
                    File f = new File(newExt);
                    if (f.exists()) {
                        file = f;
                    }
                }
            }
        }

        if (file != null) {
            return Uri.fromFile(file);
        }
        return null;
    }

    /**
     * Builds the album-art URI from the _ID of the first MediaStore album whose name matches
     * exactly. Returns null without storage read permission, for any type other than 1, for a null
     * name, or when no row is found.
     */
    public static Uri getAlbumUriFromDB(Context context, int type, String albumName, boolean checkIntegrity) {
        if (!PermissionUtil.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return null;
        }
        Uri availableUri = null;
        if (type == 1 && albumName != null) {
            Cursor c = SqlUtils.query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
                    MediaStore.Audio.Albums._ID,
            }, MediaStore.Audio.AlbumColumns.ALBUM + "=?", new String[] {
                    albumName
            }, null);
            // 0 means not found, since a positive id is required below.
            long lastImageId = 0;
            if (c != null) {
                if (c.moveToFirst()) {
                    lastImageId = c.getLong(0);
                }
                c.close();
            }
            if (lastImageId > 0) {
                ContentResolver res = context.getContentResolver();
                availableUri =  ContentUris.withAppendedId(sArtworkUri, lastImageId);
                if (checkIntegrity) {
                    if (!isValidUri(res, availableUri)) {
                        availableUri = null;
                    }
                }
            }
        }

        return availableUri;
    }

    private static boolean isValidUri(ContentResolver res, Uri uri) {
        if (uri == null) {
            return false;
        }
        // inJustDecodeBounds reads only the image dimensions, so no pixels are allocated. A zero
        // width or height, or a caught exception, counts as invalid.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        try {
            try (InputStream inputStream = res.openInputStream(uri)) {
                opts.inJustDecodeBounds = true;
                opts.outWidth = 0;
                opts.outHeight = 0;
                BitmapFactory.decodeStream(inputStream, null, opts);
                if (opts.outWidth > 0 && opts.outHeight > 0) {
                    return true;
                }
            }
        } catch (NullPointerException | SecurityException | IllegalStateException | IllegalArgumentException | IOException e) {
            MusicLog.e(TAG, "uri=" + uri, e);
        }
        return false;
    }

    public static Bitmap getDisplayedAlbum(Context context, int albumId, String album, String artist, String mainFilePath, boolean scaled, MediaBitmapFactory.BitmapExtraOptions options) {
        Bitmap bitmap = null;
        // Local storage comes first; MediaStore is consulted only when the local lookup yields no
        // bitmap and scaled is true.
        Uri availableUri = getAlbumUriFromStorage(artist, album, mainFilePath, true);
        if (availableUri != null) {
            bitmap = MediaBitmapFactory.decodeUriBySuggest(context, availableUri, options);
        }
        if (bitmap == null && scaled) {
            // 尝试从MediaStore获取专辑封面
            availableUri = getAlbumUriFromDB(context, albumId, album, true);
            if (availableUri != null) {
                bitmap = MediaBitmapFactory.decodeUriBySuggest(context, availableUri, options);
            }
        }
        return bitmap;
    }

    public static Bitmap getDisplayedAvatar(Context context, String md5, MediaBitmapFactory.BitmapExtraOptions options) {
        // The avatar path is built from the md5 with no existence check; a missing file is left to
        // decodeFileBySuggest.
        File avatarFile = new File(StorageConfig.getAvatarDirForMain(false), StorageConfig.getAvatarFileName(md5));
        return MediaBitmapFactory.decodeFileBySuggest(avatarFile.getAbsolutePath(), options);
    }

    /**
     * Same lookup order as getDisplayedAlbum, but the URI is returned without decoding, so an
     * existing local file that cannot be decoded is still returned.
     */
    public static Uri getDisplayedAlbumUri(Context context, int albumId, String album, String artist, String mainFilePath, boolean scaled) {
        Uri availableUri = getAlbumUriFromStorage(artist, album, mainFilePath, true);
        if (availableUri == null && scaled) {
            // 尝试从MediaStore获取专辑封面
            availableUri = getAlbumUriFromDB(context, albumId, album, true);
        }
        return availableUri;
    }
}
