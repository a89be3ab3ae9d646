/*
 * Wires four controls of the now-playing list dialog (close, play mode, add songs, delete list) to
 * the dialog's single onOperateClick handler, and later detaches them. The constructor finds each
 * view in the given source view, keeps it in a field and installs a debouncing click listener that
 * passes the clicked view on. unbind clears the target and every listener, and may run only once
 * per binding.
 */
package com.miui.player.component.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miui.player.R;

public class NowPlayingListDialog_ViewBinding implements Unbinder {
    private NowPlayingListDialog target;

    private View view7f110242;

    private View view7f110243;

    private View view7f110244;

    private View view7f110245;

    public NowPlayingListDialog_ViewBinding(NowPlayingListDialog target, View source) {
        this.target = target;

        View view;
        // The description string names the bound method in the error raised when the view id is
        // not found in source.
        view = Utils.findRequiredView(source, R.id.btn_close, "method 'onOperateClick'");
        view7f110242 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOperateClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.play_mode, "method 'onOperateClick'");
        view7f110243 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOperateClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.add_songs, "method 'onOperateClick'");
        view7f110244 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOperateClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.delete_list, "method 'onOperateClick'");
        view7f110245 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOperateClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        // Clearing target first makes any second unbind throw instead of touching views that have
        // already been released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        // Each stored view loses its listener and its reference, so clicks after unbind no longer
        // reach the dialog.
        view7f110242.setOnClickListener(null);
        view7f110242 = null;
        view7f110243.setOnClickListener(null);
        view7f110243 = null;
        view7f110244.setOnClickListener(null);
        view7f110244 = null;
        view7f110245.setOnClickListener(null);
        view7f110245 = null;
    }
}
