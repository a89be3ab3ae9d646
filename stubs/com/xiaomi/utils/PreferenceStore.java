// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils, not fetched): the same named
// preferences file as PrefsStore, under the other name the SDK uses.
package com.xiaomi.utils;

public class PreferenceStore extends PrefsStore {

    public PreferenceStore(String name) {
        super(name);
    }
}
