package com.miui.player.testing;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Robolectric's ContentResolver with the platform's notification tree: a change to a URI also
 * reaches the observers registered under it (a change to .../7/members reaches a loader observing
 * .../7/members/detail), as the system's content service does. Set for every test in
 * robolectric.properties.
 */
@Implements(ContentResolver.class)
public class ShadowContentResolverTree extends ShadowContentResolver {
    private static final Map<ContentObserver, Uri> OBSERVED = new WeakHashMap<>();

    @Implementation
    @Override
    protected void registerContentObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer) {
        super.registerContentObserver(uri, notifyForDescendants, observer);
        synchronized (OBSERVED) {
            OBSERVED.put(observer, uri);
        }
    }

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        Map<ContentObserver, Uri> below = new WeakHashMap<>();
        synchronized (OBSERVED) {
            for (Map.Entry<ContentObserver, Uri> entry : OBSERVED.entrySet()) {
                Uri observed = entry.getValue();
                if (entry.getKey() != observer && uri.getAuthority() != null
                        && uri.getAuthority().equals(observed.getAuthority())
                        && observed.getPath().startsWith(uri.getPath() + "/")
                        && getContentObservers(observed).contains(entry.getKey())) {
                    below.put(entry.getKey(), observed);
                }
            }
        }
        for (ContentObserver each : below.keySet()) {
            each.dispatchChange(false, uri);
        }
    }
}
