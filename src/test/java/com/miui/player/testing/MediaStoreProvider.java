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
 * as the system's media scanner would. Other media tables are absent.
 */
public final class MediaStoreProvider extends ContentProvider {
    private static final String AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath();

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
                + " album TEXT, duration INTEGER, _size INTEGER, track INTEGER DEFAULT 0,"
                + " date_added INTEGER DEFAULT 0, mime_type TEXT)");
        return true;
    }

    private static boolean isAudio(Uri uri) {
        return uri.getPath().equals(AUDIO) || uri.getPath().startsWith(AUDIO + "/");
    }

    /** The selection within the audio table: the uri's row, if it names one, and the caller's. */
    private static String where(Uri uri, String selection) {
        if (uri.getPath().equals(AUDIO)) {
            return selection;
        }
        String row = "_id=" + ContentUris.parseId(uri);
        return selection == null ? row : row + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isAudio(uri)) {
            return null;
        }
        Cursor c = mDb.query("audio", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mDb.insert("audio", null, values));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = isAudio(uri) ? mDb.delete("audio", where(uri, selection), selectionArgs) : 0;
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
