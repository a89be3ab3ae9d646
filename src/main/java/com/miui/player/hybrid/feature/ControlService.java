/*
 * Maps a JS playback op name to a broadcast intent and sends it to receivers in the app's own
 * package. It returns success once the broadcast is sent. Otherwise it returns error 10002 echoing
 * the raw params when no intent was built. Six ops share the action
 * com.miui.player.musicservicecommand and differ only in the "command" extra. Seek uses its own
 * action with position and globalId extras, and only after both pass validation.
 */
package com.miui.player.hybrid.feature;

import android.app.Activity;
import android.content.Intent;

import com.miui.player.content.GlobalIds;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.hybrid.Response;
import com.xiaomi.music.parser.JSON;

@JsFeature(APILevel = 1, mode = 1)
public final class ControlService extends AbsHybridFeature {

    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static String OP_PLAY = "play";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static String OP_PAUSE = "pause";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static String OP_PREV = "prev";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static String OP_NEXT = "next";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static String OP_BACKWARD = "backward";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static String OP_FORWARD = "forward";
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public final static String OP_SEEK = "seek";

    @JsFeatureType
    public static final class JsArgs {
        /**
         * Matched case-sensitively with equals against the OP_ constants. A null or unlisted name
         * builds no intent and gets the error response.
         */
        public String name; // play, pause, next, prev...
        /**
         * -1 marks "no position given"; seek is refused while it stays -1, but 0 or any other
         * value passes.
         */
        public long pos = -1; // only used when op is seek
        public String globalId = null;
    }

    @Override
    protected Response invokeSync(final Request request) {
        JsArgs args = JSON.parseObject(request.getRawParams(), JsArgs.class);
        Intent intent = null;
        // Command extras do not always equal the op names: prev sends "previous" and backward
        // sends "backword".
        if (OP_NEXT.equals(args.name)) {
            intent = new Intent("com.miui.player.musicservicecommand");
            intent.putExtra("command", "next");
        } else if (OP_PREV.equals(args.name)) {
            intent = new Intent("com.miui.player.musicservicecommand");
            intent.putExtra("command", "previous");
        } else if (OP_PLAY.equals(args.name)) {
            intent = new Intent("com.miui.player.musicservicecommand");
            intent.putExtra("command", "play");
            // Play is the only command that also carries the user_trigger flag.
            intent.putExtra("user_trigger", true);
        } else if (OP_PAUSE.equals(args.name)) {
            intent = new Intent("com.miui.player.musicservicecommand");
            intent.putExtra("command", "pause");
        } else if (OP_BACKWARD.equals(args.name)) {
            intent = new Intent("com.miui.player.musicservicecommand");
            intent.putExtra("command", "backword");
        } else if (OP_FORWARD.equals(args.name)) {
            intent = new Intent("com.miui.player.musicservicecommand");
            intent.putExtra("command", "forward");
        } else if (OP_SEEK.equals(args.name)) {
            // Both checks must pass or intent stays null and the error is returned, e.g. pos 30000
            // with an invalid globalId fails.
            if (args.pos != -1 && GlobalIds.isValid(args.globalId)) {
                intent = new Intent("com.miui.player.seek");
                intent.putExtra("seek_position", args.pos);
                intent.putExtra("globalId", args.globalId);
            }
        }
        if (null != intent) {
            final Activity activity = request.getNativeInterface().getActivity();
            // setPackage limits delivery to receivers inside this app's package.
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
            // Success confirms only that the broadcast went out, not that playback changed.
            return RESPONSE_SUCCESS;
        }
        return response(10002, "params=" + request.getRawParams());
    }
}
