/*
 * Immutable settings for one ad unit, built from an AdConfigBuilder whose unset fields become 0,
 * false or null. Instances sort by priority, highest first.
 */
package com.xiaomi.miglobaladsdk.config;

@SuppressWarnings("unused")
public class AdConfig implements Comparable {
    public final int index;
    public final String adUnitId;
    public final String label;
    public final String title;
    /**
     * Boxed, so it is null unless the builder sets it; compareByPriority and hasPriority unbox it
     * and throw NullPointerException on null.
     */
    public final Integer priority;
    public final String url;
    public final int timeout;
    public final boolean enabled;
    public final int weight;
    public final String token;

    AdConfig(AdConfigBuilder builder) {
        index = builder.index;
        adUnitId = builder.adUnitId;
        label = builder.label;
        title = builder.title;
        priority = builder.priority;
        url = builder.url;
        timeout = builder.timeout;
        enabled = builder.enabled;
        weight = builder.weight;
        token = builder.token;
    }

    @Override
    public int compareTo(Object other) {
        // Raw Comparable, so any argument that is not an AdConfig throws ClassCastException.
        return compareByPriority((AdConfig) other);
    }

    public int compareByPriority(AdConfig other) {
        // Comparing other to this reverses natural order. For this priority 5 and other 3,
        // 3.compareTo(5) is negative, so this sorts first and a sort yields descending priority.
        return other.priority.compareTo(this.priority);
    }

    public boolean hasPriority() {
        // Zero or negative counts as no priority.
        return priority > 0;
    }

    public static final class AdConfigBuilder {
        private int index;
        private String adUnitId;
        private String title;
        private String url;
        private String label;
        private Integer priority;
        private int timeout;
        private boolean enabled;
        private int weight;
        private String token;

        public AdConfigBuilder setIndex(int index) {
            this.index = index;
            return this;
        }

        public AdConfigBuilder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public AdConfigBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public AdConfigBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public AdConfigBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public AdConfigBuilder setPriority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public AdConfigBuilder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public AdConfigBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public AdConfigBuilder setWeight(int weight) {
            this.weight = weight;
            return this;
        }

        public AdConfigBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * Each build creates a new AdConfig from the builder's current values, so one builder can
         * produce several configs.
         */
        public AdConfig build() {
            return new AdConfig(this);
        }
    }
}
