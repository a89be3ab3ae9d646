/*
 * Shows the app's system downloads as a sectioned list and lets the user open, retry-report,
 * share, delete, pause and resume them. A DownloadInfoLoader feeds lists of DownloadInfo into a
 * MobileAdapter. A footer row collapses or expands the downloaded section. Long-press starts a
 * modal multi-choice mode run by the nested ModeCallback. That callback and the fragment share the
 * mSelectedIds map of download id to DownloadInfo, which is filled as rows are checked and cleared
 * when the mode ends or a delete is confirmed. Bulk pause and resume query DownloadManager on
 * their own threads and pass the matching ids to SystemDownloadHelper.
 */
package com.android.providers.downloads.ui.fragment;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.providers.downloads.ui.DownloadList;
import com.android.providers.downloads.ui.adapter.MobileAdapter;
import com.android.providers.downloads.ui.adapter.viewcontroller.EmptyViewController;
import com.android.providers.downloads.ui.loader.DeleteDownloadsTask;
import com.android.providers.downloads.ui.loader.DownloadInfo;
import com.android.providers.downloads.ui.loader.DownloadInfoLoader;
import com.android.providers.downloads.ui.utils.CursorUtils;
import com.android.providers.downloads.ui.utils.DialogUtils;
import com.android.providers.downloads.ui.utils.DownloadUtils;
import com.android.providers.downloads.ui.utils.MimeUtils;
import com.android.providers.downloads.ui.utils.SystemDownloadHelper;
import com.android.providers.downloads.ui.view.EditableListView;
import com.android.providers.downloads.ui.view.EditableListViewWrapper;
import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.miui.player.component.MultiChoiceMenuHelper;
import com.miui.player.component.StatusBarHelper;
import com.miui.player.component.dialog.AlertDialogBuilder;
import com.miui.player.component.dialog.ConfirmDialog;
import com.miui.player.phone.ui.AudioPreview;
import com.miui.player.view.ActivityLayout;
import com.miui.player.view.AlertWindow;
import com.miui.player.view.NavigatorView;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.MusicTrackEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own loader callback, scroll and click listener, checkability filter for the editable
 * list, and menu callback, so most list events land in this one object.
 */
public class MobileFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<DownloadInfo>>, AbsListView.OnScrollListener,
                                                        AdapterView.OnItemClickListener, EmptyViewController.RecommendViewHeightI, EditableListView.ItemCheckFilter, MultiChoiceMenuHelper.OptionMenuCallback {
    public static final String TAG = "MobileFragment";
    /**
     * Id under which the download list loader is registered with this fragment's LoaderManager in
     * initLoader.
     */
    public static final int LOADER_ID_DOWNLOAD_ALL = 1000;
    /**
     * Static and shared by every instance; true from any non-idle scroll state until the list
     * settles back to idle.
     */
    public static boolean isScrollerBusy;
    /**
     * Static flag set true at the end of onResume and false in onStop rather than onPause, so it
     * stays true while the fragment is only paused.
     */
    public static boolean isResumed;

    /**
     * Row positions in the more-options popup; they must match the order of the names array built
     * in showMoreDiaglog.
     */
    private static final int LONG_CLICK_ACTION_START_ALL = 0;
    private static final int LONG_CLICK_ACTION_PAUSE_ALL = 1;

    private View mRootView;
    private NavigatorView mNavigatorView;
    private ListView mListView;
    private EditableListViewWrapper mEditableListView;
    private ViewGroup mMenuContainer;
    private MultiChoiceMenuHelper mMultiChoiceMenuHelper;
    private ModeCallback mModeCallback;
    private View mSpreadView;
    private MobileAdapter mMobileAdapter;
    /**
     * Selected downloads keyed by download id; only rows of the download view type are ever added,
     * and entries are removed by id alone.
     */
    private final Map<Long, DownloadInfo> mSelectedIds = new ArrayMap<Long, DownloadInfo>();
    /**
     * Kept so onResume can force a reload and onPause can detach the loader's content observer;
     * assigned in onCreateLoader.
     */
    private DownloadInfoLoader mDownloadInfoLoader;
    private View mActionBar;
    /**
     * Cached copy of the callback's edit state, refreshed each time isEditable is called.
     */
    private boolean mIsEditable;

    @Override
    public void onStop() {
        // Cleared here instead of in onPause, so isResumed still reads true while another window
        // partly covers the fragment.
        isResumed = false;
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates without attaching to the container; the fragment framework attaches the
        // returned root itself.
        mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.downloadmanagerui_download_list_fragment, container, false);
        initUI();
        return mRootView;
    }

    private void initUI() {
        // Registers the hosting DownloadList activity for action-mode events on the root layout,
        // so the root must be an ActivityLayout and the host a DownloadList or the casts fail.
        setHasOptionsMenu(true);
        ((ActivityLayout) mRootView).addActionModeCallBack((DownloadList) getActivity());
        mNavigatorView = (NavigatorView) mRootView.findViewById(R.id.navigator);
        mNavigatorView.setTitle(R.string.download_manage);

        // The more button, which opens the pause-all and resume-all popup, is only offered when
        // the helper reports pause and resume support; otherwise the navigator gets a different
        // option set.
        if (SystemDownloadHelper.isSupportResumeAndPause()){
            mNavigatorView.setOption(7);
            mNavigatorView.setOperationIcon(R.drawable.more_icon, R.string.more);
            mNavigatorView.setOnOperationClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreDiaglog();
                }
            });
        } else {
            mNavigatorView.setOption(3);
        }

        mNavigatorView.setOnHomeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Multiple-modal choice makes a long press start an action mode whose events go through
        // the wrapper to ModeCallback, while isItemCheckable limits which rows can be checked.
        mListView = (ListView) mRootView.findViewById(android.R.id.list);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mEditableListView = new EditableListViewWrapper(mListView);
        mEditableListView.setItemCheckFilter(this);
        mModeCallback = new ModeCallback(this, mListView, mNavigatorView);
        mEditableListView.setMultiChoiceModeListener(mModeCallback);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mMobileAdapter = new MobileAdapter(getActivity(), this);
        // The footer is added before the adapter is set, which older list view versions require
        // for footers to be shown at all.
        initSpreadFooterView();
        mEditableListView.setAdapter(mMobileAdapter);

        mMenuContainer = (ViewGroup) mRootView.findViewById(R.id.menu_container);
        initOptionMenu(mMenuContainer);
        // The bottom delete menu stays hidden until ModeCallback.onCreateActionMode shows it.
        mMenuContainer.setVisibility(View.GONE);

        mActionBar = mRootView.findViewById(R.id.actionbar);
        // Sizes and pads the action bar so its content sits below the status bar.
        StatusBarHelper.setViewHeightWithStatusBar(mActionBar);
        StatusBarHelper.setViewPaddingWithStatusBar(mActionBar);

    }

    /**
     * Builds a one-entry delete menu; the helper is created only once and reused on later calls,
     * with this fragment as the menu callback.
     */
    private void initOptionMenu(ViewGroup container) {
        ArrayList<MultiChoiceMenuHelper.MenuInfo> menuInfos = new ArrayList<MultiChoiceMenuHelper.MenuInfo>();
        menuInfos.add(new MultiChoiceMenuHelper.MenuInfo(R.id.action_delete, R.string.action_item_delete, R.drawable.action_button_delete_light));

        if (mMultiChoiceMenuHelper == null) {
            mMultiChoiceMenuHelper = new MultiChoiceMenuHelper(getActivity(), container);
        }
        mMultiChoiceMenuHelper.createMultiChoiceOptionsMenu(menuInfos, this);
    }

    private void initSpreadFooterView() {
        // Reuses the section-title row layout as the expand footer, hiding its title text so only
        // the extend label shows.
        mSpreadView = LayoutInflater.from(getActivity()).inflate(R.layout.downloadmanagerui_download_list_item_title, null);
        TextView title = (TextView) mSpreadView.findViewById(R.id.title);
        title.setVisibility(View.GONE);
        // Starts hidden; dealFootView makes it visible once there are enough downloaded items to
        // collapse.
        mSpreadView.setVisibility(View.GONE);
        mListView.addFooterView(mSpreadView);
        mSpreadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Expanding is one-way from the footer: the adapter shows all items and the footer
                // is removed until dealFootView decides to add it again.
                mMobileAdapter.setIsSpread(true);
                mListView.removeFooterView(mSpreadView);
            }
        });
    }

    public MobileAdapter getMobileAdapter() {
        return mMobileAdapter;
    }

    /**
     * Adds on check and removes on uncheck; the uncheck path works with a null info because only
     * the id is used.
     */
    public void onDownloadSelectionChanged(long downloadId, boolean checked, DownloadInfo info) {
        if (checked) {
            mSelectedIds.put(downloadId, info);
        } else {
            mSelectedIds.remove(Long.valueOf(downloadId));
        }
    }

    /**
     * Returns true as soon as any selected download reports isDownloaded; an empty selection gives
     * false.
     */
    public boolean isContainsDownloaded() {
        boolean containsDownloaded = false;
        for (Map.Entry<Long, DownloadInfo> entry : mSelectedIds.entrySet()) {
            if (entry.getValue().isDownloaded()) {
                containsDownloaded = true;
                break;
            }
        }
        return containsDownloaded;
    }

    /**
     * True only when every selected download is downloaded, so an empty selection also gives true;
     * an empty URI on a downloaded item is only logged and does not change the result.
     */
    public boolean shareble() {
        boolean shareble = true;
        for (Map.Entry<Long, DownloadInfo> entry : mSelectedIds.entrySet()) {
            boolean isDownloaded = entry.getValue().isDownloaded();
            String uri = entry.getValue().mDownloadUri;
                if (isDownloaded) {
                    if (TextUtils.isEmpty(uri)) {
                        MusicLog.d(TAG, "uri is empty when judge shareble");
                    }
                } else {
                    shareble = false;
                    MusicLog.d(TAG, "setShareble_shareble_1:shareble = false;");
                    break;
                }
        }
        return shareble;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader is started once the view exists, so onLoadFinished can safely touch the
        // adapter and list view.
        initLoader();
        registerNetStateReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initLoader() {
        // initLoader calls onCreateLoader immediately when no loader with this id exists, which
        // sets mDownloadInfoLoader before onResume runs.
        getLoaderManager().initLoader(LOADER_ID_DOWNLOAD_ALL, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDownloadInfoLoader!= null){
            // Forces a fresh query every time the fragment returns to the foreground, since the
            // content observer was detached in onPause.
            mDownloadInfoLoader.forceLoad();
        }
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDownloadInfoLoader != null) {
            // Stops change notifications while paused; onResume makes up for missed changes by
            // forcing a load.
            mDownloadInfoLoader.unRegisterContentObserver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        isScrollerBusy = scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public int getCheckableItemCount() {
        return mMobileAdapter.getEditableCount();
    }

    @Override
    public boolean isItemCheckable(int position) {
        // Only download rows can be checked; section title rows of other view types are skipped by
        // the editable list.
        return mMobileAdapter.getItemViewType(position) == DownloadInfo.VIEW_TYPE_DOWNLOAD;
    }

    @Override
    public void onMenuSelected(int menuId) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against clicks while the adapter is empty, when getItem would have nothing to
        // return.
        if (mMobileAdapter.getCount() > 0) {
            handleItemClick(mMobileAdapter.getItem(position));
        }
    }

    /**
     * Picks an action by status: paused items explain why they wait, successful items open in the
     * preview, failed items show an error dialog offering delete; any other status, such as
     * running or pending, does nothing.
     */
    private void handleItemClick(DownloadInfo info) {
        final long downloadId = info.mDownloadId;
        int status = info.mStatus;
        switch (status) {
            case DownloadManager.STATUS_PAUSED:
                // A download waiting for Wi-Fi gets a dialog that can allow it over mobile data;
                // one paused for power saving only gets a toast.
                if (isPausedForWifi(info)) {
                    DialogUtils.showDownloadTrafficDialog(getActivity(), downloadId);
                } else if (isPausedInPowerSaveMode(info)) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.paused_in_power_save_mode,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                MusicTrackEvent.buildCount("downloadmanager_open_one",MusicTrackEvent.TO_ALL).apply();
                openCurrentDownload(info);
                break;
            case DownloadManager.STATUS_FAILED:
                showFailedDialog(downloadId, info.mFilePath, R.string.dialog_title_not_available, getErrorMessage(info));
                break;
        }
    }

    private boolean isPausedForWifi(DownloadInfo info) {
        return info.mReason == DownloadManager.PAUSED_QUEUED_FOR_WIFI;
    }

    // Reason code reported while paused in power save mode
    private boolean isPausedInPowerSaveMode(DownloadInfo info) {
        return info.mReason == 7;
    }

    /**
     * Maps DownloadManager failure reasons to messages; insufficient space and file-already-exists
     * choose their text by isOnExternalStorage, and any unknown reason falls back to the generic
     * failure body.
     */
    private String getErrorMessage(DownloadInfo info) {
        switch (info.mReason) {
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return isOnExternalStorage(info) ?
                        getString(R.string.dialog_insufficient_space_on_external) :
                            getString(R.string.dialog_insufficient_space_on_cache);

                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            return getString(R.string.dialog_media_not_found);
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            return getString(R.string.dialog_cannot_resume);
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            return isOnExternalStorage(info) ?
                                    getString(R.string.dialog_file_already_exists) :
                                        getUnknownErrorMessage();
                        default:
                            return getUnknownErrorMessage();
        }
    }

    private boolean isOnExternalStorage(DownloadInfo info) {
        boolean onExternalStorage = true;
        final String localUriString = info.mLocalUri;
        if (localUriString == null) {
            onExternalStorage = false;
        } else {
            Uri localUri = Uri.parse(localUriString);
            String scheme = localUri.getScheme();
            if (!scheme.equals("file")) {
                onExternalStorage = false;
            } else {
                String path = localUri.getPath();
                String externalRoot = Environment.getExternalStorageDirectory().getPath();
                if (!path.startsWith(externalRoot)) {
                    onExternalStorage = false;
                }
            }
        }
        return onExternalStorage;
    }

    private String getUnknownErrorMessage() {
        return getString(R.string.dialog_failed_body);
    }

    /**
     * Static, so the listener holds only the id and path, not the fragment; the delete runs on
     * AsyncTaskExecutor so the dialog click never blocks the UI thread.
     */
    private static DialogInterface.OnClickListener getDeleteClickHandler(final long downloadId, final String filePath) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AsyncTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        SystemDownloadHelper.deleteDownload(downloadId, true, filePath);
                    }
                });
            }
        };
    }

    /**
     * Restarts only if a status row for the id can still be read; cursor errors are printed and
     * the cursor is closed in every case.
     */
    private DialogInterface.OnClickListener getRestartClickHandler(final long downloadId) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Cursor cursor = null;
                try {
                    cursor = CursorUtils.getStatusByDownloadId(downloadId, getActivity());
                    if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                        SystemDownloadHelper.restartDownload(downloadId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

            }
        };
    }

    /**
     * Opening and closing a read descriptor first checks that the file is still reachable; if that
     * throws, the user gets the file-missing dialog with a delete option and nothing is launched.
     */
    private void openCurrentDownload(DownloadInfo info) {
        Uri currentUri = Uri.parse(info.mLocalUri);
        try {
            getActivity().getContentResolver().openFileDescriptor(currentUri, "r").close();
        } catch (Exception e) {
            showFailedDialog(info.mDownloadId, info.mFilePath, R.string.dialog_file_missing_title, getString(R.string.dialog_file_missing_body));
            return;
        }
        try {
            Intent intent = new Intent(getActivity(), AudioPreview.class);
            intent.setAction(Intent.ACTION_VIEW);
            String mine = info.mMediaType;
            // When the stored media type is empty the MIME type is guessed from the file name's
            // extension.
            if (TextUtils.isEmpty(mine)) {
                mine = MimeUtils.guessMimeTypeFromExtension(DownloadUtils.getExstionFromFileName(info.mFilePath));
            }
            intent.setDataAndType(currentUri, mine);
            String title = info.mTitle;
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra("display_name", title);
            }
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Restricting the intent to this app's package sends it to the in-app audio preview,
            // and the host activity is finished once it starts.
            intent.setPackage(getActivity().getPackageName());
            intent.putExtra("exclude_black_list", false);
            startActivity(intent);
            getActivity().finish();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), R.string.download_no_application_title, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every failure dialog offers only a delete button, wired to the static delete handler for the
     * same id and path.
     */
    private void showFailedDialog(long downloadId, String filePath, int titleResource, String message) {
        new AlertDialogBuilder(getActivity())
            .setTitle(getString(titleResource))
            .setMessage(message)
            .setNegativeButton(R.string.delete_download, getDeleteClickHandler(downloadId, filePath)).show();
    }

    /**
     * Shows a confirm dialog for the given downloads; an empty array returns without showing
     * anything.
     */
    private void deleteDownloadsDialog(final ActionMode actionmode, final DownloadInfo... downloadInfos) {
        int selectedCount = downloadInfos.length;
        if (selectedCount <= 0) {
            return;
        }
        // Read from mSelectedIds now, while it still holds the selection; the caller finishes the
        // action mode right after this call, which clears the map.
        boolean containsDownloaded = isContainsDownloaded();
        String title = getResources().getQuantityString(R.plurals.dialog_confirm_delete_downloads_message,
                selectedCount, selectedCount);
        ConfirmDialog.DialogArgs dialogArgs = new ConfirmDialog.DialogArgs();
        dialogArgs.title = this.getActivity().getString(R.string.delete_download);
        dialogArgs.message = title;
        dialogArgs.positiveText = this.getActivity().getString(android.R.string.ok);
        dialogArgs.negativeText = this.getActivity().getString(android.R.string.cancel);
        dialogArgs.cancelable = true;
        // The extra checkbox is offered, unchecked by default, only when some selected item is
        // already downloaded; its state is handed to DeleteDownloadsTask on confirm.
        if (containsDownloaded) {
            dialogArgs.checkDefaultValue = false;
            dialogArgs.checkhint = getActivity().getResources().getString(R.string.dialog_confirm_delete_checkbox_message);
        }

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setOnClickListenerEx(new ConfirmDialog.OnClickListenerEx() {
            @Override
            public void onPositiveClick(DialogInterface dialog, boolean checkState) {
                if (actionmode != null) {
                    actionmode.finish();
                }

                // The task works from the downloadInfos array captured at call time, so clearing
                // the shared selection here does not shrink what gets deleted.
                mSelectedIds.clear();
                DeleteDownloadsTask.startDownloadTask(getActivity(), MobileFragment.this, checkState, downloadInfos);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, boolean checkState) {
            }
        });
        dialog.setDialogArgs(dialogArgs);
        dialog.show(getActivity().getSupportFragmentManager());
    }

    /**
     * With more than one selection, builds a multi-send of file URIs for each sharable item that
     * has both a media type and a path, typed with findCommonMimeType; otherwise builds a single
     * send whose type falls back to a guess from the extension. The chooser starts only if some
     * activity accepts the raw intent, and the method returns true either way.
     */
    public boolean shareDownloadedFiles() {
        Intent intent = new Intent();
        if (mSelectedIds.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> streams = new ArrayList<Uri>();
            ArrayList<String> types = new ArrayList<String>();
            for(Long index: mSelectedIds.keySet()) {
                DownloadInfo info = mSelectedIds.get(index);
                if (!isItemSharable(index)) {
                    continue;
                }
                String mediaType = info.mMediaType;
                String filePath = info.mFilePath;
                if (TextUtils.isEmpty(mediaType) || TextUtils.isEmpty(filePath)) {
                    continue;
                }
                streams.add(Uri.fromFile(new File(filePath)));
                types.add(mediaType);
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
            intent.setType(findCommonMimeType(types));
        } else {
            for(Long index: mSelectedIds.keySet()) {
                DownloadInfo info = mSelectedIds.get(index);
                intent.setAction(Intent.ACTION_SEND);
                if (isItemSharable(index)) {
                    if (!TextUtils.isEmpty(info.mFilePath)) {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(info.mFilePath)));
                        String mime = null;
                        if (!TextUtils.isEmpty(info.mMediaType)) {
                            mime = info.mMediaType;
                        } else {
                            String exstion = DownloadUtils.getExstionFromFileName(info.mFilePath);
                            if (!TextUtils.isEmpty(exstion) ) {
                                mime = MimeUtils.guessMimeTypeFromExtension(exstion);
                            }
                        }
                        intent.setType(mime);
                    }
                }
            }
        }

        Intent chooser = Intent.createChooser(intent, getText(R.string.download_share_dialog));
        // Verify that the intent will resolve to an activity
        final PackageManager packageManager = getActivity().getPackageManager();
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null && !list.isEmpty()) {
            startActivity(chooser);
        }
        return true;
    }

    /**
     * If every selection is downloaded, each item counts as sharable; otherwise the item must
     * appear in the adapter with STATUS_SUCCESSFUL and a file that exists on disk.
     */
    private boolean isItemSharable(long index) {
        if (shareble()) {
            return true;
        }
        boolean itemSharable = false;
        for (int i = 0; i < mMobileAdapter.getCount(); i++) {
            DownloadInfo info = mMobileAdapter.getItem(i);
            if (info.mDownloadId == index) {
                itemSharable = info.mStatus == DownloadManager.STATUS_SUCCESSFUL &&
                        getFile(mSelectedIds.get(index).mFilePath) != null;
                break;
            }
        }
        return itemSharable;
    }

    private void startTaskDetail(long downloadId) {
    }

    private void registerNetStateReceiver() {
    }

    /**
     * Returns a File only for a non-empty path that exists; empty or missing paths give null.
     */
    private File getFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        if (file.exists()) {
            return file;
        }
        return null;
    }

    private String findCommonMimeType(ArrayList<String> types) {
        String finalType = findCommonString(types);
        if (finalType != null) {
            return finalType;
        }

        ArrayList<String> majorTypes = new ArrayList<String>();
        for (String type : types) {
            if (type == null) {
                continue;
            }
            int idx = type.indexOf('/');
            majorTypes.add(type.substring(0, idx));
        }

        String majorType = findCommonString(majorTypes);
        if (majorType != null) {
            return majorType + "/*";
        } else {
            return "*/*";
        }
    }

    /**
     * Returns the first element when every element equals it, and null when any differs or the
     * collection is empty.
     */
    private String findCommonString(Collection<String> collection) {
        boolean isCommon = true;
        String first = null;
        for (String current : collection) {
            if (first == null) {
                first = current;
            } else {
                if (!first.equals(current)) {
                    isCommon = false;
                    break;
                }
            }
        }
        return isCommon ? first : null;
    }

    @Override
    public Loader<List<DownloadInfo>> onCreateLoader(int id, Bundle args) {
        // Kept in a field so the lifecycle methods can reload the loader and detach its observer.
        mDownloadInfoLoader = new DownloadInfoLoader();
        return mDownloadInfoLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<DownloadInfo>> loader, List<DownloadInfo> data) {
        // After each load the adapter data is swapped, the footer is re-evaluated, and, only
        // during the action mode, the delete button state is refreshed, since setMenuItemState
        // needs the button that onCreateActionMode sets.
        mMobileAdapter.changeData(data);
        dealFootView();
        if (isEditable()) {
            MusicLog.d(TAG, "setShareble_0");
            mModeCallback.setMenuItemState();
        }
    }

    /**
     * Removes the footer first so it is never added twice. It is shown when downloaded plus
     * downloading is at least 5 and downloaded exceeds 2. Example: 4 downloaded and 1 downloading
     * gives 5 and 4, so an unexpanded list shows the footer labelled with 4 - 2 = 2 more items.
     */
    private void dealFootView() {
        mListView.removeFooterView(mSpreadView);
        if (mMobileAdapter.getDownloadedCount() + mMobileAdapter.getDownloadingCount() >= 5
                && mMobileAdapter.getDownloadedCount() > 2) {
            if(!mMobileAdapter.isSpread()) {
                mSpreadView.setVisibility(View.VISIBLE);
                mListView.addFooterView(mSpreadView);
            }
            TextView extend = (TextView) mSpreadView.findViewById(R.id.extend);
            extend.setText(String.format(getResources().getText(R.string.show_more).toString(), String.valueOf(mMobileAdapter.getDownloadedCount() - 2)));
        }
    }

    @Override
    public void onLoaderReset(Loader<List<DownloadInfo>> loader) {
        // Clears the adapter so it drops the data the reset loader owned.
        mMobileAdapter.changeData(null);
    }

    /**
     * Static nested callback that reaches the fragment through an explicit reference and also
     * reads the fragment's private fields directly.
     */
    private static class ModeCallback implements AbsListView.MultiChoiceModeListener {
        private MobileFragment mMobileFragment;
        private ListView mListView;
        private ActionMode mActionMode;
        private View mDeleteMenuButton;
        /**
         * Records whether the list was expanded when the mode started, because checking any row
         * expands it and onDestroyActionMode needs to restore the collapsed state.
         */
        private boolean mIsSpread;
        View mNavigatorView;

        private ModeCallback(MobileFragment fragment, ListView listView, View navigatorView) {
            mMobileFragment = fragment;
            mListView = listView;
            mNavigatorView = navigatorView;
            mActionMode = null;
        }

        /**
         * Compares the list view's checked count with the adapter's editable count, so title rows
         * do not count.
         */
        private boolean isCheckedAll() {
            int count = mMobileFragment.getMobileAdapter().getEditableCount();
            return mListView.getCheckedItemCount() == count;
        }

        /**
         * Adds every download-type row not yet in mSelectedIds, or clears the map, then refreshes
         * the delete button; it does not change the list view's own checked states.
         */
        private void checkAll(boolean nextState) {
            if (nextState) {
                MobileAdapter adapter = mMobileFragment.getMobileAdapter();
                int count = adapter.getCount();
                for (int i = 0; i < count; i++){
                    DownloadInfo download = adapter.getItem(i);
                    Long key = download.mDownloadId;
                    if (!mMobileFragment.mSelectedIds.containsKey(key)) {
                        if (download.mViewType == DownloadInfo.VIEW_TYPE_DOWNLOAD) {
                            mMobileFragment.mSelectedIds.put(key, download);
                        }
                    }
                }

            } else {
                mMobileFragment.mSelectedIds.clear();
            }
            setMenuItemState();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Ignores positions at or past the adapter count, such as the footer row.
            if (mMobileFragment.getMobileAdapter() == null || position >= mMobileFragment.getMobileAdapter().getCount()) {
                return;
            }
            DownloadInfo downloadInfo = null;
            if (checked) {
                downloadInfo = mMobileFragment.getMobileAdapter().getItem(position);
                // Checking any row expands the list so all selectable downloads are visible while
                // editing.
                mMobileFragment.spreadListView();
                if (downloadInfo.mViewType == DownloadInfo.VIEW_TYPE_DOWNLOAD) {
                    mMobileFragment.onDownloadSelectionChanged(id, checked, downloadInfo);
                }
            } else {
                mMobileFragment.onDownloadSelectionChanged(id, checked, downloadInfo);
            }
            setMenuItemState();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mActionMode = mode;
            // Starts the title at a count of zero; the two menu items added with empty titles
            // carry the home and select-all ids that onActionItemClicked handles.
            mode.setTitle(mMobileFragment.getActivity().getResources().getQuantityString(R.plurals.multichoice_title, 0, 0));
            menu.add(Menu.NONE, R.id.home, Menu.NONE, "");
            menu.add(Menu.NONE, android.R.id.checkbox, Menu.NONE, "");
            mMobileFragment.mMenuContainer.setVisibility(View.VISIBLE);
            // Looked up here because setMenuItemState depends on it; calling setMenuItemState
            // before the mode is created would find no button.
            mDeleteMenuButton = mMobileFragment.mMenuContainer.findViewById(R.id.action_delete);
            mDeleteMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the selection into an array before finishing the mode, since
                    // onDestroyActionMode clears mSelectedIds.
                    Collection coll = mMobileFragment.mSelectedIds.values();
                    DownloadInfo[] infos = (DownloadInfo[]) coll.toArray(new DownloadInfo[coll.size()]);
                    mMobileFragment.deleteDownloadsDialog(mActionMode, infos);
                    mActionMode.finish();
                }
            });
            // Snapshot of the expand state before any check can expand the list.
            mIsSpread = mMobileFragment.mMobileAdapter.isSpread();
            if (mNavigatorView != null) {
                mNavigatorView.setVisibility(View.INVISIBLE);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            setNewTaskVisibility(false);
            // Returning false tells the framework the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            switch (id) {
                case android.R.id.checkbox:
                    // Passes the current all-checked result as the target state of checkAll.
                    checkAll(isCheckedAll());
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mMobileFragment.mSelectedIds.clear();
            mActionMode = null;
            // Restores the collapsed view only if it was collapsed at mode start, and recomputes
            // the footer so the expand row comes back.
            if (!mIsSpread) {
                mMobileFragment.mMobileAdapter.setIsSpread(mIsSpread);
                mMobileFragment.dealFootView();
            }
            mMobileFragment.mMenuContainer.setVisibility(View.GONE);
            if (mNavigatorView != null) {
                mNavigatorView.setVisibility(View.VISIBLE);
            }
        }

        private void setNewTaskVisibility(boolean visibility) {
        }

        private void setMenuItemState() {
            // Enabled only while at least one row in the list view is checked.
            boolean checkEnabled = mListView.getCheckedItemCount() > 0;
            mDeleteMenuButton.setEnabled(checkEnabled);
        }

        public boolean isInEditableMode() {
            return mActionMode != null;
        }
    }

    /**
     * Scrolls to the downloading or downloaded section title; nothing happens while the list or
     * adapter is missing or the adapter is empty.
     */
    public void slectSectionDownloading(boolean isDownloading) {
        if (mListView == null || mMobileAdapter == null || mMobileAdapter.getCount() == 0) {
            return;
        }
        if (!isDownloading) {
            // Expands the list before the downloaded section's title position is read, so the jump
            // targets the expanded layout.
            spreadListView();
        }
        int position = -1;
        if (isDownloading) {
            position = mMobileAdapter.getDownloadingTitlePos();
        } else {
            position = mMobileAdapter.getDownloadedTitlePos();
        }

        // A negative position means the adapter has no such section, and the list is left where it
        // is.
        if (position >= 0) {
            mListView.setSelection(position);
        }
    }

    public void spreadListView() {
        mMobileAdapter.setIsSpread(true);
        mListView.removeFooterView(mSpreadView);
    }

    /**
     * Reads the live mode state from ModeCallback and keeps mIsEditable in step with it.
     */
    public boolean isEditable() {
        boolean isEditable = mModeCallback.isInEditableMode();
        if (isEditable != mIsEditable) {
            mIsEditable = isEditable;
        }
        return isEditable;
    }

    @Override
    public int getRecommendViewHeight() {
        // Leaves room for three section title rows. Example: a 1920 px root with 120 px titles
        // gives 1920 - 360 = 1560 px.
        return mRootView.getHeight()
                - getActivity().getResources().getDimensionPixelOffset(R.dimen.download_item_title_height)
                * 3;
    }

    public void showMoreDiaglog() {
        final AlertWindow popupWindow = new AlertWindow(getActivity());
        String[] mItemNames = new String[]{
                getActivity().getResources().getString(R.string.menu_title_resume_all),
                getActivity().getResources().getString(R.string.menu_title_pause_all)};
        popupWindow.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.downloadmanagerui_more_item, android.R.id.text1, mItemNames));
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Positions follow the names array: 0 resumes all, 1 pauses all; the popup closes
                // after any click.
                switch (position) {
                    case LONG_CLICK_ACTION_START_ALL:
                        MusicTrackEvent.buildCount("downloadmanager_start_all",MusicTrackEvent.TO_ALL).apply();
                        resumeAllTask();
                        break;
                    case LONG_CLICK_ACTION_PAUSE_ALL:
                        MusicTrackEvent.buildCount("downloadmanager_pause_all",MusicTrackEvent.TO_ALL).apply();
                        pauseAllTask();
                        break;
                    default:
                        break;
                }
                popupWindow.dismiss();
            }
        });
        popupWindow.show(mRootView, null);
    }

    /**
     * Static and uses the application context, so it works without an attached fragment; runs on a
     * new thread because the DownloadManager query and resume call can be slow.
     */
    public static void resumeAllTask() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DownloadManager.Query query = new DownloadManager.Query()
                            .setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_FAILED);
                    Cursor cursor = ((DownloadManager) ApplicationHelper.instance().getContext()
                            .getSystemService(Context.DOWNLOAD_SERVICE)).query(query);
                    try {
                        if (cursor != null) {
                            List<Long> idList = new ArrayList<>();
                            while (cursor.moveToNext()) {
                                idList.add(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
                            }
                            // Converts the collected ids to the primitive array
                            // SystemDownloadHelper expects; an empty result passes an empty array.
                            long[] ids = new long[idList.size()];
                            for (int i = 0; i < idList.size();i++){
                                ids[i] = idList.get(i);
                            }
                            SystemDownloadHelper.resumeDownload(ids);
                        }
                    } catch (Exception e){
                        // Any error is logged and the cursor is still closed in finally.
                        MusicLog.e(TAG, "resumeAllTaskError:", e);
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            }).start();
    }

    /**
     * Mirror of resumeAllTask on its own thread, selecting pending and running downloads and
     * passing their ids to pauseDownload.
     */
    public static void pauseAllTask() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadManager.Query query = new DownloadManager.Query()
                        .setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
                Cursor cursor = ((DownloadManager) ApplicationHelper.instance().getContext()
                        .getSystemService(Context.DOWNLOAD_SERVICE)).query(query);
                try {
                    List<Long> idList = new ArrayList<>();
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            idList.add(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
                        }
                        long[] ids = new long[idList.size()];
                        for (int i = 0; i < idList.size();i++){
                            ids[i] = idList.get(i);
                        }
                        SystemDownloadHelper.pauseDownload(ids);
                    }
                } catch (Exception e) {
                    MusicLog.e(TAG, "pauseAllTaskError", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }).start();
    }

    /**
     * Callback for code that shows or hides UI as edit mode changes.
     */
    public interface EditModeListener {
        void editModeShow(boolean show);
    }
}
