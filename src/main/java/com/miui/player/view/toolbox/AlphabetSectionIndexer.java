package com.miui.player.view.toolbox;

import android.util.ArrayMap;
import android.widget.SectionIndexer;

import com.xiaomi.music.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AlphabetSectionIndexer implements SectionIndexer {
    private static final String[] sBaseSections = {"A", "B", "C", "D", "E",
            "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
            "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private Map<Character, Integer> mSectionPositionMap;
    private Map<Character, Integer> mSectionIndexMap;
    private String[] mSections;

    private static final Character MAGIC_CHAR = '#';
    private char[] mFirstCharArray;

    public AlphabetSectionIndexer(char[] firstCharArray) {
        mFirstCharArray = firstCharArray;
        initSectionInfo();
    }

    private void initSectionInfo() {
        if (mFirstCharArray == null || mFirstCharArray.length == 0) {
            mSections = null;
            mSectionPositionMap = null;
            mSectionIndexMap = null;
            return;
        }
        mSectionPositionMap = new ArrayMap<>();
        mSectionIndexMap = new ArrayMap<>();
        List<String> sectionList = new ArrayList<>();
        char current = (char) 0;
        int i = 0;
        for (; i < mFirstCharArray.length; i++) {
            if (current != mFirstCharArray[i]) {
                if ("\u0001".charAt(0) == mFirstCharArray[i]
                        || "\u0002".charAt(0) == mFirstCharArray[i]) {
                    // Special sections are placed before the alphabet sections.
                    mSectionPositionMap.put(mFirstCharArray[i], i);
                    mSectionIndexMap.put(mFirstCharArray[i], sectionList.size());
                    sectionList.add(String.valueOf(mFirstCharArray[i]));
                } else if (Strings.isLetter(mFirstCharArray[i])) {
                    mSectionPositionMap.put(mFirstCharArray[i], i);
                    mSectionIndexMap.put(mFirstCharArray[i],
                            sectionList.size() + (mFirstCharArray[i]) - 'A');
                } else {
                    break;
                }
                current = mFirstCharArray[i];
            }
        }
        int localSectionCount = sectionList.size();
        if (i < mFirstCharArray.length) {
            mSectionPositionMap.put(MAGIC_CHAR, i);
            mSectionIndexMap.put(MAGIC_CHAR, localSectionCount
                    + sBaseSections.length - 1);
        }
        if (localSectionCount != 0) {
            mSections = new String[sectionList.size() + sBaseSections.length];
            for (i = 0; i < mSections.length; i++) {
                if (i < localSectionCount) {
                    mSections[i] = sectionList.get(i);
                } else {
                    mSections[i] = sBaseSections[i - localSectionCount];
                }
            }
        } else {
            mSections = sBaseSections;
        }
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (mFirstCharArray == null || mFirstCharArray.length == 0) {
            return -1;
        }
        Integer sectionIndex = null;
        if (position >= 0 && position < mFirstCharArray.length) {
            char firstChar = mFirstCharArray[position];
            if ("\u0001".charAt(0) == firstChar
                    || "\u0002".charAt(0) == firstChar
                    || Strings.isLetter(firstChar)) {
                sectionIndex = mSectionIndexMap.get(firstChar);
            } else {
                sectionIndex = mSectionIndexMap.get(MAGIC_CHAR);
            }
        }
        if (sectionIndex != null) {
            return sectionIndex;
        }
        return -1;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (mFirstCharArray == null || mFirstCharArray.length == 0) {
            return 0;
        }
        while (sectionIndex >= 0 && sectionIndex < mSections.length) {
            String letter = mSections[sectionIndex];
            Integer position = mSectionPositionMap.get(letter.charAt(0));
            if (position != null) {
                return position;
            }
            sectionIndex++;
        }
        return mFirstCharArray.length - 1;
    }
}
