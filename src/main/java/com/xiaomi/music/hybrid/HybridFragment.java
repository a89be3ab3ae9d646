package com.xiaomi.music.hybrid;

import android.content.res.XmlResourceParser;
import android.support.v4.app.Fragment;

import com.xiaomi.music.util.MusicLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A fragment whose hybrid views' pages call the app's features; the features work in its
 * activity.
 */
public class HybridFragment extends Fragment {
    static final String TAG = "HybridFragment";

    /**
     * Gives the view's page the features that the configuration names (an XML resource of
     * <feature name="feature class"/> elements) and loads content into it.
     */
    public void registerHybridView(HybridView view, int configRes, String content) {
        view.attach(this, loadFeatures(configRes));
        view.loadUrl(content);
    }

    public void unregisterHybridView(HybridView view) {
        view.detach();
    }

    private Set<String> loadFeatures(int configRes) {
        Set<String> names = new HashSet<>();
        XmlResourceParser parser = getResources().getXml(configRes);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && "feature".equals(parser.getName())) {
                    names.add(parser.getAttributeValue(null, "name"));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            MusicLog.e(TAG, "bad config, res=" + configRes, e);
        } finally {
            parser.close();
        }
        return names;
    }
}
