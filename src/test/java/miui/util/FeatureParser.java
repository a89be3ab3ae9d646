package miui.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The MIUI system's feature list, as far as the app asks it (by reflection): a device that a test
 * makes a MIUI one sets its features here.
 */
public final class FeatureParser {
    public static final Map<String, Boolean> FEATURES = new HashMap<>();

    private FeatureParser() {
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        return FEATURES.getOrDefault(name, defaultValue);
    }
}
