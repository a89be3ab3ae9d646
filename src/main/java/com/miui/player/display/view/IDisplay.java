/*
 * The contract a display view fulfils: lifecycle steps (recycle, resume, pause, stop), attachment
 * to an IDisplayContext, binding and partial updates of a DisplayItem, saving state, removal and
 * image-user registration. Through LifecycleOwner it also exposes a Lifecycle. HybridCard meets it
 * by delegating every call to a DisplayHelper.
 */
package com.miui.player.display.view;

import android.arch.lifecycle.LifecycleOwner;
import android.os.Bundle;

import com.miui.player.display.model.DisplayItem;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.util.List;

public interface IDisplay extends LifecycleOwner {

    /**
     * recycle the view to idle state or release resource
     */
    void recycle();
    void resume();
    void pause();
    void stop();

    void setDisplayContext(IDisplayContext context);

    IDisplayContext getDisplayContext();

    void bindItem(DisplayItem item, int position, Bundle payload);

    boolean isResumed();

    DisplayItem getDisplayItem();

    boolean partialUpdate(DisplayItem item, int position, List<DisplayPayload> payloads);

    void saveDisplayState(Bundle state);

    boolean remove();

    void registerImageUser(ImageBuilder.ImageUser imageUser);
}
