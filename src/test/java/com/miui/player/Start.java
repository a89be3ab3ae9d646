package com.miui.player;

import com.miui.player.testing.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app in its host: mvn -B -q test -Dtest=Start [-Dstart.uri=miui-music://...]
 * [-Dstart.music=/folder/of/audio/files]. Copies the folder's audio files into the device's Music
 * folder, taps the launcher icon (or opens the URI as another app would), accepts the launch
 * dialogs, then prints the texts the screen shows and saves its picture as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        String music = System.getProperty("start.music", "");
        File[] files = music.isEmpty() ? new File[0] : new File(music).listFiles(File::isFile);
        for (File file : files) {
            device.addFile(file, new File(music).getName());
        }
        String uri = System.getProperty("start.uri", "");
        if (uri.isEmpty()) {
            device.launch();
        } else {
            device.open(uri);
        }
        for (String text : device.texts()) {
            System.out.println(text);
        }
        System.out.println("picture: " + device.savePicture("start").getAbsolutePath());
    }
}
