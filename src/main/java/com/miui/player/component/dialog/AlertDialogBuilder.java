/*
 * Wraps AlertDialog.Builder so that every dialog uses the app's wrapper layout: custom views go
 * into a container inside it, and the positive and negative buttons belong to an inflated button
 * bar instead of the platform buttons. create() chooses button backgrounds from which buttons are
 * visible, builds the dialog, and restyles the platform alert layout once the dialog is shown. The
 * restyled dialog is full width, anchored at the bottom, has rounded corners, centers its text,
 * and gets paddings chosen by its content. The internal view ids used for that restyling are
 * resolved once by reflection in AndroidAlertHolder, and restyling is skipped if class lookup
 * failed. Setters must run before create(), because the button click handlers use mDialog, which
 * exists only after create().
 */
package com.miui.player.component.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.miui.player.R;
import com.miui.player.util.Configuration;
import com.xiaomi.music.util.MusicLog;

public class AlertDialogBuilder {
    static final String TAG = "AlertDialogBuilder";

    private final AlertDialog.Builder mBuilder;
    private final LayoutInflater mInflater;

    private View mView;
    private Button mPositiveButton;
    private Button mNegativeButton;
    /**
     * Assigned by create(). The button click handlers and the on-show callback read it, so a
     * button click before create() would dereference null.
     */
    private AlertDialog mDialog;

    public AlertDialogBuilder(Context context) {
        this(context, R.style.Theme_Light_Dialog_Alert);
    }

    public AlertDialogBuilder(Context context, int theme) {
        mBuilder = new AlertDialog.Builder(context, theme);
        // Uses the builder's themed context, so views inflated here pick up the dialog theme
        // passed to the constructor.
        mInflater = LayoutInflater.from(getContext());
    }

    public Context getContext() {
        return mBuilder.getContext();
    }

    /**
     * The first call inflates the wrapper and registers it as the builder's view; later calls
     * reuse it, so custom content and both buttons share one root.
     */
    private View getRootView() {
        if (mView == null) {
            mView = mInflater.inflate(R.layout.dialog_view_wrapper, null);
            mBuilder.setView(mView);
        }

        return mView;
    }

    /**
     * A ViewStub can be inflated only once. Callers reach this only while a button field is null,
     * and both fields are assigned together, so it runs once per builder.
     */
    private void initButtonBar() {
        ViewStub buttonStub = (ViewStub) getRootView().findViewById(R.id.buttonstub);
        buttonStub.setLayoutResource(R.layout.dialog_button_bar);
        View buttonBar = buttonStub.inflate();
        buttonBar.setPaddingRelative(0, 0, 0, 0);

        mPositiveButton = (Button) buttonBar.findViewById(R.id.ok);
        mNegativeButton = (Button) buttonBar.findViewById(R.id.cancel);
        // Lets the button backgrounds flip horizontally in right-to-left layouts.
        if (Configuration.isSupportRTL()) {
            mPositiveButton.getBackground().setAutoMirrored(true);
            mNegativeButton.getBackground().setAutoMirrored(true);
        }
    }

    private Button getPositiveButton() {
        if (mPositiveButton == null) {
            initButtonBar();
        }
        return mPositiveButton;
    }

    private Button getNegativeButton() {
        if (mNegativeButton == null) {
            initButtonBar();
        }
        return mNegativeButton;
    }

    /**
     * Each call adds another child to the container, so repeated calls stack views rather than
     * replacing them.
     */
    public AlertDialogBuilder setView(View view) {
        FrameLayout viewContainer = (FrameLayout) getRootView().findViewById(R.id.view_container);
        viewContainer.addView(view);
        return this;
    }

    public AlertDialogBuilder setTitle(int titleId) {
        mBuilder.setTitle(titleId);
        return this;
    }

    public AlertDialogBuilder setTitle(CharSequence title) {
        mBuilder.setTitle(title);
        return this;
    }

    public AlertDialogBuilder setMessage(int messageId) {
        mBuilder.setMessage(messageId);
        return this;
    }

    public AlertDialogBuilder setMessage(CharSequence message) {
        mBuilder.setMessage(message);
        return this;
    }

    public AlertDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem,
                                                   DialogInterface.OnClickListener listener) {
        mBuilder.setSingleChoiceItems(adapter, checkedItem, listener);
        return this;
    }

    public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                                   DialogInterface.OnClickListener listener) {
        mBuilder.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(getContext().getText(textId), listener);
    }

    public AlertDialogBuilder setPositiveButton(CharSequence text,
                                                final DialogInterface.OnClickListener listener) {

        // Null or empty text leaves the button untouched. If neither button is ever set, the
        // button bar is never inflated and create() skips its background logic.
        if (TextUtils.isEmpty(text)) {
            return this;
        }

        Button button = getPositiveButton();
        button.setVisibility(View.VISIBLE);
        button.setSelected(true);
        button.setText(text);
        // A click calls the caller's listener, if any, with BUTTON_POSITIVE and then always
        // dismisses the dialog, so a listener cannot keep the dialog open.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
                }
                mDialog.dismiss();
            }
        });
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(getContext().getText(textId), listener);
    }

    public AlertDialogBuilder setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        if (TextUtils.isEmpty(text)) {
            return this;
        }
        Button button = getNegativeButton();
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        // Mirrors the positive handler: the listener gets BUTTON_NEGATIVE, and the dialog is then
        // always dismissed.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
                }
                mDialog.dismiss();
            }
        });
        return this;
    }

    public AlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mBuilder.setOnDismissListener(onDismissListener);
        return this;
    }

    public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        mBuilder.setOnCancelListener(onCancelListener);
        return this;
    }

    public AlertDialogBuilder setCancelable(boolean cancelable) {
        mBuilder.setCancelable(cancelable);
        return this;
    }

    /**
     * Creates an {@link AlertDialog} with the arguments supplied to this builder.
     * <p/>
     * Calling this method does not display the dialog. If no additional processing is needed,
     * {@link #show()} may be called instead to both create and
     * display the dialog.
     */
    public AlertDialog create() {
        // Runs only if a button setter inflated the bar, which sets both fields, so
        // mPositiveButton is non-null here too.
        if (mNegativeButton != null) {
            // A lone visible button gets the light background. For example, if only a negative
            // button was set and the layout leaves the positive one GONE, the negative button gets
            // the light background. Every other combination gets the cancel and confirm pair.
            if (mNegativeButton.getVisibility() == View.VISIBLE && mPositiveButton.getVisibility() == View.GONE) {
                mNegativeButton.setBackgroundResource(R.drawable.btn_bg_dialog_light);
            } else if (mNegativeButton.getVisibility() == View.GONE && mPositiveButton.getVisibility() == View.VISIBLE) {
                mPositiveButton.setBackgroundResource(R.drawable.btn_bg_dialog_light);
            } else {
                mNegativeButton.setBackgroundResource(R.drawable.btn_bg_dialog_cancel);
                mPositiveButton.setBackgroundResource(R.drawable.btn_bg_dialog_confirm);
            }
        }

        mDialog = mBuilder.create();
        // The platform alert views are installed only when the dialog is first shown. The
        // restyling is therefore deferred to the show callback and is not wrapped in the try/catch
        // that layoutDialog uses.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                layoutDialogInternal(mDialog);
            }
        });
        return mDialog;
    }

    /**
     * Creates an {@link AlertDialog} with the arguments supplied to this builder and
     * {@link Dialog#show()}'s the dialog.
     */
    public AlertDialog show() {
        // Returns the same instance that create() stored, not a new dialog.
        create().show();
        return mDialog;
    }

    /**
     * Looks only inside the app's button bar. It returns null when the dialog has no bar or when
     * which is neither BUTTON_POSITIVE nor BUTTON_NEGATIVE.
     */
    public static View getButton(Dialog dialog, int which) {
        View buttonBar = dialog.findViewById(R.id.button_bar);
        if (buttonBar != null) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    return buttonBar.findViewById(R.id.ok);

                case DialogInterface.BUTTON_NEGATIVE:
                    return buttonBar.findViewById(R.id.cancel);
            }
        }
        return null;
    }

    /**
     * Public entry for dialogs built elsewhere. Any Throwable from the restyling is logged and
     * swallowed, so a layout mismatch cannot crash the caller.
     */
    public static void layoutDialog(Dialog dialog) {
        try {
            layoutDialogInternal(dialog);
        } catch (Throwable ex) {
            MusicLog.e(TAG, "layout dialog error", ex);
        }

    }

    private static void layoutDialogInternal(Dialog dialog) {
        if (!AndroidAlertHolder.REFLECTION_SUCCESS) {
            return;
        }

        final Resources resources = dialog.getContext().getResources();
        final Window window = dialog.getWindow();
        // Making the window full width with bottom gravity turns the dialog into a bottom sheet
        // across the screen.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;

        window.setAttributes(lp);

        AndroidAlertHolder holder = new AndroidAlertHolder(window);
        holder.parentPanel.setPaddingRelative(0, 0, 0, 0);
        holder.custom.setPaddingRelative(0, 0, 0, 0);
        // The transparent decor lets the rounded background set on parentPanel show its corners.
        window.getDecorView().setBackgroundColor(dialog.getContext().getResources().getColor(android.R.color.transparent));
        holder.parentPanel.setBackgroundResource(R.drawable.dialog_base_background_round_corner);
        // If there is no scroll view and the content panel's first child holds exactly one view,
        // the smaller-corner background replaces the one set just above.
        if (holder.scrollView == null && holder.contentPanel != null) {
            if (((ViewGroup) holder.contentPanel).getChildAt(0) != null) {
                if (((ViewGroup) ((ViewGroup) holder.contentPanel).getChildAt(0)).getChildCount() == 1) {
                    holder.parentPanel.setBackgroundResource(R.drawable.dialog_base_background_round_corner_small);
                }
            }
        }

        holder.alertTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        holder.alertTitle.setPaddingRelative(0, 0, 0, 0);

        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) holder.titleTemplate.getLayoutParams();
        titleParams.gravity = Gravity.TOP;
        titleParams.leftMargin = 0;
        titleParams.topMargin = 0;
        titleParams.rightMargin = 0;
        titleParams.bottomMargin = 0;
        // The cast assumes the dialog is an AlertDialog; any other Dialog type throws here, which
        // layoutDialog catches but the on-show path does not.
        final AlertDialog alert = (AlertDialog) dialog;
        // List dialogs get equal top and bottom title padding and an unpadded list. Other dialogs
        // get title padding only at the top, plus top padding on the content panel to separate the
        // message from the title.
        if (alert.getListView() != null) {
            alert.getListView().setPadding(0, 0, 0, 0);
            holder.titleTemplate.setPaddingRelative(
                    resources.getDimensionPixelOffset(R.dimen.dialog_title_horizontal_padding),
                    resources.getDimensionPixelOffset(R.dimen.dialog_title_average_vertical_padding),
                    resources.getDimensionPixelOffset(R.dimen.dialog_title_horizontal_padding),
                    resources.getDimensionPixelOffset(R.dimen.dialog_title_average_vertical_padding));
        } else {
            holder.titleTemplate.setPaddingRelative(
                    resources.getDimensionPixelOffset(R.dimen.dialog_title_horizontal_padding),
                    resources.getDimensionPixelOffset(R.dimen.dialog_title_vertical_padding),
                    resources.getDimensionPixelOffset(R.dimen.dialog_title_horizontal_padding),
                    0);
            holder.contentPanel.setPaddingRelative(0, resources.getDimensionPixelOffset(R.dimen.dialog_message_vertical_padding), 0, 0);
        }
        if (holder.scrollView != null) {
            holder.scrollView.setPaddingRelative(0, 0, 0, 0);
        }

        if (holder.message != null) {
            // LinkMovementMethod makes links in the message text clickable.
            holder.message.setMovementMethod(LinkMovementMethod.getInstance());
            holder.message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            // Without custom content in the wrapper's container, the message gets bottom padding.
            // When custom content is present, the bottom padding is 0 so the content follows the
            // message directly.
            if (holder.viewContainer == null || holder.viewContainer.getChildCount() == 0) {
                holder.message.setPaddingRelative(resources.getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding),
                        0,
                        resources.getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding),
                        resources.getDimensionPixelOffset(R.dimen.dialog_message_vertical_padding));
            } else {
                holder.message.setPaddingRelative(resources.getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding),
                        0,
                        resources.getDimensionPixelOffset(R.dimen.dialog_message_horizontal_padding),
                        0);
            }

        }
        MusicLog.i(TAG, "reflect success!");
    }

    /**
     * Holds the resolved view ids in static fields and, per instance, the views found in one
     * dialog window. Any view field may be null when the current layout lacks that view.
     */
    static final class AndroidAlertHolder {

        private static int ID_parentPanel;
        private static int ID_alertTitle;
        private static int ID_title_template;
        private static int ID_contentPanel;
        private static int ID_scrollView;
        private static int ID_message;
        private static int ID_custom;
        private static int ID_view_container;

        static boolean REFLECTION_SUCCESS;

        static {
            // Runs once, on first use of the holder. If the internal id class cannot be loaded,
            // REFLECTION_SUCCESS stays false and every later restyling call returns early.
            try {
                Class<?> clazz = Class.forName("com.android.internal.R$id");
                ID_parentPanel = resolveId(clazz, "parentPanel");
                ID_alertTitle = resolveId(clazz, "alertTitle");
                ID_title_template = resolveId(clazz, "title_template");
                ID_contentPanel = resolveId(clazz, "contentPanel");
                ID_scrollView = resolveId(clazz, "scrollView");
                // These ids are public or belong to the app, so no reflection is needed for them.
                ID_message = android.R.id.message;
                ID_custom = android.R.id.custom;
                ID_view_container = R.id.view_container;
                REFLECTION_SUCCESS = true;
            } catch (Throwable e) {
                MusicLog.e(TAG, "reflect error", e);
            }
        }

        /**
         * A missing field yields -1 and a log entry. Such a failure does not reach the static
         * block's catch, so REFLECTION_SUCCESS is still set.
         */
        static int resolveId(Class<?> clazz, String name) {
            try {
                return clazz.getDeclaredField(name).getInt(null);
            } catch (Throwable e) {
                MusicLog.e(TAG, "reflect error, name=" + name, e);
            }
            return -1;
        }

        final View parentPanel;
        final View titleTemplate;
        final TextView alertTitle;
        final View contentPanel;
        final View scrollView;
        final TextView message;
        final View custom;
        final ViewGroup viewContainer;

        public AndroidAlertHolder(Window dialogWindow) {
            View parent = dialogWindow.findViewById(ID_parentPanel);
            if (parent == null) {
                // No parentPanel found: fall back to the first child of the content view.
                ViewGroup root = (ViewGroup) dialogWindow.findViewById(android.R.id.content);
                parent = root.getChildAt(0);
            }

            this.parentPanel = parent;
            titleTemplate = dialogWindow.findViewById(ID_title_template);
            alertTitle = (TextView) dialogWindow.findViewById(ID_alertTitle);
            contentPanel = dialogWindow.findViewById(ID_contentPanel);
            scrollView = dialogWindow.findViewById(ID_scrollView);
            message = (TextView) dialogWindow.findViewById(ID_message);
            custom = dialogWindow.findViewById(ID_custom);
            // viewContainer is found in the app's own wrapper layout, so it is null for dialogs
            // not built with this builder.
            viewContainer = (ViewGroup) dialogWindow.findViewById(ID_view_container);
        }
    }
}
