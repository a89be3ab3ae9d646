/*
 * Drives the downloads list end to end on a simulated device. download enqueues a file through the
 * app's DownloadManagerHelper and then moves the shadowed system request to a status. openList
 * imitates a tap on the system notification by broadcasting ACTION_NOTIFICATION_CLICKED. The test
 * then checks the list order, opening into AudioPreview, and deletion from edit mode, using the
 * song files, top activity, screen texts and clicks that the Device rule supplies.
 */
package com.android.providers.downloads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.miui.player.R;
import com.miui.player.phone.ui.AudioPreview;
import com.miui.player.testing.Device;
import com.miui.player.util.DownloadManagerHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import android.widget.ImageView;

import java.io.File;
import java.util.List;

/**
 * The downloads list the system's notification opens shows the app's downloads, running
 * and complete; a complete one opens in the preview, and edit mode deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {
    /**
     * As a rule, Device is set up fresh around each test.
     */
    @Rule
    public final Device mDevice = new Device();

    /**
     * The system DownloadManager, whose Robolectric shadow holds the enqueued requests.
     */
    private static DownloadManager downloads() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** A download the app gave the system, which the system has taken to the status. */
    private static long download(File file, int status) {
        // The URL only needs to differ per file; the test never fetches it.
        long id = DownloadManagerHelper.getInstance().enqueue(file, "https://music.example/" + file.getName(), false);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads()).getRequest(id));
        request.setStatus(status);
        request.setTotalSize(file.length());
        // Only a successful download counts all its bytes as received; a running one stays at 0 of
        // the file's length.
        request.setBytesSoFar(status == DownloadManager.STATUS_SUCCESSFUL ? file.length() : 0);
        return id;
    }

    private Activity openList() {
        // settle lets the app react to the broadcast and bring up the list before the top activity
        // is read.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        mDevice.settle();
        return mDevice.activity();
    }

    @Test
    public void listsOpensAndDeletes() throws Exception {
        download(mDevice.addSong("Download", "Done Song", "Singer", "Album", 60), DownloadManager.STATUS_SUCCESSFUL);
        long coming = download(new File(Device.musicFolder(), "Download/Coming Song.mp3"), DownloadManager.STATUS_RUNNING);
        openList();
        List<String> texts = mDevice.texts();
        // The running download must be listed and come before the complete one; if the complete
        // one were missing, its indexOf of -1 would fail the second comparison.
        assertTrue(texts.toString(), texts.indexOf("Coming Song.mp3") >= 0 && texts.indexOf("Coming Song.mp3") < texts.indexOf("Done Song.mp3"));

        mDevice.click(mDevice.find("Done Song.mp3"));
        Activity preview = mDevice.activity();
        mDevice.accept();
        assertTrue(preview instanceof AudioPreview);
        ImageView button = preview.findViewById(R.id.btn_play);
        // The play button showing the pause icon means the preview started playing the file.
        assertEquals(R.drawable.icon_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue(mDevice.texts().toString(), mDevice.texts().contains("Done Song.mp3"));

        Activity list = openList();
        // A long click enters edit mode on that row; delete then asks for confirmation, answered
        // with OK.
        mDevice.longClick(mDevice.find("Coming Song.mp3"));
        mDevice.click(mDevice.find(list.getString(R.string.action_item_delete)));
        mDevice.click(mDevice.find(list.getString(android.R.string.ok)));
        assertFalse(mDevice.texts().toString(), mDevice.texts().contains("Coming Song.mp3"));
        assertTrue(mDevice.texts().contains("Done Song.mp3"));
        // The system request itself must be gone, not just hidden from the list.
        assertNull(shadowOf(downloads()).getRequest(coming));
    }
}
