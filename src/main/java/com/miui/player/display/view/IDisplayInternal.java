package com.miui.player.display.view;

import android.os.Bundle;

import com.miui.player.display.model.DisplayItem;

import java.util.List;

/**
 * The callback half of a display: IDisplay is what callers call, and DisplayHelper calls these
 * back from the matching IDisplay entry points.
 */
public interface IDisplayInternal extends IDisplay {

    void onBindItem(DisplayItem item, int position, Bundle extra);

    void onRecycle();

    void onResume();

    void onPause();

    void onStop();

    boolean onPartialUpdate(DisplayItem item, int position, List<DisplayPayload> payloads);

    void onSaveDisplayState(Bundle state);
}
