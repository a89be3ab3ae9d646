/*
 * Builds a single-choice list dialog from a DialogArgs description, where each row shows a title
 * and, when given, a description, an icon loaded from a URL and an enabled flag. onObtainDialog
 * wraps a SingleChoiceAdapter in an AlertDialogBuilder. The adapter's selection is the shared
 * state: row clicks update it, and the positive and negative buttons report it to
 * OnClickListenerEx together with the state of the optional checkbox. An image loader is created
 * only when icon URLs are supplied and is cleared in onDestroy.
 */
package com.miui.player.component.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.player.R;
import com.miui.player.hybrid.feature.JsFeatureType;
import com.miui.player.util.volley.VolleyHelper;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public final class ListDialog extends BaseDialog {

    public interface OnClickListenerEx {
        public void onPositiveClick(DialogInterface dialog, int which, boolean isChecked);
        public void onNegativeClick(DialogInterface dialog, int which, boolean isChecked);
    }

    public interface OnItemClickListener {
        public void onItemClick(DialogInterface dialog, int which, boolean isChecked);
    }

    private OnClickListenerEx mClickListener;
    private OnItemClickListener mItemListener;
    private SingleChoiceAdapter mAdapter;
    private ImageBuilder.ImageLoader mLoader;

    public void setOnClickListenerEx(OnClickListenerEx listener) {
        mClickListener = listener;
    }

    public void setOnItemClickLisener(OnItemClickListener listener) {
        mItemListener = listener;
    }

    @Override
    protected boolean hasAction() {
        // Counts as having an action when either listener is set, in addition to whatever the base
        // class checks.
        return mClickListener != null || mItemListener != null || super.hasAction();
    }

    @Override
    public void onDestroy() {
        // mLoader is null when the args had no iconUrls, so it is only cleared if it was created.
        if (mLoader != null) {
            mLoader.clear();
        }
        super.onDestroy();
    }

    private boolean isChecked() {
        // Reports false when no checkbox was installed, so listeners always receive a definite
        // value.
        return mCheckBox != null && mCheckBox.isChecked();
    }

    @Override
    protected Class<?> getDialogArgsClass() {
        return DialogArgs.class;
    }

    @Override
    public Dialog onObtainDialog(Object dialogArgs) {
        final DialogArgs args = (DialogArgs) dialogArgs;
        setCancelable(args.cancelable);

        // Icons need a loader; without iconUrls the adapter receives null and never requests
        // images.
        if (args.iconUrls != null) mLoader = VolleyHelper.newImageLoader();

        mAdapter = new SingleChoiceAdapter(
                mLoader,
                args.items,
                args.descripts,
                args.iconUrls,
                args.enableStates);
        // Seed the adapter with the initial selection so the buttons report it even if the user
        // never taps a row; a selection of -1 leaves no row checked.
        mAdapter.setSelection(args.selection);

        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity())
                .setTitle(args.title)
                .setPositiveButton(args.positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // Buttons report the adapter's current selection, not the which argument,
                        // which for a button identifies the button itself.
                        if (mClickListener != null) mClickListener.onPositiveClick(
                                dlg, mAdapter.getSelection(), isChecked());
                    }
                })
                .setNegativeButton(args.negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        if (mClickListener != null) mClickListener.onNegativeClick(
                                dlg, mAdapter.getSelection(), isChecked());
                    }
                })
                .setSingleChoiceItems(mAdapter, args.selection, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // Row taps update the stored selection first, so the item listener and
                        // later button clicks see the new index. Without a positive button the tap
                        // itself is the choice, so the dialog closes right away.
                        mAdapter.setSelection(which);
                        if (mItemListener != null) mItemListener.onItemClick(dlg, which, isChecked());
                        if (args.positiveText == null) dlg.dismiss();
                    }
                });

        // Adds the optional checkbox with its default value and hint before the dialog is created,
        // so isChecked can read it from the button callbacks.
        installCheckBoxAndMessage(builder, args.checkDefaultValue, args.checkhint, null);
        return  builder.create();
    }

    /**
     * Adapter over parallel arrays: items is required and sets the row count. descripts, iconUrls
     * and enableStates may each be null; when present they are indexed by the same position, so
     * they must be at least as long as items.
     */
    static final class SingleChoiceAdapter extends BaseAdapter {

        private final String[] mItems;
        private final String[] mDescripts;
        private final String[] mIconUrls;
        private final boolean[] mEnableStates;
        private final ImageBuilder.ImageLoader mLoader;
        private LayoutInflater mInflater;
        /**
         * Starts at 0 until setSelection is called; onObtainDialog always sets it from the args.
         */
        private int mSelection;

        SingleChoiceAdapter(ImageBuilder.ImageLoader loader, String[] items,
                String[] descripts, String[] iconUrls, boolean[] enableStates) {
            mLoader = loader;
            mItems = items;
            mDescripts = descripts;
            mIconUrls = iconUrls;
            mEnableStates = enableStates;
        }

        public int getSelection() {
            return mSelection;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Only an absent enableStates array guarantees every row is enabled; otherwise each
            // row is checked through isEnabled.
            return mEnableStates == null;
        }

        @Override
        public boolean isEnabled(int position) {
            return mEnableStates == null || mEnableStates[position];
        }

        public void setSelection(int position) {
            mSelection = position;
            // Rebinds the rows so the checked state follows the new selection.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater is created lazily from the parent, since the adapter is built without a
            // Context.
            if (mInflater == null) {
                mInflater = LayoutInflater.from(parent.getContext());
            }

            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.select_dialog_singlechoice, parent, false);
            }

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(mItems[position]);

            TextView descript = (TextView) view.findViewById(R.id.descript);
            if (mDescripts == null) {
                descript.setVisibility(View.GONE);
            } else {
                String descTxt = mDescripts[position];
                // Recycled rows may carry text from an earlier position, so hidden descriptions
                // are also cleared.
                if (descTxt == null) {
                    descript.setVisibility(View.GONE);
                    descript.setText(null);
                } else {
                    descript.setVisibility(View.VISIBLE);
                    descript.setText(descTxt);
                }
            }

            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            if (mIconUrls == null) {
                icon.setVisibility(View.GONE);
            } else {
                String iconUrl = mIconUrls[position];
                // Empty or null URLs hide the icon and drop any drawable left from a reused row.
                if (TextUtils.isEmpty(iconUrl)) {
                    icon.setVisibility(View.GONE);
                    icon.setImageDrawable(null);
                } else {
                    icon.setVisibility(View.VISIBLE);
                    VolleyHelper.requestItemImage(icon, -1, mLoader, iconUrl);
                }
            }

            if (mEnableStates == null || mEnableStates[position]) {
                view.setEnabled(true);
            } else {
                view.setEnabled(false);
            }
            return view;
        }
    }

    @JsFeatureType
    public static class DialogArgs {
        public String title;
        public String positiveText;
        public String negativeText;
        public String[] items;
        public String[] descripts;
        public String[] iconUrls;
        public int selection = -1;
        public boolean[] enableStates;

        public boolean cancelable;
        public boolean checkDefaultValue;
        public String checkhint;
    }
}
