/*
 * Shows a song's title, artist and album in three labelled edit fields and, on confirm, writes any
 * change to the audio file's tags and to the content provider. onCreate reads the passed Song and
 * keeps its original values. onObtainView binds the views and enables editing only for source 1.
 * The first onResumeView fills the fields. The right title button checks the input, copies the
 * field text and song data, starts the write on AsyncTaskExecutor and leaves the screen at once.
 * The background task compares the text against the values kept in onCreate, so it writes nothing
 * when the text is unchanged or the source is not 1.
 */
package com.miui.player.phone.ui;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.Unbinder;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.component.MusicBaseFragment;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.content.MusicStoreBase;
import com.miui.player.meta.ID3Manager;
import com.miui.player.util.UIHelper;
import com.miui.player.util.ViewInjector;
import com.miui.player.view.TitleView;
import com.xiaomi.music.online.model.Song;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;

import java.io.File;
import java.util.ArrayList;

public class ModifyInfoFragment extends MusicBaseFragment implements View.OnClickListener {
    public static final String TAG = "ModifyInfoFragment";

    /**
     * Extras key under which the caller passes the Song parcelable that onCreate reads.
     */
    public static final String KEY_SONG = "song";

    @BindView(R.id.title_bar)
    TitleView mTitleView;

    @BindView(R.id.song_name_line)
    View mSongNameLine;

    @BindView(R.id.artist_name_line)
    View mArtistNameLine;

    @BindView(R.id.album_name_line)
    View mAlbumNameLine;

    private Song mSong;
    private EditText mSongNameEdit;
    private EditText mArtistEditText;
    private EditText mAlbumEditText;

    /**
     * True until the first onResumeView, so the fields are filled only once and later resumes keep
     * what the user has typed.
     */
    private boolean mFirstResume;
    /**
     * Values as they were at creation; the save task compares the edited text against these to
     * decide whether anything changed.
     */
    private String mRawSongName;
    private String mRawArtist;
    private String mRawAlbum;
    /**
     * Returned by ViewInjector.bind and released in onDestroyView, which sets the bound view
     * fields back to null.
     */
    private Unbinder mUnBinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extras hold no song, the original values below stay null.
        mSong = getExtras().getParcelable(KEY_SONG);
        if (mSong != null) {
            mRawSongName = mSong.mName;
            mRawAlbum = mSong.mAlbumName;
            mRawArtist = mSong.mArtistName;
        }
        mFirstResume = true;
    }

    @Override
    protected View onObtainView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        setFullActivity(true);
        View view = inflater.inflate(R.layout.modify_info_fragment, container, false);
        // Binding has to come first, because mTitleView and the three line views stay null until
        // it runs.
        mUnBinder = ViewInjector.bind(this, view);
        mTitleView.setOnButtonClickListener(this);
        mTitleView.setTitle(R.string.modify_song_info);
        StatusBarHelper.setViewHeightWithStatusBar(mTitleView);
        StatusBarHelper.setViewPaddingWithStatusBar(mTitleView);
        // Each line view reuses one layout with a label and a name field, so the same two ids are
        // looked up inside each line.
        TextView textView = mSongNameLine.findViewById(R.id.label);
        textView.setText(R.string.song_name);
        mSongNameEdit = mSongNameLine.findViewById(R.id.name);
        // Only local songs (source 1) can be edited
        mSongNameEdit.setEnabled(mSong.mSource == 1);

        textView = mArtistNameLine.findViewById(R.id.label);
        textView.setText(R.string.artist_name);
        mArtistEditText = mArtistNameLine.findViewById(R.id.name);
        mArtistEditText.setEnabled(mSong.mSource == 1);

        textView = mAlbumNameLine.findViewById(R.id.label);
        textView.setText(R.string.album_name);
        mAlbumEditText = mAlbumNameLine.findViewById(R.id.name);
        mAlbumEditText.setEnabled(mSong.mSource == 1);
        return view;
    }

    @Override
    public void onResumeView() {
        super.onResumeView();
        if (mFirstResume) {
            mFirstResume = false;
            loadInformation();
        }
    }

    @Override
    protected boolean isWhiteStatusBar() {
        return false;
    }

    @Override
    protected void onPauseView() {
        // The keyboard is tied to the song name field and is hidden before the view pauses.
        UIHelper.hideSoftKeyBoard(getThemedContext(), mSongNameEdit);
        super.onPauseView();
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before unbinding, because unbinding sets mTitleView to null.
        mTitleView.setOnButtonClickListener(null);
        mUnBinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            // The left title button goes back without saving.
            case R.id.left:
                pressBack();
                break;
            case R.id.right:
                final String currName = mSongNameEdit.getText().toString();
                final String currAlbum = mAlbumEditText.getText().toString();
                final String currArtist = mArtistEditText.getText().toString();
                // Title and artist must not be empty; the album may be empty and is saved as
                // given.
                if (TextUtils.isEmpty(currName)) {
                    UIHelper.toastSafe(getString(R.string.song_is_empty));
                    return;
                }
                if (TextUtils.isEmpty(currArtist)) {
                    UIHelper.toastSafe(getString(R.string.artist_is_empty));
                    return;
                }
                // Copies into final locals, so the task works from a snapshot that does not depend
                // on the fragment after pressBack below.
                final String rawSongName = mRawSongName;
                final String rawAlbum = mRawAlbum;
                final String rawArtist = mRawArtist;
                final int source = mSong.mSource;
                final String audioId = mSong.mId;
                final String globalId = mSong.getGlobalId();
                final String path = mSong.mPath;
                AsyncTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // For example, a song with source 1 whose artist changed gives true; an
                        // unchanged song, or any song with another source, gives false, and the
                        // task does nothing.
                        boolean modifyId3 = source == 1
                                && (!currName.equals(rawSongName)
                                || !currAlbum.equals(rawAlbum)
                                || !currArtist.equals(rawArtist));
                        if (modifyId3) {
                            ContentValues values = new ContentValues();
                            ContentValues scanValues = source == 1
                                    ? new ContentValues() : null;

                            // Writes the new tags into the file at path. The broadcast with the
                            // global id and path is sent only when the call returns 0; the
                            // provider update below runs whatever the result.
                            int result = ID3Manager.correct(new File(path), currName, currArtist,
                                    currAlbum, 0, false);
                            if (result == 0) {
                                Context context = ApplicationHelper.instance().getContext();
                                Intent intent = new Intent("key_changed_id3");
                                intent.putExtra("global_id", mSong.getGlobalId());
                                intent.putExtra("track_path", mSong.mPath);
                                context.sendBroadcast(intent);
                            }
                            values.put("title", currName);
                            values.put("album", currAlbum);
                            values.put("artist", currArtist);

                            if (scanValues != null) {
                                scanValues.put("title", currName);
                                scanValues.put("album", currAlbum);
                                scanValues.put("artist", currArtist);
                                scanValues.put("manual_modify_id3", String.valueOf(1));
                            }

                            // Besides the new text, the update clears the three online ids; the
                            // scanned row also gets manual_modify_id3 set to 1 and associated set
                            // to 0.
                            values.putNull("online_id");
                            values.putNull("online_album_id");
                            values.putNull("online_artist_id");

                            if (scanValues != null) {
                                scanValues.putNull("online_id");
                                scanValues.putNull("online_album_id");
                                scanValues.putNull("online_artist_id");
                                scanValues.put("associated", String.valueOf(0));
                            }

                            // One update targets the audio row for this source and id, and a
                            // second, when scanValues exists, targets the scanned-audio row. Both
                            // go in one applyBatch call to the private authority.
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                                    MusicStoreBase.Audios.getItemUri(source, audioId, false));
                            builder.withValues(values);

                            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                            operations.add(builder.build());

                            if (scanValues != null) {
                                builder = ContentProviderOperation.newUpdate(
                                        MusicStoreBase.ScannedAudios.getItemUri(audioId));
                                builder.withValues(scanValues);
                                operations.add(builder.build());
                            }

                            SqlUtils.applyBatch(ApplicationHelper.instance().getContext(),
                                    "com.miui.player.private", operations);
                            // Runs only after the batch, so receivers of the change broadcast and
                            // the success toast follow the provider update.
                            notifySongInfoChange(globalId);
                            UIHelper.toastSafe(ApplicationHelper.instance().getContext()
                                    .getString(R.string.modify_song_info_success));
                        }
                    }
                });
                // Leaves the screen at once; the save goes on in the background, and its toast may
                // appear after the fragment is gone.
                pressBack();
                break;
        }
    }

    /**
     * Fills the fields from mSong; it is called only from the first onResumeView, after the views
     * have been bound.
     */
    private void loadInformation() {
        mSongNameEdit.setText(mSong.mName);
        mArtistEditText.setText(mSong.mArtistName);
        mAlbumEditText.setText(mSong.mAlbumName);
    }

    /**
     * Wraps the single id in a one-item global_ids list and sends it through the application
     * context, so it does not rely on the fragment still being attached.
     */
    private void notifySongInfoChange(String songId) {
        Intent intent = new Intent("com.miui.player.SONG_INFO_CHANGE");
        ArrayList<String> songIdList = new ArrayList<>();
        songIdList.add(songId);
        intent.putStringArrayListExtra("global_ids", songIdList);
        Context context = ApplicationHelper.instance().getContext();
        context.sendBroadcast(intent);
    }
}
