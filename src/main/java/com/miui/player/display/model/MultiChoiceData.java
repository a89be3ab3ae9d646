/*
 * Serializable holder for a multi-select list: the candidate songs, the initially checked ids and
 * a start position, which CheckState reads.
 */
package com.miui.player.display.model;

import com.xiaomi.music.online.model.Song;

import java.io.Serializable;
import java.util.ArrayList;

public class MultiChoiceData implements Serializable {
    public ArrayList<Song> mSongList; // 待选的Song
    public ArrayList<String> mCheckedIds; // 初始时选中的Id
    public int mPosition; // 初始选中的position
}
