/*
 * Rewrites URI query strings and appends path segments. BuilderQuery collects pending key changes,
 * then apply() merges them into the wrapped builder's existing query. A null value marks a key for
 * removal, which is how removeQueryParameter works.
 */
package com.miui.player.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.Map;

public final class UriUtils {
    public static Uri setQueryParameter(Uri uri, String key, String value) {
        final BuilderQuery builderQuery = createBuilderQuery(uri.buildUpon());
        builderQuery.put(key, value);
        return builderQuery.apply().build();
    }

    public static Uri removeQueryParameter(Uri uri, String key) {
        final BuilderQuery builderQuery = createBuilderQuery(uri.buildUpon());
        builderQuery.put(key, null);
        return builderQuery.apply().build();
    }

    /**
     * Copies each encoded component back, so only the new segment, encoded by appendPath, is added
     * after the existing path.
     */
    public static Uri appendPath(Uri baseUri, String newPath) {
        return baseUri.buildUpon()
                .scheme(baseUri.getScheme())
                .encodedAuthority(baseUri.getEncodedAuthority())
                .encodedPath(baseUri.getEncodedPath())
                .appendPath(newPath)
                .encodedQuery(baseUri.getEncodedQuery())
                .encodedFragment(baseUri.getEncodedFragment())
                .build();
    }

    public static BuilderQuery createBuilderQuery(Uri.Builder builder) {
        return new BuilderQuery(builder);
    }

    public static final class BuilderQuery {
        private final Map<String, String> mQueryParams = new ArrayMap<>();
        private final Uri.Builder mBuilder;

        public BuilderQuery(Uri.Builder builder) {
            mBuilder = builder;
        }

        public BuilderQuery put(String key, String value) {
            mQueryParams.put(key, value);
            return this;
        }

        public BuilderQuery copy(String key, Uri target) {
            return copy(key, target, key);
        }

        /**
         * A missing or empty value in the target leaves any pending entry for key unchanged.
         */
        public BuilderQuery copy(String key, Uri target, String targetKey) {
            final String value = target.getQueryParameter(targetKey);
            if (!TextUtils.isEmpty(value)) {
                put(key, value);
            }
            return this;
        }

        /**
         * Snapshots the current query, clears it and re-adds untouched keys in their original
         * order, then appends the non-null overrides, so changed keys move to the end. A key
         * repeated in the original keeps only its first value. The wrapped builder itself is
         * modified and returned.
         */
        public Uri.Builder apply() {
            final Uri uri = mBuilder.build();
            mBuilder.clearQuery();

            for (String key : uri.getQueryParameterNames()) {
                if (!mQueryParams.containsKey(key)) {
                    mBuilder.appendQueryParameter(key, uri.getQueryParameter(key));
                }
            }

            for (Map.Entry<String, String> entry : mQueryParams.entrySet()) {
                if (entry.getValue() != null) {
                    mBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }

            return mBuilder;
        }
    }
}
