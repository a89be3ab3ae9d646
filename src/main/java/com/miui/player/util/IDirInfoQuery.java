package com.miui.player.util;

import java.util.List;
import java.util.Map;

/**
 * Asks an outside service for information about folders, such as which app owns each one.
 */
public interface IDirInfoQuery {
    void request(List<String> dirs, IQueryCallback callback);

    interface IQueryCallback {
        /**
         * Called once with folder path to information.
         */
        void onFinish(Map<String, String> info);
    }
}
