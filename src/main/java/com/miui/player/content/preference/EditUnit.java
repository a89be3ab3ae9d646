package com.miui.player.content.preference;

/**
 * One pending change of the preference store, as PreferenceStorage.commitDiff applies it.
 */
/*package*/final class EditUnit {
    static final int ACTION_PUT = 1;
    static final int ACTION_REMOVE = 2;
    static final int ACTION_CLEAR = 3;

    final int action;
    final String key;
    final PreferenceObj obj;

    EditUnit(int action, String key, PreferenceObj obj) {
        this.action = action;
        this.key = key;
        this.obj = obj;
    }
}
