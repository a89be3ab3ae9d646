/*
 * Binds the views of a SongGroupDetailHeader. The constructor first lets the base binding run,
 * then looks up each required view by id under source, casts it where a type is given and stores
 * it on the target's fields. Clickable views get a DebouncingOnClickListener that forwards to the
 * target's onShareClick, onHeaderClick or startSearch. Click-wired views are also kept in this
 * binding's own fields so unbind can detach their listeners. unbind clears the target reference,
 * nulls the target's view fields, removes the listeners and then calls super.unbind; a second call
 * throws IllegalStateException.
 */
package com.miui.player.display.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miui.player.R;
import com.miui.player.display.view.cell.PlayControlCell;
import com.miui.player.view.NetworkSwitchImage;

public class SongGroupDetailHeader_ViewBinding extends BaseRelativeLayoutCard_ViewBinding {
    /**
     * Non-null from construction until unbind, and doubles as the marker that bindings are still
     * live.
     */
    private SongGroupDetailHeader target;

    /**
     * Views with click handlers, kept so unbind can remove their listeners. The play, local-delete
     * and local-add-song views have no target field and are reachable only through these.
     */
    private View mShareView;
    private View mDownloadView;
    private View mFollowView;
    private View mSearchView;
    private View mSongTitleView;
    private View mLocalDownloadView;
    private View mPlayView;
    private View mLocalDeleteView;
    private View mLocalAddSongView;

    public SongGroupDetailHeader_ViewBinding(SongGroupDetailHeader target) {
        // Uses the card itself as the root searched for child views.
        this(target, target);
    }

    public SongGroupDetailHeader_ViewBinding(final SongGroupDetailHeader target, View source) {
        super(target, source);

        this.target = target;

        // Scratch reference reused for each lookup that also needs a click listener.
        View view;
        // ButterKnife's required lookups throw IllegalStateException when the id is absent, with
        // the quoted description naming the field in the message.
        target.mBackground = Utils.findRequiredViewAsType(source, R.id.background, "field 'mBackground'", NetworkSwitchImage.class);
        target.mGrayLayer = Utils.findRequiredView(source, R.id.gray_layer, "field 'mGrayLayer'");
        target.mIcon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'mIcon'", NetworkSwitchImage.class);
        target.mBack = Utils.findRequiredViewAsType(source, R.id.back, "field 'mBack'", ImageView.class);
        target.mBarTitle = Utils.findRequiredViewAsType(source, R.id.bar_title, "field 'mBarTitle'", TextView.class);
        target.mPlayCount = Utils.findRequiredViewAsType(source, R.id.play_count, "field 'mPlayCount'", TextView.class);
        target.mFavCount = Utils.findRequiredViewAsType(source, R.id.fav_count, "field 'mFavCount'", TextView.class);
        target.mSubTitle = Utils.findRequiredViewAsType(source, R.id.sub_title, "field 'mSubTitle'", TextView.class);
        // One findRequiredView result serves both the typed field, through castView, and the click
        // listener. That is why the description names both the field and the method.
        view = Utils.findRequiredView(source, R.id.share, "field 'mShare' and method 'onShareClick'");
        target.mShare = Utils.castView(view, R.id.share, "field 'mShare'", TextView.class);
        mShareView = view;
        // ButterKnife's debouncing listener suppresses rapid repeat clicks, so a quick double tap
        // calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onShareClick(view);
            }
        });
        // Download, follow, title, local download, play, local delete and local add song all go to
        // onHeaderClick. The target must tell them apart from the view it receives.
        view = Utils.findRequiredView(source, R.id.download, "field 'mDownload' and method 'onHeaderClick'");
        target.mDownload = Utils.castView(view, R.id.download, "field 'mDownload'", TextView.class);
        mDownloadView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onHeaderClick(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.follow, "field 'mFollow' and method 'onHeaderClick'");
        target.mFollow = Utils.castView(view, R.id.follow, "field 'mFollow'", TextView.class);
        mFollowView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onHeaderClick(view);
            }
        });
        target.mOperationPanel = Utils.findRequiredView(source, R.id.operation_panel, "field 'mOperationPanel'");
        target.mTitleBarBackground = Utils.findRequiredViewAsType(source, R.id.title_bar_background, "field 'mTitleBarBackground'", ImageView.class);
        // Search is the only view routed to startSearch.
        view = Utils.findRequiredView(source, R.id.search, "field 'mSearch' and method 'startSearch'");
        target.mSearch = Utils.castView(view, R.id.search, "field 'mSearch'", ImageView.class);
        mSearchView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.startSearch(view);
            }
        });
        // The view with id title is stored as mSongTitle.
        view = Utils.findRequiredView(source, R.id.title, "field 'mSongTitle' and method 'onHeaderClick'");
        target.mSongTitle = Utils.castView(view, R.id.title, "field 'mSongTitle'", TextView.class);
        mSongTitleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onHeaderClick(view);
            }
        });
        // play_control is a separate view from the clickable play id bound further down.
        target.mPlay = Utils.findRequiredViewAsType(source, R.id.play_control, "field 'mPlay'", PlayControlCell.class);
        target.mPayHeader = Utils.findRequiredView(source, R.id.pay_header, "field 'mPayHeader'");
        target.mRightLine = Utils.findRequiredViewAsType(source, R.id.right_line, "field 'mRightLine'", TextView.class);
        target.mLeftLine = Utils.findRequiredViewAsType(source, R.id.left_line, "field 'mLeftLine'", TextView.class);
        target.mRightRow = Utils.findRequiredViewAsType(source, R.id.right_row, "field 'mRightRow'", ImageView.class);
        target.mLayoutOnlineMenu = Utils.findRequiredViewAsType(source, R.id.layout_online, "field 'mLayoutOnlineMenu'", LinearLayout.class);
        target.mLayoutLocalMenu = Utils.findRequiredViewAsType(source, R.id.layout_local, "field 'mLayoutLocalMenu'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.local_download, "field 'mLocalDownload' and method 'onHeaderClick'");
        target.mLocalDownload = Utils.castView(view, R.id.local_download, "field 'mLocalDownload'", TextView.class);
        mLocalDownloadView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onHeaderClick(view);
            }
        });
        target.mTitleBarContent = Utils.findRequiredViewAsType(source, R.id.title_bar_content, "field 'mTitleBarContent'", RelativeLayout.class);
        // Only a listener is attached here; there is no target field, so the description names
        // just the method.
        view = Utils.findRequiredView(source, R.id.play, "method 'onHeaderClick'");
        mPlayView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onHeaderClick(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.local_delete, "method 'onHeaderClick'");
        mLocalDeleteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onHeaderClick(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.local_add_song, "method 'onHeaderClick'");
        mLocalAddSongView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onHeaderClick(view);
            }
        });
    }

    @Override
    public void unbind() {
        SongGroupDetailHeader target = this.target;
        // Reading and then clearing target makes a repeated unbind fail fast instead of nulling
        // fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Drops the target's references to every bound view.
        target.mBackground = null;
        target.mGrayLayer = null;
        target.mIcon = null;
        target.mBack = null;
        target.mBarTitle = null;
        target.mPlayCount = null;
        target.mFavCount = null;
        target.mSubTitle = null;
        target.mShare = null;
        target.mDownload = null;
        target.mFollow = null;
        target.mOperationPanel = null;
        target.mTitleBarBackground = null;
        target.mSearch = null;
        target.mSongTitle = null;
        target.mPlay = null;
        target.mPayHeader = null;
        target.mRightLine = null;
        target.mLeftLine = null;
        target.mRightRow = null;
        target.mLayoutOnlineMenu = null;
        target.mLayoutLocalMenu = null;
        target.mLocalDownload = null;
        target.mTitleBarContent = null;

        // Each listener captures the final target parameter, so removing listeners releases that
        // reference held by the views.
        mShareView.setOnClickListener(null);
        mShareView = null;
        mDownloadView.setOnClickListener(null);
        mDownloadView = null;
        mFollowView.setOnClickListener(null);
        mFollowView = null;
        mSearchView.setOnClickListener(null);
        mSearchView = null;
        mSongTitleView.setOnClickListener(null);
        mSongTitleView = null;
        mLocalDownloadView.setOnClickListener(null);
        mLocalDownloadView = null;
        mPlayView.setOnClickListener(null);
        mPlayView = null;
        mLocalDeleteView.setOnClickListener(null);
        mLocalDeleteView = null;
        mLocalAddSongView.setOnClickListener(null);
        mLocalAddSongView = null;

        // The base binding's cleanup runs last, after this subclass has released its own views.
        super.unbind();
    }
}
