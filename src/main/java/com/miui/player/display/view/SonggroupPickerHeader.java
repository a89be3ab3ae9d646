/*
 * Header card that opens a song picker for the bound playlist when its local-song view is tapped.
 * Binding stores the item's id and sets this card as that view's click listener. The click builds
 * a miui-music display URI for the picker, with a second display URI for scanned music carried in
 * its url query parameter, and sends it as a view intent limited to the activity's own package.
 */
package com.miui.player.display.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.miui.player.R;
import com.miui.player.component.HybridUriParser;
import com.miui.player.display.model.DisplayItem;

public class SonggroupPickerHeader extends BaseLinearLayoutCard implements View.OnClickListener{
	@BindView(R.id.local_song)
	protected TextView mLocalSong;

	/**
	 * Id of the bound item, replaced on each bind and used as the picker URI's last path segment;
	 * it is null until the first bind.
	 */
	private String mPlaylistId;

	public SonggroupPickerHeader(Context context) {
		this(context, null);
	}

	public SonggroupPickerHeader(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SonggroupPickerHeader(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onBindItem(DisplayItem item, int position, Bundle data) {
		super.onBindItem(item, position, data);
		mLocalSong.setOnClickListener(this);
		mPlaylistId = item.id;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.local_song) {
			final Uri url = new Uri.Builder()
					.scheme("miui-music")
					.authority("display")
					.appendPath("scanned")
					.appendPath("music").build();
			Uri uri = new Uri.Builder()
					.scheme("miui-music")
					.authority("display")
					.appendPath("songpicker")
					.appendPath("music")
					.appendPath(mPlaylistId)
					.appendQueryParameter("url", HybridUriParser.getUrlFromDisplayUri(url))
					.appendQueryParameter("fullActivity", String.valueOf(true)).build();
			handleUri(uri);
		}
	}

	private void handleUri(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Limiting the intent to the host activity's package keeps this ACTION_VIEW from resolving
		// to another app.
		intent.setPackage(getDisplayContext().getActivity().getPackageName());
		intent.setData(uri);
		getDisplayContext().getActivity().startActivity(intent);
	}
}
