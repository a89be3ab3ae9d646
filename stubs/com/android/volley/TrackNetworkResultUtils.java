// Stand-in for TrackNetworkResultUtils of the app maker's Volley fork (stock Volley has no such
// class). It keeps the listener the app sets and calls it with the result of each request that
// goes through a TrackedNetwork: the queue's Network wrapped in one reports every response and
// error, as the fork's own network code did.
package com.android.volley;

public class TrackNetworkResultUtils {

    public interface TrackListener {
        /**
         * @param status the HTTP status, or 0 when no response came back
         * @param name   the error's class name, such as "com.android.volley.NoConnectionError",
         *               or null on success
         */
        void track(Request<?> request, int status, String name);
    }

    private static volatile TrackListener sListener;

    public static void setListener(TrackListener listener) {
        sListener = listener;
    }

    private static void track(Request<?> request, int status, String name) {
        TrackListener listener = sListener;
        if (listener != null) {
            listener.track(request, status, name);
        }
    }

    /** Hands each request on to the wrapped network and reports how it ended. */
    public static class TrackedNetwork implements Network {
        private final Network mNetwork;

        public TrackedNetwork(Network network) {
            mNetwork = network;
        }

        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            NetworkResponse response;
            try {
                response = mNetwork.performRequest(request);
            } catch (VolleyError e) {
                track(request, e.networkResponse != null ? e.networkResponse.statusCode : 0, e.getClass().getName());
                throw e;
            }
            track(request, response.statusCode, null);
            return response;
        }
    }
}
