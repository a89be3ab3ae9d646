package scratch;

import android.view.View;
import com.miui.player.R;
import com.miui.player.testing.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Scratch2Test {
    @Test
    public void explore() throws Exception {
        Device d = new Device();
        d.addSong("Pop", "Title 0", "Artist", "Album", 60);
        d.addSong("Pop", "Title 1", "Artist", "Album", 60);
        d.launch();
        d.waitFor(() -> d.texts().contains("Title 1"));
        d.click(d.find("Title 1"));
        System.out.println("PLAY " + d.texts());
        d.settle();
        System.out.println("PLAY2 " + d.texts());
        d.click(d.activity().findViewById(R.id.more));
        System.out.println("MORE " + ShadowDialog.getLatestDialog() + " " + Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        d.click(d.find("Edit song info"));
        System.out.println("EDIT " + d.texts());
    }
}
