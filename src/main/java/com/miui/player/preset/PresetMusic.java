package com.miui.player.preset;

/**
 * One bundled song listed in the preset music config.
 */
public class PresetMusic {
    private final String mFileName;

    public PresetMusic(String fileName) {
        mFileName = fileName;
    }

    /**
     * Name of the file inside the preset music folder.
     */
    public String getFileName() {
        return mFileName;
    }
}
