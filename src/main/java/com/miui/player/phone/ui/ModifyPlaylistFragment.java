/*
 * Lets the user rename a playlist and replace its cover image, then saves both changes in the
 * background. The song group comes from the fragment arguments; the title field and cover view
 * start from it, and isInfoChanged compares the edits against it. A new cover is chosen in steps:
 * pick an image (request 1), crop it into a numbered temp file (request 2), turn the result into a
 * file URI kept in mTempCoverUri, and show a decoded preview. On confirm, or when the user
 * confirms saving on the way back, savePlaylist checks the name against reserved and existing user
 * playlist names. It then copies the cover into the playlist directory and updates the playlist
 * record on a worker thread.
 */
package com.miui.player.phone.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.component.IBackKeyConsumer;
import com.miui.player.component.MusicBaseFragment;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.component.dialog.ConfirmDialog;
import com.miui.player.content.MusicStore;
import com.miui.player.content.toolbox.PlaylistManager;
import com.miui.player.phone.util.PlayListNameWatcher;
import com.miui.player.util.StorageConfig;
import com.miui.player.util.StorageUtils;
import com.miui.player.util.UIHelper;
import com.miui.player.util.ViewInjector;
import com.miui.player.util.volley.VolleyHelper;
import com.miui.player.view.NetworkSwitchImage;
import com.miui.player.view.TitleView;
import com.xiaomi.music.online.model.SongGroup;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.FileOperations;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ModifyPlaylistFragment extends MusicBaseFragment implements View.OnClickListener, IBackKeyConsumer {
    public static final String KEY_SONG_GROUP = "song_group";
    private static final String TAG = "ModifyPlaylistFragment";
    private static final String PACKAGE_NAME_SYSTEM_GALLERY = "com.miui.gallery";
    public static final int RETURN_CODE_SET_LOCAL_ALBUM = 1;
    public static final int RETURN_CODE_SET_CROP_ALBUM = 2;

    private static final String[] IMAGE_SUPPORT_PATTERN = new String[]{
            "jpg",
            "png",
    };
    private static final int MAX_INPUT_LENGTH = 200;
    @BindView(R.id.title_bar)
    TitleView mActionBar;
    @BindView(R.id.playlist_cover)
    NetworkSwitchImage mPlaylistCover;
    @BindView(R.id.edt_title)
    EditText mEditTitle;
    private SongGroup mSongGroup;
    /**
     * Static, so it is shared by all instances; it picks the temp crop file name and goes up after
     * each accepted crop, e.g. screenshot_cover0.jpg and then screenshot_cover1.jpg.
     */
    private static int mScreenShotNum = 0;
    /**
     * File URI of the newly chosen cover; it stays null until a crop result is accepted, and any
     * non-null value counts as an unsaved change.
     */
    private Uri mTempCoverUri;
    /**
     * Reserved names in several locales plus the names of user playlists with list_type 0, filled
     * once in onCreate.
     */
    private Set<String> mDisallowNames;
    private ImageBuilder.ImageLoader mImageLoader;
    /**
     * Set just before leaving after a save or a discard, so handleBackKey stops asking about
     * unsaved changes for that exit.
     */
    private boolean mIgnoreInfoChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getExtras();
        // The arguments must hold a SongGroup under KEY_SONG_GROUP, because later code uses
        // mSongGroup without null checks.
        mSongGroup = (SongGroup) args.getSerializable(KEY_SONG_GROUP);
        mImageLoader = VolleyHelper.newImageLoader();

        mDisallowNames = new HashSet<>();
        // Filled here so the set is ready before any save; this reads resources and queries the
        // provider on the calling thread.
        getDisallowNames(getActivity(), mDisallowNames);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The left title button goes back, and the back path may ask to save. The right button
        // saves only when something changed, and leaves only if the save was accepted, so a
        // rejected name keeps the screen open.
        switch (id) {
            case R.id.left:
                pressBack();
                break;
            case R.id.right:
                if (isInfoChanged()) {
                    if (savePlaylist()) {
                        pressBackAndIgnoreInfoChange();
                    }
                } else {
                    pressBackAndIgnoreInfoChange();
                }
                break;
            case R.id.playlist_cover:
                startPickCover();
                break;
            default:
                break;
        }
    }

    private void pressBackAndIgnoreInfoChange() {
        // The flag must be set before pressBack, or handleBackKey would show the confirm dialog
        // again for the same exit.
        mIgnoreInfoChange = true;
        pressBack();
    }

    private void showConfirmDialog() {
        ConfirmDialog.DialogArgs args = new ConfirmDialog.DialogArgs();
        args.title = getString(R.string.save_changes);
        args.message = getString(R.string.confirm_exit);
        args.positiveText = getString(android.R.string.yes);
        args.negativeText = getString(android.R.string.no);

        ConfirmDialog dialog = new ConfirmDialog();
        // Yes saves and leaves only if the save was accepted; No drops the edits and leaves at
        // once.
        dialog.setOnClickListenerEx(new ConfirmDialog.OnClickListenerEx() {
            @Override
            public void onPositiveClick(DialogInterface dialog, boolean checked) {
                if (savePlaylist()) {
                    pressBackAndIgnoreInfoChange();
                }
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, boolean checked) {
                pressBackAndIgnoreInfoChange();
            }
        });
        dialog.setDialogArgs(args);

        dialog.show(getFragmentManager());
    }

    private boolean isInfoChanged() {
        String name = mEditTitle.getText().toString();
        // Either a picked cover or a title that differs is a change; a title edited back to the
        // original with no new cover counts as unchanged.
        return mTempCoverUri != null || !TextUtils.equals(name, mSongGroup.name);
    }

    /**
     * Returns true as soon as the work is queued, not when the update ends; it returns false,
     * after a toast, only for an empty name or a reserved one.
     */
    private boolean savePlaylist() {
        final String name = mEditTitle.getText().toString();
        if (TextUtils.isEmpty(name)) {
            UIHelper.toastSafe(R.string.playlist_title_is_empty);
            return false;
        }

        // Keeping the current name is allowed even though it is in the set, because user playlist
        // names are in the set too; any other existing or reserved name is rejected by an exact,
        // case-sensitive match.
        if (this.mDisallowNames.contains(name) && !TextUtils.equals(mSongGroup.name, name)) {
            UIHelper.toastSafe(R.string.playlist_title_is_invalid);
            return false;
        }

        AsyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // newCover stays null when no cover was picked or the copy failed, and then an
                // empty string is passed as the cover.
                Uri newCover = null;
                if (mTempCoverUri != null) {
                    // 保存修改后的封面图
                    String newId = String.valueOf(mSongGroup.local_id) + "_" + System.currentTimeMillis();
                    newCover = copyCoverFileByStream(mTempCoverUri, mSongGroup.name, newId);
                }
                // Uses the application context because this runs on a worker thread that may
                // outlive the fragment.
                PlaylistManager.updatePlaylist(ApplicationHelper.instance().getContext(), name, newCover != null ? newCover.toString() : "", String.valueOf(mSongGroup.local_id), mSongGroup.list_type);
            }
        });
        return true;
    }

    private void startPickCover() {
        try {
            // Removes any old crop output under the current number. Without this, the fallback in
            // saveLocalPlaylistCover (no data URI but the file exists) could pick up a stale
            // image.
            File oldFile = getPlaylistCoverShotFile();
            if (oldFile.exists()) {
                oldFile.delete();
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, RETURN_CODE_SET_LOCAL_ALBUM);

        } catch (ActivityNotFoundException anfe) {
            UIHelper.toastSafe(getString(R.string.no_file_picker_find));
        }
    }

    private File getPlaylistCoverShotFile() {
        // The file is in the external temp directory, and its name depends on mScreenShotNum, so
        // calls made before and after the increment address different files.
        File file = new File(StorageUtils.getExternalTemp(), "screenshot_cover" + mScreenShotNum + ".jpg");
        FileOperations.ensureParentExists(file);
        return file;
    }

    private void startCropForCover(Uri uri) {
        if (uri == null) {
            return;
        }

        try {
            // The same value goes in as aspectX and aspectY, which asks for a square crop.
            int size = getResources().getDimensionPixelSize(R.dimen.nowplaying_album_large_size);
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", size);
            intent.putExtra("aspectY", size);
            // The cropper writes its result to the temp file; when it returns no data URI,
            // saveLocalPlaylistCover falls back to this file.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPlaylistCoverShotFile()));
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("noShowToast", true);
            intent.putExtra("ext_filter", IMAGE_SUPPORT_PATTERN);
            intent.putExtra("ext_file_first", true);
            intent.putExtra("back_to_parent_directory", false);
            // Prefer the system gallery cropper, fall back to any cropper if it is missing
            intent.setPackage(PACKAGE_NAME_SYSTEM_GALLERY);
            final PackageManager pm = this.getActivity().getPackageManager();
            final List<ResolveInfo> resolvedIntentActivities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // If the gallery package has no matching activity, the package is cleared so any
            // cropper can handle the intent; if none exists, startActivityForResult throws and the
            // toast below is shown.
            if (resolvedIntentActivities == null || resolvedIntentActivities.isEmpty()) {
                intent.setPackage(null);
            }
            startActivityForResult(intent, RETURN_CODE_SET_CROP_ALBUM);
        } catch (ActivityNotFoundException anfe) {
            UIHelper.toastSafe(getString(R.string.no_system_cropper_find));
        }
    }

    @Override
    protected View onObtainView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        setFullActivity(true);
        View view = inflater.inflate(R.layout.modify_playlist_fragment, container, false);

        ViewInjector.bind(this, view);

        // The text is set before the watcher is attached, so the watcher only sees the user's
        // edits.
        mEditTitle.setText(mSongGroup.name);
        mEditTitle.addTextChangedListener(new PlayListNameWatcher(getActivity(), MAX_INPUT_LENGTH));
        mPlaylistCover.setOnClickListener(this);
        loadCover();
        mActionBar.setTitle(R.string.edit_playlist_info);
        mActionBar.setOnButtonClickListener(this);
        StatusBarHelper.setViewPaddingWithStatusBar(mActionBar);
        StatusBarHelper.setViewHeightWithStatusBar(mActionBar);
        return view;
    }

    private void loadCover() {
        // An empty URL shows the default album art first; setUrl is then called either way, with
        // gray placeholders for loading and for errors.
        String url = mSongGroup.getImageUrl();
        if (TextUtils.isEmpty(url)) {
            mPlaylistCover.setImageResource(R.drawable.music_default_album);
        }
        mPlaylistCover.setUrl(url, mImageLoader, R.drawable.album_default_cover_gray, R.drawable.album_default_cover_gray);
    }


    @Override
    protected void onPauseView() {
        super.onPauseView();
        // Hides the keyboard when the view pauses, so it does not stay open over the next screen.
        UIHelper.hideSoftKeyBoard(getActivity(), mEditTitle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop ends here and leaves the pending cover as it was.
        if (data == null || resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case RETURN_CODE_SET_LOCAL_ALBUM:
                Uri uri = data.getData();
                startCropForCover(uri);
                break;
            case RETURN_CODE_SET_CROP_ALBUM:
                saveLocalPlaylistCover(data.getData());
                break;
            default:
                break;

        }
    }

    /**
     * Turns the crop result into a file URI. It handles MediaStore image URIs, media document URIs
     * of type image, Google Photos URIs and plain paths ending in jpg or png, and toasts for other
     * forms. When there is no data URI it falls back to the temp crop file.
     */
    private void saveLocalPlaylistCover(Uri data) {
        Uri uri = null;
        if (data != null) {
            Context context = getThemedContext();
            String path;
            // For MediaStore image URIs, the last path segment is the row id used to look up the
            // file path.
            if (data.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                path = getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?",
                        new String[]{data.getLastPathSegment()});
            } else if (DocumentsContract.isDocumentUri(context, data)) {
                if ("com.android.providers.media.documents".equals(data.getAuthority())) {
                    final String docId = DocumentsContract.getDocumentId(data);
                    // Media document ids have the form "type:id", e.g. "image:42" splits into type
                    // "image" and id "42".
                    final String[] split = docId.split(":");
                    final String type = split[0];
                    if ("image".equals(type)) {
                        path = getDataColumn(
                                context,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                "_id=?",
                                new String[]{
                                        split[1]
                                });
                    } else {
                        UIHelper.toastSafe(getString(R.string.format_not_support));
                        MusicLog.i(TAG, "not support documentUri:" + data);
                        return;
                    }
                } else {
                    UIHelper.toastSafe(getString(R.string.format_not_support));
                    MusicLog.i(TAG, "not support documentUri:" + data);
                    return;
                }
            } else if ("com.google.android.apps.photos.contentprovider".equals(data.getAuthority())) {
                // These URIs carry the underlying content URI as their third path segment (index
                // 2), which is parsed and queried directly; shorter URIs are ignored.
                final List<String> paths = data.getPathSegments();
                if (paths.size() < 3) {
                    return;
                }
                path = paths.get(2);
                path = getDataColumn(context, Uri.parse(path), null, null);
            } else {
                // Other URIs are treated as file paths, and the suffix must be jpg or png in any
                // case. For example "/x/a.PNG" passes, while "/x/a." and "/x/a" are rejected.
                path = data.getPath();
                int pos = path.lastIndexOf(".");
                if (pos == -1 || pos == path.length() - 1) {
                    UIHelper.toastSafe(getString(R.string.format_not_support));
                    return;
                }
                String suffix = path.substring(pos + 1);
                boolean findService = false;
                for (String pattern : IMAGE_SUPPORT_PATTERN) {
                    if (pattern.equalsIgnoreCase(suffix)) {
                        findService = true;
                        break;
                    }
                }
                if (!findService) {
                    UIHelper.toastSafe(getString(R.string.format_not_support));
                    return;
                }
            }
            uri = Uri.fromFile(new File(path));
        } else {
            // With no data URI, the temp crop file is used only if the cropper actually wrote it.
            File f = getPlaylistCoverShotFile();
            if (f.exists()) {
                uri = Uri.fromFile(f);
            }
        }
        if (uri != null) {
            // Moving the counter on means the next pick deletes and writes a different file, so
            // the file that mTempCoverUri points to stays in place until the save copies it.
            mScreenShotNum++;
            mTempCoverUri = uri;
            // The view size is read on the UI thread and passed to the decoder as the size hint.
            final int height = mPlaylistCover.getHeight();
            final int width = mPlaylistCover.getWidth();
            new AsyncTaskExecutor.LightAsyncTask<Uri, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Uri uri) {
                    Context context = ApplicationHelper.instance().getContext();
                    // Pooled options are taken here and handed back right after the decode.
                    MediaBitmapFactory.BitmapExtraOptions options = MediaBitmapFactory.BitmapExtraOptions.Pool.acquire();
                    options.mSuggestWidth = width;
                    options.mSuggestHeight = height;
                    Bitmap bitmap = MediaBitmapFactory.decodeUriBySuggest(context, uri, options);
                    MediaBitmapFactory.BitmapExtraOptions.Pool.release(options);
                    // If the image cannot be decoded, the default album art is shown as the
                    // preview instead.
                    if (bitmap == null)
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.music_default_album);
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // Skips the update if the host is finishing by the time the decode ends.
                    if (isFinishing()) return;
                    mPlaylistCover.switchNextDrawable(new BitmapDrawable(bitmap), false);
                }
            }.execute(uri);
        }


    }

    /**
     * Copies the chosen image into the playlist cover file through the content resolver, so both
     * file and content URIs work. Errors are logged, and the method returns a file URI only if the
     * target file exists, otherwise null.
     */
    private Uri copyCoverFileByStream(Uri uri, String coverUrl, String localId) {
        ContentResolver resolver = ApplicationHelper.instance().getContext().getContentResolver();
        InputStream stream = null;
        FileOutputStream fileOutputStream = null;
        File coverFile = null;
        try {
            stream = resolver.openInputStream(uri);
            if (stream != null) {
                coverFile = getCoverFile(coverUrl, localId);
                fileOutputStream = new FileOutputStream(coverFile);
                FileOperations.copyFile(stream, fileOutputStream);
            }
        } catch (Exception e) {
            MusicLog.e(TAG, e.toString());
        } finally {
            // Both streams are closed whether or not the copy succeeded.
            StreamHelper.closeSafe(fileOutputStream);
            StreamHelper.closeSafe(stream);
        }

        if (coverFile != null && coverFile.exists()) {
            return Uri.fromFile(coverFile);
        }

        return null;
    }

    /**
     * Returns null when both the cover URL and the id are empty; otherwise the file is in the main
     * playlist directory, named from both values.
     */
    private File getCoverFile(String coverUrl, String localId) {
        if (TextUtils.isEmpty(coverUrl) && TextUtils.isEmpty(localId)) {
            return null;
        }
        return new File(StorageConfig.getPlaylistDirForMain(true), StorageConfig.getAlbumFileName(coverUrl, localId));
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the loader's pending requests and compacts its cache once the view is gone.
        if (mImageLoader != null) {
            mImageLoader.clear();
            mImageLoader.getCache().compact();
        }
    }

    private void getDisallowNames(Context context, Set<String> disallowNames) {

        addSystemPlaylistNames(context, disallowNames);
        addUserPlaylistNames(disallowNames);
    }


    private void addUserPlaylistNames(Set<String> disallowNames) {
        // Reads the name column of every private playlist with list_type 0; duplicate names
        // collapse in the set.
        Cursor cursor = SqlUtils.query(ApplicationHelper.instance().getContext(), MusicStore.Playlists.URI_PRIVATE,
                new String[]{"name"},
                "list_type=?", new String[]{String.valueOf(0)}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    disallowNames.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }

    }

    /**
     * Adds the reserved names under the current locale, US English, Simplified Chinese and Taiwan
     * Chinese, so no translation of a reserved name can be used. The configuration is copied, so
     * the context's own resources keep their locale.
     */
    private void addSystemPlaylistNames(Context context, Set<String> disallowNames) {
        Resources resources = context.getResources();
        AssetManager assets = resources.getAssets();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration config = new Configuration(resources.getConfiguration());
        Locale lastLocale = config.locale;
        addReservedPlaylistNames(resources, disallowNames);
        config.locale = Locale.US;
        resources = new Resources(assets, metrics, config);
        addReservedPlaylistNames(resources, disallowNames);
        config.locale = Locale.SIMPLIFIED_CHINESE;
        resources = new Resources(assets, metrics, config);
        addReservedPlaylistNames(resources, disallowNames);
        config.locale = Locale.TAIWAN;
        resources = new Resources(assets, metrics, config);
        addReservedPlaylistNames(resources, disallowNames);
        config.locale = lastLocale;
        resources = new Resources(assets, metrics, config);
    }


    /**
     * Adds four reserved names from whichever resources it is given.
     */
    private void addReservedPlaylistNames(Resources resources, Set<String> disallowNames) {
        disallowNames.add(resources.getString(R.string.favorite_playlist));
        disallowNames.add(resources.getString(R.string.all_tracks));
        disallowNames.add(resources.getString(R.string.ktv_playlist));
        disallowNames.add(resources.getString(R.string.create_playlist));
    }

    @Override
    public boolean handleBackKey() {
        // Takes the back key and shows the save dialog only when there are unsaved changes and the
        // fragment is not already leaving; otherwise it returns false and lets back go on.
        if (!mIgnoreInfoChange && isInfoChanged()) {
            showConfirmDialog();
            return true;
        }
        return false;
    }
}
