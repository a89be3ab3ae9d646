// Stand-in for the app maker's ad-SDK utils (com.xiaomi.utils, not fetched): a four-part version
// number, shown as "major.minor.patch.build".
package com.xiaomi.utils;

public class Version {
    private final int mMajor;
    private final int mMinor;
    private final int mPatch;
    private final int mBuild;

    public Version(int major, int minor, int patch, int build) {
        mMajor = major;
        mMinor = minor;
        mPatch = patch;
        mBuild = build;
    }

    @Override
    public String toString() {
        return mMajor + "." + mMinor + "." + mPatch + "." + mBuild;
    }
}
