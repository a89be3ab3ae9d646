/*
 * Calls the hybrid bridge object the way a page script would and checks the answers. setUp
 * attaches a HybridFragment, builds the hybrid container for a page and registers it with the
 * fragment. It then takes the interface named MusicHybrid from the WebView's shadow. invoke takes
 * a feature's full class name, JSON arguments and an optional callback id. With no id it returns
 * the answer as JSON text. With an id it returns null and later evaluates a MusicHybridCallback
 * script in the WebView once the main looper runs.
 */
package com.miui.player.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.miui.player.R;
import com.miui.player.component.HybridViewCompact;
import com.miui.player.content.MusicStore;
import com.miui.player.hybrid.feature.ConfigStatics;
import com.xiaomi.music.hybrid.HybridFragment;
import com.xiaomi.music.hybrid.JsInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The web pages' bridge: a script call reaches a feature as the page makes it, through the
 * interface object, by feature name and JSON arguments, and its answer goes back to the page.
 * Robolectric's WebView runs no script, so the test calls the interface object as the script would.
 */
@RunWith(RobolectricTestRunner.class)
public class HybridBridgeTest {
    /**
     * Feature names are this package prefix plus a class name, as the script passes them.
     */
    private static final String FEATURE = "com.miui.player.hybrid.feature.";
    private FragmentActivity mActivity;
    private View mContainer;
    private JsInterface mBridge;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HybridFragment fragment = new HybridFragment();
        // commitNow attaches the fragment at once, so it is in place when the container is
        // registered to it.
        mActivity.getSupportFragmentManager().beginTransaction().add(fragment, "hybrid").commitNow();
        String page = "https://example.com/index.html";
        mContainer = HybridViewCompact.obtain(LayoutInflater.from(mActivity), null, Uri.parse(page), false);
        HybridViewCompact.register(fragment, mContainer, page);
        // The interface name must match the one the page's script calls; any other name gives no
        // bridge.
        mBridge = (JsInterface) shadowOf(mContainer.<WebView>findViewById(R.id.hybrid))
                .getJavascriptInterface("MusicHybrid");
    }

    @Test
    public void featuresAnswerThePage() {
        JSONObject created = JSONObject.parseObject(
                mBridge.invoke(FEATURE + "CreatePlaylist", "{\"name\":\"Road\",\"type\":0}", null));
        assertEquals(0, created.getIntValue("code"));
        long id = created.getJSONObject("content").getLongValue("playlistId");
        // Querying the private playlists URI proves the row exists with the given name, not just
        // that the answer says so.
        try (Cursor c = mActivity.getContentResolver().query(MusicStore.Playlists.URI_PRIVATE,
                new String[] {"name"}, "_id=" + id, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Road", c.getString(0));
        }
        assertEquals(0, JSONObject.parseObject(
                mBridge.invoke(FEATURE + "DeletePlaylist", "{\"playlistId\":" + id + "}", null)).getIntValue("code"));

        assertEquals(0, JSONObject.parseObject(
                mBridge.invoke(FEATURE + "ControlService", "{\"name\":\"pause\"}", null)).getIntValue("code"));
        // ControlService answers by broadcasting a service command, so the last broadcast carries
        // the pause command.
        List<Intent> sent = shadowOf(mActivity.getApplication()).getBroadcastIntents();
        Intent command = sent.get(sent.size() - 1);
        assertEquals("com.miui.player.musicservicecommand", command.getAction());
        assertEquals("pause", command.getStringExtra("command"));

        JSONObject level = JSONObject.parseObject(mBridge.invoke(FEATURE + "ConfigStatics", "{\"type\":13}", null));
        // Type 13 answers with the feature's declared API_LEVEL as content.
        assertEquals(ConfigStatics.API_LEVEL, level.getIntValue("content"));
        // An unknown feature class answers with code 10301 instead of throwing.
        assertEquals(10301, JSONObject.parseObject(mBridge.invoke(FEATURE + "NoSuch", "{}", null)).getIntValue("code"));
    }

    @Test
    public void callbackAnswerReachesThePageScript() {
        assertNull(mBridge.invoke(FEATURE + "ConfigStatics", "{\"type\":1}", "cb7"));
        // The callback is delivered through the main looper, so it must idle before the evaluated
        // script can be read.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(mContainer.<WebView>findViewById(R.id.hybrid)).getLastEvaluatedJavascript();
        assertEquals("MusicHybridCallback(\"cb7\",{\"code\":0,\"content\":\"false\"})", script);

        // A signed-in user's page that asks for more than the id is answered too, not left waiting.
        shadowOf(AccountManager.get(mActivity)).addAccount(new Account("42", "com.xiaomi"));
        assertNull(mBridge.invoke(FEATURE + "QueryUserInfo", "{\"onlyId\":false}", "cb8"));
        shadowOf(Looper.getMainLooper()).idle();
        script = shadowOf(mContainer.<WebView>findViewById(R.id.hybrid)).getLastEvaluatedJavascript();
        // The answer starts with code 10301, the same code as the unknown feature above, and it
        // arrives through the callback.
        assertTrue(script, script.startsWith("MusicHybridCallback(\"cb8\",{\"code\":10301"));
    }
}
