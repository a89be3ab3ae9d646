/*
 * Keeps a static registry of language change listeners, and notifyChange calls each one in
 * registration order. Null and duplicate listeners are ignored. The list is a plain ArrayList with
 * no locking, and a listener that adds or removes listeners during notification can cause a
 * ConcurrentModificationException.
 */
package com.miui.player.util;

import java.util.ArrayList;
import java.util.List;

public class LanguageChangeHelper {
    public interface LanguageChangeListener {
        void onChange();
    }

    private static List<LanguageChangeListener> sListeners = new ArrayList<>();

    public static void addListener(LanguageChangeListener listener) {
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeListener(LanguageChangeListener listener) {
        if (listener != null) {
            sListeners.remove(listener);
        }
    }

    public static void notifyChange() {
        for (LanguageChangeListener listener : sListeners) {
            listener.onChange();
        }
    }
}
