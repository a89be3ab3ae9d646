/*
 * Big widget variant that supplies the big layout and its album-art dimension; on N and later the
 * base class sizes this layout's art from the widget's width instead.
 */
package com.miui.player.widget;

import android.content.Context;

import com.miui.player.R;

public class MusicBigWidgetProvider extends AbsMusicWidgetProvider {

	@Override
	protected int layoutRes() {
		return R.layout.widget_layout_big;
	}

	@Override
	protected int imageSizeRes(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.widget_big_image);
	}

}
