package scratch;

import android.app.Dialog;
import android.widget.EditText;
import com.miui.player.R;
import com.miui.player.testing.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    static android.view.View menuOf(android.view.View v) {
        while (v.findViewById(R.id.item_menu) == null) v = (android.view.View) v.getParent();
        return v.findViewById(R.id.item_menu);
    }
    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Device d = new Device();
        d.addSong("Pop", "Title 0", "Artist", "Album", 60);
        d.addSong("Pop", "Title 1", "Artist", "Album", 60);
        d.launch();
        d.waitFor(() -> d.texts().contains("Title 1"));
        d.click(d.activity().findViewById(R.id.playlist));
        System.out.println("PLAYLIST " + d.texts());
        d.click(d.activity().findViewById(R.id.new_playlist));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + dialog + " " + (dialog == null ? null : Device.texts(dialog.getWindow().getDecorView())));
        EditText input = dialog.findViewById(R.id.input);
        input.setText("Road");
        d.click(d.find("OK"));
        System.out.println("AFTER " + d.texts());
        d.click(d.find("Road"));
        System.out.println("DETAIL " + d.texts());
        d.click(d.find("Add songs"));
        System.out.println("CATEGORY " + d.texts());
        d.click(d.activity().findViewById(R.id.local_song));
        System.out.println("PICKER " + d.texts());
        d.click(d.find("Title 1"));
        System.out.println("PICKED " + d.texts());
        d.click(d.activity().findViewById(R.id.button));
        System.out.println("ADDED " + d.texts() + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        d.activity().onBackPressed(); d.settle();
        System.out.println("BACK " + d.texts());
        d.click(menuOf(d.find("Title 1")));
        System.out.println("MENU " + Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        d.click(d.find("Remove"));
        System.out.println("CONFIRM " + Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        d.click(d.find("Remove"));
        System.out.println("REMOVED " + d.texts() + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
