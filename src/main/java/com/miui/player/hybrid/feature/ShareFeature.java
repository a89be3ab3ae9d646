/*
 * Starts a share from a page. The params parse into JsArgs, and shareType picks one of four
 * MusicShareController entry points, each given the activity and the whole JsArgs. The SHARE_TYPE
 * constants are published to the page as feature constants, the image type only from API level 3.
 * The call returns success once the share is handed off, regardless of its outcome.
 */
package com.miui.player.hybrid.feature;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.miui.player.util.MusicShareController;
import com.xiaomi.music.hybrid.Request;
import com.xiaomi.music.hybrid.Response;
import com.xiaomi.music.parser.JSON;

/**
 * 分享功能. 在JS中构建相应的{@link JsArgs}, 交给java去处理.
 */
@JsFeature(
        APILevel = 1,
        mode = 1
)
public final class ShareFeature extends AbsHybridFeature {
    /**
     * These numbers are part of the page contract: changing one breaks pages that send it as
     * shareType.
     */
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public static final int SHARE_TYPE_OTHER = 0;
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public static final int SHARE_TYPE_PLAY_LIST = 1;
    @JsFeatureField(APILevel = 1, type = JsFeatureField.Type.CONSTANTS)
    public static final int SHARE_TYPE_SONG = 2;
    @JsFeatureField(APILevel = 3, type = JsFeatureField.Type.CONSTANTS)
    public static final int SHARE_TYPE_IMAGE = 3;


    @Override
    public Response invokeSync(Request request) {
        JsArgs args = JSON.parseObject(request.getRawParams(), JsArgs.class);
        final FragmentActivity activity = request.getNativeInterface().getActivity();
        final JsArgs finalArgs = args;
        // A shareType outside 0 to 3 matches no case, so nothing is shared, yet the call still
        // returns success.
        switch (args.shareType) {
            case SHARE_TYPE_OTHER:
                MusicShareController.startShareChooser(activity, finalArgs);
                break;
            case SHARE_TYPE_PLAY_LIST:
                MusicShareController.sharePlayList(activity, finalArgs);
                break;
            case SHARE_TYPE_SONG:
                MusicShareController.shareSong(activity, finalArgs);
                break;
            case SHARE_TYPE_IMAGE:
                MusicShareController.shareImage(activity, finalArgs);
                break;
        }
        return RESPONSE_SUCCESS;
    }

    @JsFeatureType
    public static final class JsArgs {
        /**
         * These fields feed the MusicShareController method picked by shareType, and which of them
         * matter depends on that method.
         */
        public Uri    shareImgUri;
        public String shareText; //分享的文本内容
        public String title;
        public String shareAppendText;//用于添加分享来源的文案
        public String pageUrl;
        public String endNote;

        /**
         * Defaults to 0, SHARE_TYPE_OTHER, when the params omit it, which leads to
         * startShareChooser.
         */
        public int    shareType;
        public boolean needImg;
        public String filePath; //分享的文件路径
        public String imageUrl;

        public String id; //分享的内容ID
        public String globalId; //分享歌曲的globalId
        public String artistName;
        public String artistId;
        public String albumId;
        public String albumName;
        public String description;
        public int type; //分享的内容类型
    }
}
