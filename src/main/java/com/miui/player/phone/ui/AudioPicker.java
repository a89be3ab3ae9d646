/*
 * Activity that lists audio from a MediaStore content URI, plays the tapped track as a preview,
 * and returns the chosen track's content URI as a ringtone-picker result. onCreate resolves the
 * stream type, base URI and originally selected id from saved state or intent extras, then builds
 * the list and calls permissionCheck. onPermissionCheckSuccess calls launch, which starts loader
 * 1; its cursor is blacklist-filtered and sorted by title, and handleLoadFinish switches between
 * the loading, empty and list views. Taps drive one lazily created PlayerProxy, with audio focus
 * requested while playing and abandoned on pause or completion. The title bar's right button calls
 * confirm, which checks the selection and sets RESULT_OK with the picked URI.
 */
package com.miui.player.phone.ui;

import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.miui.player.R;
import com.miui.player.component.AbsPermissionActivity;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.content.toolbox.TrackFilter;
import com.miui.player.loader.MediaCursorLoader;
import com.miui.player.loader.MediaCursorLoader.CursorDecorator;
import com.miui.player.loader.MediaCursorLoader.MediaLoaderInfo;
import com.miui.player.loader.MediaCursorLoader.QueryArgs;
import com.miui.player.util.UIHelper;
import com.miui.player.view.SelectionTitleView;
import com.xiaomi.music.asyncplayer.PlayerProxy;
import com.xiaomi.music.sql.Cursors;
import com.xiaomi.music.sql.SortBy;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Strings;

import java.io.FileNotFoundException;

public class AudioPicker extends AbsPermissionActivity implements OnAudioFocusChangeListener, OnClickListener,
        AdapterView.OnItemClickListener {

    static final String TAG = "AudioPicker";

    /**
     * Columns queried for each row: id, title, album and artist. The title column is also the sort
     * key in createLoader.
     */
    static final String[] COLS_PROJECT = new String[] {
            Media._ID,
            Media.TITLE,
            Media.ALBUM,
            Media.ARTIST,
    };

    /**
     * Keys under which the base URI and the original id survive recreation. onCreate reads them
     * from the restored bundle, or from the intent extras on a fresh start.
     */
    private static final String EXTRA_BASE_URI = "base_uri";
    private static final String EXTRA_SELECTED_ID = "selected_id";

    /**
     * Created on the first tap, reset for each new track, and released and nulled on load failure
     * or destroy. Null means nothing is loaded.
     */
    private PlayerProxy mPlayer;
    /**
     * Stream used both for playback and for the audio-focus request. It is derived from the
     * ringtone type in onCreate.
     */
    private int mStreamType;
    /**
     * Id of the last tapped row, -1 until the first tap. It stays set even when that track fails
     * to load.
     */
    private long mSelectedId = -1;
    /**
     * Becomes false when the last tapped track failed to load, which makes confirm refuse.
     */
    private boolean mPlaySourceSuccess = true;
    /**
     * Id of the ringtone that was set when the picker opened, or -1. Confirming the same id
     * finishes without a result.
     */
    private long mOriginalId = -1;

    private View mEmptyView;
    private View mLoadingView;
    private ListView mList;
    private PickerAdapter mAdapter;
    private Uri mBaseUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setStateBarDark(getWindow());

        // restored state first, then the launching intent's extras
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = getIntent().getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }
        }

        // Each ringtone type picks its own stream; for example, TYPE_ALARM gives STREAM_ALARM. A
        // missing type, read as 0, or any other value such as TYPE_ALL, falls back to
        // STREAM_MUSIC.
        int type = bundle.getInt(RingtoneManager.EXTRA_RINGTONE_TYPE, 0);
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                mStreamType = AudioManager.STREAM_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                mStreamType = AudioManager.STREAM_RING;
                break;
            case RingtoneManager.TYPE_ALARM:
                mStreamType = AudioManager.STREAM_ALARM;
                break;
            default:
                mStreamType = AudioManager.STREAM_MUSIC;
                break;
        }
        // The hardware volume keys then adjust that same stream while the picker is shown.
        setVolumeControlStream(mStreamType);

        mBaseUri = (Uri) bundle.getParcelable(EXTRA_BASE_URI);
        // Fallback order for the base URI: saved or extra value; then the external audio table for
        // ACTION_RINGTONE_PICKER; otherwise the intent's data; and finally the external audio
        // table.
        if (mBaseUri == null) {
            if (RingtoneManager.ACTION_RINGTONE_PICKER.equals(getIntent().getAction())) {
                mBaseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                mBaseUri = getIntent().getData();
                if (mBaseUri == null) {
                    mBaseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
            }
        }
        mOriginalId = bundle.getLong(EXTRA_SELECTED_ID, -1);
        // The original id is taken from the existing ringtone URI only when that URI has the
        // content scheme and a numeric last segment; a URI ending in 42 gives 42. Any other URI
        // leaves the id at -1.
        if (mOriginalId == -1) {
            Uri uri = (Uri) bundle.getParcelable(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
            if (uri != null) {
                if (TextUtils.equals(uri.getScheme(), "content")) {
                    try {
                        mOriginalId = Long.parseLong(uri.getLastPathSegment());
                    } catch (NumberFormatException e) {
                       /* ignore */
                    }
                }
            }
        }
        MusicLog.i(TAG, "Base uri=" + mBaseUri + ", selected id=" + mOriginalId);

        setContentView(R.layout.audio_picker);

        initTitleBar();
        mEmptyView = findViewById(R.id.list_empty_indicator);
        mLoadingView = findViewById(R.id.list_loading);

        mList = (ListView) findViewById(R.id.list);
        mAdapter = new PickerAdapter(this, R.layout.audio_picker_item, null);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        mList.requestFocus();

        // Loading does not start here. It waits for onPermissionCheckSuccess to call launch.
        permissionCheck();
    }

    @Override
    protected void onPermissionCheckSuccess() {
        launch();
    }
    private void initTitleBar() {
        SelectionTitleView titleView = (SelectionTitleView) findViewById(R.id.selection_view);
        titleView.setTitle(R.string.audio_picker_title);
        titleView.setRightText(R.string.ok);
        titleView.setOnButtonClickListener(this);
        StatusBarHelper.setViewPaddingWithStatusBar(titleView);
        StatusBarHelper.setViewHeightWithStatusBar(titleView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_BASE_URI, mBaseUri);
        // Only the base URI and the original id are saved. The tapped id and the player are not,
        // so a recreated picker starts with nothing selected.
        outState.putLong(EXTRA_SELECTED_ID, mOriginalId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While hidden, playback is paused, focus is abandoned and the row's play state is
        // refreshed. The player is kept so that a later tap on the same row can resume it.
        if (mPlayer != null) {
            mPlayer.pause();
            unregistAudioFocus();
            mAdapter.setPlayStatus(mSelectedId, mPlayer.isPlaying());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void launch() {
        mEmptyView.setVisibility(View.GONE);
        mList.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        LoaderManager lm = getLoaderManager();
        // Destroying the loader first forces a fresh query, because initLoader alone would reuse
        // an existing loader and its cursor.
        lm.destroyLoader(1);
        lm.initLoader(1, null, mLoaderCallback);
    }

    private final LoaderCallbacks<Cursor> mLoaderCallback = new LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return createLoader();
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
            handleLoadFinish(c);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            handleLoaderReset();
        }
    };

    Loader<Cursor> createLoader() {

        // Sorts the raw cursor on its title column. A null cursor stays null, which
        // handleLoadFinish shows as the empty view.
        CursorDecorator decorator = new CursorDecorator() {
            @Override
            public Cursor decorate(Cursor c, QueryArgs query) {
                if (c != null) {
                    final int col = c.getColumnIndexOrThrow(Media.TITLE);
                    return Cursors.newSorttedCursor(c, new SortBy.StringSortColumn(col), true);
                }
                return null;
            }

            @Override
            public boolean isRawCursorClosable() {
                return false;
            }
        };
        // The selection comes from TrackFilter's blacklist wrapper. There are no selection args or
        // sort order because the decorator sorts the rows.
        final String where = TrackFilter.wrapWithBlacklist(getApplicationContext());
        QueryArgs query = new QueryArgs(mBaseUri,
                COLS_PROJECT, where, null, null, null, false);
        MediaLoaderInfo info = new MediaLoaderInfo(decorator, query);
        return new MediaCursorLoader(this, info);
    }

    void handleLoadFinish(Cursor result) {
        mAdapter.changeCursor(result);

        // A null or empty cursor shows the empty indicator, otherwise the list. The loading view
        // is hidden in both cases.
        if (result == null || result.getCount() <= 0) {
            mLoadingView.setVisibility(View.GONE);
            mList.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
        }
    }

    void handleLoaderReset() {
        // The adapter drops its cursor when the loader resets, so it no longer reads the cursor
        // the loader is discarding.
        mAdapter.changeCursor(null);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the row that is already loaded toggles play and pause, together with audio
        // focus. Any other row, or any row after a failed load has nulled the player, loads and
        // starts that track.
        if (mSelectedId == id && mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                unregistAudioFocus();
            } else {
                mPlayer.start();
                registAudioFocus();
            }
        } else {
            mSelectedId = id;
            if (mPlayer == null) {
                mPlayer = new PlayerProxy(getApplicationContext());
                mPlayer.setAudioStreamType(mStreamType);
                mPlayer.setOnCompletionListener(() -> unregistAudioFocus());
                mPlayer.setOnErrorListener((what, extra) ->  MusicLog.e(TAG, Strings.formatStd("onError, what=%d, extra=%d", what, extra)));
            } else {
                // An existing player is reset before a new data source is set on it, rather than
                // being recreated.
                mPlayer.reset();
            }
            try {
                // The track URI is the base URI with the row id appended; base URI plus id 42 ends
                // in /42.
                Uri uri = ContentUris.withAppendedId(mBaseUri, mSelectedId);
                mPlayer.setDataSource(this, uri);
                mPlayer.prepare();
                mPlayer.start();
                registAudioFocus();
                mPlaySourceSuccess = true;
            } catch (FileNotFoundException e) {
                Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                mPlayer.release();
                mPlayer = null;
                mPlaySourceSuccess = false;
            } catch (Exception e) {
                Toast.makeText(this, R.string.fail_to_play, Toast.LENGTH_SHORT).show();
                mPlayer.release();
                mPlayer = null;
                mPlaySourceSuccess = false;
            }
        }
        // The adapter learns which row is selected and whether it is playing; a null player counts
        // as not playing.
        mAdapter.setPlayStatus(mSelectedId, mPlayer == null ? false : mPlayer.isPlaying());
    }

    private void registAudioFocus() {
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Requests transient focus on the picker's own stream. The request's result is not
        // checked, so playback has already started either way.
        am.requestAudioFocus(this, mStreamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    private void unregistAudioFocus() {
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this);
    }

    /**
     * Any loss of focus only pauses and keeps the focus registration. Only AUDIOFOCUS_GAIN resumes
     * playback, and a player that is already playing is left alone.
     */
    public void onAudioFocusChange(int focusChange) {
        if (mPlayer == null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (!mPlayer.isPlaying()) {
                    mPlayer.start();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The title bar's left button cancels and its right button confirms; other views are
        // ignored.
        switch (view.getId()) {
            case R.id.left:
                cancel();
                break;
            case R.id.right:
                confirm();
                break;
        }
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    private void cancel() {
        finish();
    }

    private void confirm() {
        // Checks run in order: nothing tapped, then last load failed, then selection unchanged.
        // Each check stops before any result is set.
        if (mSelectedId == -1) {
            UIHelper.toastSafe(getString(R.string.not_selected));
            return;
        }
        if (!mPlaySourceSuccess) {
            UIHelper.toastSafe(getString(R.string.ringtone_not_support));
            return;
        }
        // Picking the same track that was already set finishes without a result, so the caller
        // sees RESULT_CANCELED.
        if (mSelectedId == mOriginalId) {
            finish();
            return;
        }
        Intent intent = new Intent();
        // The picked URI is returned both as the intent data and as EXTRA_RINGTONE_PICKED_URI.
        Uri uri = ContentUris.withAppendedId(mBaseUri, mSelectedId);
        intent.setData(uri);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
        setResult(RESULT_OK, intent);
        finish();
    }
}
