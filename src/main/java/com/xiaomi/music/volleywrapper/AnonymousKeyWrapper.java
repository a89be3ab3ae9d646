package com.xiaomi.music.volleywrapper;

/**
 * Marks volley cache keys of anonymous requests (made without the user's login) with a prefix.
 * The disk cache serves no anonymous key, and stores the response under the plain key.
 */
public final class AnonymousKeyWrapper {
    private static final String ANONYMOUS_PREFIX = "anonymous:";

    /**
     * A key that is not anonymous stays as it is.
     */
    public String wrap(String key, boolean anonymous) {
        return anonymous ? ANONYMOUS_PREFIX + key : key;
    }

    public boolean isAnonimous(String key) {
        return key.startsWith(ANONYMOUS_PREFIX);
    }

    public String unwrap(String key) {
        return isAnonimous(key) ? key.substring(ANONYMOUS_PREFIX.length()) : key;
    }
}
