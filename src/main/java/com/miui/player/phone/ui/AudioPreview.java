package com.miui.player.phone.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.player.R;
import com.miui.player.component.AbsPermissionActivity;
import com.miui.player.component.HybridUriCompact;
import com.miui.player.util.UIHelper;
import com.miui.player.util.UpdateLooper;
import com.xiaomi.music.asyncplayer.PlayerProxy;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Strings;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Plays the audio file or content URI of an ACTION_VIEW intent, as sent by another app or by the
 * downloads list: the file's title and artist, play/pause, and a seek bar with the times. The
 * "open in Music" button queues the songs of the file's folder in the app's own player, starting
 * at this file. Playback pauses when the screen leaves the foreground and ends with it.
 */
public class AudioPreview extends AbsPermissionActivity implements OnAudioFocusChangeListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    static final String TAG = "AudioPreview";

    /**
     * Title given by the caller, e.g. the download's title; it goes before the file's own tag.
     */
    private static final String EXTRA_DISPLAY_NAME = "display_name";
    /**
     * False lets "open in Music" queue files of folders the user filtered out too; the downloads
     * list sends false.
     */
    private static final String EXTRA_EXCLUDE_BLACK_LIST = "exclude_black_list";

    private static final int REFRESH_INTERVAL = 500;

    private Uri mUri;
    private PlayerProxy mPlayer;
    private boolean mUserSeeking;

    private TextView mTitle;
    private TextView mArtist;
    private ImageView mPlayPause;
    private SeekBar mSeekBar;
    private TextView mCurrentTime;
    private TextView mTotalTime;

    private final UpdateLooper mUpdateLooper = new UpdateLooper(new UpdateLooper.Updater() {
        @Override
        public long update(boolean fromStart) {
            refreshProgress();
            return mPlayer != null && mPlayer.isPlaying() ? REFRESH_INTERVAL : -1;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUri = getIntent().getData();
        if (mUri == null) {
            MusicLog.e(TAG, "no uri to preview");
            finish();
            return;
        }
        setContentView(R.layout.audio_preview);
        mTitle = (TextView) findViewById(R.id.title);
        mArtist = (TextView) findViewById(R.id.artist_name);
        mPlayPause = (ImageView) findViewById(R.id.btn_play);
        mSeekBar = (SeekBar) findViewById(android.R.id.progress);
        mCurrentTime = (TextView) findViewById(R.id.currenttime);
        mTotalTime = (TextView) findViewById(R.id.totaltime);
        mPlayPause.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        // Only a file or a media provider entry can be looked up among the scanned songs.
        View open = findViewById(R.id.open_in_music);
        String scheme = mUri.getScheme();
        if ("file".equals(scheme) || "content".equals(scheme)) {
            open.setOnClickListener(this);
        } else {
            open.setVisibility(View.GONE);
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Playback starts once the storage permission is granted, in onPermissionCheckSuccess.
        permissionCheck();
    }

    @Override
    protected void onPermissionCheckSuccess() {
        // A repeated check, e.g. from onNewIntent, keeps the player that already runs.
        if (mPlayer != null) {
            return;
        }
        showInfo();
        play();
    }

    private void showInfo() {
        String title = getIntent().getStringExtra(EXTRA_DISPLAY_NAME);
        String artist = null;
        // A file the retriever can't read keeps the fallbacks below.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, mUri);
            if (TextUtils.isEmpty(title)) {
                title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            }
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        } catch (RuntimeException e) {
            MusicLog.e(TAG, "read tags of " + mUri, e);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                MusicLog.e(TAG, "release retriever", e);
            }
        }
        if (TextUtils.isEmpty(title)) {
            title = mUri.getLastPathSegment();
        }
        mTitle.setText(title);
        mArtist.setText(UIHelper.getLocaleArtistName(this, artist));
    }

    private void play() {
        mPlayer = new PlayerProxy(getApplicationContext());
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnCompletionListener(() -> {
            unregistAudioFocus();
            refreshPlayState();
        });
        mPlayer.setOnErrorListener((what, extra) -> MusicLog.e(TAG, Strings.formatStd("onError, what=%d, extra=%d", what, extra)));
        try {
            mPlayer.setDataSource(this, mUri);
            mPlayer.prepare();
        } catch (FileNotFoundException e) {
            failToPlay(R.string.file_not_found);
            return;
        } catch (Exception e) {
            MusicLog.e(TAG, "prepare " + mUri, e);
            failToPlay(R.string.fail_to_play);
            return;
        }
        int duration = mPlayer.getDuration();
        mSeekBar.setMax(Math.max(duration, 0));
        mTotalTime.setText(UIHelper.makeTimeString(this, Math.max(duration, 0)));
        start();
    }

    private void failToPlay(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        mPlayer.release();
        mPlayer = null;
        finish();
    }

    private void start() {
        mPlayer.start();
        registAudioFocus();
        refreshPlayState();
        mUpdateLooper.resume();
    }

    private void pause() {
        mPlayer.pause();
        unregistAudioFocus();
        refreshPlayState();
    }

    private void refreshPlayState() {
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPlayPause.setImageResource(playing ? R.drawable.icon_pause : R.drawable.icon_play);
    }

    private void refreshProgress() {
        if (mPlayer == null || mUserSeeking) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        mSeekBar.setProgress(position);
        mCurrentTime.setText(UIHelper.makeTimeString(this, position));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayer != null && mPlayer.isPlaying()) {
            pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUpdateLooper.pause();
        if (mPlayer != null) {
            unregistAudioFocus();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                if (mPlayer == null) {
                    return;
                }
                if (mPlayer.isPlaying()) {
                    pause();
                } else {
                    start();
                }
                break;
            case R.id.open_in_music:
                openInMusic();
                break;
        }
    }

    /**
     * Looks the file up among the scanned songs off the main thread, then hands the resulting
     * miui-music://service URI to the main activity, which plays the folder from this file. A file
     * that is not scanned yet gives no URI and a toast.
     */
    private void openInMusic() {
        final Context context = getApplicationContext();
        final Uri uri = mUri;
        final boolean fromQueue = getIntent().getBooleanExtra(EXTRA_EXCLUDE_BLACK_LIST, true);
        new AsyncTaskExecutor.LightAsyncTask<Void, Uri>() {
            @Override
            protected Uri doInBackground(Void params) {
                return "content".equals(uri.getScheme())
                        ? HybridUriCompact.fromPreviewMediaProvider(context, uri, fromQueue)
                        : HybridUriCompact.fromPreviewFile(uri, fromQueue);
            }

            @Override
            protected void onPostExecute(Uri result) {
                if (isFinishing()) {
                    return;
                }
                if (result == null) {
                    Toast.makeText(AudioPreview.this, R.string.preview_not_in_library, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, result);
                intent.setPackage(getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }.execute(null);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            mCurrentTime.setText(UIHelper.makeTimeString(this, progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mUserSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mUserSeeking = false;
        if (mPlayer != null) {
            mPlayer.seekTo(seekBar.getProgress());
        }
        refreshProgress();
    }

    private void registAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    private void unregistAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this);
    }

    /**
     * Any loss of focus pauses the preview; it resumes only by the play button.
     */
    @Override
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
                    refreshPlayState();
                }
                break;
        }
    }
}
