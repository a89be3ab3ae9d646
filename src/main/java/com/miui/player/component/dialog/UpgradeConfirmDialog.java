/*
 * Shows an upgrade prompt with a title, a scrollable change log, an optional auto-update checkbox
 * and a version and size row, and reports which button was pressed. setDialogArgs must be called
 * before the dialog is first created, because onCreate builds the views from mDialogArgs.
 * setClickListener must be set before a button is pressed, since both handlers call the listener
 * directly and then dismiss the dialog.
 */
package com.miui.player.component.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miui.player.R;
import com.xiaomi.music.util.Strings;

public class UpgradeConfirmDialog extends Dialog {
	private DialogArgs mDialogArgs = null;
	private CheckBox mCheckBox = null;
	private OnDialogClickListener mListener = null;

	public UpgradeConfirmDialog(Context context, int theme) {
		super(context, theme);
	}

	public UpgradeConfirmDialog(Context context) {
		this(context, R.style.Theme_Light_Dialog_Upgrade);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_content_for_upgrade);
		initView(mDialogArgs);
	}

	/**
	 * The auto-update tip flag is read from mDialogArgs, while every other value comes from the
	 * args parameter.
	 */
	public void initView(final DialogArgs args) {
		setCancelable(args.cancelable);
		((TextView) findViewById(R.id.title)).setText(args.title);
		TextView changeLogTV = (TextView) findViewById(R.id.change_log);
		changeLogTV.setText(args.changeLog);
		changeLogTV.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		mCheckBox = (CheckBox) findViewById(R.id.checkbox);
        if (! mDialogArgs.showAutoUpdateTip) {
            mCheckBox.setVisibility(View.GONE);
        } else {
            mCheckBox.setText(args.checkHint);
            mCheckBox.setChecked(args.checkDefaultValue);
        }
		findViewById(R.id.close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes the checkbox state together with whether the tip was shown, since
						// the state of a hidden box is still read.
						mListener.onNegativeClick(isChecked(),args.showAutoUpdateTip);
						dismiss();
					}
				});
		Button button = (Button) findViewById(R.id.button);
		button.setText(args.positiveText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onPositiveClick(isChecked(), args.showAutoUpdateTip);
				dismiss();
			}
		});

		initVersionAndSize(args);
	}

	/**
	 * The info row is hidden only when there is neither a version name nor a positive size, and
	 * the separator shows only when both are present. For example, versionName "2.1" with apkSize
	 * 0 shows the row with just the version and no separator.
	 */
	private void initVersionAndSize(DialogArgs args) {
		View apkInfo = findViewById(R.id.apk_info);
		if (TextUtils.isEmpty(args.versionName) && args.apkSize <= 0) {
			apkInfo.setVisibility(View.GONE);
		} else {
			apkInfo.setVisibility(View.VISIBLE);
		}

		boolean showSeparator = true;
		if (!TextUtils.isEmpty(args.versionName)) {
			((TextView) findViewById(R.id.version)).setText(args.versionName);
		} else {
			showSeparator = false;
		}

		if (args.apkSize > 0) {
			((TextView) findViewById(R.id.size)).setText(Strings
					.formatSize(args.apkSize));
		} else {
			showSeparator = false;
		}
		findViewById(R.id.separator).setVisibility(showSeparator ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns false when the views have not been built yet.
	 */
	private boolean isChecked() {
		return mCheckBox != null && mCheckBox.isChecked();
	}

	public void setDialogArgs(DialogArgs args) {
		mDialogArgs = args;
	}

	public void setClickListener(OnDialogClickListener l) {
		mListener = l;
	}

	public interface OnDialogClickListener {
		void onPositiveClick(boolean isChecked, boolean showAutoUpdateTip);

		void onNegativeClick(boolean isChecked, boolean showAutoUpdateTip);
	}

	/**
	 * An apkSize of zero or less hides the size, and a null or empty versionName hides the
	 * version.
	 */
	public static class DialogArgs {
		public boolean cancelable;
		public String title;
		public String changeLog;
		public String checkHint;
		public String positiveText;
		public boolean checkDefaultValue;
		public boolean showAutoUpdateTip;
		public String versionName;
		public long apkSize;
    }
}
