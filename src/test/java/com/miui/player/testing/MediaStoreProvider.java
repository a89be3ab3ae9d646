package com.miui.player.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The device's media store, as far as apps read it: the audio rows of
 * content://media/external/audio/media (and each row by id, with its file), which Device fills
 * as the system's media scanner would; their albums (content://media/external/audio/albums, an
 * album's id being its first song's) and each album's art (.../audio/albumart/id), the picture
 * that the scanner took from a song of the album; and the system's own sounds, the audio rows of
 * content://media/internal/audio/media, which a test inserts. Other media tables are absent.
 */
public final class MediaStoreProvider extends ContentProvider {
    private static final String AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath();
    private static final String INTERNAL = MediaStore.Audio.Media.INTERNAL_CONTENT_URI.getPath();
    private static final String ALBUMS = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.getPath();
    private static final String ALBUM_ART = "/external/audio/albumart/";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String table : new String[] {"audio", "internal"}) {
            mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
                    + " album TEXT, duration INTEGER, _size INTEGER, track INTEGER DEFAULT 0,"
                    + " date_added INTEGER DEFAULT 0, mime_type TEXT, album_art TEXT)");
        }
        return true;
    }

    /** The audio table of the uri's volume: the system's sounds are internal. */
    private static String table(Uri uri) {
        return uri.getPath().startsWith(INTERNAL) ? "internal" : "audio";
    }

    private static String base(Uri uri) {
        return uri.getPath().startsWith(INTERNAL) ? INTERNAL : AUDIO;
    }

    private static boolean isAudio(Uri uri) {
        return uri.getPath().equals(base(uri)) || uri.getPath().startsWith(base(uri) + "/");
    }

    /** The selection within the audio table: the uri's row, if it names one, and the caller's. */
    private static String where(Uri uri, String selection) {
        if (uri.getPath().equals(base(uri))) {
            return selection;
        }
        String row = "_id=" + ContentUris.parseId(uri);
        return selection == null ? row : row + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath().equals(ALBUMS)) {
            return mDb.query("audio", new String[] {"MIN(_id) AS _id", "album", "artist"}, selection,
                    selectionArgs, "album", null, sortOrder);
        }
        if (!isAudio(uri)) {
            return null;
        }
        Cursor c = mDb.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri volume = table(uri).equals("internal") ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri row = ContentUris.withAppendedId(volume, mDb.insert(table(uri), null, values));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = isAudio(uri) ? mDb.delete(table(uri), where(uri, selection), selectionArgs) : 0;
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** A row's MIME type, which the system's ringtone setting checks. */
    @Override
    public String getType(Uri uri) {
        if (!isAudio(uri) || uri.getPath().equals(base(uri))) {
            return null;
        }
        try (Cursor c = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri.getPath().startsWith(ALBUM_ART)) {
            try (Cursor c = mDb.rawQuery("SELECT album_art FROM audio WHERE album_art IS NOT NULL"
                    + " AND album=(SELECT album FROM audio WHERE _id=?)", new String[] {uri.getLastPathSegment()})) {
                if (!c.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        try (Cursor c = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
